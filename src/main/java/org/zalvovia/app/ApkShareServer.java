/*
 * Send to TV: while the page shows that step, the phone serves its own installed APK over plain
 * HTTP on its Wi-Fi address, so a TV on the same network can download and install the app. start
 * opens the socket on NetUtil.lanIpv4 and runs one accept thread that answers each GET with the
 * APK, one download at a time; stop closes the socket, which ends the thread.
 */
package org.zalvovia.app;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalvovia.app.pair.NetUtil;
import org.zalvovia.app.pair.PairHttp;

final class ApkShareServer {
    private static final String FILE_NAME = "ZalvoVia.apk";

    private final Activity activity;
    private ServerSocket server;
    private String url;

    ApkShareServer(Activity activity) {
        this.activity = activity;
    }

    /** Starts serving, or returns the running address; a JSON object string for the page. */
    synchronized String start() {
        try {
            if (server != null && !server.isClosed()) return reply(true, null);
            String ip = NetUtil.lanIpv4();
            if (ip == null) {
                return reply(false, "Connect this phone to the same Wi-Fi as the TV, then try again.");
            }
            File apk = new File(activity.getApplicationInfo().sourceDir);
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName(ip), 0), 4);
            server = s;
            url = "http://" + ip + ":" + s.getLocalPort() + "/" + FILE_NAME;
            Thread loop = new Thread(() -> serve(s, apk), "sc-apk-share");
            loop.setDaemon(true);
            loop.start();
            return reply(true, null);
        } catch (Exception e) {
            stop();
            return reply(false, "The phone couldn't start sharing the app. Try again.");
        }
    }

    synchronized void stop() {
        if (server != null) {
            try { server.close(); } catch (Exception ignored) { }
        }
        server = null;
    }

    private String reply(boolean ok, String error) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", ok);
            if (ok) {
                o.put("url", url);
                o.put("address", url.substring("http://".length()));
            } else {
                o.put("error", error);
            }
        } catch (JSONException ignored) {
        }
        return o.toString();
    }

    /** One download at a time, until the socket closes. */
    private static void serve(ServerSocket from, File apk) {
        while (!from.isClosed()) {
            try (Socket client = from.accept()) {
                client.setSoTimeout(15000);
                PairHttp.Message m = PairHttp.readRequest(client.getInputStream(), 0);
                if (m == null) continue;
                OutputStream out = client.getOutputStream();
                String head = "HTTP/1.1 200 OK\r\n"
                        + "Content-Type: application/vnd.android.package-archive\r\n"
                        + "Content-Length: " + apk.length() + "\r\n"
                        + "Content-Disposition: attachment; filename=\"" + FILE_NAME + "\"\r\n"
                        + "Connection: close\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                try (InputStream in = new BufferedInputStream(new FileInputStream(apk))) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                out.flush();
            } catch (Exception e) {
                // A dropped download or a closed socket; the loop test decides whether to go on.
            }
        }
    }
}
