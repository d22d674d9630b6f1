/*
 * Bridges a measureForm call from JavaScript to the native whiteboard views. The call only queues
 * a UIBlock on UIManagerModule, and the block later runs on the UI thread. There it resolves the
 * React view tag and takes the form area either from a whiteboard or from the view itself. The
 * area measures the rectangle described by args, which is shifted by the area's own left and top,
 * converted from pixels to density-independent units and passed to the callback. Unknown or
 * unsupported tags yield four zeros.
 */
package com.obralor.whiteboard;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

public class RNWhiteboardModule extends ReactContextBaseJavaModule {

    // 日志标签
    private static final String TAG = RNWhiteboardModule.class.getName();

    // ReactApplicationContext
    private final ReactApplicationContext mReactContext;

    // 构造函数
    public RNWhiteboardModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Kept so that measureForm can look up UIManagerModule each time it is called.
        mReactContext = reactContext;
    }

    // 获取组件的名字
    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so renaming it breaks that lookup.
        return "RNWhiteboardModule";
    }
    
    // 测量表单尺寸及其位置
    @ReactMethod
    public void measureForm(final int viewTag, final ReadableMap args, final Callback callback) {
        // 获取组件
        mReactContext.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            // Runs on the UI thread, where view lookups and layout values are valid; measureForm
            // has already returned by then, so results arrive only through the callback.
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                // 获取视图
                // resolveView throws for a tag it does not know; that tag gets the zeros below.
                View view;
                try {
                    view = nativeViewHierarchyManager.resolveView(viewTag);
                } catch (IllegalViewOperationException e) {
                    view = null;
                }
                if (view instanceof RNWhiteboard) {
                    // 是白板视图
                    RNWhiteboard whiteboard = (RNWhiteboard)view;
                    // 从白板视图获取表单
                    WBFormArea formArea = whiteboard.getFormArea();
                    // 测量表单尺寸
                    Rect sizeRect = formArea.measureForm(args);
                    // 计算组件的绝对位置
                    int left = formArea.getLeft() + sizeRect.left;
                    // sizeRect is relative to the form area, while getLeft and getTop are relative
                    // to the area's parent; for example, an area at left 40 px with a rect left of
                    // 10 px yields 50 px.
                    int top = formArea.getTop() + sizeRect.top;
                    int width = sizeRect.width();
                    int height = sizeRect.height();
                    // 回调參數
                    callback.invoke(PixelUtil.toDIPFromPixel(left), PixelUtil.toDIPFromPixel(top),
                            PixelUtil.toDIPFromPixel(width), PixelUtil.toDIPFromPixel(height), null);
                } else if (view instanceof WBFormArea) {
                    // 是表单视图
                    WBFormArea formArea = (WBFormArea)view;
                    // 测量表单尺寸
                    Rect sizeRect = formArea.measureForm(args);
                    // 计算相对位置
                    int left = formArea.getLeft() + sizeRect.left;
                    int top = formArea.getTop() + sizeRect.top;
                    int width = sizeRect.width();
                    int height = sizeRect.height();
                    // 回调参数
                    callback.invoke(PixelUtil.toDIPFromPixel(left), PixelUtil.toDIPFromPixel(top),
                            PixelUtil.toDIPFromPixel(width), PixelUtil.toDIPFromPixel(height), null);
                } else {
                    // 非法的视图标识, 回调空参数
                    Log.w(TAG, String.format("invalid whiteboard tag: %d", viewTag));
                    // Same five-argument shape as the success path, so JavaScript can read the
                    // result the same way.
                    callback.invoke(0, 0, 0, 0, null);
                }
            }
        });
    }
}
