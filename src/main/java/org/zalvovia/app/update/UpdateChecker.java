/*
 * Fetches the hosted update manifest for sideloaded installs. fetch runs on a worker thread, makes
 * one HTTPS GET with connect and read timeouts, and hands the body to UpdateManifest.parse; any
 * failure gives null. The system property zalvovia.updateUrl points a run at another address.
 */
package org.zalvovia.app.update;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class UpdateChecker {
    static final String MANIFEST_URL = "https://updates-host.example/app/update.json";
    /** Manifests are small; a larger body is refused. */
    private static final int MAX_BYTES = 64 * 1024;

    private UpdateChecker() {}

    static UpdateManifest fetch() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(System.getProperty("zalvovia.updateUrl", MANIFEST_URL))
                    .openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "ZalvoViaApp-Updater");
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                    if (body.size() > MAX_BYTES) return null;
                }
            }
            return UpdateManifest.parse(body.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
