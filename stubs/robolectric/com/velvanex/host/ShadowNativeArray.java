/*
 * Pushes on a WritableNativeArray go into two Java lists of values and their types.
 * ReadableNativeArray's import methods return these in push order.
 */
package com.velvanex.host;

import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (Robolectric shadows) for React Native's native arrays, which keep their values in its
 * JNI library: here the values of a WritableNativeArray (as Arguments.makeNativeArray builds it)
 * are kept in Java and read back through ReadableNativeArray.
 */
@Implements(NativeArray.class)
public class ShadowNativeArray {
  final List<Object> values = new ArrayList<>();
  final List<ReadableType> types = new ArrayList<>();

  /**
   * Prints Java's list form rather than React Native's native JSON text.
   */
  @Implementation
  public String toString() {
    return values.toString();
  }

  @Implements(ReadableNativeArray.class)
  public static class ShadowReadableNativeArray extends ShadowNativeArray {
    @Implementation
    protected Object[] importArray() {
      return values.toArray();
    }

    @Implementation
    protected Object[] importTypeArray() {
      return types.toArray(new ReadableType[0]);
    }
  }

  @Implements(WritableNativeArray.class)
  public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    private void push(Object value, ReadableType type) {
      values.add(value);
      types.add(type);
    }

    @Implementation
    protected void pushNull() {
      push(null, ReadableType.Null);
    }

    @Implementation
    protected void pushBoolean(boolean value) {
      push(value, ReadableType.Boolean);
    }

    @Implementation
    protected void pushDouble(double value) {
      push(value, ReadableType.Number);
    }

    @Implementation
    protected void pushInt(int value) {
      push((double) value, ReadableType.Number);
    }

    @Implementation
    protected void pushString(String value) {
      push(value, ReadableType.String);
    }

    @Implementation
    protected void pushNativeArray(ReadableNativeArray array) {
      push(array, ReadableType.Array);
    }

    @Implementation
    protected void pushNativeMap(ReadableNativeMap map) {
      push(map, ReadableType.Map);
    }
  }
}
