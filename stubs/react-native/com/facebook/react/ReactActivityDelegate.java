// Stand-in for React Native's ReactActivityDelegate: loads the app minus JS. It creates the
// ReactApplicationContext and the native modules of every package of the application's
// ReactNativeHost, keeps them by name for the JS side, and invalidates them on destroy.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected Activity getActivity() {
    return activity;
  }

  public void onCreate(Bundle savedInstanceState) {
    ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
    ReactApplicationContext context = new ReactApplicationContext(activity.getApplicationContext());
    for (ReactPackage reactPackage : host.getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        modules.put(module.getName(), module);
      }
    }
  }

  public void onDestroy() {
    for (NativeModule module : modules.values()) module.invalidate();
  }

  /** Whether a module of that name is registered. */
  public boolean hasModule(String name) {
    return modules.containsKey(name);
  }

  /**
   * Calls a module's @ReactMethod as the JS bridge does: the args, then the promise. An unknown
   * module or method rejects.
   */
  public void callModule(String name, String method, List<Object> args, Promise promise) {
    NativeModule module = modules.get(name);
    if (module != null) {
      for (Method candidate : module.getClass().getMethods()) {
        if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class)) {
          Object[] values = args.toArray(new Object[args.size() + 1]);
          values[args.size()] = promise;
          try {
            candidate.invoke(module, values);
          } catch (InvocationTargetException error) {
            promise.reject("E_NATIVE", error.getCause().getMessage(), error.getCause());
          } catch (Exception error) {
            promise.reject("E_NATIVE", error.getMessage(), error);
          }
          return;
        }
      }
    }
    promise.reject("E_NO_SUCH_METHOD", name + "." + method + " is not registered.");
  }
}
