// Stand-in for React Native's Arguments: plain maps and arrays.
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }
}
