/*
 * The start command: Robolectric, standing in for the Android host, creates the real MainActivity
 * in phone mode, or in TV mode with -Dtv=true, with an optional start link from -Dlink=..., finishes
 * the first page load and the quiet update check, and prints what the app did. It holds no logic
 * of the app.
 */
package org.zalvovia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.RecordingWebView.class)
public class Launcher {
    /** Keeps every script the app runs in the WebView, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<String>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    public void start() throws InterruptedException {
        boolean tv = Boolean.getBoolean("tv");
        String link = System.getProperty("link", "");
        if (tv) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!link.isEmpty()) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        shadow.getWebViewClient().onPageStarted(web, shadow.getLastLoadedUrl(), null);
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        System.out.println("mode:       " + (tv ? "TV" : "phone"));
        System.out.println("loaded:     " + shadow.getLastLoadedUrl());
        System.out.println("user agent: " + web.getSettings().getUserAgentString());
        for (String name : new String[] {"ZalvoViaNative", "ZalvoViaTts", "ZalvoViaPair"}) {
            Object bridge = shadow.getJavascriptInterface(name);
            System.out.println("bridge:     " + name + (bridge == null ? " (none)" : " -> " + bridge.getClass().getName()));
        }
        for (String js : RecordingWebView.scripts) {
            String first = js.split("\n", 2)[0];
            System.out.println("injected:   " + (first.length() > 90 ? first.substring(0, 90) + "\u2026" : first)
                    + " (" + js.length() + " chars)");
        }
        // The quiet update check runs 4 s after start; its dialog shows once the fetch is done.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("sc-update-check"))) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("update:     " + (update == null ? "no dialog"
                : shadowOf(update).getTitle() + ": " + shadowOf(update).getMessage()));
        activity.finish();
    }
}
