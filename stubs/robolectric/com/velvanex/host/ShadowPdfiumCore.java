/*
 * Imitates PdfiumCore with Apache PDFBox: newDocument loads the file and stores it in a static map
 * under a counter key, which it writes into the PdfDocument's native pointer field, and later
 * calls look the loaded document up by that key until closeDocument removes it.
 */
package com.velvanex.host;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in (Robolectric shadow) for pdfium-android's PdfiumCore, whose native pdfium library
 * exists only for Android devices. Only the members the course ware code calls; Apache PDFBox
 * opens, measures and renders the real file. Page sizes are in pixels at densityDpi / 72 per
 * point, as pdfium gives them.
 */
@Implements(PdfiumCore.class)
public class ShadowPdfiumCore {
  private static final Map<Long, PDDocument> documents = new ConcurrentHashMap<>();
  private static final AtomicLong nextDocument = new AtomicLong(1);

  @RealObject
  private PdfiumCore realCore;

  private static PDDocument document(PdfDocument doc) {
    return documents.get((Long) ReflectionHelpers.getField(doc, "mNativeDocPtr"));
  }

  private PDRectangle box(PdfDocument doc, int pageIndex) {
    return document(doc).getPage(pageIndex).getCropBox();
  }

  @Implementation
  protected PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
    // The stream is left open: the descriptor belongs to the document and closes with it.
    PDDocument pdf = PDDocument.load(new FileInputStream(fd.getFileDescriptor()));
    long key = nextDocument.getAndIncrement();
    documents.put(key, pdf);
    PdfDocument doc = ReflectionHelpers.callConstructor(PdfDocument.class);
    ReflectionHelpers.setField(doc, "mNativeDocPtr", key);
    ReflectionHelpers.setField(doc, "parcelFileDescriptor", fd);
    return doc;
  }

  @Implementation
  protected int getPageCount(PdfDocument doc) {
    return document(doc).getNumberOfPages();
  }

  @Implementation
  protected long openPage(PdfDocument doc, int pageIndex) {
    // This opens nothing and returns the page index, unlike pdfium, which loads the page and
    // returns a native page handle.
    return pageIndex;
  }

  @Implementation
  protected Size getPageSize(PdfDocument doc, int index) {
    float pixelsPerPoint = (int) ReflectionHelpers.getField(realCore, "mCurrentDpi") / 72f;
    PDRectangle box = box(doc, index);
    return new Size((int) (box.getWidth() * pixelsPerPoint), (int) (box.getHeight() * pixelsPerPoint));
  }

  @Implementation
  protected void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
      int startX, int startY, int drawSizeX, int drawSizeY) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    PDRectangle box = box(doc, pageIndex);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setBackground(Color.WHITE);
    graphics.clearRect(0, 0, width, height);
    graphics.translate(startX, startY);
    graphics.scale(drawSizeX / box.getWidth(), drawSizeY / box.getHeight());
    try {
      new PDFRenderer(document(doc)).renderPageToGraphics(pageIndex, graphics);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } finally {
      graphics.dispose();
    }
    int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  @Implementation
  protected void closeDocument(PdfDocument doc) {
    try {
      documents.remove((Long) ReflectionHelpers.getField(doc, "mNativeDocPtr")).close();
      ((ParcelFileDescriptor) ReflectionHelpers.getField(doc, "parcelFileDescriptor")).close();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
