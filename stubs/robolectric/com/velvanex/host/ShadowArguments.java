package com.velvanex.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in (Robolectric shadow) for React Native's Arguments: its native maps and arrays live in
 * React Native's JNI library, which a JVM lacks, so maps and arrays are Java-only ones that, like
 * the native ones, convert to HashMap and ArrayList all the way down.
 */
@Implements(Arguments.class)
public class ShadowArguments {

  @Implementation
  protected static WritableMap createMap() {
    return new HostMap();
  }

  @Implementation
  protected static WritableArray createArray() {
    return new HostArray();
  }

  static Object toJava(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }

  static class HostMap extends JavaOnlyMap {
    @Override
    public HashMap<String, Object> toHashMap() {
      HashMap<String, Object> map = super.toHashMap();
      map.replaceAll((key, value) -> toJava(value));
      return map;
    }
  }

  static class HostArray extends JavaOnlyArray {
    @Override
    public ArrayList<Object> toArrayList() {
      ArrayList<Object> list = super.toArrayList();
      list.replaceAll(ShadowArguments::toJava);
      return list;
    }
  }
}
