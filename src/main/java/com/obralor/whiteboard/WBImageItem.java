/*
 * Shows a whiteboard image, identified by a file id, inside the item's shape rectangle, rotated by
 * 0, 90, 180 or 270 degrees. When the file id changes, retryDownload first decodes the file at the
 * local download path and otherwise fetches it with OkHttp. The item is both the network
 * interceptor, which wraps the body so each read reports progress, and the call's callback.
 * Results from OkHttp threads are posted to the Handler and applied only while that call is still
 * m_call, so a cancelled or replaced download is ignored. While loading, the item paints a
 * percentage; on failure it paints the error and a countdown driven by a once-per-second Timer,
 * then retries.
 */
package com.obralor.whiteboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class WBImageItem extends WBRectBase implements Interceptor, Callback
{
	private static final String TAG = WBImageItem.class.getName();

	private int m_rotation = 0;
	private String m_fileid = null;
	private Bitmap m_srcPixmap = null;	// 加载完成的图片
	private Bitmap m_pixmap = null;		// 经过变换后显示用图片
	private Handler m_handler = null;

	/**
	 * Values of m_loadState; paint chooses what to draw from them.
	 */
	private static final int Loaded = 0;
	private static final int Loading = 1;
	private static final int LoadError = 2;

	/**
	 * Starting in Loaded with no bitmap means paint draws nothing until a file id arrives.
	 */
	private int m_loadState = Loaded;
	/**
	 * Set on the handler's thread from onProgress; paint turns these counts into a percentage.
	 */
	private int m_bytesReceived = 0;
	private int m_bytesTotal = 0;
	private String m_errorText = null;

	private OkHttpClient m_client = null;
	private Call m_call = null;
	/**
	 * Time of the last posted progress update, used to throttle posts to one per 500 ms.
	 */
	private long lastProgressEmitTimestamp = 0;

	private Timer m_timer = null;
	private Runnable m_timerRun = null;
	/**
	 * m_waitSecs is the delay chosen for the current retry, and m_remainSecs counts down from it
	 * once per timer tick.
	 */
	private int m_waitSecs = 0;
	private int m_remainSecs = 0;

	public WBImageItem()
	{
		super();

		// Handler on the constructing thread's looper; every network result and timer tick is
		// posted through it.
		m_handler = new Handler();
	}

	public static WBItem createItem()
	{
		return new WBImageItem();
	}

	public void setFileId(String fileid)
	{
		m_fileid = fileid;
	}

	public void setSrcPixmap(Bitmap pixmap)
	{
		m_srcPixmap = pixmap;
	}

	public void setPixmap(Bitmap pixmap)
	{
		m_pixmap = pixmap;
	}

	/**
	 * Rotates about the centre, and the new bitmap takes the rotated bounds, so 90 or 270 turns
	 * 400x300 into 300x400; returns null on OutOfMemoryError.
	 */
	public static Bitmap rotateBitmap(Bitmap bm, int rotation)
	{
		Bitmap out = null;

		Matrix mat = new Matrix();
		mat.setRotate(rotation, bm.getWidth() / 2.0f, bm.getHeight() / 2.0f);

		try
		{
			out = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}

		return out;
	}

	private void setLoadState(int loadState)
	{
		m_loadState = loadState;

		// Error text is kept only while in LoadError.
		if (m_loadState != LoadError)
		{
			m_errorText = null;
		}

		// Success stops the retry timer and resets the backoff.
		if (m_loadState == Loaded)
		{
			cancelTimer();
			m_waitSecs = 0;
			m_remainSecs = 0;
		}
		else if (m_loadState == LoadError)
		{
			// While a countdown is running, another error keeps it rather than starting a second
			// timer.
			if (m_timer == null)
			{
				// Backoff steps 0 to 3, 3 to 5, 5 to 10, then stays at 10 seconds; only Loaded
				// resets it.
				if (m_waitSecs < 3)
					m_waitSecs = 3;
				else if (m_waitSecs < 5)
					m_waitSecs = 5;
				else if (m_waitSecs < 10)
					m_waitSecs = 10;

				m_remainSecs = m_waitSecs;

				m_timer = new Timer();

				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						timerRun();
					}
				};

				// First tick at once, then every 1000 ms, on the Timer's own thread.
				m_timer.schedule(task, 0, 1000);
			}
		}

		invalidate();
	}

	/**
	 * Moves the tick to the Handler so the countdown and retry run off the Timer thread; the
	 * Runnable is built once and reused.
	 */
	private void timerRun()
	{
		if (m_timerRun==null)
		{
			m_timerRun = new Runnable()
			{
				@Override
				public void run() {
					// With 3 seconds, ticks show 2, 1, 0 and the fourth tick retries.
					if (m_remainSecs > 0)
					{
						m_remainSecs--;
						invalidate();
					}
					else
					{
						retryDownload();
					}
				}
			};
		}

		m_handler.post(m_timerRun);
	}

	// intercept download progress
	@Override
	public Response intercept(Chain chain) throws IOException
	{
		Request request = chain.request();
		Response response = chain.proceed(request);
		return response.newBuilder()
				.body(new ProgressResponseBody(chain.call(), response.body(), this))
				.build();
	}

	private void cancelDownload()
	{
		if (m_call!=null)
		{
			// m_call is cleared before cancel so callbacks, which compare against m_call, treat
			// this call as stale.
			Call call = m_call;

			m_call = null;
			call.cancel();
		}
	}

	private void cancelTimer()
	{
		if (m_timer!=null)
		{
			m_timer.cancel();
			m_timer = null;
		}
	}

	private void retryDownload()
	{
		// Stops the timer and any call, resets counts and enters Loading before trying the cached
		// file, then the network.
		cancelTimer();

		cancelDownload();

		m_bytesReceived = 0;
		m_bytesTotal = 0;

		setLoadState(Loading);

		String filePath = whiteboard().makeDownloadPath(m_fileid);
		File file = new File(filePath);
		// A file from an earlier download is decoded directly; if decoding gives null, the file is
		// fetched again.
		if (file.exists())
		{
			try {
				m_srcPixmap = BitmapFactory.decodeFile(filePath);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if (m_srcPixmap != null)
			{
				setupImage();
				setLoadState(Loaded);
				return;
			}
		}

		// Built once and reused for retries.
		if (m_client == null)
		{
			m_client = new OkHttpClient.Builder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.writeTimeout(30, TimeUnit.SECONDS)
					.addNetworkInterceptor(this)
					.build();
		}

		String url = whiteboard().makeDownloadUrl(m_fileid);

		Request req = new Request.Builder()
				.url(url)
				.method("GET", null)
				.build();
		m_call = m_client.newCall(req);
		// Asynchronous; the result arrives in onResponse or onFailure on an OkHttp thread.
		m_call.enqueue(this);
	}

	@Override
	public void onDeleted()
	{
		// Dropping the call makes its pending callbacks stale, and cancelling the timer stops
		// further retry ticks.
		cancelDownload();

		cancelTimer();
	}

	@Override
	public WritableMap itemProps(int flags)
	{
		WritableMap props = super.itemProps(flags);
		// Rotation is a geometry prop; the file id is a data prop, sent only once set.
		if ((flags & GeomProp) != 0)
		{
			props.putInt("ro", m_rotation);
		}
		if ((flags & DataProp)!=0 && m_fileid!=null)
		{
			props.putString("fileid", m_fileid);
		}
		return props;
	}

	@Override
	public boolean changeProps(ReadableMap props)
	{
		try
		{
			// If the base class rejects the props, none of this item's props are applied.
			if (!super.changeProps(props)) return false;

			if (props.hasKey("ro"))
			{
				int ro = props.getInt("ro");
				if (m_rotation != ro)
				{
					m_rotation = ro;
					// With no image yet, the new rotation is applied when loading finishes.
					if (m_srcPixmap != null)
					{
						setupImage();
					}
				}
			}

			if (props.hasKey("fileid"))
			{
				String fileid = props.getString("fileid");
				if (m_fileid==null || !m_fileid.equals(fileid))
				{
					m_fileid = fileid;

					// The rotated copy is recycled only when it is a separate bitmap; at rotation
					// 0 both fields share one bitmap, recycled once below.
					if (m_pixmap != null && m_pixmap != m_srcPixmap)
					{
						m_pixmap.recycle();
					}
					if (m_srcPixmap != null)
					{
						m_srcPixmap.recycle();
					}

					m_pixmap = m_srcPixmap = null;

					retryDownload();
				}
			}

			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Paints a grey-outlined light grey box over the shape rect with centred lines split on
	 * newlines, black while loading and red on error, clipped to the rect.
	 */
	private void drawText(Canvas c, Paint p, String text)
	{
		RectF srect = shapeRect();

		p.setStrokeWidth(1);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.GRAY);
		c.drawRect(srect, p);

		p.setStrokeWidth(0);
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xffcccccc);
		c.drawRect(srect, p);

		if (m_loadState != LoadError)
		{
			p.setColor(Color.BLACK);
		}
		else
		{
			p.setColor(Color.RED);
		}

		String[] segs = text.split("\n");
		float lineHeight = 0;
		float textHeight = 0;
		int nLines = segs.length;

		c.save();
		c.clipRect(srect);

		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(24);
		Paint.FontMetrics metrics = p.getFontMetrics();
		lineHeight = metrics.bottom - metrics.top; // line height
		textHeight = -metrics.ascent + metrics.descent; // text sub height
		// For two lines this is ascent plus descent plus one lineHeight.
		textHeight += (nLines-1) * lineHeight; // text full height
		// Centres the block of lines: the last baseline sits at ycenter + yOffset and each earlier
		// line one lineHeight above it.
		float yOffset = (textHeight) / 2.0f - metrics.bottom;
		float xcenter = srect.centerX();
		float ycenter = srect.centerY();
		for (int i = 0; i < nLines; i++)
		{
			c.drawText(segs[i], xcenter, ycenter + (-lineHeight * (nLines - i - 1) + yOffset), p);
		}

		c.restore();
	}

	@Override
	public void paint(Canvas c, Paint p)
	{
		RectF srect = shapeRect();

		if (m_loadState == Loaded)
		{
			if (m_pixmap != null)
			{
				// The whole bitmap is scaled into the shape rect, with its edges truncated to
				// ints.
				Rect from = new Rect(0, 0, m_pixmap.getWidth(), m_pixmap.getHeight());
				Rect to = new Rect((int)srect.left, (int)srect.top, (int)srect.right, (int)srect.bottom);
				c.drawBitmap(m_pixmap, from, to, p);
			}
		}
		else if (m_loadState == Loading)
		{
			int progress = 0;
			if (m_bytesTotal > 0)
			{
				// Multiplying first makes 512 of 2048 bytes give 25, not 0; an unknown total of 0
				// or less shows 0.
				progress = m_bytesReceived * 100 / m_bytesTotal;
			}
			String text = String.format("正在加载%d%%", progress);
			drawText(c, p, text);
		}
		else if (m_loadState == LoadError)
		{
			// Error message on the first line, countdown on the second.
			String text = String.format("%s\n%d秒后重试", m_errorText, m_remainSecs);
			drawText(c, p, text);
		}
	}

	@Override
	public float resizeRatio()
	{
		// Width over height of the displayed, rotated bitmap, e.g. 300x400 gives 0.75; -1 when
		// there is no usable bitmap.
		if (m_pixmap != null)
		{
			float width = m_pixmap.getWidth();
			float height = m_pixmap.getHeight();
			if (width>0 && height>0)
			{
				return width/height;
			}
		}

		return -1;
	}

	@Override
	public RectF boundingRect()
	{
		// Overwrites the base class's rect with the normalized shape rect, grown by 1 on each
		// side.
		RectF rect = super.boundingRect();

		rect.set(shapeRect());
		normalizedRect(rect);

		rect.inset(-1, -1);

		return rect;
	}

	@Override
	public Path createShapePath()
	{
		Path path = new Path();

		path.addRect(boundingRect(), Path.Direction.CCW);

		return path;
	}

	@Override
	public boolean hitShapePath(float x, float y)
	{
		// Any point inside the image box hits the item, not only its border.
		return boundingRect().contains(x, y);
	}

	@Override
	public void onFailure(Call call, final IOException e)
	{
		// Checked here to skip posting for stale calls, and again on the handler thread because
		// m_call may change before the post runs.
		if (m_call==call && m_call!=null)
		{
			m_handler.post(new Runnable() {
				@Override
				public void run()
				{
					if (m_call==call && m_call!=null)
					{
						m_errorText = e.getMessage();
						setLoadState(LoadError);
					}
				}
			});
		}
	}

	/**
	 * Called on the OkHttp thread for every read of the wrapped body.
	 */
	public void onProgress(Call call, final long bytesRead, final long contentLength, boolean done)
	{
		if (m_call==call && m_call!=null)
		{
			long currentTime = System.currentTimeMillis();
			// Reads within 500 ms of the last post are skipped, the final read included.
			if (currentTime - lastProgressEmitTimestamp < 500)
			{
				return;
			}

			lastProgressEmitTimestamp = currentTime;

			m_handler.post(new Runnable() {
				@Override
				public void run()
				{
					if (m_call==call && m_call!=null)
					{
						m_bytesTotal = (int)contentLength;
						m_bytesReceived = (int)bytesRead;
						invalidate();
					}
				}
			});
		}
	}

	/**
	 * Overwrites the file with the whole buffer; any exception, including a null buffer, returns
	 * false.
	 */
	public boolean writeToFile(byte[] buf, String file)
	{
		boolean result = false;
		FileOutputStream fos = null;
		try
		{
			File targetFile = new File(file);
			fos = new FileOutputStream(targetFile);
			fos.write(buf, 0, buf.length);
			fos.flush();
			result = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private void setupImage()
	{
		if (m_pixmap != null && m_pixmap != m_srcPixmap)
		{
			m_pixmap.recycle();
		}

		// Other angles log a warning and show the image unrotated; a null from rotateBitmap leaves
		// nothing painted.
		if (m_rotation == 0)
		{
			m_pixmap = m_srcPixmap;
		}
		else if (m_rotation==90 || m_rotation==180 || m_rotation==270)
		{
			m_pixmap = rotateBitmap(m_srcPixmap, m_rotation);
		}
		else
		{
			Log.w(TAG, String.format("Invalid image rotation: %d", m_rotation));
			m_pixmap = m_srcPixmap;
		}
	}

	@Override
	public void onResponse(Call call, final Response response) throws IOException
	{
		if (m_call==call && m_call!=null)
		{
			// The whole body is read here on the OkHttp thread; a failed read leaves null, which
			// later fails as a write error.
			byte[] bodybuf = null;
			try
			{
				ResponseBody responseBody = response.body();
				bodybuf = responseBody.bytes();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			final byte[] body_buf = bodybuf;

			m_handler.post(new Runnable() {
				@Override
				public void run()
				{
					if (m_call==call && m_call!=null)
					{
						// Any status other than 200 goes to the error countdown.
						if (response.code() != 200)
						{
							m_errorText = String.format("http error: %d", response.code());
							setLoadState(LoadError);
							return;
						}

						String filePath = whiteboard().makeDownloadPath(m_fileid);
						// The body goes to a .tmp file and is renamed, so a partial write stays
						// off the path that retryDownload decodes.
						String tmpPath = filePath + ".tmp";
						if (!writeToFile(body_buf, tmpPath))
						{
							m_errorText = "write file error";
							setLoadState(LoadError);
							return;
						}

						File targetFile = new File(filePath);
						// An existing target is removed before the rename.
						if (targetFile.exists())
						{
							if (!targetFile.delete())
							{
								m_errorText = "delete file error";
								setLoadState(LoadError);
								return;
							}
						}

						File tmpFile = new File(tmpPath);
						if (!tmpFile.renameTo(targetFile))
						{
							m_errorText = "move file error";
							setLoadState(LoadError);
							return;
						}

						if (m_srcPixmap == null)	// 如果已经正确读取，则忽略这里
						{
							try
							{
								m_srcPixmap = BitmapFactory.decodeFile(filePath);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

							if (m_srcPixmap != null)
							{
								setupImage();
								setLoadState(Loaded);
							}
							else
							{
								m_errorText = "load file error";
								setLoadState(LoadError);
							}
						}
					}
				}
			});
		}
		else
		{
			// A response for a replaced or dropped call is only closed.
			response.close();
		}
	}

	@Override
	public boolean disableErase()
	{
		return true;
	}

	@Override
	public int sizePoints()
	{
		return 4;
	}

	/**
	 * Wraps a response body, passing through its type and length, and reports the running byte
	 * count to the item.
	 */
	private static class ProgressResponseBody extends ResponseBody
	{
		private final Call call;
		private final ResponseBody responseBody;
		private final WBImageItem progressListener;
		private BufferedSource bufferedSource;

		public ProgressResponseBody(Call call, ResponseBody responseBody, WBImageItem progressListener)
		{
			this.call = call;
			this.responseBody = responseBody;
			this.progressListener = progressListener;
		}

		@Override
		public MediaType contentType()
		{
			return responseBody.contentType();
		}

		@Override
		public long contentLength()
		{
			return responseBody.contentLength();
		}

		@Override
		public BufferedSource source()
		{
			// Built once so every read goes through the same counting source.
			if (bufferedSource == null)
			{
				bufferedSource = Okio.buffer(source(responseBody.source()));
			}
			return bufferedSource;
		}

		private Source source(Source source)
		{
			return new ForwardingSource(source)
			{
				long totalBytesRead = 0L;
				@Override
				public long read(Buffer sink, long byteCount) throws IOException
				{
					long bytesRead = super.read(sink, byteCount);

					// A read of -1 marks the end of the stream; it adds nothing and reports done
					// as true.
					totalBytesRead += bytesRead != -1 ? bytesRead : 0;

					progressListener.onProgress(call, totalBytesRead, responseBody.contentLength(), bytesRead == -1);

					return bytesRead;
				}
			};
		}
	}
}
