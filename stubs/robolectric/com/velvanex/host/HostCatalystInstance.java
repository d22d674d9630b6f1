/*
 * Here JavaScript is never started and calls to it are only recorded, unlike React Native's
 * CatalystInstanceImpl, which forwards them to a running JavaScript engine.
 */
package com.velvanex.host;

import android.content.Context;
import android.content.res.AssetManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSIModule;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeArrayInterface;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.RuntimeExecutor;
import com.facebook.react.bridge.RuntimeScheduler;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's CatalystInstance, the bridge to the JavaScript engine, which needs
 * native libraries and a JavaScript engine that a JVM lacks. It serves the native modules of the
 * given packages by name, hands out a real UIManagerModule holding all their view managers, and
 * returns JavaScript modules that record each call JavaScript would receive.
 */
public class HostCatalystInstance implements CatalystInstance {
  /** One call that JavaScript would have received. */
  public static class JSCall {
    public final String module;
    public final String method;
    public final Object[] args;

    JSCall(String module, String method, Object[] args) {
      this.module = module;
      this.method = method;
      this.args = args == null ? new Object[0] : args;
    }

    @Override
    public String toString() {
      return module + "." + method + Arrays.toString(args);
    }
  }

  public final List<JSCall> jsCalls = new ArrayList<>();
  private final ReactApplicationContext context;
  private final ReactQueueConfiguration queueConfiguration;
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final Map<String, TurboReactPackage> lazyModules = new LinkedHashMap<>();
  private final List<ViewManager> viewManagers = new ArrayList<>();
  private UIManagerModule uiManager;
  private boolean destroyed;

  private HostCatalystInstance(ReactApplicationContext context) {
    this.context = context;
    MessageQueueThreadSpec main = MessageQueueThreadSpec.mainThreadSpec();
    // The JavaScript and native-module queues both run on the main thread, unlike React Native,
    // which gives each its own background thread; any exception on them is rethrown.
    queueConfiguration = ReactQueueConfigurationImpl.create(
      ReactQueueConfigurationSpec.builder().setJSQueueThreadSpec(main).setNativeModulesQueueThreadSpec(main).build(),
      e -> { throw new RuntimeException(e); });
  }

  /** A React context on this bridge, serving the packages of the app's React host. */
  public static ReactApplicationContext createContext(ReactApplication app) {
    return createContext((Context) app, app.getReactNativeHost().getReactInstanceManager().getPackages());
  }

  /** A React context on this bridge, serving the modules and view managers of the packages. */
  public static ReactApplicationContext createContext(Context app, List<ReactPackage> packages) {
    ReactApplicationContext context = new ReactApplicationContext(app);
    HostCatalystInstance bridge = new HostCatalystInstance(context);
    context.initializeWithInstance(bridge);
    for (ReactPackage reactPackage : packages) {
      if (reactPackage instanceof TurboReactPackage) {
        TurboReactPackage turbo = (TurboReactPackage) reactPackage;
        for (ReactModuleInfo info : turbo.getReactModuleInfoProvider().getReactModuleInfos().values()) {
          bridge.lazyModules.put(info.name(), turbo);
          // As on a device, modules that ask for it (Fresco's among them) start with the bridge.
          if (info.needsEagerInit()) bridge.getNativeModule(info.name());
        }
      } else {
        for (NativeModule module : reactPackage.createNativeModules(context)) {
          bridge.modules.put(module.getName(), module);
        }
      }
      bridge.viewManagers.addAll(reactPackage.createViewManagers(context));
    }
    return context;
  }

  public static HostCatalystInstance of(ReactApplicationContext context) {
    return (HostCatalystInstance) context.getCatalystInstance();
  }

  public List<String> getModuleNames() {
    List<String> names = new ArrayList<>(modules.keySet());
    for (String name : lazyModules.keySet()) {
      if (!names.contains(name)) names.add(name);
    }
    if (!names.contains(UIManagerModule.NAME)) names.add(UIManagerModule.NAME);
    return names;
  }

  public List<ViewManager> getViewManagers() {
    return viewManagers;
  }

  public ViewManager getViewManager(String name) {
    for (ViewManager manager : viewManagers) {
      if (manager.getName().equals(name)) return manager;
    }
    return null;
  }

  /** The calls made so far to one method of JavaScript, e.g. "receiveEvent". */
  public List<JSCall> callsOf(String method) {
    List<JSCall> calls = new ArrayList<>();
    for (JSCall call : jsCalls) {
      if (call.method.equals(method)) calls.add(call);
    }
    return calls;
  }

  @Override
  public ReactQueueConfiguration getReactQueueConfiguration() {
    return queueConfiguration;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
      (proxy, method, args) -> {
        if (method.getDeclaringClass() == Object.class) {
          return method.getName().equals("equals") ? proxy == args[0]
            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : jsInterface.getSimpleName();
        }
        // Each call is appended to jsCalls and returns null, whereas React Native's JavaScript
        // module proxy hands it to the bridge for the JavaScript thread.
        synchronized (jsCalls) {
          jsCalls.add(new JSCall(jsInterface.getSimpleName(), method.getName(), args));
        }
        return null;
      });
  }

  private static String nameOf(Class<?> moduleClass) {
    ReactModule annotation = moduleClass.getAnnotation(ReactModule.class);
    return annotation != null ? annotation.name() : null;
  }

  @Override
  public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
    return getNativeModule(nativeModuleInterface) != null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    String name = nameOf(nativeModuleInterface);
    if (name != null) return (T) getNativeModule(name);
    for (NativeModule module : modules.values()) {
      if (nativeModuleInterface.isInstance(module)) return (T) module;
    }
    return null;
  }

  @Override
  public synchronized NativeModule getNativeModule(String moduleName) {
    if (UIManagerModule.NAME.equals(moduleName)) {
      if (uiManager == null) {
        // React's choreographer is a process-wide singleton bound to the looper of its time; each
        // Robolectric test has a new main looper, so each bridge starts a new one.
        ReflectionHelpers.setStaticField(ReactChoreographer.class, "sInstance", null);
        ReactChoreographer.initialize();
        uiManager = new UIManagerModule(context, viewManagers, 0);
        uiManager.initialize();
      }
      return uiManager;
    }
    NativeModule module = modules.get(moduleName);
    if (module == null && lazyModules.containsKey(moduleName)) {
      module = lazyModules.get(moduleName).getModule(moduleName, context);
      if (module != null) {
        module.initialize();
        modules.put(moduleName, module);
      }
    }
    return module;
  }

  @Override
  public Collection<NativeModule> getNativeModules() {
    // Holds only the modules created so far. Lazy modules not yet fetched and the UIManagerModule
    // are left out, unlike React Native, whose registry returns every module.
    return modules.values();
  }

  @Override
  public void destroy() {
    // Only a flag is set. React Native's CatalystInstanceImpl also tears down its native modules
    // and JavaScript engine, which are left untouched here.
    destroyed = true;
  }

  @Override
  public boolean isDestroyed() {
    return destroyed;
  }

  // What follows needs a JavaScript engine: nothing to do without one.
  @Override public void runJSBundle() {}
  /**
   * Stays false even after runJSBundle, since no bundle is ever run here.
   */
  @Override public boolean hasRunJSBundle() { return false; }
  @Override public String getSourceURL() { return null; }
  @Override public void invokeCallback(int callbackID, NativeArrayInterface arguments) {}
  @Override public void callFunction(String module, String method, NativeArray arguments) {}
  @Override public void initialize() {}
  @Override public JSIModule getJSIModule(JSIModuleType moduleType) { return null; }
  @Override public void extendNativeModules(NativeModuleRegistry modules) {}
  @Override public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {}
  @Override public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {}
  @Override public void registerSegment(int segmentId, String path) {}
  @Override public void setGlobalVariable(String propName, String jsonValue) {}
  @Override public JavaScriptContextHolder getJavaScriptContextHolder() { return null; }
  @Override public RuntimeExecutor getRuntimeExecutor() { return null; }
  @Override public RuntimeScheduler getRuntimeScheduler() { return null; }
  @Override public void addJSIModules(List<JSIModuleSpec> jsiModules) {}
  @Override public CallInvokerHolder getJSCallInvokerHolder() { return null; }
  @Override public CallInvokerHolder getNativeCallInvokerHolder() { return null; }
  @Override public void setTurboModuleManager(JSIModule getter) {}
  @Override public void handleMemoryPressure(int level) {}
  @Override public void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously) {}
  @Override public void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {}
  @Override public void loadSplitBundleFromFile(String fileName, String sourceURL) {}
  @Override public void setSourceURLs(String deviceURL, String remoteURL) {}
}
