/*
 * Runs UpdateCheckWorker directly after writing settings into the shared preferences, and checks
 * the Result it returns for each case against a ComputerStandIn that starts by offering 0.2.5. The
 * worker must report success for the first settings, retry for a wrong pin or a wrong token, and
 * success for an empty pin, with no notification posted by any of these runs. A direct
 * getAppUpdate call then checks the 401 message.
 */
package com.rennono.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestWorkerBuilder;

import java.io.IOException;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The branches of the background update check, against the computer's update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckWorkerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ComputerStandIn computer;

  @Before
  public void start() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    computer = new ComputerStandIn("0.2.5");
  }

  @After
  public void stop() {
    computer.close();
  }

  @Test
  public void sameVersionRefusalsAndMissingSettingsPostNothing() {
    assertEquals(Result.success(), check(computer.url, computer.token, computer.pin));
    // From here a newer version is offered, so the final check would catch any notification the
    // later runs posted.
    computer.androidVersion = "0.2.6";
    assertEquals(Result.retry(), check(computer.url, computer.token, "0".repeat(64)));
    assertEquals(Result.retry(), check(computer.url, "başka-bir-anahtar", computer.pin));
    assertEquals(Result.success(), check(computer.url, computer.token, ""));
    assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    // The trailing slash also exercises the stripping in getAppUpdate, and the message must end
    // with the server's error text.
    IOException refusal = assertThrows(IOException.class,
        () -> PhoneControlNetwork.getAppUpdate(computer.url + "/", "başka-bir-anahtar", computer.pin));
    assertTrue(refusal.getMessage().endsWith("(401): Oturum anahtarı geçersiz."));
  }

  private Result check(String url, String token, String pin) {
    // commit() writes synchronously, so the worker reads these values.
    app.getSharedPreferences("device-control", Context.MODE_PRIVATE).edit()
        .putString("server-url", url)
        .putString("session-token", token)
        .putString("certificate-pin", pin)
        .commit();
    // doWork() is called directly, which returns the Result without any WorkManager scheduling.
    return TestWorkerBuilder.from(app, UpdateCheckWorker.class, Executors.newSingleThreadExecutor())
        .build().doWork();
  }
}
