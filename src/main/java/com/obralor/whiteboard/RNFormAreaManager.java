/*
 * Registers WBFormArea as a React Native view group named RNFormArea, with popup and enableMove
 * props and six commands that add, update, raise, remove, replace or reveal forms. JavaScript
 * calls commands by the names in getCommandsMap. receiveCommand maps each numeric id to one
 * WBFormArea method and passes the first argument unchanged as a map or array. Failures in each
 * command are printed and do not propagate. Two direct events, onFormUpdate and onFormRaise, are
 * registered for the view to report through.
 */
package com.obralor.whiteboard;

import android.graphics.RectF;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class RNFormAreaManager extends ViewGroupManager<WBFormArea> {

    private static final String REACT_CLASS = "RNFormArea";

    /**
     * These ids are what getCommandsMap hands to JavaScript and what receiveCommand switches on,
     * so the two must stay in step.
     */
    private static final int COMMAND_ADD_FORM = 21;
    private static final int COMMAND_UPDATE_FORM = 22;
    private static final int COMMAND_RAISE_FORM = 23;
    private static final int COMMAND_REMOVE_FORM = 24;
    private static final int COMMAND_SET_FORMS = 25;
    private static final int COMMAND_ENSURE_VISIBLE = 26;

    RNFormAreaManager(ReactApplicationContext reactContext) {}

    @Override
    protected WBFormArea createViewInstance(ThemedReactContext reactContext) {
        return new WBFormArea(reactContext, null);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        Map<String, Integer> commandMap = new HashMap<>();
        commandMap.put("addForm", COMMAND_ADD_FORM);
        commandMap.put("updateForm", COMMAND_UPDATE_FORM);
        commandMap.put("raiseForm", COMMAND_RAISE_FORM);
        commandMap.put("removeForm", COMMAND_REMOVE_FORM);
        commandMap.put("setForms", COMMAND_SET_FORMS);
        commandMap.put("ensureVisible", COMMAND_ENSURE_VISIBLE);
        return commandMap;
    }

    /**
     * Converts an {x, y, width, height} map into a RectF of edges. For example, x 10, y 20, width
     * 100, height 50 gives (10, 20, 110, 70). All four values are read with getInt.
     */
    public RectF mapToRect(ReadableMap rect) {
        float left = rect.getInt("x");
        float top = rect.getInt("y");
        float right = rect.getInt("width") + left;
        float bottom = rect.getInt("height") + top;
        return new RectF(left, top, right, bottom);
    }

    @ReactProp(name = "popup")
    public void setPopup(WBFormArea view, boolean popup) {
        view.setPopup(popup);
    }

    @ReactProp(name = "enableMove")
    public void setEnableMove(WBFormArea view, boolean enable) {
        view.setEnableMove(enable);
    }

    @Override
    public void receiveCommand(WBFormArea view, int commandId, @Nullable ReadableArray args) {
        // An unknown id matches no case and does nothing.
        switch (commandId) {
            case COMMAND_ADD_FORM:
                try {
                    // A null args or a missing or wrong-typed first entry throws here and is
                    // caught below, so only this command is skipped.
                    ReadableMap form = args.getMap(0);
                    view.addForm(form);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_UPDATE_FORM:
                try {
                    ReadableMap form = args.getMap(0);
                    view.updateForm(form);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_RAISE_FORM:
                try {
                    ReadableMap form = args.getMap(0);
                    view.raiseForm(form);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_REMOVE_FORM:
                try {
                    ReadableMap form = args.getMap(0);
                    view.removeForm(form);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_SET_FORMS:
                try {
                    // setForms reads an array of forms as its first argument, not a single map.
                    ReadableArray forms = args.getArray(0);
                    view.setForms(forms);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_ENSURE_VISIBLE:
                try {
                    // The rectangle map is handed to the view as is, not converted through
                    // mapToRect.
                    ReadableMap rect = args.getMap(0);
                    view.ensureVisible(rect);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Keys are the native event names the view dispatches, and registrationName is the
        // JavaScript prop that receives each event.
        Map<String, Object> eventMap = new HashMap<>();

        eventMap.put("topFormUpdate", MapBuilder.of("registrationName", "onFormUpdate"));
        eventMap.put("topFormRaise", MapBuilder.of("registrationName", "onFormRaise"));

        return eventMap;
    }

    @Override
    protected void onAfterUpdateTransaction(WBFormArea view) {
        super.onAfterUpdateTransaction(view);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

}
