/*
 * Reports an error message to JavaScript as a topError event for one view tag; the message is the
 * only field, stored under "message", and the event is never coalesced with others.
 */
package com.obralor.whiteboard;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopErrorEvent extends Event<TopErrorEvent> {

    public static final String EVENT_NAME = "topError";

    private WritableMap mEventData = Arguments.createMap();

    public TopErrorEvent(int viewTag, String message) {
        super(viewTag);
        mEventData.putString("message", message);
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData);
    }

    @Override
    public boolean canCoalesce() {
        // Each error reaches JavaScript separately, even when several are queued for the same
        // view.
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
