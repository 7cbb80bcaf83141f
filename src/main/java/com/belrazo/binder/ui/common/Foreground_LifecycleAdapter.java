/*
 * Routes process lifecycle events to Foreground: ON_STOP calls onAppBackgrounded and ON_START
 * calls onAppForegrounded, each only when no MethodCallsLogger is given or the logger approves the
 * call; every other event does nothing.
 */
package com.belrazo.binder.ui.common;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class Foreground_LifecycleAdapter implements GeneratedAdapter {
  final Foreground foreground;

  Foreground_LifecycleAdapter(Foreground receiver) {
    this.foreground = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
      boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // Foreground declares no ON_ANY handler, so the onAny pass returns at once.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
        foreground.onAppBackgrounded();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
        foreground.onAppForegrounded();
      }
      return;
    }
  }
}
