// Stand-in for React Native's WritableMap: a plain ordered map.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class WritableMap extends LinkedHashMap<String, Object> {
  public void putInt(String key, int value) {
    put(key, value);
  }

  public void putString(String key, String value) {
    put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  /**
   * React Native's putArray accepts any ReadableArray.
   */
  public void putArray(String key, WritableArray value) {
    put(key, value);
  }
}
