/*
 * Sends a data map to JavaScript as "topLoadEnd" for the view with the given tag; the whiteboard
 * tests read path, pageCount, pages and error from it.
 */
package com.obralor.whiteboard;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopLoadEndEvent extends Event<TopLoadEndEvent> {

    public static final String EVENT_NAME = "topLoadEnd";

    private WritableMap mEventData;

    public TopLoadEndEvent(int viewTag, WritableMap eventData) {
        super(viewTag);
        mEventData = eventData;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData);
    }

    /**
     * Never merged with other queued events, so each load end, including a failed one, arrives on
     * its own.
     */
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
