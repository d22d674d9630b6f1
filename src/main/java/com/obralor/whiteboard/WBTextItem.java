/*
 * A whiteboard item that draws its text with the top-left corner at the item position, sized by
 * the item's font size. Text and position pass through itemProps and changeProps as map entries;
 * the position is also set when drawing begins and the text by a dialog during editing. Two
 * caches, the font metrics for painting and the text bounds relative to the origin, are dropped
 * when the font size or text changes and are rebuilt lazily in paint and boundingRect. The open
 * dialog is kept in m_dialog, so editing opens at most one and endEdit or onDeleted can close it.
 */
package com.obralor.whiteboard;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class WBTextItem extends WBItem {
    private static final String TAG = WBTextItem.class.getName();
    private String m_text = null;
    private Paint.FontMetrics m_metrics = null;
    private RectF m_boundingRect = null;
    private AlertDialog m_dialog = null;

    public static WBItem createItem()
    {
        return new WBTextItem();
    }

    public WBTextItem()
    {
        // Declares which shared style properties apply to text: pen width, color and font size.
        addStyleFlag(StylePenWidth | StyleColor | StyleFontSize);
    }
    @Override
    public void setFontSize(int size)
    {
        // Only a real size change drops the caches, since both depend on the text size.
        if (size != fontSize()) {
            m_metrics = null;
            m_boundingRect = null;
        }
        super.setFontSize(size);
    }
    @Override
    public WritableMap itemProps(int componentFlags)
    {
        WritableMap props = super.itemProps(componentFlags);

        // geometry component
        if ((componentFlags & GeomProp) != 0) {
            PointF pos = itemPos();
            props.putDouble("x", pos.x);
            props.putDouble("y", pos.y);
        }
        // content component
        if ((componentFlags & DataProp) != 0) {
            if (m_text != null) {
                // Text longer than 3000 characters goes out cut to its first 3000, with a warning
                // logged.
                if (m_text.length() > 3000) {
                    Log.w(TAG, String.format("too many text: %d", m_text.length()));
                    props.putString("text", m_text.substring(0, 3000));
                } else {
                    props.putString("text", m_text);
                }
            }
        }
        return props;
    }

    @Override
    public boolean changeProps(ReadableMap props)
    {
        try {
            // The base class handles shared props first; when it fails, nothing here is applied.
            if (!super.changeProps(props)) {
                return false;
            }
            boolean geometryChanged = false;
            PointF pos = itemPos();
            if (props.hasKey("x")) {
                pos.x = (float)props.getDouble("x");
                geometryChanged = true;
            }
            if (props.hasKey("y")) {
                pos.y = (float)props.getDouble("y");
                geometryChanged = true;
            }
            // x and y may come separately, so both are merged into the current position and set
            // once.
            if (geometryChanged) {
                setItemPos(pos);
            }
            if (props.hasKey("text")) {
                m_text = props.getString("text");
                m_boundingRect = null;
            }
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }

    @Override
    public void paint(Canvas canvas, Paint paint)
    {
        if (m_text == null) return;

        PointF pos = itemPos();
        // The shared Paint's text size is saved and restored, and the style is set back to STROKE,
        // so other items are unaffected.
        float textSize = paint.getTextSize();
        /* set text size and draw text. */
        paint.setStrokeWidth(0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(fontSize());
        if (m_metrics == null) {
            m_metrics = paint.getFontMetrics();
        }
        // ascent is negative, so pos.y - ascent is the baseline: the text's top sits at pos.y.
        canvas.drawText(m_text, pos.x, pos.y - m_metrics.ascent, paint);
        /* restore the paint */
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public RectF boundingRect()
    {
        RectF rect = super.boundingRect();

        // The cached rect is relative to the origin, so moving the item needs no re-measure; null
        // text caches an empty rect that collapses to the position.
        if (m_boundingRect == null) {
            m_boundingRect = new RectF();
            if (m_text != null) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                /* measure text size */

                paint.setTextSize(fontSize());
                paint.setStrokeWidth(0f);
                paint.setStyle(Paint.Style.FILL);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                float width = paint.measureText(m_text);
                // Height spans the font's full top-to-bottom range, not just the glyphs of this
                // text.
                float height = metrics.bottom - metrics.top;
                m_boundingRect.set(0, 0, width, height);
            }
        }
        PointF pos = itemPos();
        rect.set(m_boundingRect);
        rect.offset(pos.x, pos.y);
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
        return boundingRect().contains(x, y);
    }

    @Override
    public boolean drawing(PointF pos)
    {
        // Text has no stroke to extend, so moves during drawing are accepted and ignored.
        return true;
    }

    @Override
    public boolean beginDraw(PointF pos)
    {
        // The position is fixed where drawing starts, rounded by toFixedPrecision.
        setItemPos(WBItem.toFixedPrecision(pos));
        return super.beginDraw(pos);
    }

    @Override
    public boolean endDraw(PointF pos)
    {
        return true;
    }
    @Override
    public boolean beginEdit()
    {
        // Returns at once when a dialog is already open, so repeated calls do not stack dialogs.
        if (m_dialog != null) return true;
        Context ctx = scene().getContext();
        final EditText edit = new EditText(ctx);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        edit.setGravity(Gravity.TOP | Gravity.LEFT);
        edit.setMinLines(5);
        edit.setMaxLines(5);
        if (m_text != null) {
            edit.setText(m_text);
        }
        builder.setView(edit);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Invalidated before and after the change, so both the old and the new text area
                // are redrawn.
                invalidate();
                m_text = edit.getText().toString();
                m_boundingRect = null;
                invalidate();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        m_dialog = dialog;
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                edit.requestFocus();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface idialog) {
                // Clears m_dialog only if it still refers to this dialog, then tells the scene
                // that editing has ended.
                if (idialog == m_dialog) { m_dialog = null; }
                scene().endEdit();
            }
        });
        dialog.show();
        return true;
    }
    @Override
    public boolean endEdit()
    {
        if (m_dialog != null) {
            m_dialog.dismiss();
            m_dialog = null;
        }
        setShapeChanged(true);
        // Reports whether the item has any text once editing closes.
        return (m_text != null && m_text.length() > 0);
    }
    @Override
    public void onDeleted()
    {
        // Closes an open edit dialog so it does not outlive the deleted item.
        if (m_dialog != null) {
            m_dialog.dismiss();
            m_dialog = null;
        }
    }
}
