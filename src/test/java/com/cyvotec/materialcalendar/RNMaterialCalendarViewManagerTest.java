/*
 * Tests the calendar view made by the registered "RNMaterialCalendarView" manager, checking the
 * events it sends to JavaScript and how day cells are decorated. Each test builds a fresh context,
 * an activity and a calendar with one event date in the current month. It then drives touches or
 * clicks and advances the main looper so frames run. Day cells are found by walking the view tree
 * and are read through reflection on their private members.
 */
package com.cyvotec.materialcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvotec.materialcalendar.decorators.RNDayViewDecorator;
import com.cyvotec.materialcalendar.decorators.RNOtherDayViewDecorator;
import com.cyvotec.materialcalendar.spans.RNLineSpan;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.velvanex.LaunchActivity;
import com.velvanex.MainApplication;
import com.velvanex.host.HostCatalystInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNMaterialCalendarViewManagerTest {
  /**
   * The bridge whose receiveEvent calls are the events JavaScript got.
   */
  private HostCatalystInstance bridge;
  private RNMaterialCalendarView calendar;
  private final CalendarDay today = CalendarDay.today();
  /**
   * A day in this month other than today, so event and today decorations can be told apart.
   */
  private CalendarDay eventDay;

  @Before
  public void setUp() {
    SoLoader.setInTestMode();
    // With the choreographer paused, frames advance only as idle() moves the main looper clock.
    ShadowChoreographer.setPaused(true);
    ReactApplicationContext context = HostCatalystInstance.createContext((MainApplication) RuntimeEnvironment.getApplication());
    bridge = HostCatalystInstance.of(context);
    Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    ViewManager manager = bridge.getViewManager("RNMaterialCalendarView");
    // Day 10, or day 11 when today is the 10th; on the 10th of a month the event falls on the
    // 11th.
    eventDay = CalendarDay.from(today.getYear(), today.getMonth(), today.getDay() == 10 ? 11 : 10);
    // The prop date counts months from 1, one more than CalendarDay's month, so a CalendarDay
    // month of 0 is written as 01.
    String date = String.format("%04d-%02d-%02d", eventDay.getYear(), eventDay.getMonth() + 1, eventDay.getDay());
    calendar = (RNMaterialCalendarView) manager.createView(5, new ThemedReactContext(context, activity),
      new ReactStylesDiffMap(JavaOnlyMap.of("eventDates", JavaOnlyArray.of(date))), null, new JSResponderHandler());
    activity.setContentView(calendar, new FrameLayout.LayoutParams(700, 900));
    idle();
  }

  private void idle() {
    // One 16 ms step of the main looper, about one frame.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
  }

  private List<ReadableMap> events(String name) {
    List<ReadableMap> found = new ArrayList<>();
    // Each receiveEvent call carries the event name as its second argument and the data map as its
    // third.
    for (HostCatalystInstance.JSCall call : bridge.callsOf("receiveEvent")) {
      if (call.args[1].equals(name)) found.add((ReadableMap) call.args[2]);
    }
    return found;
  }

  private void drag(float dx, float dy) {
    long t = SystemClock.uptimeMillis();
    // A one-finger drag from (300, 300): halfway at 10 ms, the full offset at 20 ms, lift at 30
    // ms; drag(0, 120) passes (300, 360) and ends at (300, 420).
    calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
    calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
    calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy, 0));
    calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    idle();
  }

  private void collectDayViews(View view, List<TextView> out) {
    // Day cells are matched by simple class name and cast to TextView; the walk covers the whole
    // subtree.
    if (view.getClass().getSimpleName().equals("DayView")) out.add((TextView) view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectDayViews(((ViewGroup) view).getChildAt(i), out);
    }
  }

  private TextView dayView(CalendarDay day) {
    List<TextView> views = new ArrayList<>();
    collectDayViews(calendar, views);
    for (TextView view : views) {
      // Only a shown cell counts, so hidden cells with the same date are skipped; the result is
      // null when none matches.
      if (day.equals(ReflectionHelpers.callInstanceMethod(view, "getDate")) && view.isShown()) return view;
    }
    return null;
  }

  private static Drawable background(TextView dayView) {
    return ReflectionHelpers.getField(dayView, "customBackground");
  }

  private static boolean hasEventSpan(TextView dayView) {
    CharSequence text = dayView.getText();
    return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), RNLineSpan.class).length > 0;
  }

  private static Class<?> shading(TextView dayView) {
    // The decorator that drew a cell is recognised by the class enclosing its shape's class; a
    // background that is not a ShapeDrawable fails the cast.
    return ((ShapeDrawable) background(dayView)).getShape().getClass().getEnclosingClass();
  }

  @Test
  public void verticalDragSendsTouchSwipeAndHorizontalDragDoesNot() {
    drag(0, 120);
    ReadableMap down = events("topTouchSwipe").get(0);
    // A downward drag reports direction 1 and a diff equal to the 120 pixels moved.
    assertEquals(1, down.getInt("direction"));
    assertEquals(120, down.getDouble("diff"), 0.01);

    drag(0, -120);
    List<ReadableMap> swipes = events("topTouchSwipe");
    assertEquals(-1, swipes.get(swipes.size() - 1).getInt("direction"));

    drag(200, 0);
    // The horizontal 200-pixel drag must add no topTouchSwipe event.
    assertEquals(swipes.size(), events("topTouchSwipe").size());
  }

  @Test
  public void daysAreDecoratedForMonthEventsAndToday() {
    TextView event = dayView(eventDay);
    TextView todayView = dayView(today);
    assertTrue(hasEventSpan(event));
    // The event line span goes on the event day only, not on today.
    assertFalse(hasEventSpan(todayView));
    assertEquals(RNDayViewDecorator.class, shading(event));
    assertTrue(((ShapeDrawable) background(todayView)).getShape() instanceof OvalShape);
    Drawable selection = ReflectionHelpers.getField(event, "selectionDrawable");
    // A ColorDrawable with color 0 is fully transparent, so selection itself paints nothing on the
    // event day.
    assertEquals(0, ((ColorDrawable) selection).getColor());

    CalendarDay otherMonth = CalendarDay.from(today.getYear(), today.getMonth(), 1);
    List<TextView> views = new ArrayList<>();
    collectDayViews(calendar, views);
    boolean sawOtherMonth = false;
    for (TextView view : views) {
      CalendarDay day = ReflectionHelpers.callInstanceMethod(view, "getDate");
      // Every shown cell outside today's month must carry the other-month shading, and
      // sawOtherMonth requires at least one such cell.
      if (view.isShown() && day.getMonth() != otherMonth.getMonth()) {
        assertEquals(RNOtherDayViewDecorator.class, shading(view));
        sawOtherMonth = true;
      }
    }
    assertTrue(sawOtherMonth);
  }

  @Test
  public void selectingADateSendsItAndMovesTheHighlight() {
    TextView event = dayView(eventDay);
    // After one idle the click has been sent to JavaScript as topDateSelect and the highlight
    // redrawn.
    event.performClick();
    idle();

    ReadableMap selected = events("topDateSelect").get(0);
    assertEquals(eventDay.getYear(), selected.getInt("year"));
    assertEquals(eventDay.getMonth() + 1, selected.getInt("month"));
    assertEquals(eventDay.getDay(), selected.getInt("day"));
    // The oval highlight moves to the event day while today falls back to the day shading.
    assertTrue(((ShapeDrawable) background(dayView(eventDay))).getShape() instanceof OvalShape);
    assertEquals(RNDayViewDecorator.class, shading(dayView(today)));
    assertNotNull(dayView(today));
  }
}
