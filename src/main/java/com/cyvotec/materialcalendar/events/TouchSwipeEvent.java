/*
 * Carries a swipe's direction and vertical offset from a native view, identified by its tag, to
 * JavaScript. It is sent under the name topTouchSwipe. dispatch serialises the two values into a
 * map with keys direction and diff.
 */
package com.cyvotec.materialcalendar.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TouchSwipeEvent extends Event<TouchSwipeEvent> {

    public static final String EVENT_NAME = "topTouchSwipe";
    private final int direction;
    private final float diff;

    public TouchSwipeEvent(int viewTag, int direction, float diff) {
        super(viewTag);
        this.direction = direction;
        this.diff = diff;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());

    }

    private WritableMap serializeEventData() {
        WritableMap eventData = Arguments.createMap();
        eventData.putInt("direction", direction);
        // The float offset is widened to a double because the map has no float setter.
        eventData.putDouble("diff", diff);
        return eventData;
    }

    @Override
    public short getCoalescingKey() {
        // Every instance has key 0, so events of this name from the same view cannot be told apart
        // by key when they are coalesced.
        return 0;
    }

    @Override
    public String getEventName() {
        return TouchSwipeEvent.EVENT_NAME;
    }
}
