/*
 * The TV side of Control by phone. onCreate starts a PairServer on the LAN address with the phones
 * saved in preferences and announces it over NSD. openPairScreen draws the code, the QR of the
 * pair link and the paired phones over root. Commands from phones arrive on the server's threads
 * and are applied on the main thread: a reader overlay with the item's text, read aloud with
 * TextToSpeech, and a MediaPlayer for audio; every change is published back as state.
 */
package org.zalvovia.app.pair;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the TV end of phone pairing and phone-driven reading. onCreate loads or creates a
 * persistent TV id, restores the saved phones into a PairServer, binds it on the Wi-Fi address and
 * registers it for discovery; with no Wi-Fi address the server is never started. Server and speech
 * callbacks are posted to the main handler, where apply turns each command into changes to the
 * reader overlay, the speech engine or the MediaPlayer, and then publish sends the resulting state
 * back to the phones. Remote-control keys and Back go through the same methods, so phones and
 * remote drive one shared item and playback state.
 */
public final class TvPairController {

    /** What the controller needs from the activity. */
    public interface Host {
        /**
         * Called whenever a phone shows an item, so the activity's own playback stops.
         */
        void pauseMainMedia();
        /**
         * Called each time an overlay hides or the web view is chosen, so focus returns to the
         * activity's views.
         */
        void restoreMainFocus();
    }

    /**
     * Preferences file that holds tvId and the JSON list of paired phones.
     */
    private static final String PREFS = "tv_pair";

    private final Activity activity;
    private final FrameLayout root;
    private final String version;
    private final Host host;
    /**
     * Server and speech callbacks post here, so views and playback state are changed on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private PairServer server;
    private NsdHelper nsd;
    /**
     * ip stays null and port stays 0 when there is no Wi-Fi address or the server fails to start;
     * drawPairScreen checks both values.
     */
    private String ip;
    private int port;

    private View pairScreen;
    private TextView pairText;
    private ImageView pairQr;

    private ScrollView readerScroll;
    private LinearLayout readerBody;
    private JSONObject item;
    /**
     * Either "reader" or "web"; publish reports it to the phones.
     */
    private String view = "reader";
    /**
     * speakable and blockViews are parallel lists built by showItem: entry i is the text spoken
     * for block i and the view scrolled to for it.
     */
    private final List<String> speakable = new ArrayList<>();
    private final List<View> blockViews = new ArrayList<>();
    /**
     * Index of the block being spoken or last spoken; -1 means none yet.
     */
    private int block = -1;
    /**
     * "idle", "playing" or "paused"; toggle, pause and onSpoken test it, and publish reports it.
     */
    private String playState = "idle";
    /**
     * "tts" or "audio"; decides whether pause, resume and stopReading act on the speech engine or
     * on the MediaPlayer.
     */
    private String playMode = "tts";

    private TextToSpeech tts;
    /**
     * Set by the engine's init callback; until it is true, speakFrom only records the block and
     * the callback starts speaking it.
     */
    private boolean ttsReady;
    private MediaPlayer player;

    public TvPairController(Activity activity, FrameLayout root, String version, Host host) {
        this.activity = activity;
        this.root = root;
        this.version = version;
        this.host = host;
    }

    /* ------------------------------------------------------------------ listening */

    public void onCreate() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String tvId = prefs.getString("tvId", null);
        if (tvId == null) {
            // The id is created once and kept, so it stays the same across restarts.
            tvId = PairProtocol.newKey();
            prefs.edit().putString("tvId", tvId).apply();
        }
        String tvName = NetUtil.deviceName(activity, "Short Creek TV");
        server = new PairServer(tvId, tvName, version, new Listener(), null);
        JSONArray saved;
        try {
            // A corrupt saved list is replaced by an empty one instead of failing startup.
            saved = new JSONArray(prefs.getString("phones", "[]"));
        } catch (JSONException bad) {
            saved = new JSONArray();
        }
        for (int i = 0; i < saved.length(); i++) {
            JSONObject p = saved.optJSONObject(i);
            if (p != null) server.restorePhone(p.optString("token"), p.optString("id"),
                    p.optString("name"), p.optLong("lastSeen"));
        }
        ip = NetUtil.lanIpv4();
        // Without a Wi-Fi address no socket or discovery entry is created; the pair screen then
        // says the TV isn't on Wi-Fi.
        if (ip == null) return;
        try {
            port = server.start(InetAddress.getByName(ip));
        } catch (Exception e) {
            // Port 0 marks the failed start for drawPairScreen, and no discovery entry is
            // registered.
            port = 0;
            return;
        }
        nsd = new NsdHelper(activity);
        nsd.register(server.tvName(), tvId, port);
    }

    public void onDestroy() {
        // Speech and audio are stopped before the engine and the server are shut down.
        stopReading();
        stopMedia();
        if (tts != null) { tts.shutdown(); tts = null; }
        if (nsd != null) nsd.unregister();
        if (server != null) server.stop();
    }

    private void savePhones(List<PairServer.Phone> phones) {
        // Called straight from the server's listener without posting; it only writes preferences.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("phones", PairServer.phonesToJson(phones).toString()).apply();
    }

    private final class Listener implements PairServer.Listener {
        @Override public void onCommand(final JSONObject command, PairServer.Phone from) {
            // Each command is applied on the main thread, in the order it was posted.
            main.post(() -> apply(command));
        }
        @Override public void onPaired(final PairServer.Phone phone) {
            main.post(() -> {
                closePairScreen();
                Toast.makeText(activity, phone.name + " connected", Toast.LENGTH_LONG).show();
            });
        }
        @Override public void onUnpaired(PairServer.Phone phone) { }
        @Override public void onPhonesChanged(List<PairServer.Phone> phones) {
            savePhones(phones);
            // Redraws so that the list on screen matches the list just saved.
            main.post(TvPairController.this::drawPairScreen);
        }
        @Override public void onCodeChanged(String fourDigits) {
            // Only redraws; drawPairScreen reads the new code from the server.
            main.post(TvPairController.this::drawPairScreen);
        }
    }

    /* ---------------------------------------------------------------- pair screen */

    public void openPairScreen() {
        // Before onCreate there is no server, so the screen isn't opened.
        if (server == null) return;
        // The screen is built once and afterwards only shown or hidden.
        if (pairScreen == null) {
            LinearLayout box = column();
            pairText = text(28);
            pairQr = new ImageView(activity);
            Button forget = new Button(activity);
            forget.setText("Forget all phones");
            forget.setOnClickListener(v -> forgetAllPhones());
            // The QR stands beside the text, so eight paired phones still leave room for the
            // button on a 720p screen.
            LinearLayout row = new LinearLayout(activity);
            row.addView(pairText);
            row.addView(pairQr, new LinearLayout.LayoutParams(400, 400));
            box.addView(row);
            box.addView(forget);
            pairScreen = box;
            root.addView(pairScreen, full());
        }
        pairScreen.setVisibility(View.VISIBLE);
        drawPairScreen();
        // Focus moves to the overlay so DPAD presses reach its button.
        pairScreen.requestFocus();
    }

    private void drawPairScreen() {
        if (pairScreen == null || server == null) return;
        String code = server.code();
        StringBuilder sb = new StringBuilder();
        int wait = server.lockSecondsLeft();
        // While the server is locked after wrong codes, the waiting time is shown in place of the
        // code.
        if (wait > 0) sb.append("Too many wrong codes. Wait ").append(wait).append(" seconds.\n");
        else sb.append("Code: ").append(code).append('\n');
        if (ip == null || port == 0) sb.append("This TV isn't on a Wi-Fi network.\n");
        else sb.append("Address: ").append(ip).append(':').append(port).append('\n');
        List<PairServer.Phone> phones = server.phones();
        sb.append(phones.isEmpty() ? "No phones paired." : "Paired phones:");
        for (PairServer.Phone p : phones) sb.append("\n  ").append(p.name);
        pairText.setText(sb.toString());
        // The QR is drawn only when there is a reachable address; otherwise any earlier image
        // stays.
        if (ip != null && port != 0) {
            String uri = PairProtocol.buildPairUri(ip, port, code, server.key(),
                    server.tvId(), server.tvName());
            pairQr.setImageBitmap(qrBitmap(QrMatrix.encode(uri)));
        }
    }

    private static Bitmap qrBitmap(String[] rows) {
        int n = rows.length;
        if (n == 0) return null;
        // Four blank modules of quiet zone on each side, one pixel per module; for example a
        // 25-row matrix gives a 33x33 bitmap, which the 400x400 ImageView scales up.
        int q = 4;
        Bitmap b = Bitmap.createBitmap(n + 2 * q, n + 2 * q, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 0; y < n; y++) {
            // Each character is one module: '1' is drawn dark and anything else stays white.
            for (int x = 0; x < rows[y].length(); x++) {
                if (rows[y].charAt(x) == '1') b.setPixel(x + q, y + q, Color.BLACK);
            }
        }
        return b;
    }

    private void closePairScreen() {
        if (!pairVisible()) return;
        pairScreen.setVisibility(View.GONE);
        host.restoreMainFocus();
    }

    private void forgetAllPhones() {
        JSONObject ended = new JSONObject();
        try {
            ended.put("session", "ended");
            ended.put("reason", "The TV forgot all paired phones.");
        } catch (JSONException ignored) {
        }
        // The ended state is published before the phones are forgotten.
        server.publishState(ended);
        server.forgetAllPhones();
        drawPairScreen();
    }

    /* ------------------------------------------------------------------- commands */

    private void apply(JSONObject c) {
        // Unknown types return before publish, so phones get no state update for them.
        String type = c.optString("type");
        switch (type) {
            case "show":
                showItem(c.optJSONObject("item"));
                host.pauseMainMedia();
                if (c.has("view")) setView(c.optString("view"));
                // autoplay starts speech at the first block.
                if (c.optBoolean("autoplay")) speakFrom(0);
                break;
            case "view":
                setView(c.optString("view"));
                break;
            case "play":
                play(c);
                break;
            case "pause":
                pause();
                break;
            case "resume":
                resume();
                break;
            case "toggle":
                if ("playing".equals(playState)) pause(); else resume();
                break;
            case "stop":
                stopReading();
                stopMedia();
                playState = "idle";
                break;
            case "next":
                // next past the last block does nothing; prev from block -1 or 0 speaks block 0,
                // since Math.max(0, -2) is 0.
                if (block + 1 < speakable.size()) speakFrom(block + 1);
                break;
            case "prev":
                speakFrom(Math.max(0, block - 1));
                break;
            case "scroll":
                scroll(c);
                break;
            case "media":
                media(c);
                break;
            case "close":
                closeReader();
                break;
            default:
                return;
        }
        // Every known command ends by publishing the new state, even if nothing changed.
        publish();
    }

    private void showItem(JSONObject it) {
        if (it == null) return;
        // Speech and audio of the previous item stop before it is replaced.
        stopReading();
        stopMedia();
        item = it;
        view = "reader";
        block = -1;
        playState = "idle";
        speakable.clear();
        blockViews.clear();
        // The reader overlay is created once and reused for later items.
        if (readerScroll == null) {
            readerScroll = new ScrollView(activity);
            readerScroll.setBackgroundColor(Color.rgb(0x2c, 0x22, 0x38));
            readerBody = column();
            readerScroll.addView(readerBody);
            root.addView(readerScroll, full());
        }
        readerBody.removeAllViews();
        TextView title = text(32);
        title.setText(it.optString("title"));
        readerBody.addView(title);
        TextView subtitle = text(22);
        subtitle.setText(it.optString("subtitle"));
        readerBody.addView(subtitle);
        JSONArray blocks = it.optJSONArray("blocks");
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            JSONObject b = blocks.optJSONObject(i);
            // Image blocks show and speak their caption, other blocks their x text, and "h" blocks
            // get the larger size.
            String line = "img".equals(b.optString("t")) ? b.optString("cap") : b.optString("x");
            TextView tv = text("h".equals(b.optString("t")) ? 28 : 22);
            tv.setText(line);
            readerBody.addView(tv);
            // Every block, captions included, adds one entry, which keeps indexes aligned with
            // blockViews.
            speakable.add(line);
            blockViews.add(tv);
        }
        readerScroll.setVisibility(View.VISIBLE);
        readerScroll.scrollTo(0, 0);
        readerScroll.requestFocus();
    }

    private void setView(String v) {
        if (item == null) return;
        if ("web".equals(v)) {
            view = "web";
            String url = item.optString("url");
            // The web view is looked up by the resource name "webview" inside root; if it isn't
            // found, only the view state changes.
            WebView web = root.findViewById(activity.getResources()
                    .getIdentifier("webview", "id", activity.getPackageName()));
            if (web != null && !url.isEmpty()) web.loadUrl(url);
            stopReading();
            if (readerScroll != null) readerScroll.setVisibility(View.GONE);
            host.restoreMainFocus();
        } else {
            view = "reader";
            if (readerScroll != null) {
                readerScroll.setVisibility(View.VISIBLE);
                readerScroll.requestFocus();
            }
        }
    }

    private void closeReader() {
        stopReading();
        stopMedia();
        playState = "idle";
        item = null;
        block = -1;
        if (readerScroll != null) readerScroll.setVisibility(View.GONE);
        host.restoreMainFocus();
    }

    private boolean readerVisible() {
        return readerScroll != null && readerScroll.getVisibility() == View.VISIBLE;
    }

    private void play(JSONObject c) {
        if (item == null) return;
        JSONObject audio = item.optJSONObject("audio");
        // Audio mode needs the item's audio object; without it, play falls through to speech.
        if ("audio".equals(c.optString("mode")) && audio != null) {
            stopReading();
            playMode = "audio";
            startMedia(audio.optString("src"), 0);
            return;
        }
        // The index defaults to 0; a "from" text that findSpeakIndex locates overrides it, and a
        // miss keeps the index.
        int index = c.has("index") ? c.optInt("index") : 0;
        if (c.has("from")) {
            int found = PairProtocol.findSpeakIndex(speakable, c.optString("from"));
            if (found >= 0) index = found;
        }
        speakFrom(index);
    }

    private void pause() {
        if (!"playing".equals(playState)) return;
        if ("audio".equals(playMode) && player != null) player.pause();
        else stopReading();
        playState = "paused";
    }

    private void resume() {
        if ("audio".equals(playMode) && player != null) {
            player.start();
            playState = "playing";
        } else if (item != null) {
            // A block of -1, meaning nothing spoken yet, becomes 0.
            speakFrom(Math.max(0, block));
        }
    }

    private void speakFrom(int index) {
        // Out-of-range indexes change nothing, and this covers every index on an item with no
        // blocks.
        if (index < 0 || index >= speakable.size()) return;
        stopMedia();
        playMode = "tts";
        block = index;
        playState = "playing";
        // The engine is created on first use; its init finishes asynchronously, and the callback
        // speaks the current block only if playback is still playing.
        if (tts == null) {
            tts = new TextToSpeech(activity, status -> main.post(() -> {
                ttsReady = status == TextToSpeech.SUCCESS;
                if (ttsReady && "playing".equals(playState)) speakBlock();
            }));
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { }
                // onDone arrives off the main thread and is posted back before the state is
                // touched.
                @Override public void onDone(String id) { main.post(() -> onSpoken(id)); }
                @Override public void onError(String id) { }
            });
        } else if (ttsReady) {
            speakBlock();
        }
        scrollToBlock(index);
    }

    private void speakBlock() {
        // The utterance id carries the block index, as in "b3", so onSpoken can ignore completions
        // of a block that was flushed or skipped.
        tts.speak(speakable.get(block), TextToSpeech.QUEUE_FLUSH, null, "b" + block);
    }

    private void onSpoken(String id) {
        if (!"playing".equals(playState) || !"tts".equals(playMode) || !id.equals("b" + block)) return;
        // After the last block, playback goes idle; publish is called here because no command
        // triggered this.
        if (block + 1 < speakable.size()) speakFrom(block + 1);
        else playState = "idle";
        publish();
    }

    private void stopReading() {
        // Acts only while speech owns playback, so an audio stream isn't affected.
        if (tts != null && "tts".equals(playMode)) tts.stop();
    }

    private void scroll(JSONObject c) {
        if (readerScroll == null) return;
        JSONObject anchor = c.optJSONObject("anchor");
        // Scrollable range; for example a 3000 px body in a 1080 px view gives 1920, and ratio 0.5
        // scrolls to 960.
        int max = Math.max(0, readerBody.getHeight() - readerScroll.getHeight());
        // An anchor idx below the block count takes priority over edge and ratio; a negative idx
        // is then ignored by scrollToBlock.
        if (anchor != null && anchor.has("idx") && anchor.optInt("idx") < blockViews.size()) {
            scrollToBlock(anchor.optInt("idx"));
        } else if ("top".equals(c.optString("edge"))) {
            readerScroll.scrollTo(0, 0);
        } else if ("bottom".equals(c.optString("edge"))) {
            readerScroll.scrollTo(0, max);
        } else {
            readerScroll.scrollTo(0, (int) (max * c.optDouble("ratio", 0)));
        }
    }

    private void scrollToBlock(int index) {
        if (readerScroll != null && index >= 0 && index < blockViews.size()) {
            readerScroll.scrollTo(0, blockViews.get(index).getTop());
        }
    }

    private void media(JSONObject c) {
        String action = c.optString("action");
        if ("stop".equals(action)) {
            stopMedia();
            playState = "idle";
        } else if ("pause".equals(action)) {
            if (player != null) player.pause();
            playState = "paused";
        } else if (c.has("src") && (player == null || !"play".equals(action) || !player.isPlaying())) {
            stopReading();
            playMode = "audio";
            startMedia(c.optString("src"), c.optDouble("time", 0));
            if ("seek".equals(action)) playState = "playing";
        } else if (player != null) {
            // time is in seconds and seekTo takes milliseconds, so 12.5 becomes 12500.
            player.seekTo((int) (c.optDouble("time", 0) * 1000));
            if ("play".equals(action)) player.start();
            playState = "playing";
        }
    }

    private void startMedia(String src, double seconds) {
        stopMedia();
        try {
            player = new MediaPlayer();
            player.setDataSource(src);
            player.setOnPreparedListener(mp -> {
                // Seeking and starting wait for prepareAsync to finish, so playState already says
                // playing before sound begins.
                mp.seekTo((int) (seconds * 1000));
                mp.start();
            });
            player.setOnCompletionListener(mp -> {
                // Completion is not a command, so it publishes the idle state itself.
                playState = "idle";
                publish();
            });
            player.prepareAsync();
            playState = "playing";
        } catch (Exception e) {
            stopMedia();
            playState = "idle";
        }
    }

    private void stopMedia() {
        if (player == null) return;
        // stop can throw in some player states; release still runs.
        try { player.stop(); } catch (RuntimeException ignored) { }
        player.release();
        player = null;
    }

    private void publish() {
        if (server == null) return;
        JSONObject state = new JSONObject();
        try {
            JSONObject reader = new JSONObject();
            // Without an item, reader carries only open=false, while playback is always sent.
            reader.put("open", item != null);
            if (item != null) {
                reader.put("title", item.optString("title"));
                reader.put("url", item.optString("url"));
                reader.put("view", view);
                reader.put("block", block);
            }
            JSONObject playback = new JSONObject();
            playback.put("state", playState);
            playback.put("mode", playMode);
            playback.put("block", block);
            state.put("reader", reader);
            state.put("playback", playback);
        } catch (JSONException ignored) {
        }
        server.publishState(state);
    }

    /* ----------------------------------------------------------------- keys, back */

    private boolean pairVisible() {
        return pairScreen != null && pairScreen.getVisibility() == View.VISIBLE;
    }

    public boolean isOverlayVisible() {
        return pairVisible() || readerVisible();
    }

    public boolean handleKey(KeyEvent event) {
        // With no overlay showing, every key goes to the activity.
        if (!isOverlayVisible()) return false;
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Scrolls by a third of the viewport per press, at least 1 px; the key is consumed
                // even when nothing scrolls.
                if (down && readerVisible() && !pairVisible()) {
                    readerScroll.smoothScrollBy(0, (code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)
                            * Math.max(1, readerScroll.getHeight() / 3));
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The pair screen's button takes the press through normal focus handling.
                return !pairVisible();
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // Only the first down event counts, so holding a key doesn't repeat the command;
                // without an item the key is still consumed.
                if (down && event.getRepeatCount() == 0 && item != null) {
                    String type = code == KeyEvent.KEYCODE_MEDIA_PLAY ? "resume"
                            : code == KeyEvent.KEYCODE_MEDIA_PAUSE ? "pause"
                            : code == KeyEvent.KEYCODE_MEDIA_STOP ? "stop"
                            : code == KeyEvent.KEYCODE_MEDIA_NEXT ? "next"
                            : code == KeyEvent.KEYCODE_MEDIA_PREVIOUS ? "prev" : "toggle";
                    JSONObject c = new JSONObject();
                    try { c.put("type", type); } catch (JSONException ignored) { }
                    // Goes through apply like a phone command, so phones receive the new state.
                    apply(c);
                }
                return true;
            default:
                return false;
        }
    }

    public boolean handleBack() {
        // When both overlays are showing, the pair screen closes first.
        if (pairVisible()) {
            closePairScreen();
            return true;
        }
        if (readerVisible()) {
            closeReader();
            // closeReader doesn't publish, so the phones are told here.
            publish();
            return true;
        }
        return false;
    }

    /* -------------------------------------------------------------------- views */

    private LinearLayout column() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding here, like the 400x400 QR size, is in raw pixels.
        box.setPadding(48, 32, 48, 32);
        box.setBackgroundColor(Color.rgb(0x2c, 0x22, 0x38));
        return box;
    }

    private TextView text(int sp) {
        TextView t = new TextView(activity);
        t.setTextColor(Color.rgb(0xf7, 0xef, 0xe2));
        t.setTextSize(sp);
        return t;
    }

    private static FrameLayout.LayoutParams full() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
