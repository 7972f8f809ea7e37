package org.zalvovia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.htmlunit.BrowserVersion;
import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.html.HtmlPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: the page in the app's WebView, run by HtmlUnit on a thread of its own as a
 * WebView's page runs. The bridges that the app added are window objects whose
 * {@code @JavascriptInterface} methods call the app's own objects (carried over HtmlUnit's
 * prompt); each link the page follows is first offered to the app's WebViewClient; the scripts
 * that the app evaluates at page start run while the document is still loading, and the later
 * ones in the loaded page. Tests that use it add {@code @Config(shadows = PageBrowser.Web.class)}.
 */
public final class PageBrowser {
    private static final String[] BRIDGES = {"ZalvoViaNative", "ZalvoViaPair", "ZalvoViaTts"};
    private static PageBrowser shown;

    /** Hands each script that the app evaluates to the page shown. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            if (shown != null && shown.web == realView) shown.evaluate(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private final WebView web;
    private final WebClient client = new WebClient(BrowserVersion.CHROME);
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private StringBuilder starting;
    private HtmlPage page;

    public PageBrowser(MainActivity activity) {
        web = activity.findViewById(R.id.webview);
        shown = this;
        client.setPromptHandler((p, message, value) -> call(message));
        client.setWebConnection(new WebConnection() {
            @Override
            public WebResponse getResponse(WebRequest request) {
                String url = request.getUrl().toString();
                onMain(() -> app().shouldOverrideUrlLoading(web, url));
                return new WebResponse(new WebResponseData(new byte[0], 204, "No Content",
                        List.of()), request, 0);
            }

            @Override
            public void close() {
            }
        });
    }

    private WebViewClient app() {
        return shadowOf(web).getWebViewClient();
    }

    /** Shows the page at url; the page-start scripts run when only its head is there. */
    public void load(String url, String head, String body) throws Exception {
        starting = new StringBuilder(bridges());
        app().onPageStarted(web, url, null);
        String html = "<!DOCTYPE html><html><head>" + head + "<script>" + starting
                + "</script></head><body>" + body + "</body></html>";
        starting = null;
        await(thread.submit(() -> page = (HtmlPage) client.loadWebResponseInto(
                new StringWebResponse(html, new URL(url)), client.getCurrentWindow())));
        app().onPageFinished(web, url);
        run("0");
    }

    /** Runs a script in the page, as the page's own code would, and gives its result. */
    public Object run(String script) throws Exception {
        return await(thread.submit(() -> page.executeJavaScript(script).getJavaScriptResult()));
    }

    private void evaluate(String script) {
        if (starting != null) starting.append(script).append("\n;\n");
        else thread.submit(() -> page == null ? null : page.executeJavaScript(script));
    }

    /** The window objects for the app's bridges; each method call goes to call() below. */
    private String bridges() {
        StringBuilder js = new StringBuilder("function __scCall(o,m,a){var r=prompt(JSON.stringify("
                + "{o:o,m:m,a:[].slice.call(a)}));return r===null?undefined:JSON.parse(r).v;}\n");
        for (String name : BRIDGES) {
            Object bridge = shadowOf(web).getJavascriptInterface(name);
            if (bridge == null) continue;
            js.append("window.").append(name).append("={");
            for (Method m : bridge.getClass().getMethods()) {
                if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
                js.append(m.getName()).append(":function(){return __scCall('").append(name)
                        .append("','").append(m.getName()).append("',arguments);},");
            }
            js.append("};\n");
        }
        return js.toString();
    }

    /** One bridge call, on the page's thread as a WebView makes it: {o, m, a} to the method. */
    private String call(String message) {
        try {
            return invoke(new JSONObject(message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String invoke(JSONObject c) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface(c.getString("o"));
        JSONArray a = c.getJSONArray("a");
        for (Method m : bridge.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(c.getString("m")) || types.length != a.length()) continue;
            Object[] in = new Object[types.length];
            for (int i = 0; i < in.length; i++) {
                Object v = a.get(i);
                in[i] = types[i] == boolean.class ? (Object) a.getBoolean(i)
                        : types[i] == int.class ? (Object) a.getInt(i)
                        : v == JSONObject.NULL ? null : String.valueOf(v);
            }
            Object out = m.invoke(bridge, in);
            return out == null ? null : new JSONObject().put("v", out).toString();
        }
        throw new IllegalArgumentException("no bridge method for " + c);
    }

    private static <T> T onMain(Callable<T> job) {
        FutureTask<T> task = new FutureTask<T>(job);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the page's thread, running the app's main thread meanwhile. */
    private static <T> T await(Future<T> done) throws Exception {
        while (!done.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.get();
    }
}
