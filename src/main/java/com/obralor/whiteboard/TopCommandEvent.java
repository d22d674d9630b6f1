/*
 * Sends a topCommand event to JavaScript for one view tag, carrying a window id under "wid" and
 * the caller's map under "data"; events are never coalesced, so every command is delivered.
 */
package com.obralor.whiteboard;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopCommandEvent extends Event<TopCommandEvent> {

    public static final String EVENT_NAME = "topCommand";

    private WritableMap mEventData = Arguments.createMap();

    // 参数:  视图标签, 窗口标识, 事件数据
    public TopCommandEvent(int viewTag, int wid, WritableMap data) {
        super(viewTag);
        mEventData.putInt("wid", wid);
        // The caller's map becomes the "data" entry, one level below "wid", and JavaScript reads
        // the command fields from there.
        mEventData.putMap("data", data);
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
