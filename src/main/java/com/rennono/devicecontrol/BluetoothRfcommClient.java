/*
 * Sends text commands to a Bluetooth RFCOMM peer as newline-terminated JSON and reads one JSON
 * line back for each command. connect and sendCommand both run on one single-thread executor, so a
 * connection attempt and each command exchange run one after another in submission order. Results
 * arrive through Callback on that worker thread. The socket, reader and writer fields are shared
 * state that close() releases and resets. Any failure in either task calls close(), so later
 * commands report "not connected" until connect runs again.
 */
package com.rennono.devicecontrol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class BluetoothRfcommClient {
    /**
     * Same UUID as BluetoothTransport.SERVICE_UUID, so both look up the same service record.
     */
    static final UUID SERVICE_UUID = UUID.fromString("7e1f4d91-6e65-4a91-9b3b-2f3a7c0d4e21");

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private BluetoothSocket socket;
    private BufferedReader reader;
    private OutputStreamWriter writer;

    interface Callback {
        void onResult(boolean ok, String message);
    }

    /** The request for a command, also the payload of a secure command frame. */
    static JSONObject commandRequest(String command) throws JSONException {
        return new JSONObject().put("command", command);
    }

    boolean isConnected() {
        // Reads the field once into a local, so a close() that nulls it between the null check and
        // isConnected() cannot cause a NullPointerException.
        BluetoothSocket current = socket;
        return current != null && current.isConnected();
    }

    void connect(BluetoothDevice device, Callback callback) {
        worker.execute(() -> {
            // Drops any previous connection first, so a reconnect never leaves the old socket
            // open.
            close();
            try {
                // Stored before connect(), so close() releases it if connect() throws.
                // isConnected() stays false while the connection attempt blocks.
                socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                socket.connect();
                reader = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(), StandardCharsets.UTF_8));
                writer = new OutputStreamWriter(
                        socket.getOutputStream(), StandardCharsets.UTF_8);
                callback.onResult(true, "Bluetooth bağlı: " + device.getName());
            } catch (Exception error) {
                close();
                callback.onResult(false, "Bluetooth bağlantısı kurulamadı: " + error.getMessage());
            }
        });
    }

    void sendCommand(String command, Callback callback) {
        worker.execute(() -> {
            try {
                if (!isConnected()) {
                    throw new Exception("Bluetooth cihazı bağlı değil.");
                }
                JSONObject request = commandRequest(command);
                writer.write(request.toString());
                writer.write("\n");
                writer.flush();

                // Blocks until the peer sends a whole line, because each request expects exactly
                // one reply line. For example, {"ok":false,"error":"busy"} reports false with
                // "busy", and a reply with no boolean ok also counts as failure.
                String line = reader.readLine();
                if (line == null) {
                    throw new Exception("Bluetooth bağlantısı kapandı.");
                }
                JSONObject response = new JSONObject(line);
                boolean ok = response.optBoolean("ok", false);
                callback.onResult(ok, ok
                        ? "Bluetooth komutu gönderildi."
                        : response.optString("error", "Bluetooth komutu reddedildi."));
            } catch (Exception error) {
                // Any I/O or JSON error tears the connection down, so the next command must follow
                // a new connect.
                close();
                callback.onResult(false, "Bluetooth komutu gönderilemedi: " + error.getMessage());
            }
        });
    }

    /**
     * Each resource is closed in its own try, so one close that throws still lets the others run.
     * The fields are nulled afterwards, so isConnected() reports false.
     */
    void close() {
        try {
            BufferedReader currentReader = reader;
            if (currentReader != null) {
                currentReader.close();
            }
        } catch (Exception ignored) {
        }
        try {
            OutputStreamWriter currentWriter = writer;
            if (currentWriter != null) {
                currentWriter.close();
            }
        } catch (Exception ignored) {
        }
        try {
            BluetoothSocket currentSocket = socket;
            if (currentSocket != null) {
                currentSocket.close();
            }
        } catch (Exception ignored) {
        }
        reader = null;
        writer = null;
        socket = null;
    }
}
