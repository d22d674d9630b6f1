/*
 * Sends a data map to JavaScript as "topViewport" for the view with the given tag; CourseWareTest
 * reads rect.x from it.
 */
package com.obralor.whiteboard;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopViewportEvent extends Event<TopViewportEvent> {

    public static final String EVENT_NAME = "topViewport";

    private WritableMap mEventData;

    public TopViewportEvent(int viewTag, WritableMap eventData) {
        super(viewTag);
        mEventData = eventData;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData);
    }

    @Override
    public boolean canCoalesce() {
        // Returning false keeps every viewport report in the queue, so none replaces an earlier
        // one.
        return false;
    }

    @Override
    public short getCoalescingKey() {
        // Unused as a merge key, since coalescing is off.
        return 0;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }
}
