/*
 * Emits topFormUpdate for one view tag, wrapping the caller's form information under "info"; its
 * payload shape matches the raise event, and only the event name tells them apart.
 */
package com.obralor.whiteboard;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopFormUpdateEvent extends Event<TopFormUpdateEvent> {

    public static final String EVENT_NAME = "topFormUpdate";

    private WritableMap mEventData = Arguments.createMap();

    public TopFormUpdateEvent(int viewTag, WritableMap info) {
        super(viewTag);
        mEventData.putMap("info", info);
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData);
    }

    @Override
    public boolean canCoalesce() {
        // Updates are not coalesced, so a burst of updates for the same view is delivered in full
        // rather than collapsed to the last one.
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
