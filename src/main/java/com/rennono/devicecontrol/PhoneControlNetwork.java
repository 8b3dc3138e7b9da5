/*
 * Fetches the update description from the computer over HTTPS, sending the session token as a
 * bearer token. Each call builds a new TLS context with a trust manager that accepts the server
 * only if the SHA-256 of its first certificate equals the pin. A host-name verifier that accepts
 * any name leaves that comparison as the only server check. A non-200 answer becomes an
 * IOException carrying the status code and the server's error text.
 */
package com.rennono.devicecontrol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/** HTTPS requests to the computer, whose self-signed certificate is trusted only by its pin. */
final class PhoneControlNetwork {
    /**
     * Appended to the server address; ComputerStandIn serves the same path.
     */
    static final String UPDATE_PATH = "/app-update";

    private PhoneControlNetwork() {}

    /**
     * The pin is the hex SHA-256 of the certificate's DER bytes. It takes the place of the CA and
     * host-name checks.
     */
    static JSONObject getAppUpdate(String serverUrl, String token, String pin) throws Exception {
        // A new context per call, so the trust manager always holds this call's pin.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                // Only the leaf certificate is compared. trim() and equalsIgnoreCase let a pin
                // with stray spaces or uppercase hex match. A mismatch fails the handshake, which
                // surfaces from getResponseCode().
                if (!fingerprint(chain[0]).equalsIgnoreCase(pin.trim())) {
                    throw new CertificateException("Sunucu sertifikası sabitlenen parmak iziyle uyuşmuyor.");
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        URL url = new URL(serverUrl.replaceAll("/+$", "") + UPDATE_PATH);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setSSLSocketFactory(tls.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // getResponseCode() opens the connection and runs the handshake, so both pin failures
            // and network errors are thrown here.
            int code = connection.getResponseCode();
            if (code != HttpsURLConnection.HTTP_OK) {
                String body = read(connection.getErrorStream());
                // A JSON body yields its "error" field, or the whole body when that field is
                // absent. For a 401 with {"error":"Oturum anahtarı geçersiz."} the message ends
                // "(401): Oturum anahtarı geçersiz."
                String message = body.startsWith("{") ? new JSONObject(body).optString("error", body) : body;
                throw new IOException("Güncelleme isteği reddedildi (" + code + "): " + message);
            }
            return new JSONObject(read(connection.getInputStream()));
        } finally {
            // Runs on success and on every failure, including a refused handshake.
            connection.disconnect();
        }
    }

    private static String fingerprint(X509Certificate certificate) throws CertificateException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            // BigInteger drops leading zero bytes, so a digest starting with 0x00 would print
            // fewer than 64 digits; %064x pads it back to the full 32 bytes as 64 lowercase hex
            // digits.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException error) {
            // Wrapped so that a missing digest fails as a certificate error, which
            // checkServerTrusted may throw.
            throw new CertificateException(error);
        }
    }

    private static String read(InputStream input) throws IOException {
        // getErrorStream() can return null, and this turns it into an empty message.
        if (input == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // Lines are joined with "\n", so a trailing newline is dropped.
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }
}
