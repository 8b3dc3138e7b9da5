/*
 * Stand-in for the computer, a host program that this project does not rebuild: its HTTPS update
 * server on 127.0.0.1, with a self-signed key made at start, and its end of the Bluetooth RFCOMM
 * link on Robolectric's Bluetooth shadows. For the tests and the start example only.
 */
package com.rennono.devicecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class ComputerStandIn implements AutoCloseable {
  final String token = UUID.randomUUID().toString();
  final String url;
  final String pin;
  final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1A:7D:DA:71:13");
  /** Plain command lines and secure frame texts, as they arrived. */
  final List<String> received = new CopyOnWriteArrayList<>();
  volatile String androidVersion;
  volatile Exception linkError;

  private final HttpsServer server;
  /** Every write to the phone comes from this one thread, which outlives each link. */
  private final ExecutorService link = Executors.newSingleThreadExecutor();

  ComputerStandIn(String androidVersion) throws Exception {
    this.androidVersion = androidVersion;
    char[] password = token.toCharArray();
    File store = File.createTempFile("computer", ".p12");
    store.delete();
    store.deleteOnExit();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-keyalg", "EC", "-alias", "computer", "-dname", "CN=127.0.0.1",
        "-storepass", token, "-keystore", store.getPath()).inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool başarısız.");
    }
    KeyStore keys = KeyStore.getInstance(store, password);
    pin = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
        .digest(keys.getCertificate("computer").getEncoded())));
    KeyManagerFactory factory =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext(PhoneControlNetwork.UPDATE_PATH, this::answerUpdate);
    server.start();
    url = "https://127.0.0.1:" + server.getAddress().getPort();

    shadowOf(device).setName("Bilgisayar");
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
    ListeningAdapter.listening = null;
    System.out.println("Bilgisayar: " + url + " oturum anahtarı " + token
        + " sertifika parmak izi " + pin);
  }

  private void answerUpdate(HttpExchange exchange) throws IOException {
    boolean allowed = ("Bearer " + token)
        .equals(exchange.getRequestHeaders().getFirst("Authorization"));
    byte[] body = (allowed
        ? "{\"androidVersion\":" + JSONObject.quote(androidVersion) + "}"
        : "{\"error\":\"Oturum anahtarı geçersiz.\"}").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(
        allowed ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_UNAUTHORIZED, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** The phone's next plain connect reaches this end: one JSON line in, one line back. */
  void servePlain() throws IOException {
    BluetoothSocket peer = attach(phoneSocket());
    link.execute(() -> {
      try (BufferedReader in = new BufferedReader(
          new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8))) {
        Writer out = new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8);
        for (String line; (line = in.readLine()) != null; out.flush()) {
          received.add(line);
          out.write(new JSONObject(line).optString("command").isEmpty()
              ? "{\"ok\":false,\"error\":\"Boş komut kabul edilmez.\"}\n"
              : "{\"ok\":true}\n");
        }
      } catch (Exception error) {
        linkError = error;
      }
    });
  }

  /** The phone's next secure connect reaches this end, which takes the server side. */
  void serveSecure() throws IOException {
    BluetoothSocket peer = attach(phoneSocket());
    link.execute(() -> secure(peer, true));
  }

  /** Connects to the socket that the phone listens on and sends it one frame. */
  void connectToPhone(String text) {
    BluetoothSocket peer = attach(shadowOf(ListeningAdapter.listening).deviceConnected(device));
    link.execute(() -> {
      try {
        if (secure(peer, false)) {
          BluetoothTransport.send(peer, token, MainActivity.FRAME_COMMAND,
              text.getBytes(StandardCharsets.UTF_8));
        }
      } catch (Exception error) {
        linkError = error;
      }
    });
  }

  private boolean secure(BluetoothSocket peer, boolean serverSide) {
    try {
      BluetoothTransport.secureAndRead(peer, token, serverSide,
          new BluetoothTransport.Listener() {
            @Override
            public void onFrame(byte type, byte[] payload) {
              received.add(new String(payload, StandardCharsets.UTF_8));
            }

            @Override
            public void onClosed(Exception error) {
              linkError = error;
            }
          });
      return true;
    } catch (Exception error) {
      // A refused handshake drops the link, so the phone's read ends.
      linkError = error;
      try {
        peer.getOutputStream().close();
      } catch (IOException ignored) {
      }
      return false;
    }
  }

  /** A new socket for each link, as the radio gives; the shadows share one until reset. */
  private BluetoothSocket phoneSocket() throws IOException {
    ShadowBluetoothDevice.reset();
    return device.createRfcommSocketToServiceRecord(BluetoothRfcommClient.SERVICE_UUID);
  }

  /** This end of the phone's socket: it writes what the phone reads, and reads what it writes. */
  private static BluetoothSocket attach(BluetoothSocket phone) {
    ShadowBluetoothSocket phoneEnd = Shadow.extract(phone);
    BluetoothSocket peer = Shadow.newInstanceOf(BluetoothSocket.class);
    ShadowBluetoothSocket peerEnd = Shadow.extract(peer);
    peerEnd.setOutputStream(phoneEnd.getInputStreamFeeder());
    InputStream from = phoneEnd.getOutputStreamSink();
    PipedOutputStream to = peerEnd.getInputStreamFeeder();
    Thread pump = new Thread(() -> {
      byte[] buffer = new byte[4096];
      try (to) {
        for (int n; (n = from.read(buffer)) > 0; to.flush()) {
          to.write(buffer, 0, n);
        }
      } catch (IOException ignored) {
      }
    }, "stand-in-pump");
    pump.setDaemon(true);
    pump.start();
    return peer;
  }

  @Override
  public void close() {
    server.stop(0);
    link.shutdownNow();
  }

  /** Keeps the server socket that the phone last opened, which the adapter shadow forgets. */
  @Implements(BluetoothAdapter.class)
  public static class ListeningAdapter extends ShadowBluetoothAdapter {
    static volatile BluetoothServerSocket listening;

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
        throws IOException {
      return listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
    }
  }
}
