package com.facebook.react;

import java.util.ArrayList;
import java.util.Arrays;

import com.BV.LinearGradient.LinearGradientPackage;

import privolix.ConfigPackage;

/**
 * The React Native packages linked into the app (what autolinking generates): the config module's
 * package and the linear-gradient view package. The list is a new ArrayList on each call, so the
 * caller may add its own packages to it.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new ConfigPackage(),
      new LinearGradientPackage()
    ));
  }
}
