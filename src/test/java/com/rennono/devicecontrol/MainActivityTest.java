/*
 * Robolectric tests that drive MainActivity through its views, found by button label or field
 * hint, against a ComputerStandIn that serves the update over HTTPS and plays the computer's end
 * of the Bluetooth link. Before each test, the test WorkManager starts, both permissions are
 * granted, a ComputerStandIn offering 0.2.6 starts, and the activity is set up. Since results are
 * posted from background threads, await() repeatedly idles the main looper before checking the
 * status, which is the layout's last row. The ListeningAdapter shadow keeps the phone's listening
 * server socket so the test can connect to it.
 */
package com.rennono.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each job as its user runs it from the screen, against the computer's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComputerStandIn.ListeningAdapter.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private ComputerStandIn computer;
  private MainActivity screen;

  @Before
  public void start() throws Exception {
    // Must run before the activity is built, since onCreate enqueues periodic work.
    WorkManagerTestInitHelper.initializeTestWorkManager(app);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.BLUETOOTH_CONNECT);
    computer = new ComputerStandIn("0.2.6");
    screen = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After
  public void stop() {
    computer.close();
  }

  @Test
  public void settingsTypedOnTheScreenLandUnderTheWorkerKeys() {
    saveSettings();
    // Fixes the literal file and key names, so a renamed constant in UpdateCheckWorker fails here.
    SharedPreferences prefs = app.getSharedPreferences("device-control", Context.MODE_PRIVATE);
    assertEquals(computer.url, prefs.getString("server-url", null));
    assertEquals(computer.token, prefs.getString("session-token", null));
    assertEquals(computer.pin, prefs.getString("certificate-pin", null));
  }

  @Test
  public void periodicWorkNotifiesOnceAndTheTapShowsTheOfferedVersion() throws Exception {
    saveSettings();
    runPeriodicWork();
    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    assertEquals(1, posted.size());
    assertTrue(shadowOf(posted.get(0)).getContentText().toString().contains("0.2.6"));
    // Building the activity from the notification's saved intent stands for the user's tap; the
    // dialog appears only after the background fetch posts it.
    Robolectric.buildActivity(MainActivity.class,
        shadowOf(posted.get(0).contentIntent).getSavedIntent()).setup();
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("Bilgisayar Android 0.2.6 sürümünü sunuyor.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    notifications.cancelAll();
    // After the notification is cancelled, a second run for the same offered version must post
    // nothing.
    runPeriodicWork();
    assertEquals(0, shadowOf(notifications).getAllNotifications().size());
  }

  @Test
  public void plainCommandsGetTheComputerAnswer() throws Exception {
    // Before any connect, the plain client refuses with its own message.
    click("Gönder");
    awaitStatus("Bluetooth komutu gönderilemedi: Bluetooth cihazı bağlı değil.");
    // Served before the click, because only the next plain connect reaches ComputerStandIn.
    computer.servePlain();
    click("Bağlan");
    awaitStatus("Bluetooth bağlı: Bilgisayar");
    view("Komut").setText("ekranı kilitle");
    click("Gönder");
    awaitStatus("Bluetooth komutu gönderildi.");
    assertEquals("ekranı kilitle", new JSONObject(computer.received.get(0)).get("command"));
    // The empty command still travels, and the computer's refusal text appears as the status.
    view("Komut").setText("");
    click("Gönder");
    awaitStatus("Boş komut kabul edilmez.");
  }

  @Test
  public void secureCommandNeedsTheComputerKeyAndArrivesAsOneFrame() throws Exception {
    // A short key is refused before any link is made, with a message that ends "gerekli."
    view("Oturum anahtarı").setText("kısa");
    click("Güvenli bağlan");
    awaitStatus("Güvenli Bluetooth bağlantısı kurulamadı: "
        + "Bluetooth eşleştirmesi için geçerli oturum anahtarı gerekli.");
    view("Oturum anahtarı").setText("başka-bir-oturum-anahtarı");
    computer.serveSecure();
    click("Güvenli bağlan");
    // Excluding the earlier "gerekli." message makes the wait hold out for the new failure, caused
    // by the mismatched key on the computer's side.
    await(() -> computer.linkError instanceof SecurityException && !status().endsWith("gerekli.")
        && status().startsWith("Güvenli Bluetooth bağlantısı kurulamadı"));
    view("Oturum anahtarı").setText(computer.token);
    // Served again, because each serveSecure() call answers a single link.
    computer.serveSecure();
    click("Güvenli bağlan");
    awaitStatus("Güvenli Bluetooth bağlantısı kuruldu: Bilgisayar");
    view("Komut").setText("ses kapat");
    click("Gönder");
    await(() -> !computer.received.isEmpty());
    // Exactly one frame arrives, and its payload is the JSON request text.
    assertEquals(List.of("{\"command\":\"ses kapat\"}"), computer.received);
  }

  @Test
  public void frameFromTheComputerShowsWhileListening() throws Exception {
    view("Oturum anahtarı").setText(computer.token);
    click("Dinle");
    awaitStatus("Bilgisayarın bağlanması bekleniyor.");
    // Connects to the server socket that ListeningAdapter kept from the "Dinle" click.
    computer.connectToPhone("Güncelleme indirildi");
    awaitStatus("Bilgisayar: Güncelleme indirildi");
  }

  private void saveSettings() {
    view("Sunucu adresi (https://…)").setText(computer.url);
    view("Oturum anahtarı").setText(computer.token);
    view("Sertifika parmak izi (SHA-256, hex)").setText(computer.pin);
    click("Kaydet");
  }

  private void runPeriodicWork() throws Exception {
    WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork(MainActivity.UPDATE_WORK).get().get(0).getId());
  }

  private void click(String text) {
    view(text).performClick();
  }

  private String status() {
    LinearLayout layout = layout(screen);
    // The status TextView is added last in onCreate, so it is the final child.
    return ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString();
  }

  private void awaitStatus(String expected) throws InterruptedException {
    await(() -> status().equals(expected));
  }

  private TextView view(String label) {
    LinearLayout layout = layout(screen);
    for (int i = 0; i < layout.getChildCount(); i++) {
      View view = layout.getChildAt(i);
      if (view instanceof TextView && (label.equals(((TextView) view).getText().toString())
          || label.equals(String.valueOf(((TextView) view).getHint())))) {
        return (TextView) view;
      }
    }
    throw new AssertionError("Ekranda yok: " + label);
  }

  static LinearLayout layout(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The content view holds the ScrollView, which holds the single LinearLayout.
    return (LinearLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  /** Lets the main looper run what other threads posted until the condition holds. */
  private void await(BooleanSupplier condition) throws InterruptedException {
    // At most 500 rounds with 10 ms sleeps, about five seconds plus idle time, then the test fails
    // showing the current status.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
    fail("Beklenen durum gelmedi; ekrandaki: " + status());
  }
}
