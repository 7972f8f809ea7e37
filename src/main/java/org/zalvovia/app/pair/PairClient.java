/*
 * Talks HTTP/1.1 over raw sockets to a TV's pairing service. Static calls fetch device info and
 * pair with a code or key, while an instance holding host, port and bearer token sends commands,
 * reads state and unpairs. Every one-shot call goes through request: open refuses any host that is
 * not a LAN IPv4 address, one request is written with Connection: close, and PairHttp parses the
 * reply into a JSONObject. A background thread holds a long-lived event-stream request, parses
 * server-sent-event frames and reconnects with doubling backoff until stopEvents or a 401 ends it.
 * A generation counter keeps an old loop from acting after a restart.
 */
package org.zalvovia.app.pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the TV's pairing port. Every method does blocking network I/O --
 * call off the main thread.
 *
 * The host literal is re-validated to a LAN IPv4 address before any socket
 * opens (defense-in-depth against a bad saved record).
 */
public final class PairClient {
    /** Callbacks for the server-pushed event stream. */
    public interface EventListener {
        void onConnected();
        void onState(JSONObject state);
        void onDisconnected(String reason);
        void onAuthLost();
    }

    /**
     * Applied to every connect in open, including each event-stream reconnect.
     */
    private static final int CONNECT_TIMEOUT_MS = 4000;
    /**
     * Per-read limit for one-shot requests, so a TV that stops replying mid-response ends the call
     * with a timeout IOException instead of hanging.
     */
    private static final int READ_TIMEOUT_MS = 8000;
    /** Read timeout for the long-lived event stream. */
    private static final int EVENT_READ_TIMEOUT_MS = 45000;

    private final String host;
    private final int port;
    /**
     * Sent as the bearer credential by send, state, unpair and the event stream; the static info
     * and pair calls never use it.
     */
    private final String token;

    /** Failure carrying the device's own status + message so callers can
     *  tell causes apart. */
    public static final class HttpError extends IOException {
        /**
         * Only a non-200 reply whose body parsed as JSON produces this error; unparseable replies
         * fail earlier with a plain IOException.
         */
        public final int status;
        /**
         * The reply's "error" field, or null when the JSON has none.
         */
        public final String serverMessage;

        HttpError(int status, String serverMessage) {
            // With a message this reads "HTTP 403: <message>"; with a null message it is just
            // "HTTP 403".
            super("HTTP " + status + (serverMessage != null ? ": " + serverMessage : ""));
            this.status = status;
            this.serverMessage = serverMessage;
        }
    }

    public PairClient(String host, int port, String token) {
        this.host = host;
        this.port = port;
        this.token = token;
    }

    public String host() { return host; }
    public int port() { return port; }
    public String token() { return token; }

    public static JSONObject info(String host, int port) throws IOException {
        JSONObject r = request(host, port, "GET", "/sc/v1/info", null, null);
        // Any reply whose app field isn't exactly "zalvovia" is rejected as some other device,
        // including a missing field, which optString turns into an empty string.
        if (!"zalvovia".equals(r.optString("app"))) {
            throw new IOException("Not a Short Creek TV");
        }
        return r;
    }

    /** POST /sc/v1/pair with the on-screen code. Returns the raw response. */
    public static JSONObject pair(String host, int port, String code, String id, String name) throws IOException {
        // Delegates with a null key, so the code branch is taken.
        return pair(host, port, code, null, id, name);
    }

    /** Pair with the TV's shared key if one is given, otherwise with the
     *  on-screen code. */
    public static JSONObject pair(String host, int port, String code, String key,
                                  String id, String name) throws IOException {
        JSONObject body = new JSONObject();
        try {
            // The key wins when both are given; the code is sent only when key is null.
            if (key != null) body.put("key", key);
            else body.put("code", code);
            body.put("id", id);
            body.put("name", name);
        } catch (JSONException e) {
            throw new IOException(e);   // unreachable with String inputs
        }
        // Sent without a bearer token; the reply JSON is returned as is on status 200, and any
        // other status becomes an HttpError.
        return request(host, port, "POST", "/sc/v1/pair", null, body.toString());
    }

    /** POST /sc/v1/cmd with the given command body. */
    public JSONObject send(JSONObject cmd) throws IOException {
        // A non-200 reply surfaces as HttpError carrying the TV's status and error text.
        return request(host, port, "POST", "/sc/v1/cmd", token, cmd.toString());
    }

    /** GET /sc/v1/state as a JSONObject. */
    public JSONObject state() throws IOException {
        return request(host, port, "GET", "/sc/v1/state", token, null);
    }

    /** POST /sc/v1/unpair. */
    public void unpair() throws IOException {
        // An empty JSON object is sent so the POST carries a body (Content-Length: 2); the reply
        // is discarded, but a non-200 still throws.
        request(host, port, "POST", "/sc/v1/unpair", token, "{}");
    }

    // ----- transport --------------------------------------------------------

    private static Socket open(String host, int port, int readTimeoutMs) throws IOException {
        // A null from the parser and any non-LAN address are both refused before a socket exists.
        InetAddress addr = PairProtocol.parseIpv4Literal(host);
        if (addr == null || !PairProtocol.isLanAddress(addr)) {
            // Checked again at the socket gate: a saved record must never
            // reach past the local network, whatever it says.
            throw new IOException("Only TVs on your local Wi-Fi (192.168.x.x, 10.x.x.x, 172.16-31.x.x) can be paired.");
        }
        // Checked before connect, so an out-of-range port gives a plain IOException instead of the
        // IllegalArgumentException that InetSocketAddress would throw.
        if (port < 1 || port > 65535) throw new IOException("Bad port");
        Socket s = new Socket();
        s.connect(new InetSocketAddress(addr, port), CONNECT_TIMEOUT_MS);
        // The read timeout set here governs every later read on this socket; this is the only
        // difference between one-shot and event-stream sockets.
        s.setSoTimeout(readTimeoutMs);
        // Disables Nagle's algorithm so the small head and body writes go out without delay.
        s.setTcpNoDelay(true);
        return s;
    }

    /** One request, one reply, connection closed. */
    static JSONObject request(String host, int port, String method, String path,
                              String bearer, String body) throws IOException {
        // Encoded before the socket opens so Content-Length counts UTF-8 bytes, not chars; for
        // example, {"n":"é"} is 9 chars but 10 bytes.
        byte[] bodyBytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        // try-with-resources closes the socket on every path, including HttpError and JSON
        // failures.
        try (Socket s = open(host, port, READ_TIMEOUT_MS)) {
            StringBuilder req = new StringBuilder(256);
            // Connection: close makes the TV end the connection after replying, which lets
            // readResponse read to EOF when no Content-Length is sent.
            req.append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append(':').append(port).append("\r\n")
                .append("User-Agent: ZalvoViaPhone/1\r\n")
                .append("Accept: application/json\r\n")
                .append("Connection: close\r\n");
            if (bearer != null) req.append("Authorization: Bearer ").append(bearer).append("\r\n");
            // Content headers are written only when a body exists, so a GET goes out without them.
            if (body != null) {
                req.append("Content-Type: application/json; charset=utf-8\r\n")
                   .append("Content-Length: ").append(bodyBytes.length).append("\r\n");
            }
            req.append("\r\n");

            OutputStream out = s.getOutputStream();
            out.write(req.toString().getBytes(StandardCharsets.US_ASCII));
            out.write(bodyBytes);
            out.flush();

            // Replies are capped at 512 KiB (524288 bytes); a larger declared length or stream
            // fails with an IOException.
            PairHttp.Message resp = PairHttp.readResponse(
                    new BufferedInputStream(s.getInputStream()), PairProtocol.MAX_BODY_BYTES);
            JSONObject json;
            try {
                // The body is parsed before the status is checked, so a non-JSON reply of any
                // status becomes the generic "Bad reply from TV", not an HttpError.
                json = new JSONObject(resp.bodyText());
            } catch (JSONException e) {
                throw new IOException("Bad reply from TV");
            }
            // Only exactly 200 counts as success; 204 or any other 2xx also becomes an HttpError.
            if (resp.status != 200) {
                throw new HttpError(resp.status, json.optString("error", null));
            }
            return json;
        }
    }

    // ----- event stream (GET /sc/v1/events) ---------------------------------

    private volatile boolean eventsRunning;
    /** Bumped on stop + start; each event thread exits once its generation is
     *  stale, so an old loop can't race a freshly started one. */
    private volatile int generation;
    /**
     * Assigned and cleared only inside the synchronized startEvents and stopEvents.
     */
    private Thread eventThread;
    /**
     * The current loop's socket, published so stopEvents can close it from another thread and end
     * a blocked read; it is volatile for that cross-thread access.
     */
    private volatile Socket eventSocket;

    /**
     * Subscribe to the TV's server-sent-events stream and keep it alive until
     * stopped or the pairing is lost (reconnect with backoff).
     * {@link EventListener#onState} fires on every {@code state} frame.
     * Idempotent. Listener callbacks run on this background thread.
     */
    public synchronized void startEvents(final EventListener listener) {
        // A second call while running is ignored, even with a different listener.
        if (eventsRunning) return;
        eventsRunning = true;
        // The thread keeps this value and checks it through alive, so after a stop and a fresh
        // start any older loop is stale.
        final int gen = ++generation;
        eventThread = new Thread(new Runnable() {
            public void run() { eventLoop(listener, gen); }
        }, "sc-pair-events");
        // Daemon, so a stream left running does not keep the JVM alive.
        eventThread.setDaemon(true);
        eventThread.start();
    }

    /**
     * Stop subscribing. Never blocks the caller on the network: bump the
     * generation so the dying loop can't touch the next session, snapshot the
     * live socket, and close it on a throwaway thread.
     */
    public synchronized void stopEvents() {
        // Cleared before the close, so when the loop's read fails it sees alive false and returns
        // without calling onDisconnected.
        eventsRunning = false;
        generation++;
        // The volatile field is read once, so the copy that gets closed cannot change underneath
        // this method.
        final Socket s = eventSocket;
        if (s != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try { s.close(); } catch (IOException ignored) {}
                }
            }, "sc-pair-events-close");
            t.setDaemon(true);
            t.start();
        }
        Thread t = eventThread;
        if (t != null) {
            // Interrupting wakes the loop from its backoff sleep, which makes it return; a blocked
            // socket read is ended by the close instead.
            t.interrupt();
            eventThread = null;
        }
    }

    public boolean eventsRunning() { return eventsRunning; }

    /**
     * True only while running and while the loop's captured generation is still the current one.
     */
    private boolean alive(int gen) {
        return eventsRunning && generation == gen;
    }

    private void eventLoop(EventListener listener, int gen) {
        // Backoff starts at 1 s and doubles after each dropped or refused connection, capped at 15
        // s (1, 2, 4, 8, 15, 15 ...). It resets to 1 s after every 200 reply.
        long backoffMs = 1000;
        while (alive(gen)) {
            String reason = "Lost connection to the TV";
            try {
                Socket s = open(host, port, EVENT_READ_TIMEOUT_MS);
                try {
                    // Published only while this loop is current, so a stale loop cannot replace a
                    // newer session's socket.
                    if (alive(gen)) eventSocket = s;
                    // Sends GET /sc/v1/events with the bearer token and no Connection: close,
                    // since the response stays open as a stream.
                    String req = "GET /sc/v1events HTTP/1.1\r\n".replace("v1events", "v1/events")
                            + "Host: " + host + ':' + port + "\r\n"
                            + "Accept: text/event-stream\r\n"
                            + "Authorization: Bearer " + token + "\r\n"
                            + "\r\n";
                    OutputStream out = s.getOutputStream();
                    out.write(req.getBytes(StandardCharsets.US_ASCII));
                    out.flush();

                    BufferedInputStream in = new BufferedInputStream(s.getInputStream());
                    PairHttp.Message head = PairHttp.readResponseHead(in);
                    // A 401 is terminal: the loop never reconnects. Clearing eventsRunning lets a
                    // later startEvents begin again, and onAuthLost fires only for a current loop.
                    if (head.status == 401) {
                        // The TV no longer accepts this token.
                        if (alive(gen)) { eventsRunning = false; listener.onAuthLost(); }
                        return;
                    }
                    // Any other non-200 status is handled like a dropped connection and retried
                    // after backoff.
                    if (head.status != 200) throw new IOException("HTTP " + head.status);

                    if (!alive(gen)) return;
                    listener.onConnected();
                    backoffMs = 1000;

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8));
                    // Per-frame state: the event name defaults to "message", and data lines
                    // accumulate until a blank line.
                    String line, event = "message";
                    StringBuilder data = new StringBuilder();
                    // Ends on EOF, on stop (checked before each line), or when a read throws, e.g.
                    // after 45 s with no bytes at all from the TV.
                    while (alive(gen) && (line = reader.readLine()) != null) {
                        if (line.isEmpty()) {
                            // Frame boundary: dispatch the accumulated event.
                            if (data.length() > 0 && "state".equals(event) && alive(gen)) {
                                try { listener.onState(new JSONObject(data.toString())); }
                                catch (JSONException ignored) {}
                            }
                            event = "message";
                            data.setLength(0);
                        } else if (line.startsWith("event:")) {
                            // substring(6) drops "event:" and trim removes the optional space, so
                            // "event: state" gives "state".
                            event = line.substring(6).trim();
                        } else if (line.startsWith("data:")) {
                            // Several data lines join with newlines: "data: {\"a\":" then "data:
                            // 1}" give {"a": and 1} on two lines.
                            if (data.length() > 0) data.append('\n');
                            data.append(line.substring(5).trim());
                        }
                        // ':' comment pings and unknown fields are ignored.
                    }
                    // Clean EOF: the TV went away; fall through to reconnect.
                } finally {
                    try { s.close(); } catch (IOException ignored) {}
                }
            } catch (IOException e) {
                // Other IOExceptions keep the generic reason; only open's LAN-refusal text is
                // passed on to the listener.
                if (e.getMessage() != null && e.getMessage().startsWith("Only TVs")) reason = e.getMessage();
            } catch (RuntimeException | Error e) {
                // The published socket is cleared before the unchecked throwable ends this thread.
                if (alive(gen)) eventSocket = null;
                throw e;
            }
            // A stopped or superseded loop exits here without reporting a disconnect.
            if (!alive(gen)) return;
            eventSocket = null;
            listener.onDisconnected(reason);
            // An interrupt from stopEvents during the sleep ends the loop.
            try { Thread.sleep(backoffMs); } catch (InterruptedException ie) { return; }
            backoffMs = Math.min(backoffMs * 2, 15000);
        }
    }
}
