package com.velvanex;

import com.facebook.react.ReactActivity;
import com.sellatro.incallmanager.MyActivityManager;

public class MainActivity extends ReactActivity {

  @Override
  protected String getMainComponentName() {
    return "velvanex";
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The keep-screen-on state follows the activity that is current.
    MyActivityManager.getInstance().setCurrentActivity(this);
  }
}
