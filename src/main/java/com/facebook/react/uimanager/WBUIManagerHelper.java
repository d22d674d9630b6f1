package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds React views by touch point for the whiteboard's forms; it lives in React Native's package
 * to reach the native view hierarchy.
 */
public class WBUIManagerHelper {

    /**
     * The React view under (x, y) of root, in root's coordinates, or null when none is known.
     */
    public static View HitTest(UIManagerModule uiManager, View root, float x, float y) {
        if (!(root instanceof ViewGroup)) return null;
        int tag = TouchTargetHelper.findTargetTagForTouch(x, y, (ViewGroup) root);
        try {
            return uiManager.getUIImplementation().getUIViewOperationQueue()
                    .getNativeViewHierarchyManager().resolveView(tag);
        } catch (IllegalViewOperationException e) {
            return null;
        }
    }
}
