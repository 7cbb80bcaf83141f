// Stand-in for the react-native-linear-gradient library's view manager (npm only, not served by
// a Maven registry): the native side of JS's LinearGradient view. With no JS renderer here it
// only stands registered under the view name JS uses.
package com.BV.LinearGradient;

import com.facebook.react.uimanager.ViewManager;

public class LinearGradientManager extends ViewManager {
    @Override
    public String getName() {
        return "BVLinearGradient";
    }
}
