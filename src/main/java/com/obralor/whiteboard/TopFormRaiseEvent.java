/*
 * Emits topFormRaise for one view tag with the caller's form information nested under "info"; no
 * other fields are added, and the event is never merged with other queued events.
 */
package com.obralor.whiteboard;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopFormRaiseEvent extends Event<TopFormRaiseEvent> {

    public static final String EVENT_NAME = "topFormRaise";

    private WritableMap mEventData = Arguments.createMap();

    public TopFormRaiseEvent(int viewTag, WritableMap info) {
        super(viewTag);
        // The map is nested as given, so its keys appear one level down under "info".
        mEventData.putMap("info", info);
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
