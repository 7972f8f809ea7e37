/*
 * Runs a small HTTP server that pairs phones with the TV and then carries their commands and a
 * live state feed. start binds the socket and starts an accept thread, a connection pool, a
 * 15-second heartbeat and a single push thread. acceptLoop hands each socket to handle, which
 * reads one request, and route dispatches it by path. pair checks the code or key through PairGate
 * and stores a new token in phones; the other routes look that token up. The events route keeps
 * its socket open as a Stream, which publishState and beat then write to. phones and the lifecycle
 * fields are guarded by lock, while streams is a copy-on-write list shared across threads.
 */
package org.zalvovia.app.pair;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TV side of the LAN pairing server.
 *
 * <p>One small {@link ServerSocket}, one accept thread feeding a daemon pool.</p>
 *
 * <p>Pairing: the TV opens a port and shows a code; the phone POSTs its name and the
 * code (or the pairing key), and gets back a token. That token authorizes its later
 * commands, state reads and event stream.</p>
 *
 * <p>Thread model: the accept loop and the heartbeat live on their own threads; every
 * client connection gets a pooled thread or is closed when no slot is free. State
 * fan-out runs on a dedicated single-thread executor so the caller never waits behind
 * a slow socket.</p>
 */
public final class PairServer {

    /**
     * pair evicts the least recently seen phones before adding one, so pairing never grows the map
     * past this; restorePhone does not check it.
     */
    public static final int MAX_PHONES = 8;
    /**
     * Size of the slots semaphore. Each dispatched connection holds one permit until handle
     * returns. An event stream returns from handle right after opening, so open streams hold no
     * permit.
     */
    private static final int MAX_CONNECTIONS = 32;
    /**
     * openStream drops the oldest streams until fewer than this remain, then adds the new one.
     */
    private static final int MAX_STREAMS = 8;

    /** Everything the hosting activity needs to know, fired on the connection threads. */
    public interface Listener {
        /**
         * Receives the command as normalized by PairProtocol, and is never called for "ping".
         * onCodeChanged is also fired from rotateCode on the caller's thread.
         */
        void onCommand(JSONObject command, Phone from);
        void onPaired(Phone phone);
        void onUnpaired(Phone phone);
        void onPhonesChanged(List<Phone> phones);
        void onCodeChanged(String fourDigits);
    }

    /** A paired phone as the TV remembers it. */
    public static final class Phone {
        public final String token;
        public final String id;
        public final String name;
        /**
         * Volatile because auth updates it on connection threads without a new Phone being made.
         * The eviction in pair compares these values.
         */
        public volatile long lastSeen;

        public Phone(String token, String id, String name, long lastSeen) {
            this.token = token;
            this.id = id;
            this.name = name;
            this.lastSeen = lastSeen;
        }
    }

    private final String tvId;
    private final String tvName;
    private final String version;
    private final Listener listener;
    private final PairGate gate;
    private boolean allowNonLan;   // when set, connections from non-LAN addresses are accepted

    /**
     * Guards the phones map and the server, pool, heartbeat and push fields in start and stop.
     */
    private final Object lock = new Object();
    /**
     * Insertion order is kept, so phones() lists phones in the order they were paired or restored.
     */
    private final Map<String, Phone> phones = new LinkedHashMap<>(); // token -> phone
    /**
     * Copy-on-write, so beat, publishState and unpair can iterate while other threads add or
     * remove streams, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Stream> streams = new CopyOnWriteArrayList<>();
    private final Semaphore slots = new Semaphore(MAX_CONNECTIONS);

    private ServerSocket server;
    private ExecutorService pool;
    private ScheduledExecutorService heartbeat;
    /**
     * Volatile because publishState reads it without taking lock.
     */
    private volatile ExecutorService push;
    /** The thread that ran the most recent push job. */
    volatile Thread lastPushThread;

    /** Latest full state document, already serialized. */
    private volatile String stateJson = "{\"reader\":{\"open\":false},\"playback\":{\"state\":\"idle\"}}";

    public PairServer(String tvId, String tvName, String version,
                      Listener listener, PairGate.Clock clock) {
        this.tvId = tvId;
        // PairProtocol.cleanName gets the fallback name used when the given one is unusable.
        this.tvName = PairProtocol.cleanName(tvName, "Short Creek TV");
        this.version = version;
        this.listener = listener;
        this.gate = new PairGate(clock);
    }

    /** Relax the non-LAN refusal so plain loopback sockets can exercise the server. */
    void setAllowNonLan(boolean allow) { this.allowNonLan = allow; }

    /* --------------------------------------------------------- code gate mirror */

    public String tvId() { return tvId; }
    public String tvName() { return tvName; }
    public String code() { return gate.code(); }
    public String key() { return gate.key(); }

    /** Pick a fresh displayed code and announce it to the listener. */
    public String rotateCode() {
        String code = gate.rotate();
        if (listener != null) listener.onCodeChanged(code);
        return code;
    }

    public int lockSecondsLeft() { return gate.lockSecondsLeft(); }

    /* ----------------------------------------------------------------- lifecycle */

    /**
     * Open the listening socket on {@code address} and start accepting. Tries {@link
     * PairProtocol#PREFERRED_PORTS} first, then falls back to a system-picked port.
     * Idempotent. The bind happens on the caller's thread so a failure surfaces before
     * any thread exists.
     *
     * @return the bound port
     */
    public int start(InetAddress address) throws IOException {
        synchronized (lock) {
            // A second start while the socket is open returns the same port without binding again.
            if (server != null && !server.isClosed()) return server.getLocalPort();
            int[] candidates = new int[PairProtocol.PREFERRED_PORTS.length + 1];
            System.arraycopy(PairProtocol.PREFERRED_PORTS, 0,
                    candidates, 0, PairProtocol.PREFERRED_PORTS.length);
            // Port 0 asks the OS for any free port, so the loop reaches it only after every
            // preferred port failed.
            candidates[candidates.length - 1] = 0; // last resort: let the OS pick
            ServerSocket bound = null;
            IOException last = null;
            for (int port : candidates) {
                ServerSocket s = null;
                try {
                    s = new ServerSocket();
                    // Set before bind so a restart can rebind a port still in TIME_WAIT. The
                    // backlog is 16 pending connections.
                    s.setReuseAddress(true);
                    s.bind(new InetSocketAddress(address, port), 16);
                    bound = s;
                    break;
                } catch (IOException e) {
                    // The unbound socket is closed. Only the most recent failure is kept; it is
                    // rethrown when no candidate binds.
                    if (s != null) try { s.close(); } catch (IOException ignored) { }
                    last = e;
                }
            }
            if (bound == null) throw last != null ? last : new IOException("no port");
            this.server = bound;
            // A cached pool has no thread limit of its own; the slots semaphore is what caps
            // concurrent handlers.
            this.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "sc-pair-conn");
                t.setDaemon(true);
                return t;
            });
            this.heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "sc-pair-hb");
                t.setDaemon(true);
                return t;
            });
            heartbeat.scheduleWithFixedDelay(this::beat, 15, 15, TimeUnit.SECONDS);
            this.push = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "sc-pair-push");
                t.setDaemon(true);
                return t;
            });
            // The accept thread is tied to this exact socket, so after stop and a new start, the
            // old loop ends when its own socket closes.
            ServerSocket live = bound;
            Thread loop = new Thread(() -> acceptLoop(live), "sc-pair-accept");
            loop.setDaemon(true);
            loop.start();
            return bound.getLocalPort();
        }
    }

    public boolean isRunning() {
        synchronized (lock) {
            return server != null && !server.isClosed();
        }
    }

    public int port() {
        synchronized (lock) {
            return server == null ? 0 : server.getLocalPort();
        }
    }

    /** Close the socket. Phones stay remembered; the next start keeps their tokens honored. */
    public void stop() {
        ServerSocket s;
        ExecutorService cachedPool;
        ScheduledExecutorService beat;
        ExecutorService fanOut;
        synchronized (lock) {
            // The fields are nulled under lock so a later start sees no server and binds afresh.
            // The slow closing happens outside the lock.
            s = server;
            cachedPool = pool;
            beat = heartbeat;
            fanOut = push;
            server = null;
            pool = null;
            heartbeat = null;
            push = null;
        }
        // Snapshot then clear, so beat and publishState stop seeing these streams before they are
        // closed.
        List<Stream> closing = new ArrayList<>(streams);
        streams.clear();
        if (beat != null) beat.shutdownNow();
        // Closing sockets can stall on a dead peer, so close them off the caller's
        // thread, behind any push job still queued.
        runOffMain(fanOut, () -> {
            for (Stream st : closing) st.close();
            if (s != null) {
                try { s.close(); } catch (IOException ignored) { }
            }
            // shutdownNow interrupts the handler threads still running requests.
            if (cachedPool != null) cachedPool.shutdownNow();
        });
        // shutdown comes after the close job is queued, so that job and any earlier push jobs
        // still run, in order, on the single push thread.
        if (fanOut != null) fanOut.shutdown();
    }

    /** Run {@code task} on {@code where} when it still accepts work, else on a throwaway
     *  thread. Stopping must never wait on socket teardown, so neither path runs inline. */
    private static void runOffMain(ExecutorService where, Runnable task) {
        // where is null when the server was never started or is already stopped. For example,
        // forgetAllPhones before start closes its streams on a throwaway thread.
        if (where != null) {
            try {
                where.execute(task);
                return;
            } catch (RejectedExecutionException gone) {
                // fall through to the throwaway thread
            }
        }
        Thread t = new Thread(task, "sc-pair-close");
        t.setDaemon(true);
        t.start();
    }

    /* -------------------------------------------------------------- phone store */

    /** Re-seat a remembered phone so its token keeps working after a restart. */
    public void restorePhone(String token, String id, String name, long lastSeen) {
        // Tokens that are null or shorter than 16 characters are ignored. An existing entry with
        // the same token is replaced.
        if (token == null || token.length() < 16) return;
        synchronized (lock) {
            phones.put(token, new Phone(token, id, PairProtocol.cleanName(name, "Phone"), lastSeen));
        }
    }

    public List<Phone> phones() {
        synchronized (lock) {
            // Returns a copy, so callers can iterate without holding lock.
            return new ArrayList<>(phones.values());
        }
    }

    /** Forget every phone and close all event streams. */
    public void forgetAllPhones() {
        synchronized (lock) {
            phones.clear();
        }
        // Same snapshot-and-clear pattern as stop. The listener then gets the current list, which
        // is empty unless a pairing slipped in meanwhile.
        List<Stream> closing = new ArrayList<>(streams);
        streams.clear();
        runOffMain(push, () -> {
            for (Stream st : closing) st.close();
        });
        if (listener != null) listener.onPhonesChanged(phones());
    }

    /** Token from {@code Authorization: Bearer} or the {@code ?t=} fallback, or null. */
    private Phone auth(PairHttp.Message m) {
        String token = null;
        String header = m.header("authorization");
        // Case-insensitive check of the 7-character "Bearer " prefix. For example, "bearer abc "
        // yields the token "abc".
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = header.substring(7).trim();
        }
        // The query parameter is used only when there is no Authorization header or it is not a
        // Bearer header.
        if (token == null) token = m.queryParam("t");
        if (token == null) return null;
        synchronized (lock) {
            // Scans every phone and compares with PairProtocol.safeEquals instead of using the
            // token as a map key.
            for (Phone p : phones.values()) {
                if (PairProtocol.safeEquals(p.token, token)) {
                    // A successful lookup refreshes lastSeen, which keeps an active phone from
                    // being the one evicted in pair.
                    p.lastSeen = System.currentTimeMillis();
                    return p;
                }
            }
        }
        return null;
    }

    /* --------------------------------------------------------------- state fan-out */

    /**
     * Remember the latest state and fan it to every connected phone. Fire and forget:
     * the call returns immediately, the write happens on the push thread, and a phone
     * whose stream fails is dropped.
     */
    public void publishState(JSONObject state) {
        if (state == null) return;
        // Stored even when no stream is open, so /state replies and later streams carry it.
        stateJson = state.toString();
        // One SSE message: an event line, a data line, and a blank line that ends the message.
        String frame = "event: state\ndata: " + stateJson + "\n\n";
        ExecutorService out = push;
        if (out == null || streams.isEmpty()) return;
        // The stream list is taken at call time. A stream opened later gets stateJson when it
        // opens instead.
        List<Stream> now = new ArrayList<>(streams);
        try {
            out.execute(() -> {
                lastPushThread = Thread.currentThread();
                for (Stream st : now) {
                    // send has already closed a failed stream; this drops it from the list.
                    if (!st.send(frame)) streams.remove(st);
                }
            });
        } catch (RejectedExecutionException stopping) {
            // Raced a stop() shutdown: the state is still remembered.
        }
    }

    public int streamCount() { return streams.size(); }

    /** The state document phones get on connect and on every change, as served. */
    public String stateJson() { return stateJson; }

    private void beat() {
        // Keepalive comment frame; dead streams are dropped here too.
        for (Stream st : streams) {
            // A line starting with a colon is an SSE comment that clients ignore. It keeps the
            // idle connection active and finds dead peers.
            if (!st.send(": hb\n\n")) streams.remove(st);
        }
    }

    /* ------------------------------------------------------------------- accept */

    private void acceptLoop(ServerSocket from) {
        while (!from.isClosed()) {
            Socket client;
            try {
                client = from.accept();
            } catch (IOException e) {
                // Once the socket is closed by stop, accept throws and the loop ends. Any other
                // accept error is skipped.
                if (from.isClosed()) return;
                // Transient accept failure: keep the loop alive.
                continue;
            }
            ExecutorService dispatch;
            synchronized (lock) {
                // pool is read under lock and is null after stop, so late connections are refused.
                dispatch = pool;
            }
            // tryAcquire does not wait. When all 32 permits are taken, the socket is closed at
            // once rather than queued.
            if (dispatch == null || !slots.tryAcquire()) {
                // No pool or no free slot: refuse by closing.
                closeQuietly(client);
                continue;
            }
            try {
                dispatch.execute(() -> {
                    try {
                        handle(client);
                    } finally {
                        slots.release();
                    }
                });
            } catch (Exception e) {
                // execute throws once the pool is shut down, so the permit is returned here
                // because the task will never release it.
                slots.release();
                closeQuietly(client);
            }
        }
    }

    private void handle(Socket client) {
        boolean keep = false;
        try {
            // A refused address gets no response; the finally block closes the socket.
            if (!allowNonLan && !PairProtocol.isLanAddress(client.getInetAddress())) return;
            // A 15-second read timeout bounds how long a silent client holds a permit. openStream
            // lifts it for event streams.
            client.setSoTimeout(15000);
            client.setTcpNoDelay(true);
            InputStream in = client.getInputStream();
            BufferedOutputStream out = new BufferedOutputStream(client.getOutputStream());
            PairHttp.Message m;
            try {
                // Requests are capped at 524288 bytes (512 KiB). Any IOException from the reader
                // is answered with 413.
                m = PairHttp.readRequest(in, PairProtocol.MAX_BODY_BYTES);
            } catch (IOException hostile) {
                PairHttp.writeJson(out, 413, err("request rejected"));
                return;
            }
            if (m == null) return;
            // keep is true only for an event stream, whose socket the finally block must leave
            // open.
            keep = route(m, client, out);
        } catch (Exception e) {
            // A dropped or malformed connection is routine on a LAN. Never crash the server.
        } finally {
            if (!keep) closeQuietly(client);
        }
    }

    /** @return true when the connection was handed to an SSE stream and must stay open. */
    private boolean route(PairHttp.Message m, Socket client, OutputStream out) throws IOException {
        // info, the landing page and pair need no token. Unknown paths get 404 before the token
        // check, so only the four protected paths can return 401.
        String path = m.path;
        if ("GET".equals(m.method) && "/sc/v1/info".equals(path)) {
            PairHttp.writeJson(out, 200, info().toString());
            return false;
        }
        if ("GET".equals(m.method) && ("/".equals(path) || "/index.html".equals(path))) {
            byte[] page = landing().getBytes(StandardCharsets.UTF_8);
            PairHttp.writeResponse(out, 200, "text/html; charset=utf-8", page);
            return false;
        }
        if ("/sc/v1/pair".equals(path)) {
            if (!"POST".equals(m.method)) {
                PairHttp.writeJson(out, 405, err("POST only"));
                return false;
            }
            pair(m, out);
            return false;
        }
        if (!"/sc/v1/cmd".equals(path) && !"/sc/v1/state".equals(path)
                && !"/sc/v1/events".equals(path) && !"/sc/v1/unpair".equals(path)) {
            PairHttp.writeJson(out, 404, err("not found"));
            return false;
        }

        Phone who = auth(m);
        if (who == null) {
            PairHttp.writeJson(out, 401, err("not paired"));
            return false;
        }
        // state and events accept any method; only cmd and unpair require POST.
        if ("/sc/v1/state".equals(path)) {
            PairHttp.writeJson(out, 200, "{\"ok\":true,\"state\":" + stateJson + "}");
            return false;
        }
        if ("/sc/v1/events".equals(path)) {
            return openStream(client, out, who);
        }
        if (!"POST".equals(m.method)) {
            PairHttp.writeJson(out, 405, err("POST only"));
            return false;
        }
        if ("/sc/v1/unpair".equals(path)) {
            synchronized (lock) {
                phones.remove(who.token);
            }
            // Drop the revoked phone's event streams.
            for (Stream st : streams) {
                if (st.token.equals(who.token)) {
                    streams.remove(st);
                    st.close();
                }
            }
            if (listener != null) {
                listener.onUnpaired(who);
                listener.onPhonesChanged(phones());
            }
            PairHttp.writeJson(out, 200, "{\"ok\":true}");
            return false;
        }
        JSONObject command;
        try {
            // normalizeCommand may reject a command with an IllegalArgumentException, and its
            // message is sent back to the phone in the 400 reply.
            command = PairProtocol.normalizeCommand(new JSONObject(m.bodyText()));
        } catch (JSONException | IllegalArgumentException bad) {
            PairHttp.writeJson(out, 400, err(bad instanceof IllegalArgumentException
                    ? bad.getMessage() : "bad json"));
            return false;
        }
        // A ping is still answered with the current state but never reaches the listener.
        if (listener != null && !"ping".equals(command.optString("type"))) {
            listener.onCommand(command, who);
        }
        PairHttp.writeJson(out, 200, "{\"ok\":true,\"state\":" + stateJson + "}");
        return false;
    }

    private void pair(PairHttp.Message m, OutputStream out) throws IOException {
        JSONObject body;
        try {
            body = new JSONObject(m.bodyText());
        } catch (JSONException bad) {
            PairHttp.writeJson(out, 400, err("bad json"));
            return;
        }
        PairGate.Result result;
        // A non-empty key takes precedence, and code is then ignored.
        String key = body.optString("key", "");
        if (!key.isEmpty()) {
            result = gate.attemptKey(key);
        } else {
            result = gate.attempt(body.optString("code", ""));
        }
        // On a lockout the listener is sent the gate's current code so the TV display matches it.
        if (result == PairGate.Result.LOCKED) {
            if (listener != null) listener.onCodeChanged(gate.code());
            PairHttp.writeJson(out, 429, "{\"ok\":false,"
                    + "\"error\":\"Too many wrong codes. Wait " + gate.lockSecondsLeft()
                    + " seconds and use the new code on the TV.\","
                    + "\"locked\":" + gate.lockSecondsLeft() + "}");
            return;
        }
        if (result != PairGate.Result.OK) {
            // INVALID gets the format hint. Every other non-OK result gets the mismatch message.
            PairHttp.writeJson(out, 403, err(result == PairGate.Result.INVALID
                    ? "Enter the 4-digit code shown on the TV."
                    : "That code doesn't match the TV. Check the TV screen and try again."));
            return;
        }

        // The phone id is clipped to 64 characters. An empty id never matches an old entry, so
        // phones without an id are never replaced on re-pairing.
        String id = PairProtocol.clip(body.optString("id", ""), 64);
        String name = PairProtocol.cleanName(body.optString("name", ""), "Phone");
        Phone phone = new Phone(PairProtocol.newToken(), id,
                name, System.currentTimeMillis());
        synchronized (lock) {
            // Same phone re-pairing: retire its old token so the slot is not wasted.
            Iterator<Map.Entry<String, Phone>> it = phones.entrySet().iterator();
            while (it.hasNext()) {
                Phone old = it.next().getValue();
                if (!id.isEmpty() && id.equals(old.id)) it.remove();
            }
            // For example, with 8 phones stored, the one with the smallest lastSeen is removed,
            // leaving 7, and the put below brings the count back to 8.
            while (phones.size() >= MAX_PHONES) {
                // Evict the least recently seen phone.
                Phone oldest = null;
                for (Phone p : phones.values()) {
                    if (oldest == null || p.lastSeen < oldest.lastSeen) oldest = p;
                }
                phones.remove(oldest.token);
            }
            phones.put(phone.token, phone);
        }
        JSONObject reply = new JSONObject();
        try {
            reply.put("ok", true);
            reply.put("token", phone.token);
            // The pairing reply embeds the same TV description served at /sc/v1/info.
            reply.put("tv", info());
        } catch (JSONException bad) {
            // JSONObject put with a finite server-side name cannot fail.
        }
        PairHttp.writeJson(out, 200, reply.toString());
        // Listeners run only after the reply is written, so the phone gets its token without
        // waiting on them.
        if (listener != null) {
            listener.onPaired(phone);
            listener.onCodeChanged(gate.code());
            listener.onPhonesChanged(phones());
        }
    }

    private boolean openStream(Socket client, OutputStream out, Phone who) throws IOException {
        // 0 means no read timeout. The socket stays open until a failed write or a close.
        client.setSoTimeout(0); // the stream stays open; heartbeats run every 15s
        // The headers are written by hand with no Content-Length, so the body is an open-ended
        // event stream.
        out.write(("HTTP/1.1 200 OK\r\n"
                + "Content-Type: text/event-stream; charset=utf-8\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: keep-alive\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Stream st = new Stream(client, out, who.token);
        while (streams.size() >= MAX_STREAMS) streams.remove(0).close();
        streams.add(st);
        // retry asks the client to wait 3000 ms before reconnecting. The current state follows
        // right away as the first event.
        st.send("retry: 3000\n" + "event: state\ndata: " + stateJson + "\n\n");
        // Returning true tells handle not to close the socket.
        return true;
    }

    /* ----------------------------------------------------------------- payloads */

    private JSONObject info() {
        JSONObject tv = new JSONObject();
        try {
            tv.put("app", "zalvovia");
            tv.put("proto", PairProtocol.VERSION);
            tv.put("id", tvId);
            tv.put("name", tvName);
            tv.put("version", version);
            // needsCode is always true, so phones always pair with a code or key.
            tv.put("needsCode", true);
        } catch (JSONException bad) {
            // JSONObject put with a finite server-side name cannot fail.
        }
        return tv;
    }

    private String landing() {
        // & is replaced first so the entities added for < and > are not escaped a second time.
        String safe = tvName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>Short Creek TV</title>"
                + "<style>body{font:20px/1.5 system-ui,sans-serif;background:#2c2238;"
                + "color:#f7efe2;margin:0;padding:28px}</style></head><body>"
                + "<h1>" + safe + "</h1>"
                + "<p>This is a Short Creek TV. To pair, open the Short Creek app on your phone, "
                + "tap the TV button, and choose this TV (or enter this address). Then type the "
                + "4-digit code shown on the TV.</p></body></html>";
    }

    /**
     * A null message becomes "error", so the reply always has an error string.
     */
    static String err(String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            o.put("error", message == null ? "error" : message);
        } catch (JSONException bad) {
            // JSONObject put with a finite server-side name cannot fail.
        }
        return o.toString();
    }

    private static void closeQuietly(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }

    /** Phones as JSON for the settings list, tokens included. */
    public static JSONArray phonesToJson(List<Phone> list) {
        JSONArray a = new JSONArray();
        for (Phone p : list) {
            JSONObject o = new JSONObject();
            try {
                o.put("token", p.token);
                o.put("id", p.id);
                o.put("name", p.name);
                o.put("lastSeen", p.lastSeen);
            } catch (JSONException bad) {
                // JSONObject put with a finite server-side name cannot fail.
            }
            a.put(o);
        }
        return a;
    }

    /* ----------------------------------------------------------------- one SSE stream */

    private static final class Stream {
        final Socket socket;
        final OutputStream out;
        final String token;

        Stream(Socket socket, OutputStream out, String token) {
            this.socket = socket;
            this.out = out;
            this.token = token;
        }

        /**
         * Synchronized so the heartbeat and push threads never interleave bytes on one socket. A
         * failed write closes the socket and returns false.
         */
        synchronized boolean send(String text) {
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException gone) {
                close();
                return false;
            }
        }

        /**
         * Closing the socket ends the stream for the phone. Callers remove it from streams
         * themselves.
         */
        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }
}
