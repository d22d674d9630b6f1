/*
 * Checks that a whiteboard whose socketId prop names an open WebSocketModule connection also sends
 * each topEvent over that socket. Each frame is "42" followed by a JSON array of "wbmsg" and an
 * object holding wid, msg and data. A MockWebServer upgrade listener collects the frames into a
 * blocking queue, in order. A second board without socketId, on its own host, must send nothing.
 */
package com.obralor.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.websocket.WebSocketModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SocketForwardTest {
  private final MockWebServer server = new MockWebServer();
  /**
   * Frames are added on the server's thread and polled with timeouts by the test thread.
   */
  private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  /**
   * Builds a board from the given props, sets page 1, and draws a short pen stroke from 100,100 to
   * 160,120.
   */
  private RNWhiteboard drawStroke(BoardHost host, Object... props) {
    RNWhiteboard board = host.create("RNWhiteboard", 7, props);
    host.attach(board, 800, 600);
    board.setAnnotations(1, null);
    RNWBScene scene = (RNWBScene) ((WBScrollView) board.getFormArea().getChildAt(0)).getContentView();
    BoardHost.touch(scene, MotionEvent.ACTION_DOWN, 100, 100);
    BoardHost.touch(scene, MotionEvent.ACTION_MOVE, 160, 120);
    BoardHost.touch(scene, MotionEvent.ACTION_UP, 160, 120);
    host.idle();
    return board;
  }

  @Test
  public void everyWhiteboardEventAlsoGoesOutOnTheSocket() throws Exception {
    server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override
      public void onMessage(WebSocket webSocket, String text) {
        frames.add(text);
      }
    }));
    server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    BoardHost host = new BoardHost();
    WebSocketModule sockets = (WebSocketModule) host.bridge.getNativeModule("WebSocketModule");
    // Socket id 3 is the one the board names with its socketId prop, and the http URL is turned
    // into ws.
    sockets.connect(server.url("/").toString().replace("http", "ws"), null, null, 3);
    // Drawing waits until the module has emitted websocketOpen, so the socket is connected before
    // the board sends anything.
    host.await(() -> host.bridge.callsOf("emit").stream().anyMatch(c -> c.args[0].equals("websocketOpen")));

    Object[] props = {"userId", 5, "currentTool", 4, "socketId", 3, "viewSize", JavaOnlyArray.of(800, 600),
      "hsceneSize", JavaOnlyArray.of(800, 600), "vsceneSize", JavaOnlyArray.of(600, 800)};
    drawStroke(host, props);

    assertTrue(host.events("topEvent").size() >= 3);
    for (ReadableMap event : host.events("topEvent")) {
      // Frames are matched to events in order, each with up to five seconds to arrive.
      String frame = frames.poll(5, TimeUnit.SECONDS);
      assertTrue(frame, frame.startsWith("42["));
      // Dropping the "42" prefix leaves the JSON array.
      JSONArray message = new JSONArray(frame.substring(2));
      assertEquals("wbmsg", message.getString(0));
      JSONObject sent = message.getJSONObject(1);
      assertEquals(event.getInt("wid"), sent.getInt("wid"));
      assertEquals(event.getInt("msg"), sent.getInt("msg"));
      assertEquals(new JSONObject(event.getMap("data").toHashMap()).toString(), sent.getJSONObject("data").toString());
    }

    BoardHost quiet = new BoardHost();
    drawStroke(quiet, "userId", 5, "currentTool", 4, "viewSize", JavaOnlyArray.of(800, 600),
      "hsceneSize", JavaOnlyArray.of(800, 600), "vsceneSize", JavaOnlyArray.of(600, 800));
    // Nothing arrives within 300 ms from the board that has no socketId.
    assertNull(frames.poll(300, TimeUnit.MILLISECONDS));
  }
}
