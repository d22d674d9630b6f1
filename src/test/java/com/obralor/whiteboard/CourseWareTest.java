/*
 * Tests course ware loading and drawing in the whiteboard and page views, and the shared holding
 * of loaded course ware in CWareManager. setUp writes a two-page PDF and an all-green 64 by 48 PNG
 * into the app's files directory. Tests set props through BoardHost and wait for topLoadEnd or
 * rendered bitmaps. They then inspect private fields by reflection and record what the views draw.
 */
package com.obralor.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CourseWareTest {
  private BoardHost host;
  private File pdf;
  private File png;

  @Before
  public void setUp() throws Exception {
    host = new BoardHost();
    File dir = host.activity.getFilesDir();
    pdf = new File(dir, "lesson.pdf");
    try (PDDocument document = new PDDocument()) {
      // Page 0 is landscape and blue, page 1 portrait and red; the tests tell them apart by centre
      // colour.
      addPage(document, 400, 300, java.awt.Color.BLUE);
      addPage(document, 300, 400, java.awt.Color.RED);
      document.save(pdf);
    }
    png = new File(dir, "board.png");
    BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, 0x00ff00);
    ImageIO.write(image, "png", png);
  }

  private static void addPage(PDDocument document, float width, float height, java.awt.Color color) throws Exception {
    PDPage page = new PDPage(new PDRectangle(width, height));
    document.addPage(page);
    try (PDPageContentStream content = new PDPageContentStream(document, page)) {
      content.setNonStrokingColor(color);
      // The filled rectangle spans the middle half of each side, so on a 400 by 300 page it runs
      // from (100, 75) to (300, 225) and the centre point lies inside it.
      content.addRect(width / 4, height / 4, width / 2, height / 2);
      content.fill();
    }
  }

  /** A canvas that keeps the last bitmap drawn on it and where. */
  static class BitmapRecorder extends Canvas {
    Bitmap bitmap;
    RectF where;

    BitmapRecorder() {
      // The 1000 by 1000 backing bitmap only gives the canvas a size; the recorded call below
      // draws nothing on it.
      super(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
      // Only this drawBitmap overload is intercepted; other draw calls reach the real canvas.
      this.bitmap = bitmap;
      this.where = new RectF(dst);
    }
  }

  private static int centre(Bitmap bitmap) {
    // Samples the middle pixel, such as (150, 112) on a 300 by 225 bitmap.
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  @Test
  public void whiteboardLoadsPdfPagesAndDrawsTheCourseStep() throws Exception {
    RNWhiteboard board = host.create("RNWhiteboard", 7, "isSpeaker", true,
      "viewSize", JavaOnlyArray.of(800, 600), "hsceneSize", JavaOnlyArray.of(800, 600),
      "vsceneSize", JavaOnlyArray.of(600, 800));
    host.attach(board, 800, 600);
    host.setProps(board, "RNWhiteboard", "courseWare", pdf.getPath());
    // The load ends asynchronously, so the test waits for the load-end event instead of idling
    // once.
    host.await(() -> host.lastEvent("topLoadEnd") != null);

    ReadableMap loaded = host.lastEvent("topLoadEnd");
    assertEquals(pdf.getPath(), loaded.getString("path"));
    assertEquals(2, loaded.getInt("pageCount"));
    // Scale from PDF points, 72 per inch, to screen pixels; at 160 dpi it is about 2.22, so the
    // 400 by 300 page reports 888 by 666 after truncation to int.
    float dpi = host.activity.getResources().getDisplayMetrics().densityDpi / 72f;
    assertEquals(List.of(List.of((double) (int) (400 * dpi), (double) (int) (300 * dpi)),
      List.of((double) (int) (300 * dpi), (double) (int) (400 * dpi))), loaded.getArray("pages").toArrayList());

    host.setProps(board, "RNWhiteboard", "courseStep", 1);
    CWareRenderer renderer = ReflectionHelpers.getField(board, "mRenderer");
    host.await(() -> renderer.getBitmap(1) != null);
    assertEquals(Color.RED, centre(renderer.getBitmap(1)));
    // Only the selected step is rendered; page 0 stays without a bitmap.
    assertNull(renderer.getBitmap(0));
    RNWBScene scene = (RNWBScene) ((WBScrollView) board.getFormArea().getChildAt(0)).getContentView();
    BitmapRecorder canvas = new BitmapRecorder();
    scene.draw(canvas);
    // The scene draws the renderer's page bitmap object itself.
    assertSame(renderer.getBitmap(1), canvas.bitmap);
  }

  @Test
  public void imageAndMissingCourseWares() throws Exception {
    RNWhiteboard board = host.create("RNWhiteboard", 7, "viewSize", JavaOnlyArray.of(800, 600),
      "hsceneSize", JavaOnlyArray.of(800, 600), "vsceneSize", JavaOnlyArray.of(600, 800));
    host.attach(board, 800, 600);
    host.setProps(board, "RNWhiteboard", "courseWare", png.getPath());
    host.await(() -> host.lastEvent("topLoadEnd") != null);
    ReadableMap image = host.lastEvent("topLoadEnd");
    assertEquals(1, image.getInt("pageCount"));
    // An image is one page at its own pixel size, with no point-to-pixel scaling.
    assertEquals(List.of(List.of(64.0, 48.0)), image.getArray("pages").toArrayList());
    CourseWare courseWare = ReflectionHelpers.getField(board, "mCourseWareObj");
    assertEquals(0xff00ff00, centre(courseWare.getBitmap()));

    String missing = new File(pdf.getParent(), "missing.pdf").getPath();
    host.setProps(board, "RNWhiteboard", "courseWare", missing);
    // A second topLoadEnd is awaited, since lastEvent alone would still return the image's event.
    host.await(() -> host.events("topLoadEnd").size() == 2);
    ReadableMap failed = host.lastEvent("topLoadEnd");
    assertEquals(missing, failed.getString("path"));
    assertNotNull(failed.getString("error"));
    // A failed load reports its path and an error but no page data.
    assertFalse(failed.hasKey("pageCount"));
  }

  @Test
  public void viewportReportsAndEnsureVisibleResumeWhenAPendingLoadEnds() throws Exception {
    RNWhiteboard board = host.create("RNWhiteboard", 7, "isSpeaker", true, "maxScaleFactor", 4.0,
      "viewSize", JavaOnlyArray.of(800, 600), "hsceneSize", JavaOnlyArray.of(800, 600),
      "vsceneSize", JavaOnlyArray.of(600, 800));
    host.attach(board, 800, 600);
    host.setProps(board, "RNWhiteboard", "scaleFactor", 2.0);
    WBScrollView scrollView = (WBScrollView) board.getFormArea().getChildAt(0);
    String missing = new File(pdf.getParent(), "missing.pdf").getPath();

    board.setCourseWare(missing);
    // The request comes while the missing file is still loading; the scroll happens only once that
    // load has ended, even though it ended with an error.
    board.ensureVisible(new RectF(700, 500, 750, 550));
    host.await(() -> host.lastEvent("topLoadEnd") != null);
    assertNotNull(host.lastEvent("topLoadEnd").getString("error"));
    assertEquals(800, scrollView.getContentXOffset(), 1);
    host.idle();
    // The 800-pixel offset at scale 2 appears as x = 400 in the viewport rectangle reported after
    // one more idle.
    assertEquals(400, host.lastEvent("topViewport").getMap("rect").getInt("x"));

    // other.pdf is never written, so this load fails too.
    board.setCourseWare(new File(pdf.getParent(), "other.pdf").getPath());
    board.ensureVisible(new RectF(0, 0, 50, 50));
    board.setCourseWare("");
    host.idle();
    // After the next courseWare change, the pending request to the origin is applied without
    // awaiting a load end, bringing both the offset and the viewport x to 0.
    assertEquals(0, scrollView.getContentXOffset(), 1);
    assertEquals(0, host.lastEvent("topViewport").getMap("rect").getInt("x"));
  }

  @Test
  public void pageViewDrawsThePageFittedAndFollowsPageAndPath() throws Exception {
    RNCWarePageView view = host.create("RNCWarePageView", 9, "path", pdf.getPath(), "page", 0);
    host.attach(view, 300, 300);
    host.await(() -> ReflectionHelpers.getField(view, "mRenderer") != null);
    CWareRenderer renderer = ReflectionHelpers.getField(view, "mRenderer");
    host.await(() -> renderer.getBitmap(0) != null);
    Bitmap first = renderer.getBitmap(0);
    assertEquals(300, first.getWidth());
    // Page 0 is fitted to the 300-pixel width: 400 by 300 points scale by 0.75 to 300 by 225.
    assertEquals(225, first.getHeight());
    assertEquals(Color.BLUE, centre(first));
    BitmapRecorder canvas = new BitmapRecorder();
    view.draw(canvas);
    assertSame(first, canvas.bitmap);
    // The page is centred vertically: (300 - 225) / 2 = 37.5 above and below, so it spans 37.5 to
    // 262.5.
    assertEquals(new RectF(0, 37.5f, 300, 262.5f), canvas.where);

    host.setProps(view, "RNCWarePageView", "page", 1);
    host.await(() -> renderer.getBitmap(1) != null);
    // The portrait 300 by 400 page is fitted by height instead: 0.75 gives 225 by 300.
    assertEquals(300, renderer.getBitmap(1).getHeight());
    assertEquals(Color.RED, centre(renderer.getBitmap(1)));

    CourseWare old = ReflectionHelpers.getField(view, "mCourseWare");
    host.setProps(view, "RNCWarePageView", "path", png.getPath());
    host.await(() -> ReflectionHelpers.getField(view, "mCourseWare") != null);
    // After the path changes the view no longer holds the PDF course ware, so clearing unheld
    // entries removes it from the manager.
    assertFalse(old.isHeld());
    CWareManager.getInstance(host.activity).clearNorefCourseWare();
    assertNull(CWareManager.getInstance(host.activity).queryCourseWare(pdf.getPath()));
  }

  @Test
  public void holdersShareOneCourseWareAndOnlyUnheldOnesAreDropped() throws Exception {
    CWareManager manager = CWareManager.getInstance(host.activity);
    manager.loadCourseWare(pdf.getPath());
    manager.loadCourseWare(png.getPath());
    host.await(() -> manager.queryCourseWare(pdf.getPath()) != null && manager.queryCourseWare(png.getPath()) != null);
    CourseWare first = manager.queryCourseWare(pdf.getPath());
    assertSame(first, manager.queryCourseWare(pdf.getPath()));
    first.release();
    first.release();
    first.release();
    CourseWare image = manager.queryCourseWare(png.getPath());
    image.release();
    image.release();
    image.release();

    // After three releases each, the PDF course ware is still held and the image is not, and
    // clearNorefCourseWare removes only the image.
    assertTrue(first.isHeld());
    manager.clearNorefCourseWare();
    assertSame(first, manager.queryCourseWare(pdf.getPath()));
    assertNull(manager.queryCourseWare(png.getPath()));
  }
}
