/*
 * Tells JavaScript the current scaling factor of one view through a topScaleFactor event whose
 * only field is "scale"; each instance is delivered, and none is merged.
 */
package com.obralor.whiteboard;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopScaleFactorEvent extends Event<TopScaleFactorEvent> {

    public static final String EVENT_NAME = "topScaleFactor";

    private WritableMap mEventData = Arguments.createMap();

    public TopScaleFactorEvent(int viewTag, float scalingFactor) {
        super(viewTag);
        // The float is widened to double for the bridge map, so 1.5f stays exactly 1.5 while 1.1f
        // shows up as 1.100000023841858.
        mEventData.putDouble("scale", scalingFactor);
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
