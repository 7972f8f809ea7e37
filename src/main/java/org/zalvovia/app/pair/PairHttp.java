/*
 * Reads and writes single HTTP/1.1 messages over raw streams for the pairing listener and client.
 * readRequest and readResponse share the same steps: readLine pulls lines byte by byte against one
 * 16 KiB header budget, readHeaders stores lower-cased names in a Message, and readBody reads
 * exactly Content-Length bytes under a caller-given cap. readResponseHead stops after the headers
 * so the event stream can read the body itself, and readResponse reads to EOF when no length is
 * given. writeResponse and writeJson emit one complete reply with fixed headers and Connection:
 * close.
 */
package org.zalvovia.app.pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Minimal HTTP/1.1 message reader shared by the pairing listener and client.
 * Supports exactly what the protocol needs: Content-Length bodies, no chunked
 * encoding, hard size caps.
 */
public final class PairHttp {
    private PairHttp() {}

    /** Byte budget for the start line plus all header lines. */
    private static final int MAX_HEADER_BYTES = 16 * 1024;

    public static final class Message {
        public String method = "";
        public int status;
        public String path = "/";
        public String query = "";
        /**
         * Keys are lower-cased on insert by readHeaders; a repeated header keeps only its last
         * value.
         */
        public final Map<String, String> headers = new HashMap<String, String>();
        public byte[] body = new byte[0];

        public String header(String name) {
            // The name is lower-cased to match the stored keys, so header("Content-Length") finds
            // content-length.
            return headers.get(name.toLowerCase(Locale.US));
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** A URL-decoded query parameter value, or null if absent or not
         *  decodable. */
        public String queryParam(String name) {
            if (query == null || query.isEmpty()) return null;
            // The first matching key wins; a key without '=' yields an empty string, e.g. query
            // a&b=2 gives "" for a.
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq >= 0 ? pair.substring(0, eq) : pair;
                if (k.equals(name)) {
                    try {
                        String v = eq >= 0 ? pair.substring(eq + 1) : "";
                        // URLDecoder turns + into a space and %xx into bytes; a broken escape such
                        // as %zz throws, which gives null.
                        return URLDecoder.decode(v, "UTF-8");
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
            return null;
        }
    }

    /** Reads one CRLF- (or LF-) terminated header line, byte by byte, within
     *  the overall header budget. Returns null at a clean EOF before any byte. */
    static String readLine(InputStream in, int[] budget) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        // budget is a one-element array so every line of one message draws from the same counter.
        int b, any = 0;
        while ((b = in.read()) != -1) {
            any = 1;
            // The terminating LF counts too, so the limit covers the whole head, not each line.
            if (--budget[0] < 0) throw new IOException("header too large");
            if (b == '\n') break;   // accept LF and CRLF
            // Every CR is dropped, not only the one before LF.
            if (b != '\r') line.write(b);
        }
        // ISO-8859-1 maps each byte to one char, so no byte sequence can fail to decode.
        return any == 0 ? null : line.toString("ISO-8859-1");
    }

    /** Parses header lines until the blank line. */
    static void readHeaders(InputStream in, Message msg, int[] budget) throws IOException {
        String line;
        // Stops at the blank line or at EOF; lines with no colon, or with a colon at position 0,
        // are skipped.
        while ((line = readLine(in, budget)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                msg.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                                  line.substring(colon + 1).trim());
            }
        }
    }

    /** Reads exactly Content-Length bytes, capped at maxBody. */
    static byte[] readBody(InputStream in, Message msg, int maxBody) throws IOException {
        String cl = msg.header("content-length");
        if (cl == null) return new byte[0];
        int want;
        try {
            // A value such as "abc" fails here; negative values and values above maxBody are
            // rejected before any allocation.
            want = Integer.parseInt(cl.trim());
        } catch (NumberFormatException e) {
            throw new IOException("bad length");
        }
        if (want < 0 || want > maxBody) throw new IOException("body too large");
        byte[] body = new byte[want];
        int got = 0;
        while (got < want) {
            // read may return fewer bytes than asked, so the loop runs until the array is full;
            // EOF before that is an error.
            int n = in.read(body, got, want - got);
            if (n < 0) throw new IOException("short body");
            got += n;
        }
        return body;
    }

    /** Reads one request. Returns null on clean EOF before any bytes. */
    public static Message readRequest(InputStream raw, int maxBody) throws IOException {
        int[] budget = {MAX_HEADER_BYTES};
        String start = readLine(raw, budget);
        // An empty first line counts as no request, the same as EOF.
        if (start == null || start.isEmpty()) return null;
        // Splits on single spaces; only the method and target are used, and the version is
        // ignored.
        String[] parts = start.split(" ");
        if (parts.length < 2) throw new IOException("bad request line");
        Message msg = new Message();
        msg.method = parts[0].toUpperCase(Locale.US);
        String target = parts[1];
        int q = target.indexOf('?');
        msg.path = q >= 0 ? target.substring(0, q) : target;
        msg.query = q >= 0 ? target.substring(q + 1) : "";
        readHeaders(raw, msg, budget);
        msg.body = readBody(raw, msg, maxBody);
        return msg;
    }

    /** Reads a response status line + headers only (no Content-Length assumption)
     *  -- used by the streaming event client, which keeps reading the body as
     *  an open-ended stream after this returns. */
    public static Message readResponseHead(InputStream raw) throws IOException {
        int[] budget = {MAX_HEADER_BYTES};
        String status = readLine(raw, budget);
        if (status == null) throw new IOException("no response");
        String[] parts = status.split(" ");
        // The status line must begin with HTTP/ and carry a numeric code; "HTTP/1.1 401
        // Unauthorized" gives status 401.
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            throw new IOException("bad status line");
        }
        Message msg = new Message();
        try {
            msg.status = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IOException("bad status");
        }
        readHeaders(raw, msg, budget);
        return msg;
    }

    /** Reads one response: read the head, then a Content-Length body if the
     *  server sent one, else everything up to EOF. */
    public static Message readResponse(InputStream raw, int maxBody) throws IOException {
        Message msg = readResponseHead(raw);
        if (msg.header("content-length") != null) {
            msg.body = readBody(raw, msg, maxBody);
        } else {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // With no length, reads until the peer closes; the size check runs after each chunk of
            // up to 4096 bytes and fails once maxBody is exceeded.
            while ((n = raw.read(chunk)) != -1) {
                all.write(chunk, 0, n);
                if (all.size() > maxBody) throw new IOException("body too large");
            }
            msg.body = all.toByteArray();
        }
        return msg;
    }

    /**
     * Reason phrase for the status line; any unlisted code gets "Error".
     */
    public static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 413: return "Payload Too Large";
            case 429: return "Too Many Requests";
            case 503: return "Service Unavailable";
            default:  return "Error";
        }
    }

    public static void writeResponse(OutputStream out, int status, String contentType,
                                     byte[] body) throws IOException {
        StringBuilder head = new StringBuilder(256);
        // Content-Length comes from the byte array, so callers pass already-encoded bytes.
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n")
            .append("Content-Type: ").append(contentType).append("\r\n")
            .append("Content-Length: ").append(body.length).append("\r\n")
            .append("Cache-Control: no-store\r\n")
            .append("X-Content-Type-Options: nosniff\r\n")
            .append("Connection: close\r\n")
            .append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    public static void writeJson(OutputStream out, int status, String json) throws IOException {
        // Encodes to UTF-8 before writeResponse so Content-Length matches the bytes sent.
        writeResponse(out, status, "application/json; charset=utf-8",
                json.getBytes(StandardCharsets.UTF_8));
    }
}
