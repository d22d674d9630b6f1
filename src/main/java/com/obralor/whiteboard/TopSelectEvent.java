/*
 * Reports a selection to JavaScript as a topSelect event for one view tag, carrying the window id
 * under "wid" and the caller's array of selected items under "items". Events are never coalesced,
 * so consecutive selections all arrive.
 */
package com.obralor.whiteboard;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * 选择事件
 * */
public class TopSelectEvent extends Event<TopSelectEvent> {

    // 事件名称
    public static final String EVENT_NAME = "topSelect";
    // 事件数据
    private WritableMap mEventData = Arguments.createMap();

    // 参数:  窗口标识, 选择项目列表
    public TopSelectEvent(int viewTag, int wid, WritableArray items) {
        super(viewTag);
        mEventData.putInt("wid", wid);
        // The array is nested as given, so an empty array still produces an event with an empty
        // "items" list.
        mEventData.putArray("items", items);
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData);
    }

    @Override
    public boolean canCoalesce() {
        return false;
    }

    @Override
    public short getCoalescingKey() {
        return 0;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }
}
