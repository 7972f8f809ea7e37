/*
 * Drives Back the way the system does, by calling the top OnBackInvokedCallback on the activity's
 * window rather than onBackPressed. On a phone with history the callback goes back in the WebView,
 * and once on the first page the activity's own default callback is on top. On TV Back is handed
 * to page script, and on a phone's first page a fullscreen video is closed without finishing the
 * activity.
 */
package org.zalvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    /** What the system calls on Back: the top callback registered for the window, if any. */
    private static OnBackInvokedCallback systemBack(Activity activity) {
        return activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback();
    }

    @Test
    public void backGoesThroughTheRegisteredCallbackOnPhoneAndTv() {
        MainActivity phone = AppStartTest.start(false);
        WebView web = phone.findViewById(R.id.webview);
        ShadowWebView shadow = AppStartTest.web(phone);
        // Two history entries and a finished page give the WebView somewhere to go back to, so the
        // app's callback is expected on top.
        shadow.pushEntryToHistory("https://mainsite.example/?app=1&source=twa");
        shadow.pushEntryToHistory("https://mainsite.example/year/1936");
        shadow.getWebViewClient().onPageFinished(web, "https://mainsite.example/year/1936");
        systemBack(phone).onBackInvoked();
        // Exactly one goBack call shows the callback went through the WebView.
        assertEquals(1, shadow.getGoBackInvocations());
        // On the first page the app lets go, and the activity's own default callback leaves.
        assertTrue(systemBack(phone).getClass().getName().startsWith("android.app.Activity$$"));

        MainActivity tv = AppStartTest.start(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        systemBack(tv).onBackInvoked();
        assertTrue(AppStartTest.web(tv).getLastEvaluatedJavascript().contains("handleNativeBack"));
        // Android logs a warning containing "not enabled" when a callback is registered without
        // enableOnBackInvokedCallback, so its absence shows the manifest flag applied in
        // AppStartTest took effect.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("not enabled")));
    }

    @Test
    public void backOnAPhonesFirstPageLeavesFullscreenVideo() {
        MainActivity phone = AppStartTest.start(false);
        boolean[] hidden = {false};
        // The callback passed here sets hidden when the app asks the custom view to be hidden.
        AppStartTest.web(phone).getWebChromeClient().onShowCustomView(new View(phone), () -> hidden[0] = true);
        systemBack(phone).onBackInvoked();
        assertTrue(hidden[0]);
        // Back was used up by leaving the video, so the activity must still be running.
        assertFalse(phone.isFinishing());
    }
}
