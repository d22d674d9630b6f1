/*
 * Hosts a React Native application inside a floating form in a WBFormArea that can be dragged and
 * resized. onTouchDown sorts out each press. A hit on an enabled RNActView only raises the form.
 * Any other press stores the press point, the resize direction from hitTestMouse and the distances
 * from the point to each edge. onTouchMove then resizes through the changeLeft/Right/Top/Bottom
 * helpers or moves the form, clamped to the area, and each change goes through updateRectInfo and
 * then layoutNow. onTouchUp clears the press state, so later moves do nothing until the next
 * press.
 */
package com.obralor.whiteboard;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.WBUIManagerHelper;
import com.shockwave.pdfium.util.SizeF;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class WBFormView extends ReactRootView {
    private static final String TAG = WBFormView.class.getName();

    /**
     * Resize directions returned by hitTestMouse and held in mResizeDir during a press; with
     * WBRESIZE_NONE and a recorded press, onTouchMove drags the whole form instead.
     */
    private static final int WBRESIZE_NONE = 0;
    private static final int WBRESIZE_UP = 1;
    private static final int WBRESIZE_DOWN = 2;
    private static final int WBRESIZE_LEFT = 3;
    private static final int WBRESIZE_RIGHT = 4;
    private static final int WBRESIZE_LEFTTOP = 5;
    private static final int WBRESIZE_LEFTBOTTOM = 6;
    private static final int WBRESIZE_RIGHTBOTTOM = 7;
    private static final int WBRESIZE_RIGHTTOP = 8;
    /**
     * Width in pixels of the grab band along each edge; the constructor replaces this initial 20
     * with 20 dp scaled by screen density.
     */
    private int WBRESIZE_PADDING = 20; // 拉边的范围

    private Context mContext = null; // 主ReactApplicationContext
    private UIManagerModule mUIManager = null; // 主App的Native视图管理

    private WeakReference<WBFormArea> mFormArea = null;    // 当前父窗口
    private WBFormInfo mInfo = null; // 记录窗口信息
    private HashMap<String, Object> mAppProps = null;

    /**
     * Press point in this view's coordinates; -1,-1 marks no recorded press, which onTouchMove
     * checks before dragging.
     */
    private PointF mMousePress = new PointF(-1.0f, -1.0f); // 记录最后一次点击坐标
    private int mResizeDir = WBRESIZE_NONE;     // 当前拉边方向

    /**
     * These four distances run from the press point to each edge and are taken at press time, so a
     * resized edge keeps the same offset from the finger instead of jumping to it.
     */
    private float mLeftMargin = 0.0f;   // 记录鼠标和Form左边框的距离
    private float mTopMargin = 0.0f;
    private float mRightMargin = 0.0f;
    private float mBottomMargin = 0.0f;

    public WBFormView(Context context, WBFormArea area, WBFormInfo info) {
        super(context, null);
        mContext = context;
        // The context must be a ReactContext, since it is cast here to reach the UIManagerModule
        // used for hit testing.
        mUIManager = ((ReactContext)mContext).getNativeModule(UIManagerModule.class);

        mFormArea = new WeakReference<>(area);    // 窗口控制区
        mInfo = info;

        // Converts 20 dp to pixels with rounding; at density 2.0 this gives 40.5, truncated to 40.
        WBRESIZE_PADDING = (int) (context.getResources().getDisplayMetrics().density * 20.0f + 0.5f);   // 拉边的区域
    }

    public WBFormInfo info() {
        return mInfo;
    }

    /**
     * Starts the React app under appKey, with the instance manager taken from the ReactApplication
     * that owns the context's current activity; props are kept so setAppProperties can skip
     * identical updates.
     */
    public void startApplication(String appKey, HashMap<String, Object> props) {
        mAppProps = props;
        ReactInstanceManager manager = ((ReactApplication) ((ReactContext)mContext).getCurrentActivity().getApplication()).getReactNativeHost().getReactInstanceManager();
        Bundle rnProps = WBFormInfo.toBundle(props);
        startReactApplication(manager, appKey, rnProps);
    }

    /**
     * If the new map is equal to the last one by HashMap.equals, it returns before touching the
     * React root; otherwise it stores the map and passes it as a Bundle to the ReactRootView
     * overload.
     */
    public void setAppProperties(HashMap<String, Object> props) {
        // 设置应用参数
        if (mAppProps != null && mAppProps.equals(props)) return;
        mAppProps = props;  // 记录本次参数
        Bundle rnProps = WBFormInfo.toBundle(props);
        setAppProperties(rnProps);
    }

    /**
     * Tests a point in this view's own coordinates against the edge bands, checking corners before
     * edges so a corner square gives the diagonal direction; forms that cannot resize get
     * WBRESIZE_NONE. With a 40 px band on a 300x200 view, (10,190) is left-bottom, (150,5) is the
     * top edge and (150,100) is none.
     */
    public int hitTestMouse(PointF pt) { // 点击区域
        if (!mInfo.canResize()) return WBRESIZE_NONE;

        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        PointF lt = new PointF(rect.left, rect.top);
        PointF rb = new PointF(rect.right, rect.bottom);
        float xpos = pt.x;
        float ypos = pt.y;

        if (lt.x + WBRESIZE_PADDING >= xpos && lt.x <= xpos &&
                lt.y + WBRESIZE_PADDING >= ypos && lt.y <= ypos) { // 左上角
            return WBRESIZE_LEFTTOP;
        } else if ((xpos >= rb.x - WBRESIZE_PADDING) && (xpos <= rb.x) &&
                (ypos >= rb.y - WBRESIZE_PADDING) && (ypos <= rb.y)) { // 右下角
            return WBRESIZE_RIGHTBOTTOM;
        } else if ((xpos <= lt.x + WBRESIZE_PADDING) && (xpos >= lt.x) &&
                (ypos >= rb.y - WBRESIZE_PADDING) && (ypos <= rb.y)) { // 左下角
            return WBRESIZE_LEFTBOTTOM;
        } else if ((xpos <= rb.x) && (xpos >= rb.x - WBRESIZE_PADDING) &&
                (ypos >= lt.y) && (ypos <= lt.y + WBRESIZE_PADDING)) { // 右上角
            return WBRESIZE_RIGHTTOP;
        } else if ((xpos <= lt.x + WBRESIZE_PADDING) && (xpos >= lt.x)) { // 左边
            return WBRESIZE_LEFT;
        } else if ((xpos <= rb.x) && (xpos >= rb.x - WBRESIZE_PADDING)) { // 右边
            return WBRESIZE_RIGHT;
        } else if ((ypos >= lt.y) && (ypos <= lt.y + WBRESIZE_PADDING)) { // 上边
            return WBRESIZE_UP;
        } else if ((ypos <= rb.y) && (ypos >= rb.y - WBRESIZE_PADDING)) { // 下边
            return WBRESIZE_DOWN;
        } else {
            return WBRESIZE_NONE;
        }
    }

    /**
     * Moves the left edge while keeping the press offset, trying minimum width, then maximum
     * width, then the area's left border; the first rule that applies wins. Example: right 300,
     * minw 100 and pointer x 250 with margin 10 give newLeft 240, a width of 60, so left becomes
     * 200.
     */
    private void changeLeft(RectF rc, PointF pt, float leftMargin, SizeF area, float minw, float minh, float maxw, float maxh) {
        float newLeft = pt.x - leftMargin;
        if (rc.right - newLeft < minw) {    // 达到最小宽度
            rc.left = rc.right - minw;
        } else if (rc.right - newLeft > maxw) { // 达到最大宽度
            rc.left = rc.right - maxw;
        } else if (newLeft < 0) {   // 边界处理
            rc.left = 0.0f;
        } else {
            rc.left = newLeft;
        }
    }

    /**
     * Same order as changeLeft for the right edge, clamped against the area width instead of 0.
     */
    private void changeRight(RectF rc, PointF pt, float rightMargin, SizeF area, float minw, float minh, float maxw, float maxh) {
        float newRight = pt.x + rightMargin;
        if (newRight - rc.left < minw) {    // 达到最小宽度
            rc.right = rc.left + minw;
        } else if (newRight - rc.left > maxw) { // 达到最大宽度
            rc.right = rc.left + maxw;
        } else if (newRight > area.getWidth()) { // 边界处理
            rc.right = area.getWidth();
        } else {
            rc.right = newRight;
        }
    }

    /**
     * Same order as changeLeft, applied to the top edge with the height limits and a top border of
     * 0.
     */
    private void changeTop(RectF rc, PointF pt, float topMargin, SizeF area, float minw, float minh, float maxw, float maxh) {
        float newTop = pt.y - topMargin;
        if (rc.bottom - newTop < minh) {    // 达到最小高度
            rc.top = rc.bottom - minh;
        } else if (rc.bottom - newTop > maxh) { // 达到最大高度
            rc.top = rc.bottom - maxh;
        } else if (newTop < 0) {    // 边界处理
            rc.top = 0.0f;
        } else {
            rc.top = newTop;
        }
    }

    /**
     * Same as changeRight for the bottom edge, clamped to the area height.
     */
    private void changeBottom(RectF rc, PointF pt, float bottomMargin, SizeF area, float minw, float minh, float maxw, float maxh) {
        float newBottom = pt.y + bottomMargin;
        if (newBottom - rc.top < minh) {    // 达到最小高度
            rc.bottom = rc.top + minh;
        } else if (newBottom - rc.top > maxh) { // 达到最大高度
            rc.bottom = rc.top + maxh;
        } else if (newBottom > area.getHeight()) { // 边界处理
            rc.bottom = area.getHeight();
        } else {
            rc.bottom = newBottom;
        }
    }

    /**
     * Turns a rectangle in area pixels back into unscaled form coordinates by dividing by the view
     * scale, e.g. left 150 at scale 1.5 stores x 100. The props map and the FormUpdate event get
     * these values truncated to int, tagged with the form's uid and oid.
     */
    private void updateRectInfo(RectF rect) {
        WBFormArea area = mFormArea.get();
        float scale = area.viewScale();
        mInfo.x = rect.left / scale;
        mInfo.y = rect.top / scale;
        mInfo.w = rect.width() / scale;
        mInfo.h = rect.height() / scale;
        mInfo.props.put("x", (int)mInfo.x);
        mInfo.props.put("y", (int)mInfo.y);
        mInfo.props.put("w", (int)mInfo.w);
        mInfo.props.put("h", (int)mInfo.h);

        //---------- 通知FormUpdate
        WritableMap data = Arguments.createMap();
        data.putInt("uid", mInfo.uid);
        data.putInt("oid", mInfo.oid);
        data.putInt("x", (int) mInfo.x);
        data.putInt("y", (int) mInfo.y);
        data.putInt("w", (int) mInfo.w);
        data.putInt("h", (int) mInfo.h);
        area.dispatchFormUpdate(data);
    }

    /**
     * Places the view at the stored geometry times scale, each value truncated to whole pixels; it
     * measures and lays itself out directly rather than requesting a layout.
     */
    public void layoutNow(float scale) { // 根据缩放比例更新位置
        int x = (int)(mInfo.x * scale);
        int y = (int)(mInfo.y * scale);
        int w = (int)(mInfo.w * scale);
        int h = (int)(mInfo.h * scale);

        // ORing EXACTLY with the size builds an exact measure spec, matching
        // MeasureSpec.makeMeasureSpec while the size fits in the spec's size bits.
        measure(MeasureSpec.EXACTLY | w, MeasureSpec.EXACTLY | h);
        layout(x, y, x + w, y + h);
    }

    /**
     * Finds the view under a point given in this view's coordinates; onTouchDown walks up from the
     * result.
     */
    private View hitTest(float x, float y) {
        return WBUIManagerHelper.HitTest(mUIManager, this, x, y);
    }

    private boolean onTouchDown(MotionEvent event) {
        WBFormArea area = mFormArea.get();
        // With moving disabled, the press is not recorded and the form is not raised.
        if (!area.enableMove()) return true;    // 禁止拖动
        float x = event.getX();
        float y = event.getY();
        View view = hitTest(x, y);
        // Walks from the hit view up through its parents toward this form. The first enabled
        // RNActView means the touch belongs to that control, so the form is only raised. The press
        // fields keep their reset values, so later moves do nothing.
        while (view != null && view != this) {
            if (view instanceof RNActView) {
                RNActView act = (RNActView) view;
                if (!act.getDisabled()) { // 点在可用的控件上，不移动窗口
                    raiseForm(area);
                    return true;
                }
            }
            ViewParent parent = view.getParent();
            if (parent != null && parent instanceof View) {
                view = (View) parent;
            } else {
                view = null;
            }
        }

        // All in this view's coordinates; a press at (30,40) on a 300x200 form gives margins 30,
        // 40, 270 and 160.
        mMousePress.set(event.getX(), event.getY());
        mResizeDir = hitTestMouse(mMousePress);
        mLeftMargin = mMousePress.x;
        mTopMargin = mMousePress.y;
        mRightMargin = getWidth() - mMousePress.x;
        mBottomMargin = getHeight() - mMousePress.y;

        raiseForm(area);
        return true;
    }

    /**
     * Moves this form to the end of the area's child list, which draws it above its siblings; if
     * it is already last, nothing happens and no FormRaise event is sent.
     */
    private void raiseForm(WBFormArea area) { // 当前窗口置顶
        if (area.indexOfChild(this) != area.getChildCount() - 1) {
            area.bringChildToFront(this);
            area.requestLayout();   // 重新布局
            area.invalidate();  // 重绘视图

            //---------- 通知FormRaise
            WritableMap data = Arguments.createMap();
            data.putInt("uid", mInfo.uid);
            data.putInt("oid", mInfo.oid);
            area.dispatchFormRaise(data);
        }
    }

    private boolean onTouchMove(MotionEvent event) {
        WBFormArea area = mFormArea.get();
        if (!area.enableMove()) return true; // 禁止拖动

        // Adding this view's position converts the touch point to area coordinates, the same space
        // as the rectangles below.
        PointF ptCur = new PointF(event.getX(), event.getY());
        ptCur.x += getLeft();   // 子窗口的偏移
        ptCur.y += getTop();

        if (mResizeDir != WBRESIZE_NONE) {  // 修改Form的尺寸
            float scale = area.viewScale();
            float minw = mInfo.minw * scale;
            float minh = mInfo.minh * scale;
            float maxw = mInfo.maxw * scale;
            float maxh = mInfo.maxh * scale;
            float xoff = mInfo.x * scale;
            float yoff = mInfo.y * scale;
            float width = mInfo.w * scale;
            float height = mInfo.h * scale;
            // The rectangle is rebuilt from the stored info, not from the view bounds, so each
            // move step clamps against the last saved geometry.
            RectF rcForm = new RectF(xoff, yoff, xoff + width, yoff + height);
            SizeF size = new SizeF(area.getWidth(), area.getHeight());
            RectF rcReal = new RectF(rcForm);

            switch (mResizeDir)
            {
                case WBRESIZE_LEFT:
                    changeLeft(rcReal, ptCur, mLeftMargin, size, minw, minh, maxw, maxh);
                    break;
                case WBRESIZE_RIGHTTOP:
                    changeRight(rcReal, ptCur, mRightMargin, size, minw, minh, maxw, maxh);
                    changeTop(rcReal, ptCur, mTopMargin, size, minw, minh, maxw, maxh);
                    break;
                case WBRESIZE_RIGHTBOTTOM:
                    changeRight(rcReal, ptCur, mRightMargin, size, minw, minh, maxw, maxh);
                    changeBottom(rcReal, ptCur, mBottomMargin, size, minw, minh, maxw, maxh);
                    break;
                case WBRESIZE_LEFTTOP:
                    changeLeft(rcReal, ptCur, mLeftMargin, size, minw, minh, maxw, maxh);
                    changeTop(rcReal, ptCur, mTopMargin, size, minw, minh, maxw, maxh);
                    break;
                case WBRESIZE_LEFTBOTTOM:
                    changeLeft(rcReal, ptCur, mLeftMargin, size, minw, minh, maxw, maxh);
                    changeBottom(rcReal, ptCur, mBottomMargin, size, minw, minh, maxw, maxh);
                    break;
                case WBRESIZE_RIGHT:
                    changeRight(rcReal, ptCur, mRightMargin, size, minw, minh, maxw, maxh);
                    break;
                case WBRESIZE_DOWN:
                    changeBottom(rcReal, ptCur, mBottomMargin, size, minw, minh, maxw, maxh);
                    break;
                case WBRESIZE_UP:
                    changeTop(rcReal, ptCur, mTopMargin, size, minw, minh, maxw, maxh);
                    break;
            }

            // Skips storing, the event and the layout when clamping leaves the rectangle as it
            // was, e.g. when dragging further past a reached minimum.
            if (rcReal.equals(rcForm)) return true; // 大小没有改变
            // 存储新的窗口大小
            updateRectInfo(rcReal);
            layoutNow(scale);   // 重新布局
        } else if (mMousePress.x >= 0 && mMousePress.y >= 0) { // 按下
            float scale = area.viewScale();
            float xoff = mInfo.x * scale;
            float yoff = mInfo.y * scale;
            float width = mInfo.w * scale;
            float height = mInfo.h * scale;
            RectF rcForm = new RectF(xoff, yoff, xoff + width, yoff + height);
            SizeF size = new SizeF(area.getWidth(), area.getHeight());
            RectF rcReal = new RectF(rcForm);

            float cx = rcReal.width();
            float cy = rcReal.height();
            // The new top-left keeps the press point under the finger; a pointer at area x 250
            // pressed at view x 50 gives left 200.
            float left = ptCur.x - mMousePress.x;
            float top = ptCur.y - mMousePress.y;
            rcReal.set(left, top, left + cx, top + cy);

            // Clamps by shifting while keeping the size: with area width 800 and form width 200, a
            // left of 700 gives right 900, so the form goes to 600..800. The left check runs
            // first, so a form wider than the area is pinned to the left.
            if (rcReal.left < 0) {  // 边界处理
                rcReal.left = 0;
                rcReal.right = cx;
            } else if (rcReal.right > size.getWidth()) {
                rcReal.right = size.getWidth();
                rcReal.left = rcReal.right - cx;
            }

            if (rcReal.top < 0) {
                rcReal.top = 0;
                rcReal.bottom = cy;
            } else if (rcReal.bottom > size.getHeight()) {
                rcReal.bottom = size.getHeight();
                rcReal.top = rcReal.bottom - cy;
            }

            if (rcReal.equals(rcForm)) return true; // 位置没有改变
            // 存储新的窗口位置
            updateRectInfo(rcReal);
            layoutNow(scale);   // 重新布局
        }

        return true;
    }

    /**
     * Applies the same shift-clamp as a drag to the stored geometry; a form already inside the
     * area causes no store, event or layout.
     */
    public void ensureVisible() { // 确保在可视范围内
        WBFormArea area = mFormArea.get();
        float scale = area.viewScale();
        float xoff = mInfo.x * scale;
        float yoff = mInfo.y * scale;
        float width = mInfo.w * scale;
        float height = mInfo.h * scale;
        RectF rcForm = new RectF(xoff, yoff, xoff + width, yoff + height);
        SizeF size = new SizeF(area.getWidth(), area.getHeight());
        RectF rcReal = new RectF(rcForm);

        float cx = rcReal.width();
        float cy = rcReal.height();
        rcReal.set(xoff, yoff, xoff + cx, yoff + cy);

        if (rcReal.left < 0) {  // 边界处理
            rcReal.left = 0;
            rcReal.right = cx;
        } else if (rcReal.right > size.getWidth()) {
            rcReal.right = size.getWidth();
            rcReal.left = rcReal.right - cx;
        }

        if (rcReal.top < 0) {
            rcReal.top = 0;
            rcReal.bottom = cy;
        } else if (rcReal.bottom > size.getHeight()) {
            rcReal.bottom = size.getHeight();
            rcReal.top = rcReal.bottom - cy;
        }

        if (rcReal.equals(rcForm)) return ; // 位置没有改变
        // 存储新的窗口位置
        updateRectInfo(rcReal);
        layoutNow(scale);   // 重新布局
    }

    /**
     * Clears all press state; it runs on both UP and CANCEL, so an aborted gesture does not leave
     * a drag in progress.
     */
    private boolean onTouchUp(MotionEvent event) {
        // 重设点击位置和拉边方向
        mMousePress.set(-1.0f, -1.0f);
        mResizeDir = WBRESIZE_NONE;
        mLeftMargin = 0.0f;
        mTopMargin = 0.0f;
        mRightMargin = 0.0f;
        mBottomMargin = 0.0f;
        return true;
    }

    /**
     * Drag and resize tracking runs in the intercept stage, which also sees touches headed for
     * child views; the handlers' return values are ignored and the superclass decides about
     * interception.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onTouchUp(ev);
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
