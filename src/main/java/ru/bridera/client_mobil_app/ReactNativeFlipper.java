/*
 * Provides a static hook taking a context and instance manager; calling it performs no work.
 */
package ru.bridera.client_mobil_app;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
