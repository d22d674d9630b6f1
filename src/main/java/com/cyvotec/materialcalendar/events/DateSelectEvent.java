/*
 * Carries a selected date from a native view to JS. The constructor stores year, month and day,
 * and dispatch sends them as a map, keyed by view tag, under topDateSelect.
 */
package com.cyvotec.materialcalendar.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Sends the date the user selected to JS under the event name below; month counts from 1.
 */
public class DateSelectEvent extends Event<DateSelectEvent> {

    /**
     * The view manager registers this name, so JS receives the event as onDateSelect.
     */
    public static final String EVENT_NAME = "topDateSelect";
    private final int year;
    private final int month;
    private final int day;

    public DateSelectEvent(int viewTag, int year, int month, int day) {
        super(viewTag);
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
    }

    private WritableMap serializeEventData() {
        // A new map with the keys year, month and day is built on each dispatch.
        WritableMap eventData = Arguments.createMap();
        eventData.putInt("year", year);
        eventData.putInt("month", month);
        eventData.putInt("day", day);
        return eventData;
    }

    @Override
    public String getEventName() {
        return DateSelectEvent.EVENT_NAME;
    }
}
