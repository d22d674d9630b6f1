/*
 * Tests image items (type 10). A remote item's picture is downloaded from downloadUrl plus "/md5-"
 * and its fileid, then saved in downloadDir under the fileid. A later item with the same fileid is
 * served from that file without another request. A failed download leaves no file and no picture.
 * The addImageItem command adds an item from a local file, and rotateImage turns the selected one.
 * setUp encodes a 40 by 20 PNG, starts the server on loopback and points the board's download
 * props at it.
 */
package com.obralor.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class WBImageItemTest {
  private final MockWebServer server = new MockWebServer();
  private BoardHost host;
  private RNWhiteboard board;
  private File downloads;
  private byte[] png;

  @Before
  public void setUp() throws Exception {
    // The PNG is encoded with ImageIO on the host JVM, so its bytes do not depend on Android's
    // encoder.
    BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    png = out.toByteArray();
    server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);

    host = new BoardHost();
    downloads = new File(host.activity.getFilesDir(), "downloads");
    downloads.mkdirs();
    board = host.create("RNWhiteboard", 7, "userId", 5, "isSpeaker", true, "currentTool", 1,
      "viewSize", JavaOnlyArray.of(800, 600), "hsceneSize", JavaOnlyArray.of(800, 600),
      "vsceneSize", JavaOnlyArray.of(600, 800),
      "downloadUrl", server.url("/files").toString(), "downloadDir", downloads.getPath());
    host.attach(board, 800, 600);
    board.setAnnotations(1, null);
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  private void addRemoteImage(int oid, String fileId) {
    // Each image item is owned by user 9, placed 200 by 100 at 10,10, with rotation 0.
    board.annotMessage(JavaOnlyMap.of("wid", 1, "msg", 3, "data", JavaOnlyMap.of("uid", 9, "item", JavaOnlyArray.of(
      JavaOnlyMap.of("type", 10, "uid", 9, "oid", oid, "x", 10.0, "y", 10.0, "w", 200.0, "h", 100.0, "ro", 0, "fileid", fileId)))));
  }

  private static Bitmap picture(WBItem item) {
    // Reads the private decoded bitmap, which stays null until a picture is loaded.
    return ReflectionHelpers.getField(item, "m_srcPixmap");
  }

  @Test
  public void remoteImagesAreDownloadedOnceAndMissingOnesStayEmpty() throws Exception {
    server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
    addRemoteImage(1, "abc");
    WBItem first = board.findItem(WBItem.makeItemId(9, 1));
    // The download runs off the test thread, so the test waits for the bitmap to appear.
    host.await(() -> picture(first) != null);
    // The request path is the download URL's path "/files" plus "/md5-" and the fileid.
    assertEquals("/files/md5-abc", server.takeRequest().getPath());
    assertEquals(40, picture(first).getWidth());
    assertTrue(new File(downloads, "abc").isFile());

    addRemoteImage(2, "abc");
    // The picture is there right away, and the request count stays 1, because the saved file is
    // reused.
    assertNotNull(picture(board.findItem(WBItem.makeItemId(9, 2))));
    assertEquals(1, server.getRequestCount());

    server.enqueue(new MockResponse().setResponseCode(404));
    addRemoteImage(3, "gone");
    WBItem missing = board.findItem(WBItem.makeItemId(9, 3));
    // Waits until the load state reaches 2; after that the picture is still null and no file was
    // kept.
    host.await(() -> (int) ReflectionHelpers.getField(missing, "m_loadState") == 2);
    assertNull(picture(missing));
    assertFalse(new File(downloads, "gone").exists());
  }

  @Test
  public void addImageItemAddsALocalImageAndRotateImageTurnsTheSelection() throws Exception {
    File local = new File(downloads, "photo.png");
    Files.write(local.toPath(), png);
    RNWhiteboardManager manager = (RNWhiteboardManager) host.bridge.getViewManager("RNWhiteboard");
    // The arguments are the fileid and then the local path.
    manager.receiveCommand(board, manager.getCommandsMap().get("addImageItem"), JavaOnlyArray.of("f1", local.getPath()));
    host.idle();
    ReadableMap added = host.lastEvent("topEvent");
    assertEquals(3, added.getInt("msg"));
    ReadableMap item = added.getMap("data").getArray("item").getMap(0);
    assertEquals(10, item.getInt("type"));
    assertEquals(5, item.getInt("uid"));
    assertEquals("f1", item.getString("fileid"));
    // Adding the image pushes exactly one undoable command.
    assertEquals(1, host.events("topCommand").size());

    RNWBScene scene = (RNWBScene) ((WBScrollView) board.getFormArea().getChildAt(0)).getContentView();
    // Tapping the item's centre selects it so rotateImage has a target.
    float x = (float) (item.getDouble("x") + item.getDouble("w") / 2);
    float y = (float) (item.getDouble("y") + item.getDouble("h") / 2);
    BoardHost.touch(scene, MotionEvent.ACTION_DOWN, x, y);
    BoardHost.touch(scene, MotionEvent.ACTION_UP, x, y);
    host.idle();
    manager.receiveCommand(board, manager.getCommandsMap().get("rotateImage"), JavaOnlyArray.of(90));
    host.idle();
    ReadableMap edit = host.lastEvent("topEvent");
    assertEquals(5, edit.getInt("msg"));
    ReadableMap rotated = edit.getMap("data").getArray("item").getMap(0);
    assertEquals(90, rotated.getInt("ro"));
    // A 90 degree turn swaps width and height, so the new h equals the old w.
    assertEquals(item.getDouble("w"), rotated.getDouble("h"), 0.01);
  }
}
