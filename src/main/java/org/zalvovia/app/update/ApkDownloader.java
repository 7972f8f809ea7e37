/*
 * Downloads an update APK into a folder through a temporary .part file, feeding each chunk into a
 * SHA-256 digest as it is written. When the stream ends, it checks the byte count and the hash
 * against the manifest, then renames the .part file to its final name. Every failure deletes the
 * .part file and is raised as a Failure with a user-facing message. The cancelled flag lets
 * another thread stop the copy loop between chunks.
 */
package org.zalvovia.app.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/** Streams the APK to the given folder, hashing as it goes, then verifies size and SHA-256. */
final class ApkDownloader {

    /**
     * Receives the bytes written so far and the expected total, which is zero or negative when
     * neither the server nor the manifest gave a size.
     */
    interface Progress { void onProgress(long done, long total); }

    /** Failure with a message describing what went wrong. */
    static final class Failure extends Exception {
        Failure(String message) { super(message); }
    }

    /**
     * Volatile so that a cancel set on another thread is seen by the read loop; nothing in this
     * class resets it.
     */
    volatile boolean cancelled;

    File download(UpdateManifest m, File dir, Progress progress) throws Failure {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new Failure("Could not create the download folder.");
        }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so versionName "2.1 beta" gives ZalvoVia-2.1_beta.apk.
        File target = new File(dir, "ZalvoVia-" + m.versionName.replaceAll("[^0-9A-Za-z._-]", "_") + ".apk");
        File part = new File(dir, target.getName() + ".part");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(m.apkUrl).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "ZalvoViaApp-Updater");

            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Failure("The update server answered " + code + ".");
            }
            // The final address after redirects must also be an allowed one.
            if (!UpdateManifest.isAllowedApkUrl(c.getURL().toString())) {
                throw new Failure("The update moved to an unexpected address.");
            }

            long total = c.getContentLengthLong();
            // A length of -1 means the server sent none; the manifest size is used instead, and
            // only for progress reports.
            if (total <= 0) total = m.sizeBytes;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            long done = 0L;
            try (InputStream in = c.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[32 * 1024];
                long lastTick = 0L;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // The flag is checked after each read, so a cancel waits for the current read
                    // to finish (up to the 30 s read timeout); the Failure handler then deletes
                    // the .part file.
                    if (cancelled) throw new Failure("cancelled");
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Limits callbacks to one per 120 ms or more; the call after the loop reports
                    // the final count even when the last chunk was skipped here.
                    if (progress != null && now - lastTick > 120) {
                        lastTick = now;
                        progress.onProgress(done, total);
                    }
                }
                // Forces the bytes onto storage before the file is verified and renamed.
                out.getFD().sync();
            }
            if (progress != null) progress.onProgress(done, total);

            if (m.sizeBytes > 0 && done != m.sizeBytes) {
                throw new Failure("The download was incomplete.");
            }
            if (!hex(digest.digest()).equalsIgnoreCase(m.sha256)) {
                throw new Failure("The download did not match its checksum, so it was not installed.");
            }
            // The old file is removed first because File.renameTo may fail when the destination
            // exists.
            if (target.exists() && !target.delete()) {
                throw new Failure("Could not replace an old download.");
            }
            if (!part.renameTo(target)) {
                throw new Failure("Could not save the download.");
            }
            return target;
        } catch (Failure f) {
            part.delete();
            throw f;
        } catch (IOException io) {
            part.delete();
            throw new Failure("The download was interrupted. Check your connection and try again.");
        } catch (Exception e) {
            part.delete();
            throw new Failure("The download failed.");
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Gives lowercase hex with two digits per byte; %x treats a negative byte as unsigned, so -1
     * becomes ff, and a SHA-256 digest yields 64 characters, compared case-insensitively above.
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
