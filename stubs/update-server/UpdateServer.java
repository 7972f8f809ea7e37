/*
 * Stand-in for the update host, which can't be had: a small HTTPS server on this machine that
 * serves /app/update.json and the APK it names. The APK is built by aapt from the manifest beside
 * this file; its package and version are read back from it with `aapt dump badging`, and its
 * SHA-256 and size are computed from the file served. The certificate is self-signed for
 * updates-host.example, which the hosts file beside this file maps to this machine.
 *
 *   java stubs/update-server/UpdateServer.java [--port 8443] [--dir target/update-server]
 *       [--notes TEXT] [--sha256 HEX]
 *
 * Run from the project folder; needs aapt and apksigner. The APK is signed by the server's own
 * key. It writes DIR/keystore.p12 and DIR/truststore.p12 (password changeit) and prints the
 * manifest URL. --sha256 replaces the computed hash, to try a bad one.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    static final String HOST = "updates-host.example";
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        Path dir = Paths.get(opt.getOrDefault("--dir", "target/update-server"));
        Files.createDirectories(dir);

        SSLContext tls = tls(dir);
        Path unsigned = dir.resolve("unsigned.apk");
        Path apk = dir.resolve("update.apk");
        run("aapt", "package", "-f", "-M", "stubs/update-server/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", unsigned.toString());
        run("apksigner", "sign", "--ks", dir.resolve("keystore.p12").toString(),
                "--ks-pass", "pass:changeit", "--ks-key-alias", "update",
                "--v1-signing-enabled", "false", "--v4-signing-enabled", "false",
                "--out", apk.toString(), unsigned.toString());
        Matcher m = Pattern.compile("name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'")
                .matcher(run("aapt", "dump", "badging", apk.toString()));
        if (!m.find()) throw new IllegalStateException("aapt gave no package line");
        byte[] bytes = Files.readAllBytes(apk);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            sha.append(String.format("%02x", b));
        }

        int port = Integer.parseInt(opt.getOrDefault("--port", "8443"));
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String apkPath = "/app/ZalvoVia-" + m.group(3) + ".apk";
        String base = "https://" + HOST + ":" + server.getAddress().getPort();
        String json = "{\"schema\":1,\"package\":\"" + m.group(1)
                + "\",\"versionCode\":" + m.group(2)
                + ",\"versionName\":\"" + m.group(3) + "\",\"apkUrl\":\"" + base + apkPath
                + "\",\"sha256\":\"" + opt.getOrDefault("--sha256", sha.toString())
                + "\",\"sizeBytes\":" + bytes.length + ",\"minSupportedVersionCode\":0,\"notes\":\""
                + opt.getOrDefault("--notes", "Served by the stand-in update server.")
                        .replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        server.createContext("/app/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/app/update.json")) {
                send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(apkPath)) {
                send(ex, 200, "application/vnd.android.package-archive", bytes);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Manifest: " + base + "/app/update.json");
        System.out.println(json);
        System.out.flush();
    }

    /** A self-signed key for HOST, made once by keytool, and a trust store for its certificate. */
    static SSLContext tls(Path dir) throws Exception {
        Path keys = dir.resolve("keystore.p12");
        if (!Files.exists(keys)) {
            run(tool("keytool"),
                    "-genkeypair", "-alias", "update", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST,
                    "-storetype", "PKCS12", "-keystore", keys.toString(),
                    "-storepass", "changeit", "-keypass", "changeit");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.toFile())) { ks.load(in, PASSWORD); }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("update", ks.getCertificate("update"));
        try (OutputStream out = new FileOutputStream(dir.resolve("truststore.p12").toFile())) {
            trust.store(out, PASSWORD);
        }
        KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static String tool(String name) {
        return Paths.get(System.getProperty("java.home"), "bin", name).toString();
    }

    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
        return out;
    }
}
