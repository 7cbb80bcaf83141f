package reactpackage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.elmerex.rmekonnect.bridge.AndroidBridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * React Native package that hands the AndroidBridge module ("ABC") to JS. It supplies no view
 * managers.
 */
public class AndroidBridgePackage implements ReactPackage {
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.<ViewManager>emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new AndroidBridge(reactContext));
  }
}
