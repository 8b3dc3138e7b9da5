/*
 * Background WorkManager job that asks the server for the latest Android app version and posts a
 * tap-to-open notification when it differs from the built-in version. doWork reads the server URL,
 * session token and pin from shared preferences, and quietly does nothing if any is missing. It
 * stores the last announced version so each new version is announced at most once. A failed
 * request makes WorkManager retry later, and tapping the notification opens MainActivity with an
 * "open-update" extra.
 */
package com.rennono.devicecontrol;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public final class UpdateCheckWorker extends Worker {
  static final String PREFS = "device-control";
  static final String PREF_URL = "server-url";
  static final String PREF_TOKEN = "session-token";
  static final String PREF_PIN = "certificate-pin";
  private static final String PREF_NOTIFIED = "background-update-notified-version";
  private static final String CHANNEL_ID = "device-control-updates";
  /**
   * Compared by exact string equality with the server's androidVersion, so any different string,
   * older ones included, counts as an update.
   */
  private static final String APP_VERSION = "0.2.5";

  public UpdateCheckWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String serverUrl = prefs.getString(PREF_URL, "");
    String token = prefs.getString(PREF_TOKEN, "");
    String pin = prefs.getString(PREF_PIN, "");
    // Reporting success here keeps an unconfigured app from being retried.
    if (serverUrl == null || serverUrl.isEmpty() || token == null || token.isEmpty() || pin == null || pin.isEmpty()) {
      return Result.success();
    }

    try {
      JSONObject latest = PhoneControlNetwork.getAppUpdate(serverUrl, token, pin);
      String version = latest.optString("androidVersion", "");
      if (version.isEmpty() || version.equals(APP_VERSION)) {
        return Result.success();
      }
      String notifiedVersion = prefs.getString(PREF_NOTIFIED, "");
      // Example: the server reports "0.2.6", so the first run notifies and stores it, and later
      // runs stay silent until another version appears.
      if (!version.equals(notifiedVersion)) {
        showUpdateNotification(version);
        // Saved even when no notification was posted, so that version is never offered again.
        prefs.edit().putString(PREF_NOTIFIED, version).apply();
      }
      return Result.success();
    } catch (Exception exception) {
      // Any exception, including a malformed response, asks WorkManager to run the job again
      // later.
      return Result.retry();
    }
  }

  private void showUpdateNotification(String version) {
    Context context = getApplicationContext();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) {
      return;
    }
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "Cihaz Kumandası güncellemeleri",
        NotificationManager.IMPORTANCE_DEFAULT
    );
    manager.createNotificationChannel(channel);

    Intent openIntent = new Intent(context, MainActivity.class).putExtra("open-update", true);
    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The fixed request code and notification id 1902 make a newer notification replace the old
    // one, and FLAG_UPDATE_CURRENT refreshes its extras.
    PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        1902,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle("Cihaz Kumandası güncellemesi hazır")
        .setContentText("Android " + version + " sürümü hazır. Güncelleme penceresini açmak için dokun.")
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent);

    // From Android 13, the notification is silently dropped unless POST_NOTIFICATIONS is granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      manager.notify(1902, builder.build());
    }
  }
}
