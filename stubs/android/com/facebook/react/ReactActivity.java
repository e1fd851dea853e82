// Stand-in for React Native's ReactActivity. React Native, the runtime that hosts the app's
// JavaScript screen, can't run on the JVM; this keeps only what MainActivity calls.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate delegate = createReactActivityDelegate();

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    delegate.onBackPressed();
  }

  /** What back does when no JavaScript takes the press: the Activity's own back. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
