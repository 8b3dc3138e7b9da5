/*
 * Builds the app's single screen in code: a scrolling vertical column with three settings fields
 * loaded from and saved to shared preferences, a spinner of paired devices, a command field,
 * action buttons, and a status line as the last row. onCreate asks for the notification and
 * Bluetooth permissions where the platform has them, and schedules the periodic update check.
 * Connect, secure send and the update fetch run one at a time on a single-thread executor, while
 * listening gets its own thread. Every outcome reaches the user through show(), which posts to the
 * UI thread. The secure socket is shared through a volatile field that send() reads, falling back
 * to the plain client when no secure link is connected.
 */
package com.rennono.devicecontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The app's one screen: setup, the update window and the Bluetooth controls. */
public final class MainActivity extends Activity {
  /**
   * Unique name of the periodic work; MainActivityTest looks the work up by this name.
   */
  static final String UPDATE_WORK = "update-check";
  /**
   * Frame type sent with each secure command; ComputerStandIn sends frames with the same type.
   */
  static final byte FRAME_COMMAND = 1;

  /**
   * The plain link, used by "Bağlan" and by send() when no secure link is up; onDestroy closes it.
   */
  private final BluetoothRfcommClient client = new BluetoothRfcommClient();
  /**
   * Tasks run one at a time in submit order; shutdown() in onDestroy lets queued tasks finish but
   * refuses new ones.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Positions match the spinner entries because onResume fills both in the same loop;
   * selectedDevice() relies on that.
   */
  private final List<BluetoothDevice> devices = new ArrayList<>();

  private SharedPreferences prefs;
  private BluetoothAdapter adapter;
  private EditText serverUrl;
  private EditText token;
  private EditText pin;
  private EditText command;
  private Spinner deviceChoice;
  private TextView status;
  /**
   * Volatile because the worker and listen threads write these while the UI thread and onDestroy
   * read them.
   */
  private volatile BluetoothSocket secureSocket;
  private volatile BluetoothServerSocket serverSocket;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The request names both permissions whenever either is missing.
    if (!granted(Manifest.permission.POST_NOTIFICATIONS, Build.VERSION_CODES.TIRAMISU)
        || !granted(Manifest.permission.BLUETOOTH_CONNECT, Build.VERSION_CODES.S)) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS,
          Manifest.permission.BLUETOOTH_CONNECT}, 1);
    }
    // KEEP leaves an existing schedule and its timing alone, so a later onCreate does not restart
    // the six-hour period.
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(UPDATE_WORK,
        ExistingPeriodicWorkPolicy.KEEP,
        new PeriodicWorkRequest.Builder(UpdateCheckWorker.class, 6, TimeUnit.HOURS).build());

    // The same preferences file that UpdateCheckWorker reads, so saved settings reach the
    // background check.
    prefs = getSharedPreferences(UpdateCheckWorker.PREFS, MODE_PRIVATE);
    adapter = BluetoothAdapter.getDefaultAdapter();
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    // Each settings field starts with its stored value, or empty when none is stored.
    serverUrl = field(layout, "Sunucu adresi (https://…)", UpdateCheckWorker.PREF_URL);
    token = field(layout, "Oturum anahtarı", UpdateCheckWorker.PREF_TOKEN);
    pin = field(layout, "Sertifika parmak izi (SHA-256, hex)", UpdateCheckWorker.PREF_PIN);
    button(layout, "Kaydet", view -> save());
    deviceChoice = new Spinner(this);
    layout.addView(deviceChoice);
    // A null key leaves the command field empty at start and out of save().
    command = field(layout, "Komut", null);
    button(layout, "Bağlan", view -> {
      BluetoothDevice device = selectedDevice();
      if (device != null) {
        client.connect(device, (ok, message) -> show(message));
      }
    });
    button(layout, "Güvenli bağlan", view -> secureConnect());
    button(layout, "Gönder", view -> send());
    button(layout, "Dinle", view -> listen());
    status = new TextView(this);
    layout.addView(status);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(layout);
    setContentView(scroll);

    // The extra comes from the intent the update notification opens; MainActivityTest taps the
    // notification and expects this dialog.
    if (getIntent().getBooleanExtra("open-update", false)) {
      showUpdate();
    }
  }

  /** Runs after the permission dialog too, so the paired devices appear once allowed. */
  @Override
  protected void onResume() {
    super.onResume();
    // Without an adapter or the permission, the spinner keeps whatever it showed before.
    if (adapter == null || !granted(Manifest.permission.BLUETOOTH_CONNECT, Build.VERSION_CODES.S)) {
      return;
    }
    // Cleared first so that repeated resumes do not add each paired device again.
    devices.clear();
    ArrayAdapter<String> names = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
    // The returned set may be null, which leaves both lists empty.
    Set<BluetoothDevice> bonded = adapter.getBondedDevices();
    if (bonded != null) {
      for (BluetoothDevice device : bonded) {
        devices.add(device);
        names.add(device.getName() + " (" + device.getAddress() + ")");
      }
    }
    deviceChoice.setAdapter(names);
  }

  @Override
  protected void onDestroy() {
    client.close();
    closeQuietly(secureSocket);
    closeQuietly(serverSocket);
    worker.shutdown();
    super.onDestroy();
  }

  /**
   * apply() writes in the background, and the next worker run reads the new values.
   */
  private void save() {
    prefs.edit()
        .putString(UpdateCheckWorker.PREF_URL, serverUrl.getText().toString())
        .putString(UpdateCheckWorker.PREF_TOKEN, token.getText().toString())
        .putString(UpdateCheckWorker.PREF_PIN, pin.getText().toString())
        .apply();
    show("Ayarlar kaydedildi.");
  }

  /** The update window that the update notification opens. */
  private void showUpdate() {
    // Read on the UI thread before handing off, so the task uses the settings as they are now;
    // missing keys give empty strings.
    String url = prefs.getString(UpdateCheckWorker.PREF_URL, "");
    String sessionToken = prefs.getString(UpdateCheckWorker.PREF_TOKEN, "");
    String certificatePin = prefs.getString(UpdateCheckWorker.PREF_PIN, "");
    worker.execute(() -> {
      String message;
      try {
        // optString gives "" when the field is absent, so the dialog still opens, with a blank
        // version.
        String version = PhoneControlNetwork.getAppUpdate(url, sessionToken, certificatePin)
            .optString("androidVersion", "");
        message = "Bilgisayar Android " + version + " sürümünü sunuyor.";
      } catch (Exception error) {
        message = "Güncelleme bilgisi alınamadı: " + error.getMessage();
      }
      // A separate copy because the lambda below needs an effectively final variable, and message
      // is assigned in two branches.
      String text = message;
      runOnUiThread(() -> new AlertDialog.Builder(this)
          .setTitle("Cihaz Kumandası güncellemesi")
          .setMessage(text)
          .setPositiveButton("Tamam", null)
          .show());
    });
  }

  private void secureConnect() {
    BluetoothDevice device = selectedDevice();
    // The key is read at click time; a later edit does not affect this connect.
    String sessionKey = token.getText().toString();
    if (device == null) {
      return;
    }
    worker.execute(() -> {
      // Closes the previous link first so only one secure socket stays open. While the connect
      // runs, the field is null, so a send in that gap goes over the plain client.
      closeQuietly(secureSocket);
      secureSocket = null;
      try {
        secureSocket = BluetoothTransport.connect(adapter, device, sessionKey);
        show("Güvenli Bluetooth bağlantısı kuruldu: " + device.getName());
      } catch (Exception error) {
        show("Güvenli Bluetooth bağlantısı kurulamadı: " + error.getMessage());
      }
    });
  }

  /** Sends as one encrypted frame while the secure link is up, else as a plain JSON line. */
  private void send() {
    String text = command.getText().toString();
    String sessionKey = token.getText().toString();
    // Read once into a local variable so the check and the send use the same socket, even if
    // secureConnect replaces the field meanwhile.
    BluetoothSocket socket = secureSocket;
    if (socket == null || !socket.isConnected()) {
      client.sendCommand(text, (ok, message) -> show(message));
      return;
    }
    worker.execute(() -> {
      try {
        // The payload is the client's JSON request in UTF-8; for "ses kapat" the computer receives
        // {"command":"ses kapat"}.
        byte[] payload = BluetoothRfcommClient.commandRequest(text).toString()
            .getBytes(StandardCharsets.UTF_8);
        BluetoothTransport.send(socket, sessionKey, FRAME_COMMAND, payload);
        show("Bluetooth komutu güvenli gönderildi.");
      } catch (Exception error) {
        show("Bluetooth komutu gönderilemedi: " + error.getMessage());
      }
    });
  }

  /** accept() blocks until the computer connects, so it gets a thread of its own. */
  private void listen() {
    String sessionKey = token.getText().toString();
    new Thread(() -> {
      try {
        // Drops an earlier listener before opening a new one, so a second tap does not leave two
        // server sockets open.
        closeQuietly(serverSocket);
        BluetoothServerSocket server = BluetoothTransport.listen(adapter);
        // Stored so onDestroy can close it, which aborts a blocked accept().
        serverSocket = server;
        show("Bilgisayarın bağlanması bekleniyor.");
        // The callbacks arrive on this background thread, which is why they go through show().
        BluetoothTransport.acceptAndSecure(server, sessionKey,
            new BluetoothTransport.Listener() {
              @Override
              public void onFrame(byte type, byte[] payload) {
                show("Bilgisayar: " + new String(payload, StandardCharsets.UTF_8));
              }

              @Override
              public void onClosed(Exception error) {
                show("Bluetooth bağlantısı kapandı"
                    + (error == null ? "." : ": " + error.getMessage()));
              }
            });
      } catch (Exception error) {
        show("Bluetooth dinlenemedi: " + error.getMessage());
      }
    }, "ck-bt-listen").start();
  }

  private BluetoothDevice selectedDevice() {
    // getSelectedItemPosition gives -1 when nothing is selected, for example when no device is
    // paired; the range check covers that.
    int position = deviceChoice.getSelectedItemPosition();
    if (position < 0 || position >= devices.size()) {
      show("Önce eşleştirilmiş bir cihaz seçin.");
      return null;
    }
    return devices.get(position);
  }

  private EditText field(LinearLayout layout, String hint, String prefKey) {
    EditText field = new EditText(this);
    field.setHint(hint);
    if (prefKey != null) {
      field.setText(prefs.getString(prefKey, ""));
    }
    layout.addView(field);
    return field;
  }

  private void button(LinearLayout layout, String text, View.OnClickListener listener) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(listener);
    layout.addView(button);
  }

  /** A runtime permission exists only from its API level on. */
  private boolean granted(String permission, int sinceSdk) {
    // For example, on API 30 BLUETOOTH_CONNECT (level S, 31) counts as granted without any check.
    return Build.VERSION.SDK_INT < sinceSdk
        || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Callable from any thread, because the text is always set on the UI thread.
   */
  private void show(String message) {
    runOnUiThread(() -> status.setText(message));
  }

  /**
   * Accepts null. Only IOException is swallowed, so other exceptions still reach the caller.
   */
  private static void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException ignored) {
    }
  }
}
