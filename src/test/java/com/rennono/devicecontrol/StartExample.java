/*
 * Starts the app as a launcher would: it resolves the launch intent's activity class from the
 * package manager and builds it with Robolectric. The test WorkManager runs, both permissions are
 * granted, and a ComputerStandIn supplies a paired device. It then prints every row of the screen
 * so the start-up layout can be read from the output.
 */
package com.rennono.devicecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start, with Robolectric as its host and the computer's stand-in beside it. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    WorkManagerTestInitHelper.initializeTestWorkManager(app);
    // The user allows both permissions when the app asks.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.BLUETOOTH_CONNECT);
    try (ComputerStandIn computer = new ComputerStandIn("0.2.6")) {
      // The launch intent's component names the launcher activity, so the test starts whatever the
      // manifest declares.
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
          .asSubclass(Activity.class), launch).setup().get();
      LinearLayout layout = MainActivityTest.layout(screen);
      for (int i = 0; i < layout.getChildCount(); i++) {
        View view = layout.getChildAt(i);
        if (view instanceof Spinner) {
          System.out.println("[" + ((Spinner) view).getSelectedItem() + "]");
        } else {
          TextView text = (TextView) view;
          // An empty field prints its hint, a button prints its label, and the empty status line
          // without a hint prints a blank line.
          System.out.println(text.length() > 0 || text.getHint() == null ? text.getText() : text.getHint());
        }
      }
    }
  }
}
