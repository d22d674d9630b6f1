package com.reactnativenavigation.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's patched react-native-navigation screen root (the published package has
 * no sub-roots): a ReactRootView that keeps the sub-root views it is given, such as the
 * whiteboard's forms.
 */
public class ReactView extends ReactRootView {
    private final List<ReactRootView> subRoots = new ArrayList<>();

    public ReactView(Context context) {
        super(context);
    }

    public void addSubRoot(ReactRootView root) {
        subRoots.add(root);
    }

    public void removeSubRoot(ReactRootView root) {
        subRoots.remove(root);
    }

    public List<ReactRootView> getSubRoots() {
        return subRoots;
    }
}
