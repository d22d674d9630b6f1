/*
 * Robolectric tests for the whiteboard view. Strokes are drawn by touching the RNWBScene, and the
 * board reports them as topEvent messages plus one topCommand per undoable change. Remote messages
 * come in through annotMessage, keyed by page id and message code; the tests show code 3 adds, 5
 * edits and 4 deletes. Undo and redo replay the captured topCommand data, the hand tool scrolls,
 * flings and zooms the WBScrollView, and a laser image follows the remote cursor. setUp creates
 * board tag 7 as speaker at 800 by 600, sets page 1 with no items, and takes the scroll view
 * (first child of the form area) and its scene content.
 */
package com.obralor.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RNWhiteboardTest {
  /**
   * Equals 1 << 24, in the same power-of-two style as the other tool values used here: 4, 8, 64,
   * 2048 and 4194304.
   */
  private static final int HAND = 16777216;
  private BoardHost host;
  private RNWhiteboard board;
  private WBScrollView scrollView;
  private RNWBScene scene;

  @Before
  public void setUp() {
    host = new BoardHost();
    board = host.create("RNWhiteboard", 7, "userId", 5, "isSpeaker", true, "currentTool", 4,
      "penWidth", 3, "penColor", 0xff0000ff, "maxScaleFactor", 4.0,
      "viewSize", JavaOnlyArray.of(800, 600), "hsceneSize", JavaOnlyArray.of(800, 600),
      "vsceneSize", JavaOnlyArray.of(600, 800));
    host.attach(board, 800, 600);
    // Page 1 matches the wid that stroke() checks. The remote message test shows that messages for
    // wid 2 are ignored.
    board.setAnnotations(1, null);
    scrollView = (WBScrollView) board.getFormArea().getChildAt(0);
    scene = (RNWBScene) scrollView.getContentView();
  }

  private void command(String name, Object... args) {
    RNWhiteboardManager manager = (RNWhiteboardManager) host.bridge.getViewManager("RNWhiteboard");
    manager.receiveCommand(board, manager.getCommandsMap().get(name), JavaOnlyArray.of(args));
    host.idle();
  }

  /** Draws a stroke from (x1, y1) to (x2, y2) and returns the item of the final edit message. */
  private ReadableMap stroke(int tool, float x1, float y1, float x2, float y2) {
    // The tool is switched through props before any touch so the stroke uses it.
    host.setProps(board, "RNWhiteboard", "currentTool", tool);
    BoardHost.touch(scene, MotionEvent.ACTION_DOWN, x1, y1);
    BoardHost.touch(scene, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
    BoardHost.touch(scene, MotionEvent.ACTION_MOVE, x2, y2);
    BoardHost.touch(scene, MotionEvent.ACTION_UP, x2, y2);
    host.idle();
    ReadableMap last = host.lastEvent("topEvent");
    // A finished stroke's last topEvent is message 5 for page 1, and its item list holds the drawn
    // item.
    assertEquals(5, last.getInt("msg"));
    assertEquals(1, last.getInt("wid"));
    return last.getMap("data").getArray("item").getMap(0);
  }

  private static ReadableMap message(int wid, int msg, Object... data) {
    return JavaOnlyMap.of("wid", wid, "msg", msg, "data", JavaOnlyMap.of(data));
  }

  private static JavaOnlyMap rect(int oid, double x) {
    // A type-5 item owned by user 9, placed at the given x and y 20, 100 by 50, pen width 2, red.
    return JavaOnlyMap.of("type", 5, "uid", 9, "oid", oid, "x", x, "y", 20.0, "w", 100.0, "h", 50.0, "pw", 2.0, "cr", "#FF0000");
  }

  private WBItem item(int uid, int oid) {
    // Items are found by the id built from uid and oid. The result is null once an item is gone or
    // was never added.
    return board.findItem(WBItem.makeItemId(uid, oid));
  }

  @Test
  public void penLineAndRectStrokesSendTheirItems() {
    ReadableMap pen = stroke(4, 100, 100, 200, 180);
    // The first action is the touch begin, with action 4, type 1 and subType 0.
    ReadableMap touchBegin = host.events("topAction").get(0);
    assertEquals(4, touchBegin.getInt("action"));
    assertEquals(1, touchBegin.getInt("type"));
    assertEquals(0, touchBegin.getInt("subType"));
    assertEquals(1, pen.getInt("type"));
    // The pen path keeps all three touch points: the start, the midpoint (150,140) added by
    // stroke(), and the end.
    assertEquals(JavaOnlyArray.of(100.0, 100.0, 150.0, 140.0, 200.0, 180.0).toArrayList(), pen.getArray("path").toArrayList());
    // For one stroke the topEvent order is message 3 (add) at index 1, then message 2, and message
    // 5 last.
    ReadableMap added = host.events("topEvent").get(1);
    assertEquals(3, added.getInt("msg"));
    assertEquals(2, host.events("topEvent").get(2).getInt("msg"));

    ReadableMap line = stroke(8, 300, 100, 400, 150);
    assertEquals(2, line.getInt("type"));
    assertEquals(300, line.getDouble("x1"), 0.5);
    assertEquals(150, line.getDouble("y2"), 0.5);

    ReadableMap rect = stroke(64, 100, 300, 250, 400);
    assertEquals(5, rect.getInt("type"));
    // Width and height come from the drag corners: 250 − 100 = 150 and 400 − 300 = 100.
    assertEquals(150, rect.getDouble("w"), 0.5);
    assertEquals(100, rect.getDouble("h"), 0.5);
    // Each of the three strokes pushed exactly one topCommand.
    assertEquals(3, host.events("topCommand").size());
  }

  @Test
  public void textToolDialogTakesTypedText() {
    host.setProps(board, "RNWhiteboard", "currentTool", 2048);
    // A tap with no movement under the text tool opens the input dialog.
    BoardHost.touch(scene, MotionEvent.ACTION_DOWN, 200, 200);
    BoardHost.touch(scene, MotionEvent.ACTION_UP, 200, 200);
    host.idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    BoardHost.find(dialog.getWindow().getDecorView(), EditText.class).setText("板书");
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.idle();
    // Confirming the dialog adds a type-9 item carrying the typed string.
    ReadableMap text = host.lastEvent("topEvent").getMap("data").getArray("item").getMap(0);
    assertEquals(9, text.getInt("type"));
    assertEquals("板书", text.getString("text"));
  }

  @Test
  public void remoteMessagesAddEditAndDeleteItemsOfThisBoardOnly() {
    board.annotMessage(message(1, 3, "uid", 9, "item", JavaOnlyArray.of(rect(1, 10))));
    assertEquals(10, item(9, 1).info(65535).props().getDouble("x"), 0);

    // Message 5 for an existing item replaces its properties, so x goes from 10 to 60.
    board.annotMessage(message(1, 5, "uid", 9, "item", JavaOnlyArray.of(rect(1, 60))));
    assertEquals(60, item(9, 1).info(65535).props().getDouble("x"), 0);

    // An add for wid 2 is dropped because the board is on page 1.
    board.annotMessage(message(2, 3, "uid", 9, "item", JavaOnlyArray.of(rect(2, 10))));
    assertNull(item(9, 2));

    // A delete needs only the item's type, uid and oid.
    board.annotMessage(message(1, 4, "uid", 9, "item", JavaOnlyArray.of(JavaOnlyMap.of("type", 5, "uid", 9, "oid", 1))));
    assertNull(item(9, 1));
  }

  @Test
  public void eraserDragAcrossAStrokeDeletesIt() {
    stroke(4, 100, 100, 200, 180);
    host.setProps(board, "RNWhiteboard", "currentTool", 4194304);
    // The vertical eraser path at x 150 from y 60 down crosses the pen stroke, which passes x 150
    // at y 140.
    BoardHost.touch(scene, MotionEvent.ACTION_DOWN, 150, 60);
    BoardHost.touch(scene, MotionEvent.ACTION_MOVE, 150, 140);
    BoardHost.touch(scene, MotionEvent.ACTION_UP, 150, 180);
    host.idle();
    ReadableMap deleted = host.lastEvent("topEvent");
    assertEquals(4, deleted.getInt("msg"));
    ReadableMap erased = deleted.getMap("data").getArray("item").getMap(0);
    // The first item drawn by user 5 on this board got oid 1.
    assertEquals(5, erased.getInt("uid"));
    assertEquals(1, erased.getInt("oid"));
    assertNull(item(5, 1));
  }

  @Test
  public void undoRedoSetAnnotationsAndClear() {
    stroke(4, 100, 100, 200, 180);
    ReadableMap add = host.lastEvent("topCommand").getMap("data");
    WBItem drawn = item(5, 1);
    assertNotNull(drawn);

    // Undo deletes the added item and reports it with message 4; redo with the same data restores
    // it.
    command("undoCommand", add);
    assertNull(item(5, 1));
    assertEquals(4, host.lastEvent("topEvent").getInt("msg"));
    command("redoCommand", add);
    assertNotNull(item(5, 1));

    // setAnnotations with a list replaces every item, so the drawn stroke goes and both rects
    // appear.
    command("setAnnotations", 1, JavaOnlyArray.of(rect(1, 10), rect(2, 200)));
    assertNull(item(5, 1));
    assertNotNull(item(9, 1));
    assertNotNull(item(9, 2));

    command("clearAnnots");
    assertNull(item(9, 1));
    assertNull(item(9, 2));
    // Clearing sends one delete message that lists both items.
    assertEquals(2, host.lastEvent("topEvent").getMap("data").getArray("item").size());
  }

  @Test
  public void redoOfADeleteStoppedByAChangedItemReportsWhatItDeleted() {
    command("setAnnotations", 1, JavaOnlyArray.of(rect(1, 10), rect(2, 200)));
    command("clearAnnots");
    ReadableMap del = host.lastEvent("topCommand").getMap("data");
    command("undoCommand", del);
    // Rect 1 is changed remotely after the undo, while rect 2 stays as the clear left it.
    board.annotMessage(message(1, 5, "uid", 9, "item", JavaOnlyArray.of(rect(1, 60))));

    // Redo deletes only the unchanged rect 2, and its delete message lists just oid 2.
    command("redoCommand", del);
    assertNotNull(item(9, 1));
    assertNull(item(9, 2));
    ReadableMap deleted = host.lastEvent("topEvent");
    assertEquals(4, deleted.getInt("msg"));
    assertEquals(1, deleted.getMap("data").getArray("item").size());
    assertEquals(2, deleted.getMap("data").getArray("item").getMap(0).getInt("oid"));
  }

  @Test
  public void speakerWithHandToolDragsAndPinchesTheView() {
    host.setProps(board, "RNWhiteboard", "scaleFactor", 2.0, "currentTool", HAND);
    // The scaleFactor prop sets the zoom directly.
    assertEquals(2.0, scrollView.getZoomScale(), 0.01);
    float x0 = scrollView.getContentXOffset();
    int viewports = host.events("topViewport").size();

    // Moving the finger left by 100 px raises the content x offset and sends further viewport
    // events.
    BoardHost.touch(scrollView, MotionEvent.ACTION_DOWN, 400, 300);
    BoardHost.touch(scrollView, MotionEvent.ACTION_MOVE, 350, 300);
    BoardHost.touch(scrollView, MotionEvent.ACTION_MOVE, 300, 300);
    BoardHost.touch(scrollView, MotionEvent.ACTION_UP, 300, 300);
    host.idle();
    assertTrue(scrollView.getContentXOffset() > x0);
    assertTrue(host.events("topViewport").size() > viewports);

    BoardHost.touch(scrollView, MotionEvent.ACTION_DOWN, 300, 300);
    // The pointer index is shifted into the action's index bits, and the extra coordinate pair
    // gives the second pointer's position.
    BoardHost.touch(scrollView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 500, 300);
    for (int step = 1; step <= 5; step++) {
      // Each step moves the two fingers 20 px further apart, so the span grows from 200 to 400.
      BoardHost.touch(scrollView, MotionEvent.ACTION_MOVE, 300 - 20 * step, 300, 500 + 20 * step, 300);
    }
    BoardHost.touch(scrollView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 300, 600, 300);
    BoardHost.touch(scrollView, MotionEvent.ACTION_UP, 200, 300);
    host.idle();
    assertTrue(scrollView.getZoomScale() > 2.0);
    // The final zoom above 2 is also reported to JavaScript in topScaleFactor.
    assertEquals(scrollView.getZoomScale(), host.lastEvent("topScaleFactor").getDouble("scale"), 0.01);
  }

  @Test
  public void flingKeepsTheContentMovingAfterTheFingerLifts() {
    host.setProps(board, "RNWhiteboard", "scaleFactor", 2.0, "currentTool", HAND);
    // Touches at x 600, 560 and 520, 10 ms apart, give a leftward velocity when the finger lifts.
    for (int x = 600; x >= 520; x -= 40) {
      BoardHost.touch(scrollView, x == 600 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 300);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    BoardHost.touch(scrollView, MotionEvent.ACTION_UP, 520, 300);
    float lifted = scrollView.getContentXOffset();
    // Each frame's draw advances the fling through computeScroll.
    for (int frame = 0; frame < 30; frame++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      scrollView.computeScroll();
    }
    assertTrue(scrollView.getContentXOffset() > lifted);
  }

  @Test
  public void handToolLongPressAndThreeFingerTapReachJavaScript() {
    host.setProps(board, "RNWhiteboard", "currentTool", HAND);
    BoardHost.touch(scrollView, MotionEvent.ACTION_DOWN, 400, 300);
    // Holding still for one second before lifting is reported as action 2.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    BoardHost.touch(scrollView, MotionEvent.ACTION_UP, 400, 300);
    host.idle();
    assertEquals(2, host.lastEvent("topAction").getInt("action"));

    BoardHost.touch(scrollView, MotionEvent.ACTION_DOWN, 300, 300);
    BoardHost.touch(scrollView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 400, 300);
    // Three pointers go down and come up without moving, which is reported as action 3 with a
    // count of 3.
    BoardHost.touch(scrollView, MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 400, 300, 500, 300);
    BoardHost.touch(scrollView, MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 400, 300, 500, 300);
    BoardHost.touch(scrollView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 400, 300);
    BoardHost.touch(scrollView, MotionEvent.ACTION_UP, 300, 300);
    host.idle();
    ReadableMap tap = host.lastEvent("topAction");
    assertEquals(3, tap.getInt("action"));
    assertEquals(3, tap.getInt("count"));
  }

  @Test
  public void scaleFactorViewportAndEnsureVisibleMoveTheView() {
    host.setProps(board, "RNWhiteboard", "scaleFactor", 2.0);
    ReadableMap viewport = host.lastEvent("topViewport").getMap("rect");
    // At zoom 2 the 800 px wide view shows 800 / 2 = 400 scene units.
    assertEquals(400, viewport.getInt("width"));

    command("ensureVisible", JavaOnlyMap.of("x", 700, "y", 500, "width", 50, "height", 50));
    // The offsets end at 800 and 600: the 800 by 600 scene scaled by 2, minus the 800 by 600 view,
    // which puts the view at the far corner.
    assertEquals(800, scrollView.getContentXOffset(), 1);
    assertEquals(600, scrollView.getContentYOffset(), 1);

    host.setProps(board, "RNWhiteboard", "isSpeaker", false);
    // As a listener, a viewport 400 wide sets zoom 800 / 400 = 2, and its origin 200,150 becomes
    // offsets 400,300.
    command("setViewport", JavaOnlyMap.of("x", 200, "y", 150, "width", 400, "height", 300));
    assertEquals(2.0, scrollView.getZoomScale(), 0.01);
    assertEquals(400, scrollView.getContentXOffset(), 1);
    assertEquals(300, scrollView.getContentYOffset(), 1);
  }

  @Test
  public void tracingShowsTheLaserImageUntilTheActionEnds() throws Exception {
    final int green = 0xff00c853;
    File laser = new File(host.activity.getFilesDir(), "laser.png");
    Bitmap png = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
    png.eraseColor(green);
    try (FileOutputStream out = new FileOutputStream(laser)) {
      png.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    host.setProps(board, "RNWhiteboard", "laserImage", JavaOnlyMap.of("uri", Uri.fromFile(laser).toString()));
    // Message 1 from user 9 places the remote cursor at 120,80.
    board.annotMessage(message(1, 1, "uid", 9, "cur", JavaOnlyArray.of(120.0, 80.0)));
    Bitmap drawn = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
    // The first draw starts the image fetch.
    scene.draw(new Canvas(drawn));
    // The fetch fills the cache on a background thread, then its callback on the main thread ends
    // the loading state that keeps draws from using the cache.
    AtomicBoolean loading = ReflectionHelpers.getField(scene, "m_laserLoading");
    host.await(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.fromFile(laser)) && !loading.get());
    scene.draw(new Canvas(drawn));
    assertEquals(green, drawn.getPixel(120, 80));
    // Points up to 8 px from the cursor are green, while a point 30 px to the right is not.
    assertEquals(green, drawn.getPixel(128, 72));
    assertNotEquals(green, drawn.getPixel(150, 80));

    // Message 6 from the same user ends the action, after which the cursor spot is no longer
    // green.
    board.annotMessage(message(1, 6, "uid", 9));
    // The bitmap is cleared so pixels from the earlier draw cannot satisfy the check.
    drawn.eraseColor(0);
    scene.draw(new Canvas(drawn));
    assertNotEquals(green, drawn.getPixel(120, 80));
  }

}
