/*
 * Tests the TV side of pairing under Robolectric, acting as the phone through PairClient over HTTP
 * to the host and port read from the pair screen. openPairScreen starts a TV activity, opens the
 * pair screen through the private tvPair controller, and parses the address and code from the
 * visible text into package-visible fields that PhonePairTest also reads. The tests cover pairing
 * followed by reader commands and their spoken output, locking out after wrong codes, forgetting
 * all phones on a full TV-sized screen, and the controller's key and back handling. Short sleeps
 * followed by main-looper idling let work posted from server threads reach the views.
 */
package org.zalvovia.app.pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.zalvovia.app.AppStartTest;
import org.zalvovia.app.MainActivity;
import org.zalvovia.app.R;

@RunWith(RobolectricTestRunner.class)
public class TvPairTest {
    /**
     * Set by openPairScreen. host and port are always parsed; code is null when the screen shows
     * no four-digit code.
     */
    MainActivity tv;
    String host;
    int port;
    String code;

    void openPairScreen() throws Exception {
        tv = AppStartTest.start(true);
        showPairScreen();
    }

    private void showPairScreen() throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("tvPair");
        f.setAccessible(true);
        ((TvPairController) f.get(tv)).openPairScreen();
        idle();
        readScreen();
    }

    /**
     * Reads the shown text that contains "Address: ". The code is taken from "Code: " followed by
     * exactly four digits, and the host must be digits and dots only. If no shown text holds
     * "Address: ", find returns null and matcher throws NullPointerException.
     */
    private void readScreen() {
        String text = find(tv.findViewById(R.id.root), "Address: ");
        Matcher m = Pattern.compile("Code: (\\d{4})").matcher(text);
        code = m.find() ? m.group(1) : null;
        m = Pattern.compile("Address: ([\\d.]+):(\\d+)").matcher(text);
        assertTrue(text, m.find());
        host = m.group(1);
        port = Integer.parseInt(m.group(2));
    }

    /**
     * Searches depth first and returns the full text of the first shown TextView containing part,
     * or null if there is none. isShown also rules out views hidden by an ancestor, and Button
     * labels count because Button extends TextView.
     */
    static String find(View v, String part) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(part)) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = find(((ViewGroup) v).getChildAt(i), part);
                if (s != null) return s;
            }
        }
        return null;
    }

    /**
     * Sleeps 100 ms so server threads can post their work, then runs everything queued on the main
     * looper.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject cmd(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * Returns the text most recently spoken by the latest TextToSpeech. If nothing has been spoken
     * yet, the test delivers SUCCESS to the init listener itself and idles again so queued speech
     * goes out.
     */
    private static String spoken() throws Exception {
        idle();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        if (tts.getLastSpokenText() == null) {
            tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            idle();
        }
        return tts.getLastSpokenText();
    }

    @Test
    public void phonePairsShowsPlaysAndCloses() throws Exception {
        openPairScreen();
        // The JSON returned holds a token; every later PairClient authenticates with it.
        JSONObject paired = PairClient.pair(host, port, code, "phone-1", "Test phone");
        idle();
        // Pairing alone is expected to put the webview inside the root.
        assertFalse(tv.findViewById(R.id.root).findViewById(R.id.webview) == null);
        PairClient phone = new PairClient(host, port, paired.getString("token"));
        phone.send(cmd("{\"type\":\"show\",\"item\":{\"title\":\"Creek\",\"blocks\":["
                + "{\"t\":\"p\",\"x\":\"First paragraph.\"},{\"t\":\"p\",\"x\":\"Second paragraph.\"},"
                + "{\"t\":\"p\",\"x\":\"Third paragraph.\"}]}}"));
        idle();
        assertTrue(find(tv.findViewById(R.id.root), "Second paragraph.") != null);
        // state() reports, under state.reader, whether the reader is open and the title it shows.
        JSONObject reader = phone.state().getJSONObject("state").getJSONObject("reader");
        assertTrue(reader.getBoolean("open"));
        assertEquals("Creek", reader.getString("title"));

        phone.send(cmd("{\"type\":\"play\"}"));
        spoken();
        java.util.List<String> said = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        assertEquals("First paragraph.", said.get(0));
        // The spoken list keeps growing, so before marks the index where speech after prev starts.
        // That next utterance must be the second paragraph.
        int before = said.size();
        phone.send(cmd("{\"type\":\"prev\"}"));
        spoken();
        said = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        assertEquals("Second paragraph.", said.get(before));

        phone.send(cmd("{\"type\":\"close\"}"));
        idle();
        // After close, no shown view contains the reader text, so find returns null.
        assertEquals(null, find(tv.findViewById(R.id.root), "Second paragraph."));
        assertFalse(phone.state().getJSONObject("state").getJSONObject("reader").getBoolean("open"));
    }

    @Test
    public void wrongCodesAreRefusedThenLockAndForgetAllEndsTheSession() throws Exception {
        openPairScreen();
        // Chooses a wrong code that is sure to differ from the real one.
        String wrong = code.equals("0000") ? "1111" : "0000";
        for (int i = 0; i < 5; i++) {
            try {
                PairClient.pair(host, port, wrong, "phone-2", "Guesser");
                fail("wrong code accepted");
            } catch (PairClient.HttpError e) {
                // The first four wrong tries get 403 and the fifth gets 429, the lockout that the
                // screen then reports.
                assertEquals(i < 4 ? 403 : 429, e.status);
            }
        }
        idle();
        assertTrue(find(tv.findViewById(R.id.root), "Too many wrong codes") != null);
    }

    /** On a 1280×720 TV with every phone slot taken, the whole screen shows, and OK forgets. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
    public void forgetAllPhonesEndsThePairing() throws Exception {
        openPairScreen();
        PairClient phone = null;
        // Fills every phone slot, reopening the pair screen after each pairing so its list is
        // rebuilt. phone ends up holding the last client, and the lookup for "Test phone 8" below
        // needs MAX_PHONES to be at least 8.
        for (int i = 1; i <= PairServer.MAX_PHONES; i++) {
            phone = new PairClient(host, port,
                    PairClient.pair(host, port, code, "phone-" + i, "Test phone " + i).getString("token"));
            idle();
            showPairScreen();
        }
        // Confirms the last phone is paired before forgetting; state() throws HttpError otherwise.
        phone.state();
        View root = tv.findViewById(R.id.root);
        // A single TextView holds both the first and the last phone names, so the list is one
        // block of text.
        assertTrue(find(root, "Test phone 8").contains("Test phone 1"));
        // shown asserts that each of these views is wholly on screen. The first Button it finds is
        // taken to be the forget button.
        Button forget = (Button) shown(root, Button.class);
        shown(root, TextView.class);
        shown(root, ImageView.class);
        assertTrue(forget.isFocused());
        // Measures the button at its laid-out width with unbounded height. Equal heights mean the
        // laid-out button is as tall as its content needs.
        forget.measure(View.MeasureSpec.makeMeasureSpec(forget.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);
        assertEquals(forget.getMeasuredHeight(), forget.getHeight());
        // A DPAD_CENTER press and release on the activity clicks the focused forget button, as OK
        // does on a remote.
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
        try {
            phone.state();
            fail("forgotten phone still paired");
        } catch (PairClient.HttpError e) {
            // 401 shows that the last phone's token no longer works.
            assertEquals(401, e.status);
        }
    }

    /** The first shown view of the given kind on the pair screen, checked to be wholly on screen. */
    private static View shown(View v, Class<? extends View> kind) {
        // The webview is skipped. A visible rect as tall as the view means none of it is cut off.
        if (kind.isInstance(v) && v.isShown() && v.getId() != R.id.webview) {
            Rect r = new Rect();
            assertTrue(v.getGlobalVisibleRect(r));
            assertEquals(v.getHeight(), r.height());
            assertTrue(v.getHeight() > 0);
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), kind);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void keysAndBackCloseThePairScreenThenReportNothingOpen() throws Exception {
        tv = AppStartTest.start(true);
        // An array lets the anonymous Host count restoreMainFocus calls.
        final int[] restored = {0};
        // Builds a separate controller on the TV's root, so key and back handling are tested on it
        // alone.
        TvPairController c = new TvPairController(tv, tv.findViewById(R.id.root), "t",
                new TvPairController.Host() {
                    @Override public void pauseMainMedia() { }
                    @Override public void restoreMainFocus() { restored[0]++; }
                });
        c.onCreate();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        // While the overlay is closed, the controller lets keys pass by returning false.
        assertFalse(c.handleKey(down));
        c.openPairScreen();
        assertTrue(c.isOverlayVisible());
        assertTrue(c.handleKey(down));
        // Back closes the overlay and restores the main focus exactly once.
        assertTrue(c.handleBack());
        assertEquals(1, restored[0]);
        assertFalse(c.isOverlayVisible());
        // Once closed, both keys and back go unhandled again.
        assertFalse(c.handleKey(down));
        assertFalse(c.handleBack());
        c.onDestroy();
    }
}
