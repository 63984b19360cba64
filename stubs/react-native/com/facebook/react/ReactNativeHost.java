// Stand-in for React Native's ReactNativeHost: the application's list of packages.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {}

  protected abstract List<ReactPackage> getPackages();
}
