/*
 * Pairs this phone with a TV on the local network and relays commands to it, with a WebView page
 * as the UI. The page calls Bridge methods, which check the page guard and then move to the main
 * thread. All session fields are read and written only on the main thread. Blocking HTTP calls
 * (info, pair, send, unpair) run on one IO thread and post their results back to main. Host, port,
 * token and TV identity are saved in SharedPreferences so that onCreate can reconnect. Every
 * change reaches the page through emit(), which attaches a full state snapshot.
 */
package org.zalvovia.app.pair;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalvovia.app.ScanQrActivity;

/**
 * Runs pairing and remote control from a PHONE, driven by the page's
 * in-page UI.
 *
 * The WebView frontend owns the UX; this controller owns raw mDNS/NSD,
 * raw HTTP and the threaded event subscription. It pushes state to the
 * page through window.__scPairEvent and answers snapshot calls.
 *
 * Auto "show" commands dedupe (never resend what was just shown); explicit
 * Send always resends. Scroll is coalesced to the newest value; everything
 * else is serialized in order.
 */
public final class PhonePairController {
  /** Request code for the camera-backed QR capture screen. */
  public static final int REQUEST_SCAN_QR = 47022;

  /** Decides whether the current page may talk to the bridge and get events. */
  public interface PageGuard {
    boolean isTrustedPage();
  }

  /**
   * Preferences file holding phoneId, live and collapsed, plus host, port, token, tvName and tvId
   * while a TV is paired.
   */
  private static final String PREFS = "sc_pair_phone";

  private final Activity activity;
  private final WebView webView;
  private final PageGuard guard;
  private final SharedPreferences prefs;
  private final NsdHelper nsd;
  /**
   * Every change to the session fields below is posted here, so those fields need no locking.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One daemon thread runs all blocking HTTP in the order it was submitted, which keeps non-scroll
   * sends ordered; being a daemon thread, it never keeps the process alive.
   */
  private final ExecutorService io =
      Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sc-pair-phone");
        thread.setDaemon(true);
        return thread;
      });

  /**
   * Per-install identity sent when pairing; the constructor generates it once and saves it.
   */
  private final String phoneId;
  private final String phoneName;

  // ---- session state (main-thread; IO threads post results back) ----------
  private PairClient client;
  /**
   * True only between onConnected and the next disconnect, onPause or forget().
   */
  private boolean connected;
  private boolean live;
  private boolean collapsed;
  private boolean silentRediscovery; // dropped quietly re-finding the TV
  private String tvName = "";
  private String tvId = "";
  private String lastSentKey = ""; // the phone-side dedupe (never auto-resend)
  private JSONObject tvState = new JSONObject();
  private String lastError = "";
  /**
   * Count of consecutive event-stream drops for the current client; connect() and onConnected
   * reset it to 0, and onDisconnected compares it with the limits of 3 and 8.
   */
  private int failures;
  /**
   * Whether the current client ever reached onConnected; it decides which give-up limit applies.
   */
  private boolean everConnected;

  /**
   * One callback serves both the page's visible device list and silent rediscovery of the paired
   * TV.
   */
  private final NsdHelper.DiscoveryCallback discovery = new NsdHelper.DiscoveryCallback() {
    @Override public void onDevicesChanged(List<NsdHelper.Device> devices) {
      // The paired TV showing up under a new host/port: reconnect there.
      if (client != null && !tvId.isEmpty()) {
        for (NsdHelper.Device device : devices) {
          // Devices are matched by TV id, so the same TV at a new host or port triggers a
          // reconnect, while an unchanged address leaves the running client alone.
          if (tvId.equals(device.id)
              && (!device.host.equals(client.host()) || device.port != client.port())) {
            prefs.edit().putString("host", device.host).putInt("port", device.port).apply();
            // The stored token is reused because only the address changed. Host and port are saved
            // first, so a later onCreate reconnects to the new place.
            connect(new PairClient(device.host, device.port, client.token()));
            break;
          }
        }
      }
      // During silent rediscovery the page gets no devices event, so a background search doesn't
      // change the device list on the page.
      if (!silentRediscovery) emit("devices", null);
    }

    @Override public void onDiscoveryError(String message) {
      if (!silentRediscovery) emitError("discoveryError", message);
    }
  };

  public PhonePairController(Activity activity, WebView webView, PageGuard guard) {
    this.activity = activity;
    this.webView = webView;
    this.guard = guard;
    this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    this.nsd = new NsdHelper(activity);
    // Because the id is saved on first launch, the TV sees the same phone id across launches.
    String id = prefs.getString("phoneId", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString("phoneId", id).apply();
    }
    phoneId = id;
    phoneName = NetUtil.deviceName(activity, "Phone");
    // If nothing was saved yet, live starts on and collapsed starts off.
    live = prefs.getBoolean("live", true);
    collapsed = prefs.getBoolean("collapsed", false);
  }

  /**
   * Each call returns a new Bridge, but every Bridge shares this controller's state.
   */
  public Bridge bridge() {
    return new Bridge();
  }

  public void onCreate() {
    // Reconnects only when both host and token were saved. forget() removes them together. A
    // missing port falls back to the first preferred port.
    String host = prefs.getString("host", null);
    String token = prefs.getString("token", null);
    if (host != null && token != null) {
      tvName = prefs.getString("tvName", "TV");
      tvId = prefs.getString("tvId", "");
      connect(new PairClient(host, prefs.getInt("port", PairProtocol.PREFERRED_PORTS[0]), token));
    }
  }

  public void onPause() {
    // Stops the stream but keeps client, so onResume can restart it. Any silent rediscovery is
    // also cancelled.
    if (client != null) client.stopEvents();
    if (silentRediscovery) {
      silentRediscovery = false;
      nsd.stopDiscovery();
    }
    connected = false;
  }

  /**
   * Calling connect() with the same client object skips stopEvents, resets the counters and
   * restarts the stream.
   */
  public void onResume() {
    // Reopen the event stream to the saved client if it stopped.
    if (client != null && !client.eventsRunning()) connect(client);
  }

  public void onDestroy() {
    nsd.stopDiscovery();
    if (client != null) client.stopEvents();
    // shutdownNow interrupts any HTTP call running on the IO thread; after this the executor
    // accepts no more work.
    io.shutdownNow();
  }

  // =======================================================================
  // State + events to the page
  // =======================================================================

  private JSONObject stateJson() {
    // "paired" means a client object exists; "connected" means its event stream is up. "tv" holds
    // the last TV state that was pushed or returned by a send. Any JSONException is swallowed and
    // the partly built object is returned.
    JSONObject state = new JSONObject();
    try {
      state.put("paired", client != null);
      state.put("connected", connected);
      state.put("tvName", tvName);
      state.put("tvId", tvId);
      state.put("host", client != null ? client.host() + ":" + client.port() : "");
      state.put("live", live);
      state.put("collapsed", collapsed);
      state.put("discovering", nsd.isDiscovering());
      state.put("lastSentUrl", lastSentKey);
      state.put("error", lastError);
      state.put("phoneName", phoneName);
      JSONArray devices = new JSONArray();
      for (NsdHelper.Device device : nsd.devices()) {
        devices.put(new JSONObject()
            .put("name", device.name).put("host", device.host)
            .put("port", device.port).put("id", device.id));
      }
      state.put("devices", devices);
      state.put("tv", tvState);
    } catch (JSONException ignored) {
    }
    return state;
  }

  private void emit(String type, JSONObject payload) {
    // Posting lets emit be called from the IO thread. stateJson reads main-thread fields, and
    // evaluateJavascript needs the UI thread. The guard is checked at delivery time, so the event
    // is dropped if the page changed in between.
    main.post(() -> {
      if (!guard.isTrustedPage()) return;
      // The payload object itself receives type and state, replacing any keys it already had with
      // those names.
      JSONObject event = payload != null ? payload : new JSONObject();
      try {
        event.put("type", type);
        event.put("state", stateJson());
      } catch (JSONException ignored) {
      }
      // The event JSON is inlined as a JavaScript object literal; the && skips the call when the
      // page hasn't defined the hook.
      webView.evaluateJavascript(
          "window.__scPairEvent&&window.__scPairEvent(" + event + ")", null);
    });
  }

  private void emitError(String type, String message) {
    // Runs on the caller's thread, which is the IO thread for pair and send failures; lastError is
    // then set on main, ahead of the event. The message appears both in the payload and in
    // state.error; null becomes empty.
    String error = message == null ? "" : message;
    if (Looper.myLooper() == Looper.getMainLooper()) lastError = error;
    else main.post(() -> lastError = error);
    JSONObject payload = new JSONObject();
    try {
      payload.put("message", error);
    } catch (JSONException ignored) {
    }
    emit(type, payload);
  }

  // =======================================================================
  // Connection lifecycle
  // =======================================================================

  private void connect(PairClient newClient) {
    // Stopping the old client keeps a single event stream running. Passing the current client, as
    // onResume does, restarts it without stopping it.
    if (client != null && client != newClient) client.stopEvents();
    client = newClient;
    // The counters start fresh, so the give-up limits apply anew to the new address or token.
    connected = false;
    failures = 0;
    everConnected = false;
    newClient.startEvents(new PairClient.EventListener() {
      @Override public void onConnected() {
        // Listener callbacks arrive on the client's own threads. Each one posts to main and is
        // ignored if a newer connect() has replaced newClient.
        main.post(() -> {
          if (client != newClient) return; // superseded by a re-pair
          connected = true;
          everConnected = true;
          failures = 0;
          lastError = "";
          // A successful connection ends any background rediscovery early.
          if (silentRediscovery) {
            silentRediscovery = false;
            nsd.stopDiscovery();
          }
          emit("connected", null);
        });
      }

      @Override public void onState(JSONObject state) {
        main.post(() -> {
          if (client != newClient) return;
          // When the TV marks the session ended, the pairing is dropped entirely, and the TV's
          // reason or a default message is shown.
          if ("ended".equals(state.optString("session"))) {
            String reason = state.optString("reason", "");
            forget();
            emitError("ended", reason.isEmpty() ? "The TV left Control by phone." : reason);
            lastError = ""; // an ended session is a notice, not a failed attempt
          } else {
            // Any other pushed state replaces tvState as a whole; the page reads it from the
            // snapshot attached to the event.
            tvState = state;
            emit("tvState", null);
          }
        });
      }

      @Override public void onDisconnected(String reason) {
        main.post(() -> {
          if (client != newClient) return;
          // connected is captured before it is cleared, so a drop from an open stream is reported.
          boolean wasConnected = connected;
          connected = false;
          failures++;
          // A TV that never answered is given up after 3 failures; one that
          // answered before keeps getting retries up to 8.
          if ((!everConnected && failures >= 3) || failures >= 8) {
            forget();
            emitError("ended", "Lost the TV. Open Control by phone on the TV and scan again.");
            lastError = "";
            return;
          }
          // The page hears "disconnected" on the first failure and whenever an open stream drops,
          // not on every failed retry. Example: a client that never connected emits at failure 1,
          // stays quiet at 2 and is forgotten at 3.
          if (wasConnected || failures == 1) emit("disconnected", null);
          // From the second drop, quietly ask mDNS where the TV lives now —
          // its address may have moved.
          if (failures >= 2 && !nsd.isDiscovering() && !tvId.isEmpty()) {
            // Uses the shared callback, which reconnects when tvId reappears; the flag keeps its
            // device events off the page.
            silentRediscovery = true;
            nsd.startDiscovery(discovery);
            // Caps the search at 20 s. The flag check avoids stopping a discovery the page started
            // in the meantime, since Bridge.startDiscovery clears the flag.
            main.postDelayed(() -> {
              if (silentRediscovery) {
                silentRediscovery = false;
                nsd.stopDiscovery();
              }
            }, 20_000);
          }
        });
      }

      @Override public void onAuthLost() {
        main.post(() -> {
          if (client != newClient) return;
          // Retrying can't recover a rejected token, so the pairing is dropped at once.
          forget();
          emitError("authLost", "This TV no longer recognizes the phone. Pair again with the code on the TV.");
        });
      }
    });
  }

  /**
   * Drops the pairing locally: the event stream, session fields and saved pairing keys. It doesn't
   * contact the TV; callers that want the TV told call unpair on the old client themselves. tvName
   * and tvId stay in memory, and phoneId, live and collapsed are kept.
   */
  private void forget() {
    if (client != null) client.stopEvents();
    client = null;
    connected = false;
    tvState = new JSONObject();
    lastSentKey = "";
    prefs.edit().remove("host").remove("port").remove("token")
        .remove("tvName").remove("tvId").apply();
  }

  /**
   * Manual and discovered pairing have no QR key, so they pass null.
   */
  private void doPair(String host, int port, String code, String fallbackName) {
    doPair(host, port, code, null, fallbackName);
  }

  /** {@code key} — the key from a scanned QR; null = manual code. */
  private void doPair(String host, int port, String code, String key, String fallbackName) {
    // Clears the old error so the snapshot in the "pairing" event shows a fresh attempt.
    lastError = "";
    emit("pairing", null);
    io.execute(() -> {
      try {
        // info runs first, so a host that doesn't answer fails before the pair request. Its result
        // also stands in for the TV's identity when the pair reply has no tv object.
        JSONObject info = PairClient.info(host, port);
        JSONObject reply = PairClient.pair(host, port, code, key, phoneId, phoneName);
        // getString throws if the reply has no token, which ends in the generic "couldn't reach"
        // message below.
        String token = reply.getString("token");
        JSONObject tv = reply.optJSONObject("tv") != null ? reply.optJSONObject("tv") : info;
        main.post(() -> {
          // Uses the TV's reported name, else the caller's fallback, cleaned by PairProtocol with
          // "TV" as the default.
          tvName = PairProtocol.cleanName(tv.optString("name", fallbackName), "TV");
          tvId = tv.optString("id", "");
          prefs.edit().putString("host", host).putInt("port", port)
              .putString("token", token).putString("tvName", tvName)
              .putString("tvId", tvId).apply();
          nsd.stopDiscovery();
          lastSentKey = "";
          // connect() runs before emit, so the snapshot in the "paired" event already shows the
          // new client.
          connect(new PairClient(host, port, token));
          emit("paired", null);
        });
      } catch (PairClient.HttpError e) {
        // Shows the TV's own message when there is one, else the status, e.g. "The TV said no
        // (403)."
        emitError("pairError", e.serverMessage != null
            ? e.serverMessage
            : "The TV said no (" + e.status + ").");
      } catch (Exception e) {
        String message = e.getMessage();
        // A message starting "Only TVs" is passed through; any other failure gets the generic
        // message.
        emitError("pairError", message != null && message.startsWith("Only TVs")
            ? message
            : "Couldn't reach that TV. Make sure it's on the same Wi-Fi and showing the pairing screen.");
      }
    });
  }

  // =======================================================================
  //  Send queue — newest-only scroll, ordered otherwise
  // =======================================================================

  private final AtomicReference<JSONObject> pendingScroll = new AtomicReference<>();

  /**
   * {@code report} — whether success/failure should surface in the page UI.
   * Without it failures stay quiet, but the state the TV returns is still
   * adopted.
   */
  private void doSend(JSONObject command, boolean report) {
    // client is captured once, so the queued task uses the client that was current when the
    // command was queued.
    PairClient sender = client;
    if (sender == null) {
      if (report) emitError("sendError", "Not paired with a TV.");
      return;
    }
    if ("scroll".equals(command.optString("type"))) {
      // Only the caller that finds the slot empty schedules a task; later scrolls overwrite the
      // slot. Example: scrolls A, B and C arrive before the IO thread runs; A schedules the task,
      // B and C replace A, and only C is sent.
      boolean kicked = pendingScroll.getAndSet(command) == null;
      if (kicked) {
        io.execute(() -> {
          // Emptying the slot before sending lets a scroll that arrives mid-send schedule the next
          // task.
          JSONObject next = pendingScroll.getAndSet(null);
          if (next == null) return;
          try {
            sender.send(next);
          } catch (PairClient.HttpError e) {
            // 401 means the token was rejected, so even a scroll drops the pairing; other statuses
            // are ignored.
            if (e.status == 401) {
              main.post(() -> {
                forget();
                emitError("authLost", "This TV no longer recognizes the phone. Pair again with the code on the TV.");
              });
            }
          } catch (Exception ignored) {
            // Scroll is best-effort; the next nudge supersedes it anyway.
          }
        });
      }
      return;
    }
    // Other commands queue behind earlier IO work and run in order on the single IO thread.
    io.execute(() -> {
      try {
        JSONObject reply = sender.send(command);
        JSONObject state = reply.optJSONObject("state");
        if (state != null) main.post(() -> tvState = state); // adopt even on auto
        if (report) {
          emit("sent", new JSONObject().put("cmd", command.optString("type")));
        }
      } catch (PairClient.HttpError e) {
        if (e.status == 401) {
          main.post(() -> {
            forget();
            emitError("authLost", "This TV no longer recognizes the phone. Pair again with the code on the TV.");
          });
        } else if (report) {
          emitError("sendError", e.serverMessage != null
              ? e.serverMessage
              : "The TV couldn't show that.");
        }
      } catch (Exception e) {
        if (report) emitError("sendError", "Couldn't reach " + tvName + ". Is it on and on the same Wi-Fi?");
      }
    });
  }

  // =======================================================================
  // QR scanning
  // =======================================================================

  /** @return true when the text was a TV pairing code and pairing started. */
  public boolean pairFromUri(String uri) {
    // Text that isn't a pairing URI returns false, so the caller can try other QR formats.
    PairProtocol.PairUri pair = PairProtocol.parsePairUri(uri);
    if (pair == null) return false;
    // The current pairing is dropped locally at once, and the old TV is asked to unpair in the
    // background with errors ignored. That unpair call queues on the IO thread ahead of the new
    // pair request.
    PairClient stale = client;
    if (stale != null) {
      forget();
      io.execute(() -> {
        try {
          stale.unpair();
        } catch (Exception ignored) {
        }
      });
    }
    doPair(pair.host, pair.port, pair.code, pair.key, pair.name);
    return true;
  }

  /** Opens a scanned Short Creek sign-in URL in the WebView (phone only). */
  void openSignInUrl(String target) {
    if (target == null || webView == null) return;
    // Mark the URL so the site renders its in-app chrome.
    String url = target;
    // Adds source=twa unless either marker is already there, choosing ? or & by whether a query
    // exists: /signin becomes /signin?source=twa, and /signin?k=1 becomes /signin?k=1&source=twa.
    if (!url.contains("source=twa") && !url.contains("app=1")) {
      url += (url.contains("?") ? "&" : "?") + "source=twa";
    }
    String finalUrl = url;
    main.post(() -> {
      if (webView != null) webView.loadUrl(finalUrl);
    });
  }

  /** Launches the camera QR scanner (phone sign-in via Short Creek QR, or TV pairing). */
  public void scanQr() {
    // Any Throwable from launching the scanner, such as a missing activity, becomes a scanError
    // event instead of a crash.
    try {
      activity.startActivityForResult(
          new Intent(activity, ScanQrActivity.class), REQUEST_SCAN_QR);
    } catch (Throwable e) {
      emitError("scanError", "The QR scanner isn't available on this phone. Type the short code shown with the QR, or pick your TV below.");
    }
  }

  /** Route an activity result; only {@link #REQUEST_SCAN_QR} is handled. */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results for other request codes are ignored here.
    if (requestCode != REQUEST_SCAN_QR) return;
    if (resultCode == Activity.RESULT_CANCELED) {
      emit("scanCanceled", null);
      return;
    }
    if (resultCode == ScanQrActivity.RESULT_DENIED) {
      emitError("scanError", "Camera permission is off. Type the short code shown with the QR, or turn camera permission on in Settings.");
      return;
    }
    if (resultCode == ScanQrActivity.RESULT_NO_CAMERA) {
      emitError("scanError", "This phone has no camera that can scan a QR code. Type the short code shown with the QR instead.");
      return;
    }
    // Only RESULT_OK with data carries a payload; any other result code is reported as a cancel.
    if (resultCode == Activity.RESULT_OK && data != null) {
      handleScanned(data.getStringExtra(ScanQrActivity.EXTRA_RAW));
    } else {
      emit("scanCanceled", null);
    }
  }

  /** Handles one decoded QR payload: TV pairing code, or a Short Creek sign-in QR. */
  void handleScanned(String raw) {
    // Tries TV pairing first, then sign-in, and reports an error only when neither parser accepts
    // the text.
    if (pairFromUri(raw)) return;
    String signInUrl = PairProtocol.parseSignInUrl(raw);
    if (signInUrl != null) {
      openSignInUrl(signInUrl);
      return;
    }
    emitError("scanError", "That isn't a Short Creek sign-in or TV code. Scan the QR on Account or Sign in, or open Control by phone on the TV.");
  }

  // =======================================================================
  // JavaScript bridge — the whole API surface the page may touch
  // =======================================================================

  public final class Bridge {
    /**
     * Full state snapshot, synchronously: built on the main thread, waiting
     * at most 500 ms for it.
     */
    @JavascriptInterface public String getState() {
      // Bridge methods are called on a WebView background thread, so the snapshot is built on main
      // and handed back through slot under lock.
      if (!guard.isTrustedPage()) return "{}";
      final JSONObject[] slot = new JSONObject[1];
      Object lock = new Object();
      main.post(() -> {
        synchronized (lock) {
          slot[0] = stateJson();
          lock.notifyAll();
        }
      });
      synchronized (lock) {
        long deadline = System.currentTimeMillis() + 500;
        // Waits in 100 ms slices until the slot is filled or 500 ms pass; the loop also absorbs
        // spurious wakeups. If no snapshot arrives in time, "{}" is returned.
        while (slot[0] == null && System.currentTimeMillis() < deadline) {
          try {
            lock.wait(100);
          } catch (InterruptedException e) {
            // An interrupt ends the wait and returns whatever the slot holds.
            break;
          }
        }
      }
      JSONObject state = slot[0];
      return state != null ? state.toString() : "{}";
    }

    /** Opens the camera QR scanner (Short Creek phone sign-in, or TV pairing). */
    @JavascriptInterface public void scanQr() {
      if (!guard.isTrustedPage()) return;
      main.post(PhonePairController.this::scanQr);
    }

    @JavascriptInterface public void startDiscovery() {
      if (!guard.isTrustedPage()) return;
      // A search the page asks for replaces any silent rediscovery. The flag is cleared so device
      // events reach the page, and discovery restarts from scratch.
      main.post(() -> {
        silentRediscovery = false;
        nsd.stopDiscovery();
        nsd.startDiscovery(discovery);
        emit("devices", null);
      });
    }

    @JavascriptInterface public void stopDiscovery() {
      if (!guard.isTrustedPage()) return;
      main.post(() -> {
        // A silent rediscovery keeps running; it ends on connect, onPause or its 20 s timer.
        if (!silentRediscovery) nsd.stopDiscovery();
      });
    }

    @JavascriptInterface public void pair(String host, int port, String code, String name) {
      if (!guard.isTrustedPage()) return;
      // Input is checked on the bridge thread before any network work; rejected input emits
      // pairError and never reaches doPair.
      if (!PairProtocol.isLanIpv4Literal(host)) {
        emitError("pairError", "Only TVs on your local Wi-Fi can be paired.");
        return;
      }
      if (!PairProtocol.isValidCode(code)) {
        emitError("pairError", "Enter the 4-digit code shown on the TV.");
        return;
      }
      doPair(host, port, code, name);
    }

    @JavascriptInterface public void pairManual(String address, String code) {
      if (!guard.isTrustedPage()) return;
      String[] hostPort = PairProtocol.parseManualAddress(address);
      if (hostPort == null) {
        emitError("pairError", "Type the address shown on the TV, like 192.168.1.40:47820.");
        return;
      }
      if (!PairProtocol.isValidCode(code)) {
        emitError("pairError", "Enter the 4-digit code shown on the TV.");
        return;
      }
      // The TV's name is unknown on this path, so "TV" is the fallback.
      doPair(hostPort[0], Integer.parseInt(hostPort[1]), code, "TV");
    }

    /** Send a command object (JSON string), normalized before sending. */
    @JavascriptInterface public void send(String json) {
      if (!guard.isTrustedPage()) return;
      try {
        // Malformed JSON or an exception from normalization becomes sendError. Scrolls are sent
        // unreported, so their failures stay silent.
        JSONObject command = new JSONObject(json);
        PairProtocol.normalizeCommand(command);
        boolean report = !"scroll".equals(command.optString("type"));
        // Posted so that doSend reads client on the main thread.
        main.post(() -> doSend(command, report));
      } catch (Exception e) {
        emitError("sendError", "That can't be sent to the TV.");
      }
    }

    /**
     * Show {@code item} on the TV. With {@code dedupe}, the item just sent
     * is not sent again.
     */
    @JavascriptInterface public void sendPage(String itemJson, boolean autoplay, boolean dedupe) {
      if (!guard.isTrustedPage()) return;
      try {
        JSONObject item = new JSONObject(itemJson);
        JSONObject command = new JSONObject()
            .put("type", "show").put("item", item).put("autoplay", autoplay);
        PairProtocol.normalizeCommand(command);
        // The key joins url, kind and image, so the same URL with a different image counts as new:
        // url /p, kind video and no image give "/p#video#".
        String key = item.optString("url", "") + "#" + item.optString("kind", "")
            + "#" + item.optString("image", "");
        main.post(() -> {
          // The key is compared and stored on main, so each call checks against the latest one. An
          // explicit send stores its key too, so a following automatic send of the same item is
          // skipped.
          if (dedupe && key.equals(lastSentKey)) return;
          lastSentKey = key;
          // Automatic (dedupe) sends fail quietly; explicit sends report.
          doSend(command, !dedupe);
        });
      } catch (Exception e) {
        // Automatic sends fail quietly; only explicit sends report an item that can't be parsed.
        if (!dedupe) emitError("sendError", "Nothing on this page can be shown on the TV.");
      }
    }

    @JavascriptInterface public void setLive(boolean value) {
      if (!guard.isTrustedPage()) return;
      main.post(() -> {
        // The value is saved so it survives restarts, and the "state" event lets the page redraw.
        live = value;
        if (value) lastSentKey = ""; // turning on re-syncs the current page
        prefs.edit().putBoolean("live", value).apply();
        emit("state", null);
      });
    }

    @JavascriptInterface public void setCollapsed(boolean value) {
      if (!guard.isTrustedPage()) return;
      main.post(() -> {
        collapsed = value;
        // The value is saved, but no event is emitted for this change.
        prefs.edit().putBoolean("collapsed", value).apply();
      });
    }

    @JavascriptInterface public void disconnect() {
      if (!guard.isTrustedPage()) return;
      main.post(() -> {
        // The client is captured before forget() clears it, so the TV can still be asked to unpair
        // in the background. Unpair errors are ignored because local state is already gone.
        PairClient stale = client;
        forget();
        emit("disconnected", null);
        if (stale != null) {
          io.execute(() -> {
            try {
              stale.unpair();
            } catch (Exception ignored) {
            }
          });
        }
      });
    }
  }

  /** Called when a page starts loading in the WebView. */
  public void onPageStarted() {
    // Deliberately no-op: nothing is reset on navigation.
  }
}
