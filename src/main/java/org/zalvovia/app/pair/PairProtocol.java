package org.zalvovia.app.pair;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure protocol helpers for the Phone Remote companion: pairing URIs,
 * LAN address checks and strict normalization of incoming commands.
 */
public final class PairProtocol {
    public static final String PATH_CMD = "/sc/v1/cmd";
    public static final String PATH_EVENTS = "/sc/v1/events";
    public static final String PATH_INFO = "/sc/v1/info";
    public static final String PATH_PAIR = "/sc/v1/pair";
    public static final String PATH_STATE = "/sc/v1/state";
    public static final String PATH_UNPAIR = "/sc/v1/unpair";
    public static final String SERVICE_TYPE = "_zalvovia._tcp.";
    public static final int VERSION = 1;
    public static final int[] PREFERRED_PORTS = { 47820, 47821, 47822, 47823 };

    private static final SecureRandom RNG = new SecureRandom();

    private PairProtocol() {}

    /* ---- LAN addressing: IPv4 and IPv6 ----
       Loopback and link-local addresses count as LAN, as do IPv4
       site-local (RFC1918) addresses and IPv6 ULA (fc00::/7). */
    public static boolean isLanAddress(java.net.InetAddress a) {
        if (a == null) return false;
        if (a.isLoopbackAddress() || a.isLinkLocalAddress()) return true;
        if (a instanceof java.net.Inet4Address) {
            return a.isSiteLocalAddress();
        }
        if (a instanceof java.net.Inet6Address) {
            byte[] b = a.getAddress();
            return (b[0] & 0xFE) == 0xFC; /* fc00::/7 ULA */
        }
        return false;
    }

    /** Parse a literal dotted-quad into an address, or null. No name
     *  resolution. */
    public static java.net.InetAddress parseIpv4Literal(String s) {
        if (s == null || !s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return null;
        String[] p = s.split("\\.");
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            int v = Integer.parseInt(p[i]);
            if (v > 255) return null;
            b[i] = (byte) v;
        }
        try {
            return java.net.InetAddress.getByAddress(b);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isLanIpv4Literal(String s) {
        InetAddress address = parseIpv4Literal(s);
        return address != null && isLanAddress(address);
    }

    public static String buildPairUri(String host, int port, String code, String key, String id, String name) {
        return "zalvovia://pair?v=1&host=" + enc(host) + "&port=" + port + "&code=" + enc(code)
                + "&key=" + enc(key) + "&id=" + enc(id) + "&name=" + enc(name);
    }

    /** Parse a pair URI, or null if it isn't a valid one. */
    public static PairUri parsePairUri(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        String prefix = "zalvovia://pair?";
        if (!s.regionMatches(true, 0, prefix, 0, prefix.length()) || s.length() > 1024) return null;
        Map<String, String> params = new HashMap<>();
        for (String part : s.substring(prefix.length()).split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            try {
                params.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                return null;
            }
        }
        String host = params.get("host");
        if (!isLanIpv4Literal(host)) return null;
        int port;
        try {
            port = Integer.parseInt(params.get("port"));
            if (port < 1 || port > 65535) return null;
        } catch (Exception e) {
            return null;
        }
        String code = params.get("code");
        String key = params.get("key");
        if (!isValidCode(code) && !isValidKey(key)) return null;
        return new PairUri(host, port, isValidCode(code) ? code : null, isValidKey(key) ? key : null,
                clip(params.get("id"), 64), cleanName(params.get("name"), "Short Creek TV"));
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return "";
        }
    }

    public static final String[] COMMANDS = {
        "show", "play", "pause", "resume", "toggle", "stop",
        "next", "prev", "scroll", "close", "ping", "view", "media"
    };
    public static final String[] VIEWS = { "web", "reader" };
    public static final String[] KINDS = { "story", "year", "person", "photo", "page" };
    public static final String[] BLOCK_TYPES = { "h", "p", "q", "li", "img" };
    public static final String URI_SCHEME = "zalvovia";
    public static final String URI_HOST = "pair";
    public static final String APP_ID = "zalvovia";

    public static final int MAX_BODY_BYTES = 512 * 1024;
    public static final int MAX_TEXT_CHARS = 120000;
    public static final int MAX_BLOCKS = 800;
    public static final int MAX_FIELD_CHARS = 2000;
    public static final int MAX_URL_CHARS = 4096;
    public static final int MAX_ANCHOR_INDEX = 20000;
    public static final double MAX_MEDIA_SECONDS = 86400.0;
    public static final int MAX_MEDIA_INDEX = 500;

    public static final String[] MEDIA_ACTIONS = { "play", "pause", "seek", "stop" };

    public static final String[] CITY_HOSTS = {
        "hildale.gov", "tocc.us", "hccfd.org", "washco.utah.gov", "mohave.gov",
        "washk12.org", "ccschools.community.diligentoneplatform.com", "broadcastify.com",
        "youtube.com", "youtu.be", "youtube-nocookie.com", "ytimg.com", "googlevideo.com"
    };

    public static String newCode() {
        int n = RNG.nextInt(10000);
        return String.format(Locale.US, "%04d", n);
    }

    public static boolean isValidCode(String code) {
        return code != null && code.matches("\\d{4}");
    }

    /* The pairing key: 16 hex characters (64 bits). */
    public static String newKey() {
        return newToken().substring(0, 16);
    }

    public static boolean isValidKey(String key) {
        return key != null && key.matches("[0-9a-f]{16}");
    }

    public static String newToken() {
        byte[] b = new byte[16];
        RNG.nextBytes(b);
        StringBuilder sb = new StringBuilder(32);
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
        return sb.toString();
    }

    /* Constant-time equality for tokens. */
    public static boolean safeEquals(String a, String b) {
        if (a == null || b == null) return false;
        return java.security.MessageDigest.isEqual(
                a.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                b.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Returns {host, port} for a typed LAN IPv4 address, or null. */
    public static String[] parseManualAddress(String value) {
        if (value == null) return null;
        String s = value.trim().toLowerCase(Locale.US);
        if (s.startsWith("http://")) s = s.substring(7);
        int slash = s.indexOf('/');
        if (slash >= 0) s = s.substring(0, slash);

        int port = PREFERRED_PORTS[0];
        int colon = s.lastIndexOf(':');
        if (colon >= 0) {
            String p = s.substring(colon + 1);
            try {
                port = Integer.parseInt(p);
            } catch (NumberFormatException e) {
                return null;
            }
            s = s.substring(0, colon);
        }

        if (port < 1 || port > 65535) return null;
        if (!isLanIpv4Literal(s)) return null;
        return new String[] { s, String.valueOf(port) };
    }

    public static String sanitizeUrl(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.length() > MAX_URL_CHARS) return "";
        String lower = s.toLowerCase(Locale.US);
        if (!(lower.startsWith("https://") || lower.startsWith("http://"))) return "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '"' || c == '<' || c == '>' || c == '\\' || c == '`') return "";
        }
        return s;
    }

    public static String clip(String s, int max) {
        if (s == null) return "";
        String out = s.replace('\u0000', ' ').trim();
        if (out.length() > max) out = out.substring(0, max);
        return out;
    }

    public static boolean contains(String[] arr, String value) {
        if (value == null) return false;
        for (String s : arr) if (s.equals(value)) return true;
        return false;
    }

    /* Lowercase alphanumerics only, at most 32 characters. */
    public static String fingerprint(String s) {
        if (s == null) return "";
        String out = s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "");
        return out.length() > 32 ? out.substring(0, 32) : out;
    }

    /* Exact fingerprint match first, then a prefix match when the shorter
       side has at least 12 characters. */
    public static int findSpeakIndex(List<String> list, String from) {
        String want = fingerprint(from);
        if (want.isEmpty() || list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (fingerprint(list.get(i)).equals(want)) return i;
        }
        for (int i = 0; i < list.size(); i++) {
            String have = fingerprint(list.get(i));
            if ((want.length() >= 12 && have.startsWith(want))
                    || (have.length() >= 12 && want.startsWith(have))) return i;
        }
        return -1;
    }

    /** Exact match against the site's own hosts. */
    public static boolean isZalvoViaHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.US);
        return h.equals("archive.example")
            || h.equals("www.archive.example")
            || h.equals("history.archive.example");
    }

    /* Exact host or real subdomain only, so the dot boundary is required. */
    public static boolean isCityHost(String host) {
        if (host == null || host.isEmpty()) return false;
        String h = host.toLowerCase(Locale.US);
        for (String c : CITY_HOSTS) {
            if (h.equals(c) || h.endsWith("." + c)) return true;
        }
        return false;
    }

    /* Scroll anchor: an element id, a text fingerprint and/or a block index,
       plus a fraction clamped to [0, 1]. */
    public static JSONObject normalizeAnchor(JSONObject anchor) throws JSONException {
        if (anchor == null) return null;
        JSONObject out = new JSONObject();
        String id = anchor.optString("id", "");
        if (id.matches("[A-Za-z0-9_:.\\-]{1,80}")) out.put("id", id);
        String text = anchor.optString("text", "");
        text = text.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        if (text.length() > 32) text = text.substring(0, 32);
        if (!text.isEmpty()) out.put("text", text);
        if (anchor.has("idx")) {
            int idx = anchor.optInt("idx", -1);
            if (idx >= 0 && idx <= MAX_ANCHOR_INDEX) out.put("idx", idx);
        }
        double frac = anchor.optDouble("frac", 0);
        if (Double.isNaN(frac) || Double.isInfinite(frac)) frac = 0;
        out.put("frac", Math.max(0, Math.min(1, frac)));
        if (!out.has("id") && !out.has("text") && !out.has("idx")) return null;
        return out;
    }

    public static JSONObject normalizeCommand(JSONObject obj) {
        if (obj == null) throw new IllegalArgumentException("missing command");
        String type = obj.optString("type", "");
        if (!contains(COMMANDS, type)) throw new IllegalArgumentException("unknown command");
        JSONObject out = new JSONObject();
        try {
            out.put("type", type);
            if ("show".equals(type)) {
                out.put("item", normalizeItem(obj.optJSONObject("item")));
                out.put("autoplay", obj.optBoolean("autoplay", false));
                String view = obj.optString("view", "");
                if (contains(VIEWS, view)) out.put("view", view);
            } else if ("view".equals(type)) {
                String view = obj.optString("view", "web");
                out.put("view", contains(VIEWS, view) ? view : "web");
            } else if ("scroll".equals(type)) {
                double ratio = obj.optDouble("ratio", 0);
                if (Double.isNaN(ratio)) ratio = 0;
                out.put("ratio", Math.max(0.0, Math.min(1.0, ratio)));
                String edge = obj.optString("edge", "");
                if ("top".equals(edge) || "bottom".equals(edge)) out.put("edge", edge);
                JSONObject anchor = normalizeAnchor(obj.optJSONObject("anchor"));
                if (anchor != null) out.put("anchor", anchor);
            } else if ("media".equals(type)) {
                String a = obj.optString("action", "");
                if (!contains(MEDIA_ACTIONS, a)) throw new IllegalArgumentException("bad media action");
                out.put("action", a);
                out.put("kind", "video".equals(obj.optString("kind", "audio")) ? "video" : "audio");
                int idx = obj.optInt("idx", -1);
                if (idx >= 0 && idx <= MAX_MEDIA_INDEX) out.put("idx", idx);
                String src = sanitizeUrl(obj.optString("src", ""));
                if (!src.isEmpty()) out.put("src", src);
                double t = obj.optDouble("time", 0);
                if (Double.isNaN(t) || Double.isInfinite(t) || t < 0) t = 0;
                out.put("time", Math.min(t, MAX_MEDIA_SECONDS));
                String title = clip(obj.optString("title", ""), 200);
                if (!title.isEmpty()) out.put("title", title);
                String from = fingerprint(obj.optString("from", ""));
                if (!from.isEmpty()) out.put("from", from);
            } else if ("play".equals(type)) {
                String mode = obj.optString("mode", "auto");
                out.put("mode", ("tts".equals(mode) || "audio".equals(mode)) ? mode : "auto");
                if (obj.has("index")) out.put("index", Math.max(0, obj.optInt("index", 0)));
                /* Fingerprint of the block the phone saw, so the TV can
                   resolve it against what it renders now. */
                String from = fingerprint(obj.optString("from", ""));
                if (!from.isEmpty()) out.put("from", from);
            }
            return out;
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad command");
        }
    }

    static JSONObject normalizeItem(JSONObject item) throws JSONException {
        if (item == null) throw new IllegalArgumentException("missing item");
        JSONObject out = new JSONObject();
        String kind = item.optString("kind", "page");
        out.put("kind", contains(KINDS, kind) ? kind : "page");
        out.put("url", sanitizeUrl(item.optString("url", "")));
        out.put("title", clip(item.optString("title", ""), MAX_FIELD_CHARS));
        out.put("subtitle", clip(item.optString("subtitle", ""), MAX_FIELD_CHARS));
        out.put("image", sanitizeUrl(item.optString("image", "")));

        JSONObject audio = item.optJSONObject("audio");
        if (audio != null) {
            String src = sanitizeUrl(audio.optString("src", ""));
            if (!src.isEmpty()) {
                JSONObject a = new JSONObject();
                a.put("src", src);
                a.put("title", clip(audio.optString("title", ""), MAX_FIELD_CHARS));
                out.put("audio", a);
            }
        }

        JSONArray blocks = item.optJSONArray("blocks");
        JSONArray safe = new JSONArray();
        int totalChars = 0;
        if (blocks != null) {
            for (int i = 0; i < blocks.length() && safe.length() < MAX_BLOCKS; i++) {
                JSONObject b = blocks.optJSONObject(i);
                if (b == null) continue;
                String t = b.optString("t", "");
                if (!contains(BLOCK_TYPES, t)) continue;
                JSONObject one = new JSONObject();
                one.put("t", t);
                if ("img".equals(t)) {
                    String src = sanitizeUrl(b.optString("src", ""));
                    if (src.isEmpty()) continue;
                    one.put("src", src);
                    one.put("cap", clip(b.optString("cap", ""), MAX_FIELD_CHARS));
                } else {
                    String text = clip(b.optString("x", ""), 20000);
                    if (text.isEmpty()) continue;
                    if (totalChars + text.length() > MAX_TEXT_CHARS) break;
                    totalChars += text.length();
                    one.put("x", text);
                }
                safe.put(one);
            }
        }
        out.put("blocks", safe);

        /* An item needs a title, a block or an image. */
        if (out.optString("title").isEmpty() && safe.length() == 0
                && out.optString("image").isEmpty()) {
            throw new IllegalArgumentException("empty item");
        }
        return out;
    }

    public static String cleanName(String raw, String fallback) {
        String clipped = clip(raw, 60);
        String s = clipped.replaceAll("[\\p{Cntrl}]", " ").trim();
        return s.isEmpty() ? fallback : s;
    }

    /* ---- One-tap sign-in: accept exactly two https URL formats on the
       history host, /qr-signin with a "c" slug and /tv-link with a 6-char
       code, and return their canonical form. Anything else is rejected. ---- */
    public static String parseSignInUrl(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty() || s.length() > MAX_URL_CHARS) return null;
        final URI u;
        try {
            u = URI.create(s);
        } catch (Exception e) {
            return null;
        }
        if (u.getScheme() == null || u.getHost() == null) return null;
        if (!"https".equalsIgnoreCase(u.getScheme())) return null;
        String host = u.getHost().toLowerCase(Locale.US);
        if (!"history.archive.example".equals(host)) return null;

        String path = u.getPath() == null ? "" : u.getPath();
        String query = u.getQuery() == null ? "" : u.getQuery();
        String id = queryParam(query, "c");
        String tvCode = queryParam(query, "code");
        if (("/qr-signin".equals(path) || "/qr-signin/".equals(path))
                && id != null && id.matches("[A-Za-z0-9_-]{40,50}")) {
            return "https://history.archive.example/qr-signin?c=" + id;
        }
        if (("/tv-link".equals(path) || "/tv-link/".equals(path))
                && tvCode != null && tvCode.matches("[A-Za-z0-9]{6}")) {
            return "https://history.archive.example/tv-link/?code="
                    + tvCode.toUpperCase(Locale.US);
        }
        return null;
    }

    private static String queryParam(String query, String wanted) {
        if (query == null || query.isEmpty()) return null;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            if (!wanted.equalsIgnoreCase(key)) continue;
            String raw = eq < 0 ? "" : part.substring(eq + 1);
            try {
                return URLDecoder.decode(raw, "UTF-8");
            } catch (Exception e) {
                return raw;
            }
        }
        return null;
    }

    public static final class PairUri {
        public final String host;
        public final int port;
        public final String code;
        public final String key;
        public final String id;
        public final String name;

        PairUri(String host, int port, String code, String key, String id, String name) {
            this.host = host;
            this.port = port;
            this.code = code;
            this.key = key;
            this.id = id;
            this.name = name;
        }
    }

}
