/*
 * Hosts the app's web pages in one WebView and decides once, at creation, whether to act as a
 * phone or a TV build. onCreate reads the injected scripts from assets, builds the WebView with
 * retries, configures it, attaches the JavaScript bridges and the pairing, speech and update
 * controllers, then loads a restored state, a deep-link URL or the default start page. Navigation
 * passes through handleUri, which keeps app hosts and listed media hosts in the WebView and sends
 * payment and other links outside. Back presses, TV remote keys, fullscreen video and window
 * insets all read the shared isTv, customView and webView state, and syncBackCallback is rerun
 * when that state or the page history changes. Several bridge methods check currentUrl, which the
 * WebView client keeps current, before acting for a page.
 */
package org.zalvovia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.zalvovia.app.pair.PhonePairController;
import org.zalvovia.app.pair.TvPairController;
import org.zalvovia.app.update.UpdateController;

public class MainActivity extends Activity {
  private static final String VERSION = "0.5.22";
  /**
   * Suffix appended to the WebView's default user agent; TV builds append TV_UA after it, so both
   * markers appear there.
   */
  private static final String APP_UA = " ZalvoViaApp/" + VERSION;
  private static final String TV_UA = " ZalvoViaTV/" + VERSION;
  /**
   * Default first page on phones when no deep link applies; TV_START plays the same role on TV.
   */
  private static final String PHONE_START = "https://mainsite.example/?app=1&source=twa";
  private static final String TV_START = "https://history.mainsite.example/tv/?source=twa&tv=1";
  /**
   * Target of openSubscribe, and the replacement whenever openSubscribeUrl gets an empty or
   * non-app URL.
   */
  private static final String SUBSCRIBE_URL = "https://history.mainsite.example/?portal=signup";
  /**
   * Used for both system bars and for the root background that shows through the insets padding
   * around the WebView.
   */
  private static final int BAR_COLOR = Color.parseColor("#2c2238");

  private WebView webView;
  private FrameLayout webViewContainer;
  private FrameLayout fullscreen;
  /**
   * Non-null only while a page's fullscreen video view is shown; back handling, insets padding and
   * the back callback all check it.
   */
  private View customView;
  /**
   * Handed over with customView and called exactly once when that view is hidden, then cleared.
   */
  private WebChromeClient.CustomViewCallback customViewCallback;
  /**
   * Set once in onCreate; every later phone-or-TV branch reads this flag.
   */
  private boolean isTv;
  /**
   * Script text read from assets in onCreate and rerun by injectStoreHooks on each page start and
   * finish; an unreadable asset gives an empty string, which turns that injection off.
   */
  private String storeHooksJs;
  private String shareHooksJs;
  private String pairHooksJs;
  /**
   * Started and stopped by the page through the Send to TV bridge methods, and stopped again in
   * onDestroy.
   */
  private ApkShareServer apkShareServer;
  /**
   * Only one of the two pairing controllers is built, chosen by isTv; both stay null if
   * setupPairing fails.
   */
  private PhonePairController phonePair;
  private TvPairController tvPair;
  /**
   * Null when construction threw, so every use is null-checked.
   */
  private UpdateController updates;
  /**
   * Created lazily on API 33 and later; its handler calls the TV or phone back path by isTv.
   */
  private TvBackInvoker tvBackInvoker;
  /**
   * Built only on TV and left null if its constructor throws.
   */
  private StoryTts storyTts;
  /** True once the activity has resumed; explicit exits wait for it. */
  private boolean started;
  /** Last known page URL, used to limit the JS bridges to trusted pages. */
  private volatile String currentUrl = "";
  /**
   * Uptime in milliseconds of the last TV back that was acted on; later calls within 180 ms of it
   * are dropped.
   */
  private long lastNativeBackAt = 0;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Decided first because the user agent, bridges, pairing, start URL and bar handling below all
    // branch on it.
    isTv = isTelevision();
    storeHooksJs = readAsset("store-hooks.js");
    shareHooksJs = readAsset("share-hooks.js");
    // Two assets joined with a newline into one script, so the anchor code runs before the pair
    // hooks in a single evaluation.
    pairHooksJs = readAsset("pair/anchor.js") + "\n" + readAsset("pair-hooks.js");
    // Any Throwable from this early lookup is swallowed; the unguarded CookieManager call below
    // runs only once a WebView exists.
    try {
      CookieManager.getInstance();
    } catch (Throwable ignored) {
    }

    // Both system bars use the app's dark bar color.
    Window w = getWindow();
    w.setStatusBarColor(BAR_COLOR);
    w.setNavigationBarColor(BAR_COLOR);
    setContentView(R.layout.activity_main);
    webViewContainer = findViewById(R.id.webview_container);
    fullscreen = findViewById(R.id.fullscreen);
    // Null when the WebView could not be made; the container then shows an error text instead.
    webView = createWebViewSafely();
    // Without a WebView only the bar setup runs; bridges, pairing, updates and TTS are never
    // created, so their fields stay null for the life of the activity.
    if (webView == null) {
      setupEdgeToEdge(w);
      return;
    }
    // Insets are applied after the decor stops fitting system windows, so the container padding is
    // what keeps the page clear of the bars.
    setupEdgeToEdge(w);
    applyContentInsets();
    // Focus lets remote and keyboard keys reach the page.
    webView.setFocusable(true);
    webView.setFocusableInTouchMode(true);
    webView.requestFocus();

    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    // Third-party cookies are accepted for this WebView as well as first-party ones.
    cm.setAcceptThirdPartyCookies(webView, true);

    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    // Page script may start playback without a tap, as the play calls sent by handleTvMediaKey do.
    s.setMediaPlaybackRequiresUserGesture(false);
    // No popups: script cannot open windows and pages get no second WebView.
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setSupportMultipleWindows(false);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    // No native zoom controls.
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    // file: and content: URLs cannot be loaded in the page.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    // Safe Browsing exists from API 26; the call is also wrapped so a WebView that rejects it does
    // not stop setup.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      try {
        s.setSafeBrowsingEnabled(true);
      } catch (Throwable ignored) {
      }
    }
    // With the version above, a phone UA ends in " ZalvoViaApp/0.5.22" and a TV UA in "
    // ZalvoViaApp/0.5.22 ZalvoViaTV/0.5.22".
    String ua = s.getUserAgentString() + APP_UA;
    s.setUserAgentString(isTv ? ua + TV_UA : ua);

    // TV uses the bar color as page background, phones a light background.
    webView.setBackgroundColor(Color.parseColor(isTv ? "#2c2238" : "#f7efe2"));
    webView.setWebChromeClient(new AppChromeClient());
    webView.setWebViewClient(new AppWebViewClient());
    // Created before the bridge is exposed, so startSendToTv finds it non-null.
    apkShareServer = new ApkShareServer(this);
    // The object is visible to whatever page is loaded, so methods that act for a page check
    // currentUrl themselves.
    webView.addJavascriptInterface(new ZalvoViaNative(), "ZalvoViaNative");
    // TV only: text-to-speech bridge for trusted pages.
    if (isTv) {
      try {
        // The host lets StoryTts reach the current WebView and ask whether the shown page is
        // trusted; any failure leaves TTS off.
        storyTts = new StoryTts(this, new StoryTts.Host() {
          @Override public WebView webView() { return webView; }
          @Override public boolean trusted() { return isTrustedUrl(currentUrl); }
        });
        webView.addJavascriptInterface(storyTts, "ZalvoViaTts");
      } catch (Throwable ignored) {
        storyTts = null;
      }
    }
    // Runs after the WebView exists because each pairing controller attaches a bridge to it.
    setupPairing();
    try {
      // The update controller draws over the root layout; if it throws it is dropped and the app
      // runs without updates.
      updates = new UpdateController(this,
          findViewById(R.id.root), isTv);
      updates.onAppStart();
    } catch (Throwable ignored) {
      updates = null;
    }
    // First sync: on TV the back callback is registered at once, on phones only if something can
    // take back.
    syncBackCallback();

    // The launching intent's data picks the start page: zalvovia links go to pairing and are
    // then dropped, phone payment links open outside, and what is left on an app host replaces the
    // default start URL.
    Uri initialUri = getIntent() != null ? getIntent().getData() : null;
    if (initialUri != null && "zalvovia".equalsIgnoreCase(initialUri.getScheme())) {
      handlePairLink(initialUri);
      initialUri = null;
    }
    String startUrl = isTv ? TV_START : PHONE_START;
    // On phones a payment URL opens in an external browser instead of the WebView.
    if (initialUri != null && isAppHost(initialUri) && isPaymentUrl(initialUri) && !isTv) {
      openExternal(initialUri);
      initialUri = null;
    }
    if (initialUri != null && isAppHost(initialUri)) {
      // The app flag is added by UrlSupport, with the TV variant when isTv is set.
      startUrl = withAppFlag(initialUri.toString());
    }
    // With saved state the WebView's own history is restored and startUrl is not loaded.
    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(startUrl);
    }
  }


  /**
   * Tries up to three times to create the WebView as the container's only full-size child,
   * sleeping 80, 160 and 240 ms after the first, second and third failure; after that, or if a
   * sleep is interrupted, it shows the error text and returns null. A missing container returns
   * null with no message.
   */
  private WebView createWebViewSafely() {
    if (webViewContainer == null) return null;
    Throwable last = null;
    for (int attempt = 0; attempt < 3; attempt++) {
      try {
        WebView wv = new WebView(this);
        wv.setId(R.id.webview);
        wv.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Clears whatever an earlier try or view left in the container.
        webViewContainer.removeAllViews();
        webViewContainer.addView(wv);
        return wv;
      } catch (Throwable t) {
        last = t;
        try {
          Thread.sleep(80L * (attempt + 1));
        } catch (InterruptedException ie) {
          // Restores the interrupt flag and stops retrying at once.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    showWebViewError(last);
    return null;
  }

  /**
   * Replaces the container's content with a full-size centred message asking the user to reopen
   * the app or update the system WebView.
   */
  private void showWebViewError(Throwable t) {
    if (webViewContainer == null) return;
    webViewContainer.removeAllViews();
    TextView msg = new TextView(this);
    msg.setTextColor(Color.parseColor("#f7efe2"));
    msg.setTextSize(18);
    msg.setGravity(Gravity.CENTER);
    msg.setPadding(48, 48, 48, 48);
    msg.setText("Short Creek could not start the page view. Close the app and open it again. If it still closes, the Android System WebView on this phone may need an update.");
    webViewContainer.addView(msg, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Same routing as the deep-link part of onCreate, except app-host links load into the running
    // WebView; setIntent keeps getIntent in step with this intent.
    super.onNewIntent(intent);
    setIntent(intent);
    Uri uri = intent.getData();
    if (uri != null && "zalvovia".equalsIgnoreCase(uri.getScheme())) {
      handlePairLink(uri);
    } else if (uri != null && isAppHost(uri) && isPaymentUrl(uri) && !isTv) {
      openExternal(uri);
    } else if (uri != null && isAppHost(uri) && webView != null) {
      webView.loadUrl(withAppFlag(uri.toString()));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Lets onCreate restore the page history after the activity is recreated.
    if (webView != null) webView.saveState(outState);
  }

  // ---- TV remote keys ------------------------------------------------------

  private void handleTvMediaKey(final int keyCode) {
    // Maps the key to a page function: stop, play and pause by name, and play/pause toggle for
    // PLAY_PAUSE and HEADSETHOOK.
    if (webView == null) return;
    String action;
    if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) action = "stopMedia";
    else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) action = "playMedia";
    else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) action = "pauseMedia";
    else action = "togglePlayPause";
    // For KEYCODE_MEDIA_STOP this calls window.ZalvoViaTv.stopMedia() if it exists; a missing
    // function or a script error yields false, and the result is discarded.
    final String js = "(function(){try{var t=window.ZalvoViaTv;if(t&&t." + action + ")return t." + action + "();return false;}catch(e){return false;}})()";
    webView.evaluateJavascript(js, null);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // The TV pairing overlay sees keys before the WebView and the back handling.
    if (isTv && tvPair != null && tvPair.handleKey(event)) return true;
    // On TV media keys are swallowed on both down and up so the WebView never sees them; only the
    // first down event, not auto-repeats, runs an action.
    if (isTv && isTvMediaKey(event.getKeyCode())) {
      if (event.getAction() == KeyEvent.ACTION_DOWN
          && event.getRepeatCount() == 0) {
        handleTvMediaKey(event.getKeyCode());
      }
      return true;
    }
    // Phone BACK goes through onBackPressed or the back invoker.
    if (isTv && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      // TV back acts on release only, and not when the press was cancelled; the down event is
      // swallowed too, so one press gives one call.
      if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) handleTvBack();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void onBackPressed() {
    // Routes by isTv to the same handlers the back invoker uses.
    if (isTv) {
      handleTvBack();
    } else {
      handlePhoneBack();
    }
  }

  private void registerBackCallback() {
    // API 33 and later only; the invoker is created once and its handler routes by isTv like
    // onBackPressed.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return;
    if (tvBackInvoker == null) {
      tvBackInvoker = new TvBackInvoker(this, new TvBackInvoker.Handler() {
        @Override public void onTvBack() {
          if (isTv) {
            handleTvBack();
          } else {
            handlePhoneBack();
          }
        }
      });
    }
    tvBackInvoker.register();
  }

  private void unregisterBackCallback() {
    if (tvBackInvoker != null) tvBackInvoker.unregister();
  }

  private void syncBackCallback() {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return;
    // Back has work to do in the app always on TV, during fullscreen video, or when the WebView
    // has history; otherwise the invoker is unregistered and the system handles back, as on a
    // phone's first page with no video.
    boolean canConsume = isTv || customView != null
        || (webView != null && webView.canGoBack());
    if (canConsume) registerBackCallback();
    else unregisterBackCallback();
  }

  private void handlePhoneBack() {
    // Fullscreen video is left first; only then does back go to history or exit.
    if (customView != null) {
      hideCustomView();
      return;
    }
    fallbackBack();
  }

  private void handleTvBack() {
    // The key path, onBackPressed and the invoker can each call this; of calls within 180 ms of
    // the last one acted on, only the first runs, so calls at 1000 and 1100 ms act once.
    long now = SystemClock.uptimeMillis();
    if (now - lastNativeBackAt < 180) return;
    lastNativeBackAt = now;
    if (customView != null) {
      hideCustomView();
      return;
    }
    // The pairing overlay may consume back before the page is asked.
    if (tvPair != null && tvPair.handleBack()) return;
    if (webView == null) {
      fallbackBack();
      return;
    }
    // Asks the page's handleNativeBack, else handleBack('native'); any other case or a script
    // error yields 'none'.
    String js = "(function(){try{var t=window.ZalvoViaTv;if(t&&t.handleNativeBack)return t.handleNativeBack();if(t&&t.handleBack)return t.handleBack('native');return 'none';}catch(e){return 'none';}})()";
    webView.evaluateJavascript(js, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String result) {
        // evaluateJavascript returns JSON, so a string result arrives quoted and the quotes are
        // stripped; 'consumed' and 'confirm-exit' leave the page in charge, 'exit' closes the
        // task, and anything else, null or 'none' included, goes to fallbackBack.
        String clean = result == null ? "none" : result.replace("\"", "");
        if ("consumed".equals(clean) || "confirm-exit".equals(clean)) return;
        if ("exit".equals(clean)) {
          finishAndRemoveTask();
          return;
        }
        fallbackBack();
      }
    });
  }

  private void fallbackBack() {
    // History goes back first, and the callback is resynced because the history may now be empty.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      syncBackCallback();
      return;
    }
    // Only exit once the activity has resumed.
    if (!started) return;
    // TV removes the whole task; phones only finish this activity.
    if (isTv) finishAndRemoveTask();
    else finish();
  }

  // ---- Lifecycle -----------------------------------------------------------

  @Override
  protected void onPause() {
    if (storyTts != null) storyTts.onPause();
    if (webView != null) {
      // Cookies are written to storage before the WebView pauses, so they outlast the process if
      // it is killed.
      CookieManager.getInstance().flush();
      webView.onPause();
    }
    if (phonePair != null) phonePair.onPause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Set after super.onResume; fallbackBack only exits once this is true.
    started = true;
    if (webView != null) {
      webView.onResume();
      // Don't steal focus from the pairing overlay's input.
      if (tvPair == null || !tvPair.isOverlayVisible()) webView.requestFocus();
    }
    if (phonePair != null) phonePair.onResume();
    if (updates != null) updates.onResume();
    // TV hides the system bars again on every resume.
    if (isTv) {
      hideSystemBars(getWindow().getDecorView());
      syncBackCallback();
    }
    syncBackCallback();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results go to both controllers; which one acts on a given request code is up to them.
    if (phonePair != null) phonePair.onActivityResult(requestCode, resultCode, data);
    if (updates != null) updates.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    // Dependents go first and the WebView is destroyed last, since phone pairing and TTS were
    // given access to it and the fullscreen view belongs to it.
    if (updates != null) { updates.onDestroy(); updates = null; }
    if (customView != null) hideCustomView();
    if (apkShareServer != null) apkShareServer.stop();
    if (tvPair != null) { tvPair.onDestroy(); tvPair = null; }
    if (phonePair != null) { phonePair.onDestroy(); phonePair = null; }
    unregisterBackCallback();
    if (storyTts != null) { storyTts.shutdown(); storyTts = null; }
    if (webView != null) { webView.destroy(); webView = null; }
    super.onDestroy();
  }

  // ---- Fullscreen video ----------------------------------------------------

  private class AppChromeClient extends WebChromeClient {
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      // A second show while one is up is refused by hiding the new view at once.
      if (customView != null) { callback.onCustomViewHidden(); return; }
      customView = view;
      customViewCallback = callback;
      if (webView != null) webView.setVisibility(View.GONE);
      fullscreen.setVisibility(View.VISIBLE);
      fullscreen.addView(view, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      // Padding is dropped so the video fills the screen; the insets listener also keeps it at
      // zero while customView is set.
      if (webViewContainer != null) webViewContainer.setPadding(0, 0, 0, 0);
      hideSystemBars(getWindow().getDecorView());
      // Back now has fullscreen to leave, even on a phone's first page.
      syncBackCallback();
    }
    @Override
    public void onHideCustomView() { hideCustomView(); }
  }

  private void hideCustomView() {
    // Returns when nothing is shown, so calls from both back handling and onHideCustomView do
    // nothing after the first.
    if (customView == null) return;
    fullscreen.removeView(customView);
    fullscreen.setVisibility(View.GONE);
    customView = null;
    if (customViewCallback != null) {
      customViewCallback.onCustomViewHidden();
      customViewCallback = null;
    }
    if (webView != null) {
      webView.setVisibility(View.VISIBLE);
      webView.requestFocus();
    }
    // TV keeps its bars hidden; phones get them back.
    if (isTv) hideSystemBars(getWindow().getDecorView());
    else showSystemBars();
    // Reapplies insets so the phone padding returns now that customView is null.
    applyContentInsets();
    syncBackCallback();
  }

  // ---- Store / share hooks -------------------------------------------------

  private void injectStoreHooks(WebView view) {
    // Runs on each page start and finish, and for TV payment URLs from handleUri. Store hooks go
    // to any page, pair hooks only to trusted app pages, share hooks only there and only on
    // phones; an empty store script skips the other two as well.
    if (view == null || storeHooksJs == null || storeHooksJs.isEmpty()) return;
    view.evaluateJavascript(storeHooksJs, null);
    // Pair hooks only go into trusted app pages.
    if (pairHooksJs != null && !pairHooksJs.isEmpty() && isTrustedUrl(currentUrl)) {
      view.evaluateJavascript(pairHooksJs, null);
    }
    if (!isTv && shareHooksJs != null && !shareHooksJs.isEmpty()
        && isTrustedUrl(currentUrl)) {
      view.evaluateJavascript(shareHooksJs, null);
    }
  }

  // ---- Pairing -------------------------------------------------------------

  /** Build the phone/TV pairing controller and expose window.ZalvoViaPair.
      A pairing problem must never take the app down, so any failure simply
      leaves pairing unavailable. */
  private void setupPairing() {
    try {
      if (isTv) {
        // The TV controller draws over the root layout and gets hooks to pause page media and to
        // give focus back to the WebView.
        tvPair = new TvPairController(this,
            findViewById(R.id.root), VERSION, new TvPairController.Host() {
              @Override
              public void pauseMainMedia() {
                // Pauses every video and audio element on the page, ignoring errors per element
                // and overall.
                if (webView != null) webView.evaluateJavascript(
                    "(function(){try{document.querySelectorAll('video,audio')"
                        + ".forEach(function(m){try{m.pause()}catch(e){}})}catch(e){}})()", null);
              }
              @Override
              public void restoreMainFocus() {
                if (webView != null) webView.requestFocus();
              }
            });
        webView.addJavascriptInterface(new TvPairBridge(), "ZalvoViaPair");
        tvPair.onCreate();
      } else {
        // The phone controller gets a trust test for the page currently shown.
        phonePair = new PhonePairController(this, webView, new PhonePairController.PageGuard() {
          @Override public boolean isTrustedPage() { return isTrustedUrl(currentUrl); }
        });
        webView.addJavascriptInterface(phonePair.bridge(), "ZalvoViaPair");
        phonePair.onCreate();
      }
    } catch (Throwable t) {
      // Keep the Activity alive without pairing.
      tvPair = null; phonePair = null;
    }
  }

  /** A zalvovia: link pairs the phone; TV ignores it. */
  private void handlePairLink(Uri uri) {
    if (isTv) return;
    // If pairing setup failed the link is dropped.
    if (phonePair != null && uri != null) phonePair.pairFromUri(uri.toString());
  }

  private final class TvPairBridge {
    @JavascriptInterface
    public void openTvPairing() {
      // Bridge calls arrive off the UI thread, so the trust check reads the volatile currentUrl
      // here and the screen is opened via runOnUiThread.
      if (!isTrustedUrl(currentUrl)) return;
      runOnUiThread(new Runnable() { public void run() {
        if (tvPair != null) tvPair.openPairScreen();
      }});
    }
  }

  private boolean isTrustedUrl(final String raw) {
    if (raw == null || raw.isEmpty()) return false;
    try {
      Uri u = Uri.parse(raw);
      return "https".equalsIgnoreCase(u.getScheme()) && isAppHost(u);
    } catch (Exception e) {
      return false;
    }
  }

  // ---- Navigation policy ---------------------------------------------------

  /** Returns true if the activity has consumed the URL (don't let the WebView
      load it). */
  private boolean handleUri(Uri uri) {
    if (uri == null) return false;
    String scheme = uri.getScheme();
    if (scheme == null) return false;
    // Schemes are compared in lower case.
    scheme = scheme.toLowerCase();
    if (scheme.equals("http") || scheme.equals("https")) {
      // The payment check comes before the app-host check, so a payment URL is handled here even
      // on an app host.
      if (isPaymentUrl(uri)) {
        // TV keeps payment pages in the WebView and re-runs the store hooks.
        if (!isTv) {
          openExternal(uri);
        } else {
          injectStoreHooks(webView);
        }
        return true;
      }
      // App hosts load in the WebView.
      if (isAppHost(uri)) return false;
      // Known CDN and video hosts stay in the WebView; other hosts open externally.
      if (shouldStayInApp(uri)) return false;
      // Other web hosts go to whatever app handles ACTION_VIEW; if none exists the link is dropped
      // but still reported as consumed.
      try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
      return true;
    }
    // Mail, phone, SMS and map links go to system handlers and never load in the page.
    if (scheme.equals("mailto") || scheme.equals("tel")
        || scheme.equals("sms") || scheme.equals("geo")) {
      try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
      return true;
    }
    // Other schemes return false, leaving the WebView to load them itself.
    return false;
  }

  /** Open outside the WebView: the browser selector first, then the first
      handler from another app, then a chooser. */
  private void openExternal(Uri u) {
    if (u == null) return;
    // The URL is first rewritten by UrlSupport.forExternalBrowser; every attempt below opens that
    // form.
    Uri external = UrlSupport.forExternalBrowser(u);
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, external);
      i.addCategory(Intent.CATEGORY_BROWSABLE);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Intent selector = new Intent(Intent.ACTION_MAIN);
      selector.addCategory(Intent.CATEGORY_APP_BROWSER);
      // The selector limits the match to apps in the browser category while the intent still
      // carries the URL.
      i.setSelector(selector);
      startActivity(i);
      return;
    } catch (Exception ignored) {
    }
    try {
      Intent base = new Intent(Intent.ACTION_VIEW, external);
      base.addCategory(Intent.CATEGORY_BROWSABLE);
      PackageManager pm = getPackageManager();
      List<ResolveInfo> browsers = pm.queryIntentActivities(base, 0);
      if (browsers != null) {
        for (ResolveInfo ri : browsers) {
          // Handlers from this app's own package are skipped, so the link leaves the app.
          if (ri.activityInfo == null
              || getPackageName().equals(ri.activityInfo.packageName)) continue;
          Intent direct = new Intent(Intent.ACTION_VIEW, external);
          direct.addCategory(Intent.CATEGORY_BROWSABLE);
          direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          direct.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
          startActivity(direct);
          return;
        }
      }
    } catch (Exception ignored) {
    }
    try {
      Intent plain = new Intent(Intent.ACTION_VIEW, external);
      plain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Last resort: a chooser over any handler of the plain intent; failures are ignored.
      startActivity(Intent.createChooser(plain, "Open"));
    } catch (Exception ignored) {
    }
  }

  /** Build and launch the native Android share intent for one canonical
      link. The Web page supplies intent text/subject only. */
  private void openShareSheet(final String title, final String text,
      final String url) {
    // The page's URL must have a canonical form; otherwise the user sees a toast and nothing is
    // shared.
    final String canonicalUrl = ShareUrls.canonicalOrNull(url);
    if (canonicalUrl == null) {
      Toast.makeText(this, "This item can’t be shared.", Toast.LENGTH_SHORT).show();
      return;
    }
    String cleanTitle = title == null ? "" : title.trim();
    // The subject is trimmed and cut to its first 200 characters.
    if (cleanTitle.length() > 200) cleanTitle = cleanTitle.substring(0, 200);
    String body = text == null ? "" : text.trim();
    // Body rules: empty text becomes the link alone, text such as "Watch this" becomes "Watch
    // this" plus a newline and the link, and text already holding the link is kept as is.
    if (body.isEmpty()) body = canonicalUrl;
    else if (!body.contains(canonicalUrl)) body += "\n" + canonicalUrl;
    // A body over 4000 characters after the link is added is replaced by the link alone.
    if (body.length() > 4000) body = canonicalUrl;
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("text/plain");
    if (!cleanTitle.isEmpty()) i.putExtra(Intent.EXTRA_SUBJECT, cleanTitle);
    i.putExtra(Intent.EXTRA_TEXT, body);
    try {
      startActivity(Intent.createChooser(i, "Share"));
    } catch (Exception e) {
      // No share sheet available: copy the link instead.
      copyShareLink(canonicalUrl, true);
    }
  }

  private void copyShareLink(final String url, final boolean announce) {
    // The link is made canonical again here, so the clipboard never gets the page's raw URL;
    // announce controls whether any toast is shown.
    String clean = ShareUrls.canonicalOrNull(url);
    if (clean == null) {
      if (announce) Toast.makeText(this, "This item can’t be shared.", Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      ClipboardManager cm =
          (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      if (cm != null) {
        cm.setPrimaryClip(ClipData.newPlainText("Link", clean));
        if (announce) Toast.makeText(this, "Link copied.", Toast.LENGTH_SHORT).show();
        return;
      }
    } catch (Exception ignored) {
    }
    // Reached when the clipboard service is missing or the copy throws.
    if (announce) Toast.makeText(this, "Could not copy the link.", Toast.LENGTH_SHORT).show();
  }

  private boolean isPaymentUrl(Uri uri) {
    return UrlSupport.isPaymentUrl(uri);
  }

  private boolean isAppHost(Uri uri) {
    // Exact, case-insensitive match on three hosts; the scheme is not checked here, so
    // isTrustedUrl and openSubscribeUrl check https themselves.
    String host = uri.getHost();
    if (host == null) return false;
    host = host.toLowerCase();
    return host.equals("mainsite.example")
        || host.equals("www.mainsite.example")
        || host.equals("history.mainsite.example");
  }

  private boolean shouldStayInApp(Uri uri) {
    // Each suffix starts with a dot, so it matches only with a subdomain in front; the last entry
    // is an exact host match.
    String host = uri.getHost();
    if (host == null) return false;
    host = host.toLowerCase();
    return host.endsWith(".b-cdn.net")
        || host.endsWith(".bunnycdn.com")
        || host.endsWith(".googleapis.com")
        || host.endsWith(".gstatic.com")
        || host.endsWith(".youtube.com")
        || host.endsWith(".ytimg.com")
        || host.equals("youtu.be");
  }

  private String withAppFlag(String url) {
    return UrlSupport.withAppFlag(url, isTv);
  }

  // ---- Platform detection --------------------------------------------------

  private boolean isTelevision() {
    // TV if the UI mode says television, or else if the package manager reports either of two TV
    // hardware features; false when neither check applies.
    UiModeManager ui = (UiModeManager) getSystemService(UI_MODE_SERVICE);
    if (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
      return true;
    }
    PackageManager pm = getPackageManager();
    if (pm != null) {
      if (pm.hasSystemFeature("amazon.hardware.fire_tv")) return true;
      if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true;
    }
    return false;
  }

  // ---- Insets and chrome ---------------------------------------------------

  private void setupEdgeToEdge(Window w) {
    // Both bars use the dark bar color; on phones the light bar appearance is
    // cleared so icons and buttons are drawn light.
    w.setStatusBarColor(BAR_COLOR);
    w.setNavigationBarColor(BAR_COLOR);
    // On API 30 and later the decor stops fitting system windows; below that, layout flags let
    // content extend behind the bars. Either way applyContentInsets pads the container back clear
    // of them.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      w.setDecorFitsSystemWindows(false);
      android.view.WindowInsetsController c = w.getInsetsController();
      if (c != null) {
        if (!isTv) {
          c.setSystemBarsAppearance(0,
              android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
              | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
      }
    } else {
      w.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
    // TV keeps the screen on and hides both bars.
    if (isTv) {
      w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      hideSystemBars(w.getDecorView());
    }
  }

  /** Keep the WebView in the actual safe area on phones; TV and fullscreen
      video use zero padding. */
  private void applyContentInsets() {
    if (webView == null || webViewContainer == null) return;
    View root = findViewById(R.id.root);
    // The bar color on the root shows through the container padding behind the bars.
    if (root != null) root.setBackgroundColor(BAR_COLOR);
    webView.setPadding(0, 0, 0, 0);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      webViewContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        @Override public android.view.WindowInsets onApplyWindowInsets(View v,
            android.view.WindowInsets insets) {
          // The listener reads isTv and customView each time it runs, so a later
          // requestApplyInsets switches between padded and unpadded layout.
          if (isTv || customView != null) {
            v.setPadding(0, 0, 0, 0);
            return android.view.WindowInsets.CONSUMED;
          }
          // The keyboard inset is included, so the page's bottom edge sits above the on-screen
          // keyboard while it is open.
          Insets in = insets.getInsets(
              android.view.WindowInsets.Type.systemBars()
              | android.view.WindowInsets.Type.displayCutout()
              | android.view.WindowInsets.Type.ime());
          v.setPadding(in.left, in.top, in.right, in.bottom);
          return android.view.WindowInsets.CONSUMED;
        }
      });
    } else {
      webViewContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        @Override @SuppressWarnings("deprecation") public android.view.WindowInsets onApplyWindowInsets(
            View v, android.view.WindowInsets insets) {
          if (isTv || customView != null) {
            v.setPadding(0, 0, 0, 0);
            return insets;
          }
          // Below API 30 the top padding is the larger of the window inset and, on API 28 and
          // later, the cutout's safe inset: a 63 px bar under an 80 px cutout gives 80.
          int top = insets.getSystemWindowInsetTop();
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
              && insets.getDisplayCutout() != null) {
            top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
          }
          v.setPadding(insets.getSystemWindowInsetLeft(), top,
              insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
          return insets.consumeSystemWindowInsets();
        }
      });
    }
    // Makes the listener run now instead of waiting for the next insets change.
    webViewContainer.requestApplyInsets();
  }

  /**
   * The bars hide and come back only briefly on a swipe; below API 30 immersive sticky flags do
   * the same, and decor is used only there.
   */
  private void hideSystemBars(View decor) {
    if (decor == null) return;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      android.view.WindowInsetsController c = getWindow().getInsetsController();
      if (c != null) {
        c.hide(android.view.WindowInsets.Type.statusBars()
            | android.view.WindowInsets.Type.navigationBars());
        c.setSystemBarsBehavior(
            android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
      getWindow().setDecorFitsSystemWindows(false);
    } else {
      decor.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
  }

  /**
   * On API 30 and later the light appearance is also cleared so bar icons stay light on the dark
   * bar color; older versions keep the layout flags so content still extends under the visible
   * bars.
   */
  private void showSystemBars() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      android.view.WindowInsetsController c = getWindow().getInsetsController();
      if (c != null) {
        c.show(android.view.WindowInsets.Type.statusBars()
            | android.view.WindowInsets.Type.navigationBars());
        c.setSystemBarsAppearance(0,
            android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
      }
    } else {
      View decor = getWindow().getDecorView();
      if (decor != null) {
        decor.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      }
    }
  }

  // ---- Asset loading -------------------------------------------------------

  private String readAsset(String name) {
    // Reads the whole asset as UTF-8 line by line, ending each line with a newline; any failure,
    // such as a missing asset, returns an empty string.
    try (InputStream is = getAssets().open(name);
         BufferedReader rd = new BufferedReader(
             new InputStreamReader(is, StandardCharsets.UTF_8))) {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = rd.readLine()) != null) sb.append(line).append('\n');
      return sb.toString();
    } catch (Exception e) {
      return "";
    }
  }

  private static boolean isTvMediaKey(int keyCode) {
    // Five keys count; HEADSETHOOK is treated as play/pause toggle by handleTvMediaKey.
    return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
        || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
        || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
        || keyCode == KeyEvent.KEYCODE_MEDIA_STOP;
  }

  // ---- ZalvoViaNative JS bridge (phone Send to TV + share/copy) ---------

  private final class ZalvoViaNative {
    /**
     * Calls arrive on a WebView background thread, so methods that touch the UI post their work
     * with runOnUiThread.
     */
    @JavascriptInterface
    public boolean isTvDevice() { return isTv; }

    /** App/update state as JSON for the page. */
    @JavascriptInterface
    public String getAppVersion() {
      // Version and update state as JSON from the update controller, or an empty object when there
      // is none.
      if (updates != null) return updates.versionJson();
      // No update controller yet.
      return "{}";
    }

    /** Trusted pages can ask native to run an update check. */
    @JavascriptInterface
    public void checkForUpdates() {
      // The trust check runs on the calling thread; the check itself runs later on the UI thread.
      if (!isTrustedUrl(currentUrl)) return;
      runOnUiThread(new Runnable() { public void run() {
        if (updates != null) updates.checkNow();
      }});
    }

    @JavascriptInterface
    public void openSubscribe() {
      // Same as passing the signup URL explicitly, so TV builds do nothing here either.
      openSubscribeUrl(SUBSCRIBE_URL);
    }

    /** Phone only. Opens the given URL in the external browser; anything that
        is not an HTTPS app-host URL is replaced by the signup page. */
    @JavascriptInterface
    public void openSubscribeUrl(final String rawUrl) {
      if (isTv) return;
      runOnUiThread(new Runnable() { public void run() {
        Uri u = Uri.parse(rawUrl == null || rawUrl.length() == 0 ? SUBSCRIBE_URL : rawUrl);
        if (!isAppHost(u) || !"https".equalsIgnoreCase(u.getScheme())) {
          u = Uri.parse(SUBSCRIBE_URL);
        }
        openExternal(u);
      }});
    }

    @JavascriptInterface
    public String startSendToTv() {
      // TV builds get a fixed JSON error instead of starting the server.
      if (isTv) return "{\"ok\":false,\"error\":\"Use this from a phone on the same Wi-Fi as the TV.\"}";
      // Like the other bridge actions, only a trusted app page may open the server on the network.
      if (!isTrustedUrl(currentUrl)) return "{\"ok\":false,\"error\":\"Send to TV isn't available on this page.\"}";
      try {
        runOnUiThread(new Runnable() { public void run() {
          // The screen stays on while sending; stopSendToTv clears the flag on phones.
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }});
      } catch (Exception ignored) {}
      // The page gets whatever JSON string the server's start returns.
      return apkShareServer.start();
    }

    /** Phone only. Open the native share target; page text/subject are labels
        and the shared URL is the canonical form of the given one. */
    @JavascriptInterface
    public void share(final String title, final String text, final String url) {
      // Phone only, and only for trusted pages; the share sheet opens on the UI thread.
      if (isTv || !isTrustedUrl(currentUrl)) return;
      runOnUiThread(new Runnable() { public void run() {
        openShareSheet(title, text, url);
      }});
    }

    /** Phone only: copy the canonical link to the clipboard. */
    @JavascriptInterface
    public void copyLink(final String url) {
      if (isTv || !isTrustedUrl(currentUrl)) return;
      runOnUiThread(new Runnable() { public void run() {
        copyShareLink(url, true);
      }});
    }

    @JavascriptInterface
    public void stopSendToTv() {
      // Unlike start, stopping works on any build and without a trust check.
      if (apkShareServer != null) apkShareServer.stop();
      try {
        runOnUiThread(new Runnable() { public void run() {
          if (!isTv) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }});
      } catch (Exception ignored) {}
    }
  }

  // ---- WebView clients ----------------------------------------------------

  private class AppWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Both overloads route through handleUri; returning true keeps the WebView from loading the
      // URL.
      return handleUri(request.getUrl());
    }
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return handleUri(Uri.parse(url));
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // currentUrl moves to the new page before the hooks run, so their trust checks see the page
      // that is loading.
      currentUrl = url == null ? "" : url;
      injectStoreHooks(view);
    }
    @Override
    public void onPageFinished(WebView view, String url) {
      // Hooks are injected at finish as well as start, and the back callback is resynced since
      // history may have grown.
      injectStoreHooks(view);
      syncBackCallback();
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      super.doUpdateVisitedHistory(view, url, isReload);
      // In-page history changes also move currentUrl, keeping trust checks and the back callback
      // in step with the URL shown.
      currentUrl = url == null ? "" : url;
      syncBackCallback();
    }
  }
}
