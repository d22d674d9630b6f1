package com.obralor.whiteboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A loaded course ware: a PDF document, rendered page by page with pdfium, or an image decoded
 * whole. CWareManager keeps it while anybody holds it; each holder releases it once.
 */
public class CourseWare {
    private final Executor mExecutor;
    private final PdfiumCore mCore;
    private PdfDocument mDocument;
    private Bitmap mBitmap;
    private final List<Size> mPageSizes;
    private int mHolders = 0;

    private CourseWare(Executor executor, PdfiumCore core, PdfDocument document, Bitmap bitmap, List<Size> pageSizes) {
        mExecutor = executor;
        mCore = core;
        mDocument = document;
        mBitmap = bitmap;
        mPageSizes = pageSizes;
    }

    /**
     * Opens the file at path: a PDF when it starts with "%PDF", else an image.
     */
    static CourseWare open(Context context, Executor executor, String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) throw new FileNotFoundException("no course ware at " + path);
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(header) < header.length) header = new byte[0];
        }
        if (new String(header, "ISO-8859-1").equals("%PDF")) {
            PdfiumCore core = new PdfiumCore(context);
            PdfDocument document = core.newDocument(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            List<Size> sizes = new ArrayList<>();
            for (int i = 0; i < core.getPageCount(document); i++) {
                sizes.add(core.getPageSize(document, i));
            }
            return new CourseWare(executor, core, document, null, sizes);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) throw new IOException("not a PDF or image: " + path);
        return new CourseWare(executor, null, null, bitmap,
                Collections.singletonList(new Size(bitmap.getWidth(), bitmap.getHeight())));
    }

    public int getPagesCount() {
        return mPageSizes.size();
    }

    public Size getPageSize(int page) {
        return mPageSizes.get(page);
    }

    public List<Size> getPageSteps() {
        return mPageSizes;
    }

    public boolean isPageVertical(int page) {
        Size size = mPageSizes.get(page);
        return size.getHeight() > size.getWidth();
    }

    /**
     * The picture of an image course ware; null for a document, whose pages come from a renderer.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * A renderer of the document's pages; null for an image.
     */
    public CWareRenderer createRenderer() {
        return mDocument == null ? null : new CWareRenderer(this, mExecutor);
    }

    /**
     * One holder less.
     */
    public synchronized void release() {
        if (mHolders > 0) mHolders--;
    }

    synchronized void retain() {
        mHolders++;
    }

    synchronized boolean isHeld() {
        return mHolders > 0;
    }

    synchronized void close() {
        if (mDocument != null) {
            mCore.closeDocument(mDocument);
            mDocument = null;
        }
        mBitmap = null;
    }

    /**
     * The page drawn at scale (pixels per page pixel) and turned by degrees; null once closed.
     */
    synchronized Bitmap renderPage(int page, double scale, int degrees) {
        if (mDocument == null) return null;
        Size size = mPageSizes.get(page);
        int width = Math.max(1, (int) Math.round(size.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(size.getHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCore.openPage(mDocument, page);
        mCore.renderPageBitmap(mDocument, bitmap, page, 0, 0, width, height);
        if (degrees % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return bitmap;
    }
}
