/*
 * Runs a key-proving handshake over an RFCOMM socket, then exchanges encrypted, typed frames on
 * it. A client uses connect, a server uses listen then acceptAndSecure, and secureAndRead serves
 * sockets that are already connected. Each of these three first calls secure, in which both sides
 * prove knowledge of the same session key with HMAC-SHA256 over fresh nonces. Afterwards send
 * writes AES-GCM frames, and a daemon reader thread started by startReader decrypts incoming
 * frames and hands them to the Listener.
 */
package com.rennono.devicecontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Shared encrypted Bluetooth RFCOMM framing for both connection directions. */
final class BluetoothTransport {
    /**
     * onFrame runs on the reader thread for each decrypted frame. onClosed is called when that
     * thread stops, with the exception that stopped it or null.
     */
    interface Listener {
        void onFrame(byte type, byte[] payload);
        void onClosed(Exception error);
    }

    static final UUID SERVICE_UUID = UUID.fromString("7e1f4d91-6e65-4a91-9b3b-2f3a7c0d4e21");
    static final String SERVICE_NAME = "CihazKumandasi";
    /**
     * Upper bound on a frame's length field (nonce plus ciphertext), checked by both send and the
     * reader.
     */
    static final int MAX_FRAME = 1024 * 1024;
    /**
     * Sent first by each side during the handshake, and a mismatch aborts before any proof is
     * exchanged.
     */
    private static final byte[] MAGIC = "CKBT1".getBytes(StandardCharsets.US_ASCII);

    private BluetoothTransport() {}

    static BluetoothSocket connect(BluetoothAdapter adapter,
            BluetoothDevice device,
            String sessionKey) throws Exception {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
        try {
            socket.connect();
            // Runs the handshake as the client. If connecting or the handshake fails, the socket
            // is closed before the error propagates.
            secure(socket, sessionKey, false);
            return socket;
        } catch (Exception error) {
            try { socket.close(); } catch (IOException ignored) {}
            throw error;
        }
    }

    static BluetoothServerSocket listen(BluetoothAdapter adapter) throws IOException {
        return adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
    }

    /** ServerSocket.accept blocks, so call this from a worker thread. */
    static void acceptAndSecure(BluetoothServerSocket server,
            String sessionKey,
            Listener listener) throws Exception {
        // Blocks until a peer connects, and the reader thread starts only after the handshake
        // succeeds.
        BluetoothSocket socket = server.accept();
        try {
            secure(socket, sessionKey, true);
            startReader(socket, sessionKey, listener);
        } catch (Exception error) {
            try { socket.close(); } catch (IOException ignored) {}
            throw error;
        }
    }

    /** For sockets that are already connected. */
    static void secureAndRead(BluetoothSocket socket,
            String sessionKey,
            boolean serverSide,
            Listener listener) throws Exception {
        // The two ends must pass opposite serverSide values. The client side reads the magic first
        // and the server side writes it first, so two client-side ends would both block reading.
        secure(socket, sessionKey, serverSide);
        startReader(socket, sessionKey, listener);
    }

    private static void secure(BluetoothSocket socket,
            String sessionKey,
            boolean serverSide) throws Exception {
        // The length check counts chars, not bytes. The raw UTF-8 bytes become the HMAC key below.
        if (sessionKey == null || sessionKey.length() < 16) {
            throw new SecurityException("Bluetooth eşleştirmesi için geçerli oturum anahtarı gerekli.");
        }
        DataInputStream input = new DataInputStream(socket.getInputStream());
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        byte[] myNonce = new byte[32];
        byte[] peerNonce = new byte[32];
        new SecureRandom().nextBytes(myNonce);
        byte[] key = sessionKey.getBytes(StandardCharsets.UTF_8);

        // The server sends its magic and nonce first, then checks the client's proof before
        // sending its own. This means the server gives out a proof only to a peer that has already
        // proved the key.
        if (serverSide) {
            output.write(MAGIC);
            output.write(myNonce);
            output.flush();
            byte[] magic = new byte[MAGIC.length];
            input.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new SecurityException("Bluetooth protokol sürümü uyuşmuyor.");
            input.readFully(peerNonce);
            // Both sides order the transcript as server nonce, then client nonce, so they compute
            // identical HMAC inputs. The "client" and "server" labels keep one side's proof from
            // passing as the other's.
            byte[] transcript = join(myNonce, peerNonce);
            byte[] clientProof = new byte[32];
            input.readFully(clientProof);
            byte[] expected = hmac(key, join("client".getBytes(StandardCharsets.US_ASCII), transcript));
            if (!MessageDigest.isEqual(clientProof, expected)) throw new SecurityException("Bluetooth istemci doğrulaması başarısız.");
            output.write(hmac(key, join("server".getBytes(StandardCharsets.US_ASCII), transcript)));
            output.flush();
        } else {
            byte[] magic = new byte[MAGIC.length];
            input.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new SecurityException("Bluetooth protokol sürümü uyuşmuyor.");
            input.readFully(peerNonce);
            byte[] transcript = join(peerNonce, myNonce);
            output.write(MAGIC);
            output.write(myNonce);
            output.write(hmac(key, join("client".getBytes(StandardCharsets.US_ASCII), transcript)));
            output.flush();
            byte[] serverProof = new byte[32];
            input.readFully(serverProof);
            byte[] expected = hmac(key, join("server".getBytes(StandardCharsets.US_ASCII), transcript));
            if (!MessageDigest.isEqual(serverProof, expected)) throw new SecurityException("Bluetooth bilgisayar doğrulaması başarısız.");
        }
        // Flush before frame traffic starts.
        socket.getOutputStream().flush();
    }

    /**
     * Static synchronized, so all sends share one class lock and one frame's length, nonce and
     * ciphertext are never interleaved with another frame's.
     */
    static synchronized void send(BluetoothSocket socket,
            String sessionKey,
            byte type,
            byte[] payload) throws Exception {
        // The limit keeps the framed length within MAX_FRAME, since that length is payload + 29
        // (type byte, 16-byte tag, 12-byte nonce). For example, a 10-byte payload gives a length
        // of 39.
        if (payload == null || payload.length > MAX_FRAME - 32) {
            throw new IOException("Bluetooth çerçevesi boyut sınırını aşıyor.");
        }
        // A fresh random nonce is used for each frame, because every frame under a session key
        // uses the same AES key.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, frameKey(sessionKey),
                new GCMParameterSpec(128, nonce));
        byte[] encrypted = cipher.doFinal(join(new byte[] {type}, payload));
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        int length = 12 + encrypted.length;
        if (length > MAX_FRAME) throw new IOException("Bluetooth çerçevesi çok büyük.");
        // Wire format is a 4-byte big-endian length, then the nonce, then the ciphertext with its
        // tag appended.
        output.writeInt(length);
        output.write(nonce);
        output.write(encrypted);
        output.flush();
    }

    private static void startReader(BluetoothSocket socket,
            String sessionKey,
            Listener listener) {
        Thread reader = new Thread(() -> {
            try {
                DataInputStream input = new DataInputStream(socket.getInputStream());
                while (!Thread.currentThread().isInterrupted()) {
                    int length = input.readInt();
                    // 28 is the nonce plus a 16-byte tag with empty plaintext. The upper bound
                    // keeps a corrupt length from allocating more than MAX_FRAME bytes.
                    if (length < 28 || length > MAX_FRAME) {
                        throw new IOException("Geçersiz Bluetooth çerçeve uzunluğu.");
                    }
                    byte[] frame = new byte[length];
                    input.readFully(frame);
                    byte[] nonce = Arrays.copyOfRange(frame, 0, 12);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, frameKey(sessionKey),
                            new GCMParameterSpec(128, nonce));
                    // doFinal checks the GCM tag and throws on an altered or wrongly keyed frame,
                    // which ends the loop and closes the socket.
                    byte[] plain = cipher.doFinal(frame, 12, length - 12);
                    if (plain.length < 1) throw new IOException("Boş Bluetooth çerçevesi.");
                    listener.onFrame(plain[0], Arrays.copyOfRange(plain, 1, plain.length));
                }
            } catch (Exception error) {
                try { socket.close(); } catch (IOException ignored) {}
                listener.onClosed(error);
                return;
            } catch (Throwable fatal) {
                try { socket.close(); } catch (IOException ignored) {}
                listener.onClosed(null);
                throw fatal;
            }
            try { socket.close(); } catch (IOException ignored) {}
            listener.onClosed(null);
        }, "ck-bt-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * SHA-256 of the session key gives a 32-byte AES-256 key. Both ends derive it the same way,
     * and it is recomputed for every frame.
     */
    private static SecretKeySpec frameKey(String sessionKey) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(sessionKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    private static byte[] hmac(byte[] key, byte[] payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(payload);
    }

    private static byte[] join(byte[] left, byte[] right) {
        byte[] out = Arrays.copyOf(left, left.length + right.length);
        System.arraycopy(right, 0, out, left.length, right.length);
        return out;
    }
}
