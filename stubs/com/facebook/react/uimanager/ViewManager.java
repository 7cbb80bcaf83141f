// Stand-in for React Native's com.facebook.react.uimanager.ViewManager (react-android): the
// native side of a JS view type, known to JS by its name.
package com.facebook.react.uimanager;

public abstract class ViewManager {
    public abstract String getName();
}
