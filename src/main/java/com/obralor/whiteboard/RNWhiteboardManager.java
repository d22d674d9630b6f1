/*
 * Bridges RNWhiteboard to React Native as the RNWhiteboard component. Props set from JavaScript go
 * to matching view setters; the three size props are first converted by PropHelper from number
 * arrays and skipped when that conversion gives null. Fifteen named commands are dispatched by
 * receiveCommand. Annotation, viewport, image and undo/redo commands call the view, rectangle
 * arguments go through mapToRect, and the five form commands are forwarded to the view's form
 * area. Each command catches and prints its own exceptions, and ten direct event names are
 * registered for the view to report back.
 */
package com.obralor.whiteboard;

import android.graphics.RectF;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class RNWhiteboardManager extends SimpleViewManager<RNWhiteboard> {

    private static final String REACT_CLASS = "RNWhiteboard";

    /**
     * Ids here must match both getCommandsMap and the cases in receiveCommand. The form commands
     * use 11 to 15 here but 21 to 25 in RNFormAreaManager, so each component resolves names
     * through its own map.
     */
    private static final int COMMAND_ANNOT_MESSAGE = 1;
    private static final int COMMAND_SET_VIEWPORT = 2;
    private static final int COMMAND_ENSURE_VISIBLE = 3;
    private static final int COMMAND_SET_ANNOTATIONS = 4;
    private static final int COMMAND_ADD_IMAGEITEM = 5;
    private static final int COMMAND_ROTATE_IMAGE = 6;
    private static final int COMMAND_UNDO_COMMAND = 7;
    private static final int COMMAND_REDO_COMMAND = 8;
    private static final int COMMAND_DELETE_ANNOTS = 9;
    private static final int COMMAND_CLEAR_ANNOTS = 10;
    private static final int COMMAND_ADD_FORM = 11;
    private static final int COMMAND_UPDATE_FORM = 12;
    private static final int COMMAND_RAISE_FORM = 13;
    private static final int COMMAND_REMOVE_FORM = 14;
    private static final int COMMAND_SET_FORMS = 15;

    RNWhiteboardManager(ReactApplicationContext reactContext) {}

    @Override
    protected RNWhiteboard createViewInstance(ThemedReactContext reactContext) {
        return new RNWhiteboard(reactContext);
    }

    /**
     * laserImage arrives as a map and is passed whole to the view.
     */
    @ReactProp(name = "laserImage")
    public void setLaserImage(RNWhiteboard view, ReadableMap image) {
        view.setLaserImage(image);
    }

    @ReactProp(name = "roomId")
    public void setRoomId(RNWhiteboard view, int roomId) {
        view.setRoomId(roomId);
    }

    @ReactProp(name = "userId")
    public void setUserId(RNWhiteboard view, int userId) {
        view.setUserId(userId);
    }

    @ReactProp(name = "socketId")
    public void setSocketId(RNWhiteboard view, int socketId) {
        view.setSocketId(socketId);
    }

    @ReactProp(name = "isSpeaker")
    public void setIsSpeaker(RNWhiteboard view, boolean isSpeaker) {
        view.setIsSpeaker(isSpeaker);
    }

    @ReactProp(name = "disableFinger")
    public void setDisableFinger(RNWhiteboard view, boolean disableFinger) {
        view.setDisableFinger(disableFinger);
    }

    @ReactProp(name = "currentTool")
    public void setCurrentTool(RNWhiteboard view, int currentTool) {
        view.setCurrentTool(currentTool);
    }

    @ReactProp(name = "penWidth")
    public void setPenWidth(RNWhiteboard view, int penWidth) {
        view.setPenWidth(penWidth);
    }

    /**
     * customType Color makes React Native convert the JavaScript color value to an ARGB int before
     * this setter runs.
     */
    @ReactProp(name = "penColor", customType = "Color")
    public void setPenColor(RNWhiteboard view, int penColor) {
        view.setPenColor(penColor);
    }

    @ReactProp(name = "fontSize")
    public void setFontSize(RNWhiteboard view, int fontSize) {
        view.setFontSize(fontSize);
    }

    @ReactProp(name = "maxItem")
    public void setMaxItem(RNWhiteboard view, int maxItem) {
        view.setMaxItem(maxItem);
    }

    /**
     * The three scale props are forwarded unchecked; no order between minimum, maximum and current
     * is enforced here.
     */
    @ReactProp(name = "minScaleFactor")
    public void setMinScaleFactor(RNWhiteboard view,  float factor) {
        view.setMinScaleFactor(factor);
    }

    @ReactProp(name = "maxScaleFactor")
    public void setMaxScaleFactor(RNWhiteboard view,  float factor) {
        view.setMaxScaleFactor(factor);
    }

    @ReactProp(name = "scaleFactor")
    public void setScaleFactor(RNWhiteboard view, float factor) {
        view.setScaleFactor(factor);
    }

    /**
     * When PropHelper.toFloatArray returns null, setViewSize is not called and the view keeps its
     * previous size.
     */
    @ReactProp(name = "viewSize")
    public void setViewSize(RNWhiteboard view,  @Nullable ReadableArray sizeArray) {
        float[] size = PropHelper.toFloatArray(sizeArray);
        if (size != null) {
            view.setViewSize(PropHelper.createSize(size));
        }
    }

    /**
     * Same conversion and null skip as viewSize.
     */
    @ReactProp(name = "hsceneSize")
    public void setHsceneSize(RNWhiteboard view,  @Nullable ReadableArray sizeArray) {
        float[] size = PropHelper.toFloatArray(sizeArray);
        if (size != null) {
            view.setHsceneSize(PropHelper.createSize(size));
        }
    }

    /**
     * Same conversion and null skip as viewSize.
     */
    @ReactProp(name = "vsceneSize")
    public void setVsceneSize(RNWhiteboard view,  @Nullable ReadableArray sizeArray) {
        float[] size = PropHelper.toFloatArray(sizeArray);
        if (size != null) {
            view.setVsceneSize(PropHelper.createSize(size));
        }
    }

    /**
     * Also a Color prop, so the view receives an ARGB int.
     */
    @ReactProp(name = "sceneColor", customType = "Color")
    public void setSceneColor(RNWhiteboard view, int sceneColor) {
        view.setSceneColor(sceneColor);
    }

    @ReactProp(name = "courseWare")
    public void setCourseWare(RNWhiteboard view, String courseWare) {
        view.setCourseWare(courseWare);
    }

    @ReactProp(name = "courseStep")
    public void setCourseStep(RNWhiteboard view, int courseStep) {
        view.setCourseStep(courseStep);
    }
    /**
     * A removed string prop arrives as null and is passed through unchanged, like downloadDir
     * below.
     */
    @ReactProp(name = "downloadUrl")
    public void setDownloadUrl(RNWhiteboard view, String downloadUrl) { view.setDownloadUrl(downloadUrl); }
    @ReactProp(name = "downloadDir")
    public void setDownloadDir(RNWhiteboard view, String downloadDir) { view.setDownloadDir(downloadDir); }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Each name maps to an id that receiveCommand handles; a name missing here cannot be
        // called from JavaScript.
        Map<String, Integer> commandMap = new HashMap<>();
        commandMap.put("annotMessage", COMMAND_ANNOT_MESSAGE);
        commandMap.put("setViewport", COMMAND_SET_VIEWPORT);
        commandMap.put("ensureVisible", COMMAND_ENSURE_VISIBLE);
        commandMap.put("setAnnotations", COMMAND_SET_ANNOTATIONS);
        commandMap.put("addImageItem", COMMAND_ADD_IMAGEITEM);
        commandMap.put("rotateImage", COMMAND_ROTATE_IMAGE);
        commandMap.put("undoCommand", COMMAND_UNDO_COMMAND);
        commandMap.put("redoCommand", COMMAND_REDO_COMMAND);
        commandMap.put("deleteAnnots", COMMAND_DELETE_ANNOTS);
        commandMap.put("clearAnnots", COMMAND_CLEAR_ANNOTS);
        commandMap.put("addForm", COMMAND_ADD_FORM);
        commandMap.put("updateForm", COMMAND_UPDATE_FORM);
        commandMap.put("raiseForm", COMMAND_RAISE_FORM);
        commandMap.put("removeForm", COMMAND_REMOVE_FORM);
        commandMap.put("setForms", COMMAND_SET_FORMS);
        return commandMap;
    }

    /**
     * Turns an origin-plus-size map into edge coordinates for setViewport and ensureVisible. For
     * example, x 0, y 0, width 320, height 240 gives right 320 and bottom 240.
     */
    public RectF mapToRect(ReadableMap rect) {
        float left = rect.getInt("x");
        float top = rect.getInt("y");
        float right = rect.getInt("width") + left;
        float bottom = rect.getInt("height") + top;
        return new RectF(left, top, right, bottom);
    }

    @Override
    public void receiveCommand(RNWhiteboard view, int commandId, @Nullable ReadableArray args) {
        // Each case reads its arguments by position. A null args, a missing entry or a wrong type
        // throws inside that case's try, so only that command is dropped.
        switch (commandId) {
            case COMMAND_ANNOT_MESSAGE:
                try {
                    ReadableMap annotMessage = args.getMap(0);
                    view.annotMessage(annotMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_SET_VIEWPORT:
                try {
                    ReadableMap rect = args.getMap(0);
                    // The view receives a RectF of edges, not the raw map.
                    view.setViewport(mapToRect(rect));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_ENSURE_VISIBLE:
                try {
                    ReadableMap rect = args.getMap(0);
                    view.ensureVisible(mapToRect(rect));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_SET_ANNOTATIONS:
                try {
                    // Two positional arguments: an int first and the annotation array second.
                    int origPixels = args.getInt(0);
                    ReadableArray annotations = args.getArray(1);
                    view.setAnnotations(origPixels, annotations);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_ADD_IMAGEITEM:
                try {
                    // The image id is read here as a string, while rotateImage reads its angle as
                    // an int.
                    String id = args.getString(0);
                    // The path is the second argument, and both strings go unchanged to
                    // addImageItem.
                    String path = args.getString(1);
                    view.addImageItem(id, path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_ROTATE_IMAGE:
                try {
                    // The integer angle is passed as given; nothing here normalizes it.
                    int degree = args.getInt(0);
                    view.rotateImage(degree);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_UNDO_COMMAND:
                try {
                    // Undo and redo each take an event map as the first argument.
                    ReadableMap event = args.getMap(0);
                    view.undoCommand(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_REDO_COMMAND:
                try {
                    ReadableMap event = args.getMap(0);
                    view.redoCommand(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_DELETE_ANNOTS:
                try {
                    // deleteAnnots and clearAnnots take no arguments, so args is never read and a
                    // null args is harmless.
                    view.deleteAnnots();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_CLEAR_ANNOTS:
                try {
                    view.clearAnnots();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_ADD_FORM:
                try {
                    ReadableMap form = args.getMap(0);
                    // Form commands go to the form area obtained from getFormArea; a null form
                    // area would throw and be caught like any other failure.
                    view.getFormArea().addForm(form);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_UPDATE_FORM:
                try {
                    ReadableMap form = args.getMap(0);
                    view.getFormArea().updateForm(form);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_RAISE_FORM:
                try {
                    ReadableMap form = args.getMap(0);
                    view.getFormArea().raiseForm(form);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_REMOVE_FORM:
                try {
                    ReadableMap form = args.getMap(0);
                    view.getFormArea().removeForm(form);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case COMMAND_SET_FORMS:
                try {
                    ReadableArray forms = args.getArray(0);
                    // Like RNFormAreaManager, setForms takes an array rather than a map.
                    view.getFormArea().setForms(forms);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // The last two entries match RNFormAreaManager's form events, so both components expose
        // onFormUpdate and onFormRaise.
        Map<String, Object> eventMap = new HashMap<>();

        eventMap.put("topScaleFactor", MapBuilder.of("registrationName", "onScaleFactor"));
        eventMap.put("topLoadEnd", MapBuilder.of("registrationName", "onLoadEnd"));
        eventMap.put("topEvent", MapBuilder.of("registrationName", "onEvent"));
        eventMap.put("topSelect", MapBuilder.of("registrationName", "onSelect"));
        eventMap.put("topCommand", MapBuilder.of("registrationName", "onCommand"));
        eventMap.put("topError", MapBuilder.of("registrationName", "onError"));
        eventMap.put("topAction", MapBuilder.of("registrationName", "onAction"));
        eventMap.put("topViewport", MapBuilder.of("registrationName", "onViewport"));
        eventMap.put("topFormUpdate", MapBuilder.of("registrationName", "onFormUpdate"));
        eventMap.put("topFormRaise", MapBuilder.of("registrationName", "onFormRaise"));

        return eventMap;
    }

    @Override
    protected void onAfterUpdateTransaction(RNWhiteboard view) {
        super.onAfterUpdateTransaction(view);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

}
