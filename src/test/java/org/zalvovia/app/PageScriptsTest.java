/*
 * Loads real page markup into HtmlUnit through PageBrowser, so the scripts the app injects at page
 * start act on clicks and on navigator.share as they would in the WebView. Followed links are
 * offered to the app's WebViewClient, and the intents it starts are read from the shadow activity
 * in order.
 */
package org.zalvovia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBrowser.Web.class)
public class PageScriptsTest {
    @Test
    public void checkoutLinksOpenAsTheyAreAndPortalLinksGoToSubscribe() throws Exception {
        MainActivity phone = AppStartTest.start(false);
        PageBrowser page = new PageBrowser(phone);
        page.load("https://mainsite.example/", "<title>Plans</title>",
                "<a id=pay href='https://checkout.stripe.com/c/pay/cs_live_x1'>Pay</a>"
                + "<a id=join href='https://mainsite.example/?portal=signup'><b id=join-text>Join</b></a>");
        // A checkout link is expected to leave the app as a started activity carrying the exact
        // URL, query path and all.
        page.run("document.getElementById('pay').click()");
        assertEquals("https://checkout.stripe.com/c/pay/cs_live_x1",
                shadowOf(phone).getNextStartedActivity().getDataString());
        // The click lands on the bold child, not the anchor, so the link has to be found from an
        // element inside it.
        page.run("document.getElementById('join-text').click()");
        Intent join = shadowOf(phone).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        // Only the action and query are checked for the portal link.
        assertEquals("portal=signup", join.getData().getQuery());
    }

    @Test
    public void navigatorShareResolvesARelativeUrl() throws Exception {
        MainActivity phone = AppStartTest.start(false);
        PageBrowser page = new PageBrowser(phone);
        page.load("https://mainsite.example/year/1936?source=twa", "<title>1936</title>", "<p>1936</p>");
        // The relative url is expected to resolve against the page's origin, and the page's own
        // source query is not carried into the shared text.
        page.run("navigator.share({title: 'The year 1936', url: '/year/1936'})");
        // The share goes out wrapped in a chooser, so the send intent is read from its
        // EXTRA_INTENT.
        Intent send = shadowOf(phone).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://mainsite.example/year/1936", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
