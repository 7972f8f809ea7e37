/*
 * Tests the phone side of pairing under Robolectric. Each test opens a TV's pair screen through
 * TvPairTest, then starts a phone activity and drives its ZalvoViaPair JavaScript bridge by
 * reflection. pairedPhone answers the phone's scan request with a pair URI built from the host,
 * port and code shown on the TV and the server's key, id and name, then waits until the TV's
 * PairServer lists one phone. The tests then send a page, either directly or through live mode,
 * and wait for its text to appear in the TV's shown views. The tv and server fields are set only
 * inside pairedPhone, so they must be read after it runs.
 */
package org.zalvovia.app.pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.zalvovia.app.AppStartTest;
import org.zalvovia.app.MainActivity;
import org.zalvovia.app.PageBrowser;
import org.zalvovia.app.R;

@RunWith(RobolectricTestRunner.class)
public class PhonePairTest {
    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, so a field that
     * is only inherited throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), idling the main looper each time so
     * callbacks posted from network threads get to run. The final assertTrue fails the test if the
     * condition still does not hold.
     */
    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private MainActivity tv;
    private PairServer server;

    /** A started phone paired to a started TV by scanning the TV's QR; gives its pair bridge. */
    private Object pairedPhone(MainActivity phone) throws Exception {
        TvPairTest screen = new TvPairTest();
        screen.openPairScreen();
        tv = screen.tv;
        // Goes from the TV activity to its pair controller and then to that controller's
        // PairServer. The server supplies the QR fields and the list of paired phones.
        server = (PairServer) field(field(tv, "tvPair"), "server");
        String qr = PairProtocol.buildPairUri(screen.host, screen.port, screen.code,
                server.key(), server.tvId(), server.tvName());

        // The bridge is held as a plain Object, so each of its methods is looked up by name
        // through reflection.
        Object bridge = AppStartTest.web(phone).getJavascriptInterface("ZalvoViaPair");
        bridge.getClass().getMethod("scanQr").invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        // scanQr is expected to start an activity for a result. Replying RESULT_OK with the raw QR
        // text in the SCAN_RAW extra takes the place of a camera scan.
        ShadowActivity.IntentForResult scan = shadowOf(phone).getNextStartedActivityForResult();
        shadowOf(phone).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("org.zalvovia.app.SCAN_RAW", qr));
        // Pairing runs over the network off the main thread, so the test waits for it instead of
        // checking at once.
        await(() -> server.phones().size() == 1);
        return bridge;
    }

    @Test
    public void phoneScansTheTvQrPairsAndSendsThePage() throws Exception {
        Object bridge = pairedPhone(AppStartTest.start(false));
        bridge.getClass().getMethod("sendPage", String.class, boolean.class, boolean.class).invoke(
                bridge, "{\"title\":\"Creek\",\"blocks\":[{\"t\":\"p\",\"x\":\"Sent from the phone.\"}]}",
                false, false);
        await(() -> TvPairTest.find(tv.findViewById(R.id.root), "Sent from the phone.") != null);
        // Sending a page must leave the phone count at one, not pair the phone a second time.
        assertEquals(1, server.phones().size());
    }

    /** Live on: the page's scripts send the whole page once it has loaded, in the blocks the TV keeps. */
    @Test
    @Config(shadows = PageBrowser.Web.class)
    public void liveSendsTheLoadedPageInTheBlocksTheTvKeeps() throws Exception {
        MainActivity phone = AppStartTest.start(false);
        Object bridge = pairedPhone(phone);
        // With live mode on, the page's own scripts send the page after it loads; nothing calls
        // sendPage here.
        bridge.getClass().getMethod("setLive", boolean.class).invoke(bridge, true);
        PageBrowser page = new PageBrowser(phone);
        // The article puts an inline image and a captioned figure between paragraphs, so the
        // blocks sent contain more than plain text.
        page.load("https://mainsite.example/story/7", "<title>Creek</title>", "<article>"
                + "<p>First paragraph.</p><img src='data:image/gif;base64,R0lGODlhAQABAAAAACw='>"
                + "<p>Second paragraph.</p><figure><img src='https://mainsite.example/creek.jpg'>"
                + "<figcaption>The creek</figcaption></figure><p>Third paragraph.</p></article>");
        await(() -> TvPairTest.find(tv.findViewById(R.id.root), "Third paragraph.") != null);
        // Reads back the item that the page's script built. Normalizing it must leave its blocks
        // unchanged, which shows the page already sends blocks in the form the TV keeps.
        JSONObject item = new JSONObject((String) page.run("JSON.stringify(window.__scAnchor.item())"));
        assertEquals(PairProtocol.normalizeItem(item).getJSONArray("blocks").toString(),
                item.getJSONArray("blocks").toString());
    }
}
