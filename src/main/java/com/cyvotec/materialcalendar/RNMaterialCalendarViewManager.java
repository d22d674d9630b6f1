/*
 * Exposes a material calendar view to React. Each view it creates gets a Decorations object that
 * listens for swipes, date selections and month changes, and keeps the day decorators. Decorations
 * sends swipe and date-select events through the UI manager's event dispatcher. The eventDates
 * prop turns date strings into CalendarDay values and hands them to that view's Decorations, which
 * marks them and tracks whether the highlighted day has one.
 */
package com.cyvotec.materialcalendar;

import androidx.annotation.NonNull;

import com.cyvotec.materialcalendar.decorators.RNDayViewDecorator;
import com.cyvotec.materialcalendar.decorators.RNEventDecorator;
import com.cyvotec.materialcalendar.decorators.RNOneDayViewDecorator;
import com.cyvotec.materialcalendar.decorators.RNOtherDayViewDecorator;
import com.cyvotec.materialcalendar.decorators.RNSelectedDayViewDecorator;
import com.cyvotec.materialcalendar.events.DateSelectEvent;
import com.cyvotec.materialcalendar.events.TouchSwipeEvent;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class RNMaterialCalendarViewManager extends SimpleViewManager<RNMaterialCalendarView> {
    public static final String REACT_CLASS = "RNMaterialCalendarView";
    private static final String HIGHLIGHT_COLOR = "#55b14b";

    /**
     * Weak keys let a dropped view and its Decorations be collected without an explicit removal.
     */
    private final Map<RNMaterialCalendarView, Decorations> decorations = new WeakHashMap<>();

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    protected RNMaterialCalendarView createViewInstance(@NonNull ThemedReactContext context) {
        RNMaterialCalendarView view = new RNMaterialCalendarView(context);
        // Decorations registers itself as the view's listeners in its constructor, so creating it
        // is what wires the view up.
        Decorations viewDecorations = new Decorations(view, context.getNativeModule(UIManagerModule.class).getEventDispatcher());
        decorations.put(view, viewDecorations);
        return view;
    }

    /**
     * The dates that carry an event, as "YYYY-MM-DD" strings.
     */
    @ReactProp(name = "eventDates")
    public void setEventDates(RNMaterialCalendarView view, ReadableArray dates) {
        Set<CalendarDay> days = new HashSet<>();
        // A null array leaves the set empty, which clears every event mark.
        for (int i = 0; dates != null && i < dates.size(); i++) {
            String[] parts = dates.getString(i).split("-");
            // CalendarDay.from takes a month counted from 0, so a month part of 03 becomes 2. A
            // string without three dash-separated numbers throws here.
            days.add(CalendarDay.from(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2])));
        }
        decorations.get(view).setEventDates(days);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps the native event names to JS prop names, so topDateSelect reaches onDateSelect and
        // the swipe event reaches onTouchSwipe.
        return MapBuilder.<String, Object>of(
                TouchSwipeEvent.EVENT_NAME, MapBuilder.of("registrationName", "onTouchSwipe"),
                DateSelectEvent.EVENT_NAME, MapBuilder.of("registrationName", "onDateSelect"));
    }

    /**
     * One calendar's decorators and listeners.
     */
    private static class Decorations implements OnTouchSwipeListener, OnDateSelectedListener, OnMonthChangedListener {
        private final EventDispatcher eventDispatcher;
        private final RNSelectedDayViewDecorator selectedDay = new RNSelectedDayViewDecorator();
        private final RNEventDecorator eventDays = new RNEventDecorator();
        private final RNOneDayViewDecorator oneDay = new RNOneDayViewDecorator(null, HIGHLIGHT_COLOR);
        private Set<CalendarDay> eventDates = new HashSet<>();
        /**
         * highlighted starts as today while oneDay starts with no date; the first selection sets
         * both.
         */
        private CalendarDay highlighted = CalendarDay.today();

        Decorations(RNMaterialCalendarView view, EventDispatcher eventDispatcher) {
            this.eventDispatcher = eventDispatcher;
            view.setOnTouchSwipeListener(this);
            view.setOnDateChangedListener(this);
            view.setOnMonthChangedListener(this);
            // Installs the decorators for the month first shown; later month changes repeat this.
            onMonthChanged(view, view.getCurrentDate());
        }

        void setEventDates(Set<CalendarDay> dates) {
            eventDates = dates;
            eventDays.setDates(dates);
            // Rechecks the highlighted day against the new set so that its event mark follows the
            // prop.
            oneDay.setHasEvent(dates.contains(highlighted));
        }

        @Override
        public void onTouchSwipe(RNMaterialCalendarView view, int direction, float diff) {
            eventDispatcher.dispatchEvent(new TouchSwipeEvent(view.getId(), direction, diff));
        }

        @Override
        public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
            highlighted = date;
            oneDay.setDate(date);
            oneDay.setHasEvent(eventDates.contains(date));
            // Redraws the decorators so the new highlight and its event mark show at once.
            widget.invalidateDecorators();
            // getMonth counts from 0 while the JS event counts from 1, hence the + 1.
            eventDispatcher.dispatchEvent(new DateSelectEvent(widget.getId(), date.getYear(), date.getMonth() + 1, date.getDay()));
        }

        /**
         * The month shading follows the month shown; the highlight is added last so it stays on top.
         */
        @Override
        public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
            // Clearing first stops decorators from piling up across month changes. The two month
            // decorators are made new for the shown month; the other three are reused.
            widget.removeDecorators();
            widget.addDecorators(new RNDayViewDecorator(date.getMonth()), new RNOtherDayViewDecorator(date.getMonth()),
                    selectedDay, eventDays, oneDay);
        }
    }
}
