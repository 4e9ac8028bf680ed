package com.evvitix.denwaphone;

import com.facebook.soloader.SoLoader;

/** MainApplication as Robolectric runs it: SoLoader has no APK to load native code from here. */
public class RobolectricMainApplication extends MainApplication {
  @Override
  public void onCreate() {
    // Must come before super.onCreate(), which calls SoLoader.init.
    SoLoader.setInTestMode();
    super.onCreate();
  }
}
