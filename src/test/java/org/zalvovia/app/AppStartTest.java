/*
 * Starts MainActivity under Robolectric as a phone or, with the leanback system feature set, as a
 * TV, and checks each start page and its bridges. start and web are the helpers the other tests
 * build on: start applies the manifest's back-invoked flag, sets the feature, builds the activity
 * through setup, then reports the first page start by hand. web returns the shadow of the
 * activity's WebView, where loaded URLs and bridges are read.
 */
package org.zalvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Host fix: Robolectric's package parser predates android:enableOnBackInvokedCallback, so the
     * value that the compiled manifest gives is applied here, as the platform would.
     */
    static void applyBackInvokedFlag() throws Exception {
        // The compiled manifest of the app under test is read from its assets, so the flag follows
        // whatever the build produced.
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getAssets()
                .openXmlResourceParser("AndroidManifest.xml");
        // Every parser event is visited; only the application start tag sets the flag, and a
        // missing attribute gives false.
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if (xml.getEventType() == XmlResourceParser.START_TAG && xml.getName().equals("application")) {
                ShadowApplication.setEnableOnBackInvokedCallback(xml.getAttributeBooleanValue(
                        "http://schemas.android.com/apk/res/android", "enableOnBackInvokedCallback", false));
            }
        }
    }

    public static MainActivity start(boolean tv) {
        try {
            applyBackInvokedFlag();
        } catch (Exception e) {
            // The checked exception is wrapped so start can be called from tests and helpers
            // without a throws clause.
            throw new AssertionError(e);
        }
        // The feature has to be set before the activity is built, since the TV start page and
        // bridges differ from the phone's.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        // Robolectric's WebView does not call the WebViewClient on load, so the page start is
        // reported here with the URL the activity loaded.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        return activity;
    }

    public static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @Test
    public void phoneAndTvLoadTheirStartPagesWithBridges() {
        ShadowWebView phone = web(start(false));
        assertEquals("https://mainsite.example/?app=1&source=twa", phone.getLastLoadedUrl());
        assertNotNull(phone.getJavascriptInterface("ZalvoViaNative"));
        assertNotNull(phone.getJavascriptInterface("ZalvoViaPair"));
        // Only ZalvoViaPair is checked on TV; ZalvoViaNative is asserted for the phone alone.
        ShadowWebView tv = web(start(true));
        assertEquals("https://history.mainsite.example/tv/?source=twa&tv=1", tv.getLastLoadedUrl());
        assertNotNull(tv.getJavascriptInterface("ZalvoViaPair"));
    }
}
