/*
 * Hosts one child view per whiteboard form, each running its own React application, and keeps them
 * sized, placed, stacked and in step with form descriptions coming from JavaScript. Forms are
 * keyed by WBFormInfo.makeWBFormId(uid, oid) in mForms, which every add, update, raise, remove and
 * measure call looks up. Scale comes from viewScale() and is pushed to each form in
 * updateFormSize(), which runs on every layout pass and on setViewSize(). Each form view is also
 * registered with the nearest ReactView ancestor while it lives. Form events go to the whiteboard
 * when one was given, otherwise to the React event dispatcher.
 */
package com.obralor.whiteboard;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.reactnativenavigation.react.ReactView;
import com.shockwave.pdfium.util.SizeF;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WBFormArea extends ViewGroup {
    private static final String TAG = WBFormArea.class.getName();

    /**
     * Cast from the constructor's Context, so the area must be built with a ReactContext or
     * construction throws ClassCastException.
     */
    private ReactContext mContext = null;
    /**
     * Fetched only when no whiteboard is given; with a whiteboard it stays null and
     * dispatchEvent() does nothing.
     */
    private EventDispatcher mEventDispatcher = null;
    /**
     * Cache of the first ReactView ancestor found by getSuperView().
     */
    private WeakReference<ReactView> mSuperRoot = null;

    private WeakReference<RNWhiteboard> mWhiteboard = null;
    /**
     * Live form views by composite id; getSuperView() registration and child views are kept in
     * step with this map by addFormView() and removeFormView().
     */
    private HashMap<Long, WBFormView> mForms = new HashMap<>();

    /**
     * Reference size of the whiteboard content, against which the area's pixel size is divided in
     * viewScale().
     */
    private SizeF mViewSize = new SizeF(.0f, .0f);
    /**
     * In popup mode the scale is the plain density, updateFormSize() does nothing and appProps()
     * adds no scale.
     */
    private boolean mPopup = false;
    private boolean mEnableMove = false;

    /**
     * A non-null whiteboard receives form events directly; otherwise the UIManagerModule's
     * dispatcher is used and events target this view's id.
     */
    public WBFormArea(Context context, RNWhiteboard whiteboard) {
        super(context, null);

        mContext = (ReactContext)context;

        if (null != whiteboard) {
            mWhiteboard = new WeakReference<RNWhiteboard>(whiteboard);
        } else {
            UIManagerModule manager = mContext.getNativeModule(UIManagerModule.class);
            mEventDispatcher = manager.getEventDispatcher();
        }
    }

    /**
     * Once an ancestor is cached, later calls return it without walking again, even after
     * re-parenting; returns null when no ReactView is above this view.
     */
    public ReactView getSuperView() {
        if (null != mSuperRoot) {
            return mSuperRoot.get();
        }

        ViewParent parent = this.getParent();
        while (null != parent) {
            if (parent instanceof ReactView) {
                mSuperRoot = new WeakReference<ReactView>((ReactView)parent);
                return mSuperRoot.get();
            }

            parent = parent.getParent();
        }

        return null;
    }

    public void setViewSize(SizeF size) {
        mViewSize = size;
        updateFormSize();
    }

    /**
     * Pixels per content unit: width ratio first, then height, then 1.0. Example: area 1080 px
     * wide with a 540-unit view size gives 2.0; with zero width and view width it tries heights,
     * and with neither it falls back to 1.0.
     */
    public float viewScale() {
        if (mPopup) {
            return PixelUtil.toPixelFromDIP(1.0f);
        }

        if (getWidth() > 0 && mViewSize.getWidth() > 0) {
            return getWidth() / mViewSize.getWidth();
        } else if (getHeight() > 0 && mViewSize.getHeight() > 0) {
            return getHeight() / mViewSize.getHeight();
        } else {
            return 1.0f;
        }
    }

    public void setPopup(boolean popup) {
        mPopup = popup;
    }

    public void setEnableMove(boolean enable) {
        mEnableMove = enable;
    }

    public boolean enableMove() {
        return mEnableMove;
    }

    protected void dispatchEvent(Event e) {
        if (null != mEventDispatcher) {
            mEventDispatcher.dispatchEvent(e);
        }
    }

    /**
     * If the whiteboard was given but has since been collected, this falls to dispatchEvent(),
     * which has no dispatcher and drops the event.
     */
    public void dispatchFormUpdate(WritableMap data) {
        if (null != mWhiteboard && null != mWhiteboard.get()) {
            mWhiteboard.get().dispatchFormUpdate(data);
        } else {
            dispatchEvent(new TopFormUpdateEvent(this.getId(), data));
        }
    }

    public void dispatchFormRaise(WritableMap data) {
        if (null != mWhiteboard && null != mWhiteboard.get()) {
            mWhiteboard.get().dispatchFormRaise(data);
        } else {
            dispatchEvent(new TopFormRaiseEvent(this.getId(), data));
        }
    }

    /**
     * Lays out every form at the current scale, but resends app properties only when the scale
     * moved by more than 1e-5, so float noise on repeated layout passes does not re-render each
     * React app.
     */
    public void updateFormSize() {
        if (mPopup) {
            return;
        }

        final float scale = viewScale();
        Iterator<Map.Entry<Long, WBFormView>> iter = mForms.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, WBFormView> entry = iter.next();
            WBFormView form = entry.getValue();

            WBFormInfo info = form.info();

            form.layoutNow(scale);

            if (Math.abs(scale - info.scale) > (1.0f/100000.0f)) {
                info.scale = scale;
                form.setAppProperties(info.appProps(mPopup));
            }
        }
    }

    /**
     * Centres a form that came without x or y, in DIP, writing the value back into props too.
     * Example: area 1000 px wide at density 2 gives 500 DIP; with w 100 the result is (500 - 100)
     * / 2 = 200.
     */
    private void polishFormInfo(WBFormInfo info) {
        final float dipScale = PixelUtil.toDIPFromPixel(1.0f);

        if (! info.props.containsKey("x")) {
            info.x = (int)(this.getWidth() * dipScale - info.w) / 2;
            info.props.put("x", (int)info.x);
        }

        if (! info.props.containsKey("y")) {
            info.y = (int)(this.getHeight() * dipScale - info.h) / 2;
            info.props.put("y", (int)info.y);
        }
    }

    /**
     * Starts the form's React application, attaches it as a child, applies visibility and layout,
     * then records it; registration with the ReactView ancestor is skipped with a warning when
     * none is found yet.
     */
    private WBFormView addFormView(long fid, WBFormInfo info, float scale) {
        WBFormView form = new WBFormView(mContext, this, info);

        form.startApplication(info.type, info.appProps(mPopup));
        this.addView(form);

        form.setVisibility((0 == info.hide) ? View.VISIBLE :View.INVISIBLE);
        form.layoutNow(scale);

        mForms.put(fid, form);

        ReactView superview = getSuperView();
        if (null != superview) {
            superview.addSubRoot(form);
        } else {
            Log.w(TAG, "addFormView no superview!!!");
        }

        return form;
    }

    /**
     * Undoes addFormView() in reverse: unregisters from the ancestor, unmounts the React app,
     * detaches the child and drops the map entry. Unknown ids are ignored.
     */
    private void removeFormView(long fid) {
        WBFormView form = mForms.get(fid);
        if (null == form) {
            return;
        }

        ReactView superview = getSuperView();
        if (null != superview) {
            superview.removeSubRoot(form);
        } else {
            Log.w(TAG, "removeFormView no superview!!!");
        }

        form.unmountReactApplication();
        this.removeView(form);
        mForms.remove(fid);
    }

    /**
     * Duplicates are rejected with a warning and the existing form is left unchanged; use
     * updateForm() to change it.
     */
    public void addForm(ReadableMap formMap) {
        final float scale = viewScale();

        WBFormInfo formInfo = new WBFormInfo(scale, formMap);
        polishFormInfo(formInfo);

        long fid = WBFormInfo.makeWBFormId(formInfo.uid, formInfo.oid);
        WBFormView formView = mForms.get(fid);
        if (null != formView) {
            Log.w(TAG, String.format("form already exists: %d, %d", formInfo.uid, formInfo.oid));
            return;
        }

        addFormView(fid, formInfo, scale);
    }

    /**
     * Missing uid or oid default to 0, so such a map addresses the form whose id is 0 * 1000000 +
     * 0.
     */
    public void updateForm(ReadableMap formMap) {
        final int uid = (formMap.hasKey("uid") ? formMap.getInt("uid") : 0);
        final int oid = (formMap.hasKey("oid") ? formMap.getInt("oid") : 0);
        final long formId = WBFormInfo.makeWBFormId(uid, oid);

        WBFormView form = mForms.get(formId);
        if (null != form) {
            WBFormInfo formInfo = form.info();
            // forceSize false: geometry keys overwrite only values that differ after truncation;
            // other keys are merged as given.
            formInfo.update(formMap, false);

            final float scale = viewScale();
            formInfo.scale = scale;

            form.setVisibility((0 == formInfo.hide) ? View.VISIBLE :View.INVISIBLE);

            form.layoutNow(scale);
            // Unlike updateFormSize(), properties are always resent here, since the merged props
            // may have changed.
            form.setAppProperties(formInfo.appProps(mPopup));
        }
    }

    public void raiseForm(ReadableMap formMap) {
        final int uid = (formMap.hasKey("uid") ? formMap.getInt("uid") : 0);
        final int oid = (formMap.hasKey("oid") ? formMap.getInt("oid") : 0);
        final long formId = WBFormInfo.makeWBFormId(uid, oid);

        WBFormView form = mForms.get(formId);
        if (null != form) {
            // bringChildToFront() moves the child to the end of the draw order; the layout request
            // and invalidate make the new stacking show.
            this.bringChildToFront(form);
            this.requestLayout();
            this.invalidate();
        }
    }

    /**
     * Unknown ids are ignored by removeFormView().
     */
    public void removeForm(ReadableMap formMap) {
        final int uid = (formMap.hasKey("uid") ? formMap.getInt("uid") : 0);
        final int oid = (formMap.hasKey("oid") ? formMap.getInt("oid") : 0);
        final long formId = WBFormInfo.makeWBFormId(uid, oid);

        removeFormView(formId);
    }

    /**
     * Makes the shown forms match the array: parse and drop duplicate ids (first wins), remove
     * forms not listed, update listed forms that exist, create the rest, then restack in list
     * order.
     */
    public void setForms(ReadableArray forms) {
        final float scale = viewScale();

        // Maps each kept id to its index in formInfoList; only key presence is read below.
        HashMap<Long, Integer> cache = new HashMap<>();
        ArrayList<WBFormInfo> formInfoList = new ArrayList<>();

        final  int formCount = forms.size();
        for (int ix = 0; ix < formCount; ++ix) {
            ReadableMap formMap = forms.getMap(ix);
            WBFormInfo formInfo = new WBFormInfo(scale, formMap);

            polishFormInfo(formInfo);
            long fid = WBFormInfo.makeWBFormId(formInfo.uid, formInfo.oid);

            if (cache.containsKey(fid)) {
                Log.w(TAG, String.format("form already exists: %d, %d", formInfo.uid, formInfo.oid));
                continue;
            }

            cache.put(fid, formInfoList.size());
            formInfoList.add(formInfo);
        }

        // Keys are collected first and removed afterwards because removeFormView() mutates mForms,
        // which would break the running iterator.
        ArrayList<Long> deleteKeys = new ArrayList<Long>();
        Iterator<Map.Entry<Long, WBFormView>> iter = mForms.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, WBFormView> entry = iter.next();
            Long fid = entry.getKey();
            if (! cache.containsKey(fid)) {
                deleteKeys.add(fid);
            }
        }

        final Iterator<Long> iterDelete = deleteKeys.iterator();
        while (iterDelete.hasNext()) {
            removeFormView(iterDelete.next());
        }

        // Counted after deletions: if none survived, every form was just appended by addView() in
        // list order, so no restacking is needed.
        final int formCountBefore = mForms.size();

        for (int ix = 0; ix < formInfoList.size(); ++ix) {
            WBFormInfo formInfo = formInfoList.get(ix);
            long fid = WBFormInfo.makeWBFormId(formInfo.uid, formInfo.oid);

            WBFormView form = mForms.get(fid);
            if (null != form) {
                WBFormInfo currentInfo = form.info();
                // These props come from the polished info, so an entry without x or y carries the
                // centred value computed above.
                currentInfo.update(formInfo.props, false);
                currentInfo.scale = scale;

                form.setVisibility((0 == currentInfo.hide) ? View.VISIBLE : View.INVISIBLE);
                form.layoutNow(scale);
                form.setAppProperties(currentInfo.appProps(mPopup));
            } else {
                addFormView(fid, formInfo, scale);
            }
        }

        // Bringing each form to front in list order leaves the last listed form on top.
        if (formCountBefore > 0) {
            for (int ix = 0; ix < formInfoList.size(); ++ix) {
                WBFormInfo formInfo = formInfoList.get(ix);
                long fid = WBFormInfo.makeWBFormId(formInfo.uid, formInfo.oid);

                WBFormView form = mForms.get(fid);
                if (null != form) {
                    this.bringChildToFront(form);
                }
            }

            this.requestLayout();
            this.invalidate();
        }
    }

    public void ensureVisible(ReadableMap formMap) {
        final int uid = (formMap.hasKey("uid") ? formMap.getInt("uid") : 0);
        final int oid = (formMap.hasKey("oid") ? formMap.getInt("oid") : 0);
        final long formId = WBFormInfo.makeWBFormId(uid, oid);

        WBFormView form = mForms.get(formId);
        if (null != form) {
            form.ensureVisible();
        }
    }

    /**
     * Returns the form's current bounds in pixels relative to this area, or an empty 0,0,0,0
     * rectangle for an unknown id.
     */
    public Rect measureForm(ReadableMap formMap) {
        final int uid = (formMap.hasKey("uid") ? formMap.getInt("uid") : 0);
        final int oid = (formMap.hasKey("oid") ? formMap.getInt("oid") : 0);
        final long formId = WBFormInfo.makeWBFormId(uid, oid);

        int l = 0, t = 0, r = 0, b = 0;
        WBFormView form = mForms.get(formId);
        if (null != form) {
            l = form.getLeft();
            t = form.getTop();
            r = form.getRight();
            b = form.getBottom();
        }

        return new Rect(l, t, r, b);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        updateFormSize();
    }
}
