/*
 * Bridges page JavaScript to the platform TextToSpeech engine. speak() clamps the rate. It then
 * either speaks at once or parks one request until the asynchronous init callback marks the engine
 * ready, after which say() clips the text and queues it with QUEUE_FLUSH. Progress events from the
 * engine's listener and failures inside say() go back through emit(), which calls a page-side
 * function on the UI thread. The Host decides whether the page may call in and supplies the
 * WebView. If the engine can't be built or initialised, a parked request and every later one get
 * an error event instead. onPause stops speech, and shutdown releases the engine.
 */
package org.zalvovia.app;

import android.app.Activity;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;

/**
 * Reads text handed in by the page aloud with the device's TTS engine.
 *
 * Foreground-only: utterances are stopped in onPause (no background narration).
 * Every failure path emits an error event so the page can restore its button.
 */
final class StoryTts {

    /** What the bridge needs back from its host Activity, without coupling to it. */
    interface Host {
        /** The WebView, or null once it has been torn down. */
        android.webkit.WebView webView();

        /** Whether the current page may use the bridge. */
        boolean trusted();
    }

    private final Activity activity;
    private final Host host;

    private TextToSpeech tts;
    /**
     * ready is written on the engine's init callback and read by bridge calls from JavaScript,
     * hence volatile. It becomes true only after language, audio attributes and listener are all
     * set.
     */
    private volatile boolean ready;
    /** Set once construction or init failed; speak() then answers with an error event. */
    private volatile boolean failed;

    // A speak() that arrived before the engine finished initialising.
    private volatile String pendingText;
    /**
     * Only one request is kept, so a second speak() before init replaces the first.
     */
    private volatile String pendingId;
    private volatile float pendingRate = 1.0f;

    StoryTts(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        try {
            // The engine gets the application context rather than the Activity. The init listener
            // runs later and reads the tts field, which stays null if construction threw.
            tts = new TextToSpeech(activity.getApplicationContext(), status -> {
                if (status != TextToSpeech.SUCCESS || tts == null) { fail(); return; }
                try {
                    // US English is tried first; if its data is missing or unsupported, the device
                    // default locale is set instead, and that second result is not checked.
                    int lang = tts.setLanguage(Locale.US);
                    if (lang == TextToSpeech.LANG_MISSING_DATA
                            || lang == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts.setLanguage(Locale.getDefault());
                    }
                    // Media usage with speech content type makes narration play as media audio.
                    tts.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) { emit(id, "start"); }
                        @Override public void onDone(String id) { emit(id, "done"); }
                        @Override public void onError(String id) { emit(id, "error"); }
                        // Both onError overloads send the same "error" event, so the page sees one
                        // kind whatever the error code.
                        @Override public void onError(String id, int code) { emit(id, "error"); }
                    });
                    // The pending request is read and cleared before speaking so it runs only
                    // once; pendingRate is not reset and still holds the last clamped rate. The
                    // lock keeps a speak() on the bridge thread from parking after this drain.
                    String t, id;
                    synchronized (this) {
                        ready = true;
                        t = pendingText;
                        id = pendingId;
                        pendingText = null;
                        pendingId = null;
                    }
                    if (t != null && id != null) say(t, id, pendingRate);
                } catch (Throwable ignored) {
                    // Any exception during setup leaves ready false and isAvailable false; the
                    // parked request and later ones get an error event.
                    ready = false;
                    fail();
                }
            });
        } catch (Throwable ignored) {
            tts = null;
            fail();
        }
    }

    /** Marks the engine failed and answers a parked request with an error event. */
    private void fail() {
        String id;
        synchronized (this) {
            failed = true;
            id = pendingId;
            pendingText = null;
            pendingId = null;
        }
        if (id != null) emit(id, "error");
    }

    /** Whether the engine is initialised and speech can be requested. */
    @JavascriptInterface
    public boolean isAvailable() {
        return ready && tts != null;
    }

    @JavascriptInterface
    public void speak(String text, String id, double rate) {
        // Untrusted pages and calls without an id are dropped with no event at all, since emit
        // needs an id to report back.
        if (!host.trusted() || id == null) return;
        // A non-positive rate becomes 1.0, then everything is clamped to 0.5..2.0: 3.0 gives 2.0,
        // 0.2 gives 0.5, -1 gives 1.0.
        float r = (float) Math.max(0.5, Math.min(2.0, rate > 0 ? rate : 1.0));
        String t = text != null ? text : "";
        synchronized (this) {
            if (!ready && !failed) {
                pendingText = t;
                pendingId = id;
                pendingRate = r;
                return;
            }
        }
        if (failed) { emit(id, "error"); return; }
        say(t, id, r);
    }

    @JavascriptInterface
    public void stop() {
        // Clearing the parked request means a stop() before init also cancels speech that would
        // otherwise start when the engine becomes ready.
        pendingText = null;
        pendingId = null;
        try { if (tts != null) tts.stop(); } catch (Throwable ignored) { }
    }

    private void say(String text, String id, float rate) {
        TextToSpeech t = tts;
        // A null engine means construction failed or shutdown ran; the page still gets an error
        // event.
        if (t == null) { emit(id, "error"); return; }
        try {
            t.setSpeechRate(rate);
            // The cap is 3900 characters or the engine limit minus 100, whichever is smaller. A
            // limit of 4000 gives 3900, and a limit of 2000 gives 1900. If the limit call throws,
            // 3900 stays, and text past the cap is dropped.
            int max = 3900;
            try { max = Math.min(max, TextToSpeech.getMaxSpeechInputLength() - 100); }
            catch (Throwable ignored) { }
            String clipped = text.length() > max ? text.substring(0, max) : text;
            Bundle params = new Bundle();
            // QUEUE_FLUSH discards whatever is playing or queued, so each request replaces current
            // narration. The page's id is the utterance id, so listener events carry it back.
            int r = t.speak(clipped, TextToSpeech.QUEUE_FLUSH, params, id);
            if (r != TextToSpeech.SUCCESS) emit(id, "error");
        } catch (Throwable th) {
            emit(id, "error");
        }
    }

    private void emit(String id, String kind) {
        // The id is spliced into a JavaScript string literal, so only 1 to 32 letters, digits,
        // underscores or hyphens pass; any other id yields no event.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,32}")) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // The WebView is fetched when the runnable runs, since it may be torn down between
                // posting and running.
                WebView wv = host.webView();
                if (wv == null) return;
                try {
                    // The leading existence check makes the call a no-op on pages that define no
                    // window.__scTts.
                    wv.evaluateJavascript(
                        "window.__scTts&&window.__scTts('" + id + "','" + kind + "')", null);
                } catch (Throwable ignored) { }
            }
        });
    }

    /** Foreground-only: no background narration. */
    void onPause() { stop(); }

    void shutdown() {
        // Clearing ready first makes isAvailable report false from here on.
        ready = false;
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Throwable ignored) { }
        tts = null;
    }
}
