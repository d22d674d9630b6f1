/*
 * Describes one whiteboard form, built from a map sent by JavaScript. The raw map is merged into
 * props, while known keys are also parsed into typed fields for identity, size limits, visibility
 * and geometry. appProps() derives the properties handed to the form's React app by stripping
 * geometry and adding scale. toBundle() and toList() convert nested maps and lists into Bundle
 * values, and makeWBFormId() builds the key the form area uses.
 */
package com.obralor.whiteboard;

import android.os.Bundle;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.PixelUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

public class WBFormInfo {
    /**
     * Every key ever received, later values replacing earlier ones, including keys with no typed
     * field.
     */
    public HashMap<String, Object> props = new HashMap<>();

    public String type = "";
    public int uid = 0;
    public int oid = 0;
    public int minw = 0;
    public int minh = 0;
    public int maxw = 0;
    public int maxh = 0;
    public int hide = 0;
    public float x = 0;
    public float y = 0;
    public float w = 0;
    public float h = 0;
    public float scale = 1.0f;

    /**
     * Defaults are set first, then forceSize true applies any given geometry unconditionally.
     */
    public WBFormInfo(float viewScale, ReadableMap map) {
        uid = 0;
        oid = 0;
        minw = 100;
        minh = 100;
        maxw = 5000;
        maxh = 5000;
        hide = 0;
        x = .0f;
        y = .0f;
        w = 100.0f;
        h = 100.0f;
        scale = viewScale;
        update(map, true);
    }

    /**
     * Numbers are truncated (12.7 gives 12), booleans give 1 or 0, strings are parsed and throw
     * NumberFormatException if not numeric, and anything else, null included, gives 0.
     */
    private int getIntValue(Object value) {
        if (value instanceof Number) {
            return ((Number)value).intValue();
        } else if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue() ? 1 : 0;
        } else if (value instanceof String) {
            return Integer.parseInt((String)value);
        }  else {
            return 0;
        }
    }

    /**
     * A non-string "type" therefore sets type to null rather than keeping the old value.
     */
    private String getStringValue(Object value) {
        if (value instanceof String) {
            return (String)value;
        } else {
            return null;
        }
    }

    /**
     * True when either dimension has a range, e.g. minw = maxw = 200 but minh 100, maxh 300.
     */
    public boolean canResize() {
        return (minw != maxw) || (minh != maxh);
    }

    public void update(HashMap<String, Object> map, boolean forceSize) {
        // Merged before parsing, so props holds unknown keys as well as the parsed ones.
        props.putAll(map);

        if (map.containsKey("type")) {
            type = getStringValue(map.get("type"));
        }

        if (map.containsKey("uid")) {
            uid = getIntValue(map.get("uid"));
        }

        if (map.containsKey("oid")) {
            oid = getIntValue(map.get("oid"));
        }

        if (map.containsKey("minw")) {
            minw = getIntValue(map.get("minw"));
        }

        if (map.containsKey("minh")) {
            minh = getIntValue(map.get("minh"));
        }

        if (map.containsKey("maxw")) {
            maxw = getIntValue(map.get("maxw"));
        }

        if (map.containsKey("maxh")) {
            maxh = getIntValue(map.get("maxh"));
        }

        if (map.containsKey("hide")) {
            hide = getIntValue(map.get("hide"));
        }

        if (map.containsKey("w")) {
            int value = getIntValue(map.get("w"));
            // Compared with the truncated current value, so when forceSize is false a current
            // 100.5 stays 100.5 for an incoming 100.
            if (forceSize || value != (int)w) {
                w = value;
            }
        }

        if (map.containsKey("h")) {
            int value = getIntValue(map.get("h"));
            if (forceSize || value != (int)h) {
                h = value;
            }
        }

        if (map.containsKey("x")) {
            int value = getIntValue(map.get("x"));
            if (forceSize || value != (int)x) {
                x = value;
            }
        }

        if (map.containsKey("y")) {
            int value = getIntValue(map.get("y"));
            if (forceSize || value != (int)y) {
                y = value;
            }
        }
    }

    public HashMap<String, Object> appProps(boolean popup) {
        // Shallow clone, so removing keys here leaves props intact; nested maps are still shared.
        HashMap<String, Object> map = (HashMap<String, Object>) props.clone();
        map.remove("minw");
        map.remove("minh");
        map.remove("maxw");
        map.remove("maxh");
        map.remove("x");
        map.remove("y");
        map.remove("w");
        map.remove("h");

        if (!popup) {
            // Scale is converted from pixels to DIP: 2.0 at density 2 becomes 1.0. Popup forms get
            // no scale key added.
            map.put("scale", PixelUtil.toDIPFromPixel(scale));
        }

        return map;
    }

    public void update(ReadableMap map, boolean forceSize) {
        update(map.toHashMap(), forceSize);
    }

    /**
     * Recursively turns nested maps into Bundles and nested lists into lists; other elements pass
     * through, and null input returns null.
     */
    public static ArrayList toList(@Nullable ArrayList arrayList) {
        if (null == arrayList) {
            return null;
        }

        ArrayList array = new ArrayList();
        for (int ix = 0; ix < arrayList.size(); ++ix) {
            Object value = arrayList.get(ix);
            if (value instanceof HashMap) {
                array.add(toBundle((HashMap<String, Object>) value));
            } else if (value instanceof ArrayList) {
                array.add(toList((ArrayList) value));
            } else {
                array.add(value);
            }
        }
        return array;
    }

    /**
     * Every Number is stored as a double (5 becomes 5.0), null values are kept as null entries,
     * and any other type throws IllegalArgumentException naming the key.
     */
    public static Bundle toBundle(@Nullable HashMap<String, Object> hashMap) {
        if (null == hashMap) {
            return null;
        }

        Iterator<Map.Entry<String, Object>> iter = hashMap.entrySet().iterator();
        Bundle bundle = new Bundle();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof HashMap) {
                bundle.putBundle(key, toBundle((HashMap<String, Object>) value));
            } else if (value instanceof ArrayList) {
                bundle.putSerializable(key, toList((ArrayList) value));
            } else if (null == value) {
                bundle.putSerializable(key, null);
            } else {
                throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }
        }

        return bundle;
    }

    /**
     * Example: uid 3 and oid 42 give 3 * 1000000 + 42 = 3000042; the multiplication is done in
     * long.
     */
    public static long makeWBFormId(int uid, int oid) {
        return (uid * 1000000L) + oid;
    }
}
