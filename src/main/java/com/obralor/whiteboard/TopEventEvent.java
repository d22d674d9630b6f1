/*
 * Wraps a system notification for JavaScript as a topEvent for one view tag, with the window id
 * under "wid", the message type under "msg" and the caller's map under "data". Both getEventData
 * and dispatch hand out the same map built in the constructor.
 */
package com.obralor.whiteboard;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * 系统事件
 * */
public class TopEventEvent extends Event<TopEventEvent> {

    // 事件名称
    public static final String EVENT_NAME = "topEvent";
    // 事件数据
    private WritableMap mEventData = Arguments.createMap();

    // 参数:  窗口标识, 命令类型, 事件数据
    public TopEventEvent(int viewTag, int wid, int msg, WritableMap data) {
        super(viewTag);
        mEventData.putInt("wid", wid);
        mEventData.putInt("msg", msg);
        mEventData.putMap("data", data);
    }

    /**
     * 返回事件数据
    * */
    @Override
    public WritableMap getEventData() {
        // Returns the field itself rather than a copy, so any change made to it shows up in what
        // dispatch sends.
        return mEventData;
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
