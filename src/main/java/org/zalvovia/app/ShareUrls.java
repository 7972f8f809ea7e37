/*
 * Turns a page's link into the canonical form that Share and Copy link hand out: https on an app
 * host, the path kept, the app's own source, app and tv markers and the fragment dropped.
 */
package org.zalvovia.app;

import android.net.Uri;

import java.util.Locale;

public final class ShareUrls {
    private ShareUrls() {
    }

    /** The canonical link to share, or null when the item can't be shared. */
    public static String canonicalOrNull(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        Uri u;
        try {
            u = Uri.parse(url.trim());
        } catch (Exception e) {
            return null;
        }
        String scheme = u.getScheme();
        String host = u.getHost();
        if (scheme == null || host == null) {
            return null;
        }
        scheme = scheme.toLowerCase(Locale.US);
        host = host.toLowerCase(Locale.US);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return null;
        }
        if (!host.equals("mainsite.example") && !host.equals("www.mainsite.example")
                && !host.equals("history.mainsite.example")) {
            return null;
        }
        Uri.Builder b = new Uri.Builder().scheme("https").encodedAuthority(host)
                .encodedPath(u.getEncodedPath());
        String query = u.getEncodedQuery();
        if (query != null) {
            StringBuilder kept = new StringBuilder();
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                String name = Uri.decode(eq >= 0 ? part.substring(0, eq) : part);
                if (part.isEmpty() || name.equals("source") || name.equals("app") || name.equals("tv")) {
                    continue;
                }
                if (kept.length() > 0) kept.append('&');
                kept.append(part);
            }
            if (kept.length() > 0) b.encodedQuery(kept.toString());
        }
        return b.build().toString();
    }
}
