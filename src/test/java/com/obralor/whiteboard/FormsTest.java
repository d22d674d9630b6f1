/*
 * Robolectric tests for the form area. Forms are added, updated, raised, removed and replaced
 * through RNFormAreaManager commands, and each becomes a WBFormView child placed by its x, y, w
 * and h. Drags on the area move or resize a form and emit topFormUpdate events.
 * RNWhiteboardModule.measureForm reports a form's geometry back through a callback. Each test
 * starts from setUp, which puts a ReactView screen into the host root and creates a WBFormArea
 * under tag 9 through the UIManager. Every helper idles the host before returning, so posted work
 * has run by the time an assertion reads state.
 */
package com.obralor.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.reactnativenavigation.react.ReactView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {
  private BoardHost host;
  private UIManagerModule uiManager;
  private ThemedReactContext themed;
  private ReactView screen;
  private WBFormArea area;

  @Before
  public void setUp() {
    host = new BoardHost();
    uiManager = host.context.getNativeModule(UIManagerModule.class);
    themed = new ThemedReactContext(host.context, host.activity);
    screen = new ReactView(host.activity);
    host.root.addView(screen, new FrameLayout.LayoutParams(800, 600));
    // Created by the native view hierarchy under its tag, as React creates views.
    area = (WBFormArea) createViews(9, "RNFormArea", JavaOnlyMap.of("enableMove", true)).get(0);
    screen.addView(area, new FrameLayout.LayoutParams(800, 600));
    // React's UIManager lays out the children of a root view.
    area.layout(0, 0, 800, 600);
    host.idle();
  }

  /**
   * Takes flat triples of tag, class name and props map, so the argument count must be a multiple
   * of three. It returns the created views in the same order as the triples.
   */
  private List<View> createViews(Object... tagClassProps) {
    uiManager.addUIBlock(hierarchy -> {
      for (int i = 0; i < tagClassProps.length; i += 3) {
        hierarchy.createView(themed, (Integer) tagClassProps[i], (String) tagClassProps[i + 1],
          new ReactStylesDiffMap((JavaOnlyMap) tagClassProps[i + 2]));
      }
    });
    // Dispatching the batch hands the queued block to the UI side. The idle that follows runs it,
    // so resolveView below can find the new views.
    uiManager.getUIImplementation().dispatchViewUpdates(1);
    host.idle();
    List<View> views = new ArrayList<>();
    for (int i = 0; i < tagClassProps.length; i += 3) views.add(uiManager.resolveView((Integer) tagClassProps[i]));
    return views;
  }

  /**
   * Looks up the command id by its name and wraps the single argument in a one-element array, as
   * the manager expects.
   */
  private void command(String name, Object argument) {
    RNFormAreaManager manager = (RNFormAreaManager) host.bridge.getViewManager("RNFormArea");
    manager.receiveCommand(area, manager.getCommandsMap().get(name), JavaOnlyArray.of(argument));
    host.idle();
  }

  /**
   * Every form belongs to uid 5 and is 200 by 100, limited to 100–300 wide and 80–300 high. Extra
   * name/value pairs such as "x", 50 are stored as ints, so a call with none leaves placement to
   * the area.
   */
  private static JavaOnlyMap form(int oid, Object... position) {
    JavaOnlyMap map = JavaOnlyMap.of("uid", 5, "oid", oid, "type", "Quiz", "w", 200, "h", 100,
      "minw", 100, "minh", 80, "maxw", 300, "maxh", 300);
    for (int i = 0; i < position.length; i += 2) map.putInt((String) position[i], (Integer) position[i + 1]);
    return map;
  }

  private WBFormView formView(int index) {
    return (WBFormView) area.getChildAt(index);
  }

  /**
   * The midpoint move gives the gesture an intermediate step instead of a single jump from start
   * to end.
   */
  private void drag(float x1, float y1, float x2, float y2) {
    BoardHost.touch(area, MotionEvent.ACTION_DOWN, x1, y1);
    BoardHost.touch(area, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
    BoardHost.touch(area, MotionEvent.ACTION_MOVE, x2, y2);
    BoardHost.touch(area, MotionEvent.ACTION_UP, x2, y2);
    host.idle();
  }

  /** Stands in for the form's JavaScript content, which takes the touches inside it. */
  private static void fillWithContent(WBFormView form) {
    View content = new View(form.getContext());
    content.setClickable(true);
    form.addView(content);
    // Laid out by hand to the form's current size, because no layout pass runs for views added
    // this way.
    content.layout(0, 0, form.getWidth(), form.getHeight());
  }

  @Test
  public void formsAreAddedUpdatedRaisedRemovedAndReplaced() {
    command("addForm", form(1, "x", 50, "y", 40));
    WBFormView first = formView(0);
    // Right and bottom come from x + w and y + h: 50 + 200 = 250 and 40 + 100 = 140.
    assertEquals(Arrays.asList(50, 40, 250, 140), Arrays.asList(first.getLeft(), first.getTop(), first.getRight(), first.getBottom()));
    assertEquals(List.of(first), screen.getSubRoots());

    // Adding a second form with the same oid leaves one child and does not move the existing form.
    command("addForm", form(1, "x", 300, "y", 300));
    assertEquals(1, area.getChildCount());
    assertEquals(50, first.getLeft());

    command("addForm", form(2));
    WBFormView second = formView(1);
    // With no position given, the form lands at (800 − 200) / 2 = 300 and (600 − 100) / 2 = 250,
    // which centres it in the area.
    assertEquals(300, second.getLeft());
    assertEquals(250, second.getTop());

    command("updateForm", form(1, "x", 100, "y", 60));
    assertEquals(100, first.getLeft());
    assertEquals(60, first.getTop());

    command("raiseForm", JavaOnlyMap.of("uid", 5, "oid", 1));
    // Raising moves the form to the last child index, above the other form.
    assertSame(first, formView(1));

    command("removeForm", JavaOnlyMap.of("uid", 5, "oid", 2));
    assertEquals(1, area.getChildCount());
    // Removing a form also drops its view from the screen's sub-roots.
    assertEquals(List.of(first), screen.getSubRoots());

    // setForms replaces the whole set. Oid 1 keeps its existing view and is moved, and oid 3 is
    // added, giving two children and two sub-roots.
    command("setForms", JavaOnlyArray.of(form(3, "x", 0, "y", 0), form(1, "x", 10, "y", 10)));
    assertEquals(2, area.getChildCount());
    assertEquals(10, first.getLeft());
    assertEquals(2, screen.getSubRoots().size());
  }

  @Test
  public void dragMovesWithinTheAreaAndEdgesResizeWithinLimits() {
    command("addForm", form(1, "x", 100, "y", 100));
    WBFormView form = formView(0);
    fillWithContent(form);

    // The drag starts at 150,150, inside the form, which spans 100–300 by 100–200. Moving by
    // +50,+20 gives x 150 and y 120 with the size unchanged.
    drag(150, 150, 200, 170);
    ReadableMap moved = host.lastEvent("topFormUpdate").getMap("info");
    assertEquals(Arrays.asList(150, 120, 200, 100), Arrays.asList(moved.getInt("x"), moved.getInt("y"), moved.getInt("w"), moved.getInt("h")));
    assertEquals(150, form.getLeft());

    // Dragging far to the right clamps x to 800 − 200 = 600, which keeps the form inside the area.
    drag(200, 170, 2000, 170);
    assertEquals(600, host.lastEvent("topFormUpdate").getMap("info").getInt("x"));

    fillWithContent(form);
    // With the form at 600–800, x 795 lies 5 px inside its right edge, so the drag resizes. The
    // width would become 200 − 495, is held at minw 100, and x stays 600.
    drag(795, 170, 300, 170);
    ReadableMap resized = host.lastEvent("topFormUpdate").getMap("info");
    assertEquals(100, resized.getInt("w"));
    assertEquals(600, resized.getInt("x"));
  }

  @Test
  public void enabledActViewOnlyRaisesTheForm() {
    command("addForm", form(1, "x", 100, "y", 100));
    command("addForm", form(2, "x", 400, "y", 300));
    WBFormView form = formView(0);
    fillWithContent(form);
    // The button is created through the UIManager under tag 21 with disabled set to false.
    RNActView button = (RNActView) createViews(21, "RNActView", JavaOnlyMap.of("disabled", false)).get(0);
    form.addView(button);
    button.layout(50, 30, 150, 70);

    // The button spans 150–250 by 130–170 in area coordinates, so this drag starts on it. The form
    // is only raised: it is not moved and no update is sent.
    drag(200, 150, 260, 190);
    assertSame(form, formView(1));
    ReadableMap raised = host.lastEvent("topFormRaise").getMap("info");
    assertEquals(1, raised.getInt("oid"));
    assertTrue(host.events("topFormUpdate").isEmpty());
    assertEquals(100, form.getLeft());
  }

  @Test
  public void measureFormCallsBackInDpForWhiteboardAndFormAreaTags() {
    RNWhiteboard board = (RNWhiteboard) createViews(7, "RNWhiteboard", JavaOnlyMap.of(
      "viewSize", JavaOnlyArray.of(800, 600), "hsceneSize", JavaOnlyArray.of(800, 600))).get(0);
    host.root.addView(board, new FrameLayout.LayoutParams(800, 600));
    host.idle();
    RNWhiteboardManager manager = (RNWhiteboardManager) host.bridge.getViewManager("RNWhiteboard");
    // Command 11 is sent by its raw id. The first answer below shows that it placed form 1 on the
    // board at 40,30.
    manager.receiveCommand(board, 11, JavaOnlyArray.of(form(1, "x", 40, "y", 30)));
    command("addForm", form(1, "x", 60, "y", 50));
    host.idle();

    RNWhiteboardModule module = (RNWhiteboardModule) host.bridge.getNativeModule("RNWhiteboardModule");
    List<List<Object>> answers = new ArrayList<>();
    // Tag 7 is the whiteboard, tag 9 is the form area, and tag 99 has no view.
    for (int tag : new int[] {7, 9, 99}) {
      module.measureForm(tag, JavaOnlyMap.of("uid", 5, "oid", 1), args -> answers.add(Arrays.asList(args)));
    }
    // The callbacks are answered only after this batch is dispatched and the host idles.
    uiManager.getUIImplementation().dispatchViewUpdates(2);
    host.idle();

    // Board and area answers are floats matching each form's x, y, w and h. The unknown tag gets
    // integer zeros, and every answer ends with null.
    assertEquals(Arrays.asList(40f, 30f, 200f, 100f, null), answers.get(0));
    assertEquals(Arrays.asList(60f, 50f, 200f, 100f, null), answers.get(1));
    assertEquals(Arrays.asList(0, 0, 0, 0, null), answers.get(2));
  }
}
