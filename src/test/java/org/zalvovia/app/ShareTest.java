/*
 * Checks share and copyLink on the ZalvoViaNative bridge, and the ShareUrls.canonicalOrNull rules
 * they use. A shared or copied link is reduced to a canonical https form: the app's own query
 * parameters are dropped, the fragment goes and the host is lowercased. A link off the site's
 * hosts gives null, and the bridge then starts nothing and shows a toast.
 */
package org.zalvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Every public method with that name is invoked with the same arguments, so a name with
     * overloads of another arity would throw. The looper runs afterwards so posted work is done
     * before asserting.
     */
    private static void call(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) m.invoke(bridge, args);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareAndCopyLinkUseTheCanonicalLink() throws Exception {
        MainActivity phone = AppStartTest.start(false);
        Object bridge = AppStartTest.web(phone).getJavascriptInterface("ZalvoViaNative");
        String link = "https://history.mainsite.example/story/12?source=twa&tv=1";
        call(bridge, "share", "Title", "Watch this", link);
        Intent chooser = shadowOf(phone).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The message and the canonical link are joined by a newline; the title is not part of
        // EXTRA_TEXT.
        assertEquals("Watch this\nhttps://history.mainsite.example/story/12",
                send.getStringExtra(Intent.EXTRA_TEXT));
        call(bridge, "copyLink", link);
        ClipboardManager clip = (ClipboardManager) phone.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://history.mainsite.example/story/12",
                clip.getPrimaryClip().getItemAt(0).getText().toString());
        call(bridge, "share", "Title", "Other", "https://elsewhere.example/x");
        // Null here means no activity was started for the refused link.
        assertNull(shadowOf(phone).getNextStartedActivity());
        assertEquals("This item can’t be shared.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void canonicalRules() {
        assertNull(ShareUrls.canonicalOrNull(null));
        assertNull(ShareUrls.canonicalOrNull("  "));
        assertNull(ShareUrls.canonicalOrNull("ftp://mainsite.example/a"));
        // A host that only begins with the site's name is refused, so the match is on the whole
        // host.
        assertNull(ShareUrls.canonicalOrNull("https://mainsite.example.evil.example/a"));
        assertEquals("https://www.mainsite.example/a?q=1&page=2",
                ShareUrls.canonicalOrNull("http://WWW.Mainsite.example/a?app=1&q=1&source=twa&page=2#top"));
        // Removing the only parameter also removes the question mark.
        assertEquals("https://mainsite.example/", ShareUrls.canonicalOrNull("https://mainsite.example/?tv=1"));
    }
}
