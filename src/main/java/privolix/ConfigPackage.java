/*
 * React Native package that adds one native module, RNCConfigModule, built with the given context,
 * and no view managers. Once the package is registered, that module can be called from JavaScript.
 */
package privolix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lugg.RNCConfig.RNCConfigModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConfigPackage implements ReactPackage {
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.<ViewManager>emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new RNCConfigModule(reactContext));
  }
}
