/*
 * Carries a whiteboard action to JavaScript as a topAction event for one view tag. The constructor
 * chosen decides which keys sit beside "action": none, "count", or "type" and "subType". dispatch
 * sends that map unchanged.
 */
package com.obralor.whiteboard;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopActionEvent extends Event<TopActionEvent> {

    public static final String EVENT_NAME = "topAction";

    /**
     * Filled only in the constructors; dispatch reads it and adds nothing.
     */
    private WritableMap mEventData = Arguments.createMap();

    public TopActionEvent(int viewTag, int action) {
        super(viewTag);
        mEventData.putInt("action", action);
    }

    public TopActionEvent(int viewTag, int action, int param) {
        super(viewTag);
        mEventData.putInt("action", action);
        mEventData.putInt("count", param);
    }

    public TopActionEvent(int viewTag, int action, int type, int subType) {
        super(viewTag);
        mEventData.putInt("action", action);
        mEventData.putInt("type", type);
        mEventData.putInt("subType", subType);
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData);
    }

    @Override
    public boolean canCoalesce() {
        // Never merged with other queued events, so each action is delivered on its own.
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
