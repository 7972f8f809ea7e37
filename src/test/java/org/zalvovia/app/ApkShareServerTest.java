/*
 * Checks the phone's send-to-TV sharing by calling the ZalvoViaNative bridge methods through
 * reflection, the way page script reaches them. One test starts sharing, downloads from the
 * returned url, compares the bytes with the installed APK file, then stops sharing and expects the
 * next connection to be refused. The other reports a page start on a host outside the app's own
 * before asking, and expects the bridge to refuse.
 */
package org.zalvovia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkShareServerTest {
    @Test
    public void startServesTheApkAndStopCloses() throws Exception {
        MainActivity phone = AppStartTest.start(false);
        Object bridge = AppStartTest.web(phone).getJavascriptInterface("ZalvoViaNative");
        // The bridge answers with a JSON string, so ok and url are read from the parsed object
        // rather than from a return type.
        JSONObject reply = new JSONObject((String) bridge.getClass().getMethod("startSendToTv").invoke(bridge));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        URL url = new URL(reply.getString("url"));
        byte[] apk = Files.readAllBytes(Paths.get(phone.getApplicationInfo().sourceDir));
        try (InputStream in = url.openStream()) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        bridge.getClass().getMethod("stopSendToTv").invoke(bridge);
        // The short pause lets the stop take effect before the refusal check.
        Thread.sleep(200);
        try {
            // An IOException on opening counts as a pass; a successful open means the server still
            // answers.
            url.openStream().close();
            fail("still serving");
        } catch (IOException refused) {
            // closed
        }
    }

    @Test
    public void aPageOffTheAppHostsCannotStartSharing() throws Exception {
        MainActivity phone = AppStartTest.start(false);
        WebView web = phone.findViewById(R.id.webview);
        // Reporting this page start makes an outside page the one the bridge sees before it is
        // asked, which is what the expected ok of false depends on.
        AppStartTest.web(phone).getWebViewClient().onPageStarted(web, "https://video.b-cdn.net/embed/1", null);
        Object bridge = AppStartTest.web(phone).getJavascriptInterface("ZalvoViaNative");
        JSONObject reply = new JSONObject((String) bridge.getClass().getMethod("startSendToTv").invoke(bridge));
        assertFalse(reply.toString(), reply.getBoolean("ok"));
    }
}
