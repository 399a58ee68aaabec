/*
 * Contract for activities that other code drives: start an activity with its own result listener,
 * replace that listener, and ask whether the activity is destroyed.
 */
package com.sylelia.feltcards.ui;

import android.content.Intent;
import android.preference.PreferenceManager;

public interface IBaseActivity {

  void startActivityForResult(Intent intent, int requestCode, PreferenceManager.OnActivityResultListener listener);
  void setOnActivityResultListener(PreferenceManager.OnActivityResultListener listener);

  boolean isDestroyed();

}
