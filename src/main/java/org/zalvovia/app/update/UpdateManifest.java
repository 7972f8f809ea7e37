/*
 * Parses and validates the hosted update descriptor into an immutable value, returning null for
 * anything that fails a rule. The rules are: the package is the expected one, the version code is
 * positive, the APK URL uses HTTPS on a listed host, and the hash is 64 hex digits. isNewerThan
 * and isForcedFor compare it with the installed code. toJson writes the same keys that parse
 * reads, so a stashed manifest can be read back later.
 */
package org.zalvovia.app.update;

import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosted update descriptor: which version is current, where its APK lives,
 * its SHA-256 and the lowest version still supported.
 */
public final class UpdateManifest {

    /** The only package identity we will ever accept an update for. */
    public static final String EXPECTED_PACKAGE = "org.zalvovia.app";

    /** Hosts an APK URL may point at. */
    static final String[] ALLOWED_HOSTS = { "updates-host.example", "www.updates-host.example",
            "history.updates-host.example" };

    public final int schema;
    public final String packageName;
    public final long versionCode;
    public final String versionName;
    public final String apkUrl;
    public final String sha256;     // lowercase hex SHA-256 of the APK
    /**
     * 0 means the size is unknown; negative input is clamped to 0.
     */
    public final long sizeBytes;
    /**
     * The lowest installed version still accepted, 0 when absent. It drives isForcedFor.
     */
    public final long minSupportedVersionCode;
    public final String notes;

    private UpdateManifest(int schema, String packageName, long versionCode, String versionName,
                           String apkUrl, String sha256, long sizeBytes,
                           long minSupportedVersionCode, String notes) {
        this.schema = schema;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.minSupportedVersionCode = minSupportedVersionCode;
        this.notes = notes;
    }

    /** Parse and validate. Returns null for anything malformed or untrustworthy. */
    public static UpdateManifest parse(String json) {
        // Absent input, such as an empty stash, gives null.
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            // A missing package key defaults to the expected package, so only a present, different
            // value rejects the manifest.
            String pkg = o.optString("package", EXPECTED_PACKAGE);
            if (!EXPECTED_PACKAGE.equals(pkg)) return null;
            // A missing key reads as -1 and is rejected along with 0.
            long code = o.optLong("versionCode", -1L);
            if (code <= 0) return null;
            String name = o.optString("versionName", "").trim();
            // Example: a blank versionName with versionCode 41 becomes "41".
            if (name.isEmpty()) name = String.valueOf(code);
            String apkUrl = o.optString("apkUrl", "").trim();
            // Lowercased before the regex, so an uppercase hex hash is accepted.
            String sha = o.optString("sha256", "").trim().toLowerCase(Locale.US);
            // Only HTTPS on an allowed host.
            if (!isAllowedApkUrl(apkUrl)) return null;
            // Must be a 64-digit hex SHA-256.
            if (!sha.matches("[0-9a-f]{64}")) return null;
            // Negative values read as zero.
            return new UpdateManifest(
                    o.optInt("schema", 1), pkg, code, name, apkUrl, sha,
                    Math.max(0L, o.optLong("sizeBytes", 0)),
                    Math.max(0L, o.optLong("minSupportedVersionCode", 0)),
                    o.optString("notes", "").trim());
        } catch (JSONException e) {
            // Any JSON syntax or structure error also yields null.
            return null;
        }
    }

    /** True only for HTTPS on one of {@link #ALLOWED_HOSTS}. */
    public static boolean isAllowedApkUrl(String url) {
        // Scheme and host are compared only after URI parsing. The host must match a listed name
        // exactly after lowercasing, so an unlisted subdomain fails.
        if (url == null || url.isEmpty()) return false;
        try {
            URI u = new URI(url);
            if (!"https".equalsIgnoreCase(u.getScheme())) return false;
            String host = u.getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.US);
            for (String h : ALLOWED_HOSTS) if (h.equals(host)) return true;
            return false;
        } catch (Exception e) {
            // A string that is not a valid URI is rejected and does not throw.
            return false;
        }
    }

    /** True when this manifest describes something newer than what is installed. */
    public boolean isNewerThan(long installedCode) {
        // Example: versionCode 41 against installed 38 gives true, and 38 against 38 gives false.
        return versionCode > installedCode;
    }

    /** True when the installed copy is below the floor this release demands. */
    public boolean isForcedFor(long installedCode) {
        // Example: a floor of 40 with installed 38 forces only if versionCode is also above 38.
        return minSupportedVersionCode > installedCode && isNewerThan(installedCode);
    }

    /** Serialise back out, used to stash a pending update across the permission screen. */
    public String toJson() {
        // Writes the same keys parse reads, so a manifest that passed parse reads back with the
        // same field values.
        try {
            JSONObject o = new JSONObject();
            o.put("schema", schema);
            o.put("package", packageName);
            o.put("versionCode", versionCode);
            o.put("versionName", versionName);
            o.put("apkUrl", apkUrl);
            o.put("sha256", sha256);
            o.put("sizeBytes", sizeBytes);
            o.put("minSupportedVersionCode", minSupportedVersionCode);
            o.put("notes", notes);
            return o.toString();
        } catch (JSONException e) {
            // parse rejects "{}" because versionCode is missing, so a failed serialisation loses
            // the stash.
            return "{}";
        }
    }
}
