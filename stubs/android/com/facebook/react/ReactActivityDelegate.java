// Stand-in for React Native's ReactActivityDelegate: no JavaScript runs here, so the screen is a
// placeholder that names the component, and back goes straight to the activity's default.
package com.facebook.react;

import android.os.Bundle;
import android.widget.TextView;

public class ReactActivityDelegate {
  private final ReactActivity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    TextView placeholder = new TextView(activity);
    placeholder.setText("React Native component \"" + mainComponentName + "\" (stand-in)");
    activity.setContentView(placeholder);
  }

  public void onBackPressed() {
    activity.invokeDefaultOnBackPressed();
  }
}
