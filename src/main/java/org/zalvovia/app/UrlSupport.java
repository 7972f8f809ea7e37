/*
 * Classifies URLs as payment or account-portal links and rewrites them. isPaymentUrl and portalKey
 * inspect the host, then the portal query parameter, then the fragment, and finally the whole
 * lowercased URL string. forExternalBrowser combines both to turn an in-app portal link into a
 * canonical portal URL on the app's own site. withAppFlag adds source and tv markers to a URL that
 * lacks them, and all methods are static with no shared state.
 */
package org.zalvovia.app;

import android.net.Uri;

public final class UrlSupport {
    public static final String SUBSCRIBE_URL = "https://app.example/?portal=signup";
    public static final String ACCOUNT_URL = "https://app.example/?portal=account";
    public static final String PLANS_URL = "https://app.example/?portal=account/plans";

    private UrlSupport() {
    }

    /**
     * Host case is ignored, and the suffix test accepts subdomains at any depth; null is never a
     * match.
     */
    public static boolean isStripeHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase();
        return h.equals("checkout.stripe.com")
            || h.equals("billing.stripe.com")
            || h.equals("pay.stripe.com")
            || h.endsWith(".stripe.com");
    }

    public static boolean isPaymentUrl(Uri url) {
        if (url == null) {
            return false;
        }
        if (isStripeHost(url.getHost())) {
            return true;
        }

        String raw = url.toString().toLowerCase();
        String portal = url.getQueryParameter("portal");
        if (portal != null) {
            String value = portal.toLowerCase();
            // Exact signup or account, or anything below them, counts: "account/plans" is true,
            // while "signin" is false.
            if (value.equals("signup") || value.startsWith("signup/") || value.equals("account") || value.startsWith("account/")) {
                return true;
            }
        }

        String fragment = url.getFragment();
        if (fragment != null) {
            String value = fragment.toLowerCase();
            if (value.startsWith("/portal/signup") || value.startsWith("/portal/account")) {
                return true;
            }
        }

        // As a last resort, the method does substring matches over the whole lowercased URL,
        // covering markers the parsed checks did not find.
        return raw.contains("#/portal/signup")
            || raw.contains("#/portal/account")
            || raw.contains("portal=signup")
            || raw.contains("portal=account");
    }

    /**
     * Null yields the signup URL. Provider hosts and non-payment URLs come back unchanged.
     * Anything else is rebuilt from its portal key, so a fragment "#/portal/account/plans" becomes
     * a query with portal=account/plans.
     */
    public static Uri forExternalBrowser(Uri url) {
        if (url == null) {
            return Uri.parse(SUBSCRIBE_URL);
        }
        if (isStripeHost(url.getHost()) || !isPaymentUrl(url)) {
            return url;
        }
        String portal = portalKey(url);
        if (portal == null || portal.isEmpty()) {
            return Uri.parse(SUBSCRIBE_URL);
        }
        return Uri.parse("https://app.example/?portal=" + portal);
    }

    /**
     * The method checks in order: the query parameter, then a fragment starting "portal/" after an
     * optional leading slash, then substrings of the raw URL, with "signup" as the default. It
     * never returns null or empty.
     */
    public static String portalKey(Uri url) {
        if (url == null) {
            return "signup";
        }

        String portal = url.getQueryParameter("portal");
        if (portal != null && !portal.isEmpty()) {
            return normalizePortal(portal);
        }

        String fragment = url.getFragment();
        if (fragment != null) {
            if (fragment.startsWith("/")) {
                fragment = fragment.substring(1);
            }
            if (fragment.startsWith("portal/")) {
                return normalizePortal(fragment.substring("portal/".length()));
            }
        }

        // More specific keys are tested before broader ones, so a URL containing account/plans
        // never falls through to plain "account".
        String raw = url.toString().toLowerCase();
        if (raw.contains("account/plans") || raw.contains("portal=account/plans")) {
            return "account/plans";
        }
        if (raw.contains("signup/yearly")) {
            return "signup/yearly";
        }
        if (raw.contains("signup/free")) {
            return "signup/free";
        }
        if (raw.contains("/portal/account") || raw.contains("portal=account")) {
            return "account";
        }

        return "signup";
    }

    /**
     * The input is trimmed and cut at the first '?' and then at the first '&'. The six exact keys
     * pass through, other values starting with account or signup collapse to those, and anything
     * else, including empty, becomes signup. For example, " account/billing&x=1" becomes
     * "account", and "signin/x" becomes "signup".
     */
    private static String normalizePortal(String rawPortal) {
        String portal = rawPortal == null ? "" : rawPortal.trim();
        int question = portal.indexOf('?');
        if (question >= 0) {
            portal = portal.substring(0, question);
        }
        int ampersand = portal.indexOf('&');
        if (ampersand >= 0) {
            portal = portal.substring(0, ampersand);
        }

        if (portal.equals("account/plans") || portal.equals("signup/yearly") || portal.equals("signup/free")) {
            return portal;
        }
        if (portal.equals("account") || portal.equals("signup") || portal.equals("signin")) {
            return portal;
        }
        if (portal.startsWith("account")) {
            return "account";
        }
        if (portal.startsWith("signup")) {
            return "signup";
        }
        return "signup";
    }

    /**
     * Null or empty input comes back as given, as does a string Uri.parse throws on. The app
     * marker counts as present when source or app equals one of four values, or the raw text
     * contains one of the listed pairs. The tv marker counts when tv=1 appears.
     */
    public static String withAppFlag(String raw, boolean requireTv) {
        if (raw == null || raw.length() == 0) {
            return raw;
        }
        Uri parsed;
        try {
            parsed = Uri.parse(raw);
        } catch (Exception e) {
            return raw;
        }
        boolean hasSource = false, hasTv = false, hasApp = false;
        for (String name : parsed.getQueryParameterNames()) {
            if ("source".equals(name) || "app".equals(name)) {
                String v = parsed.getQueryParameter(name);
                if ("twa".equals(v) || "pwa".equals(v) || "playapp".equals(v) || "1".equals(v)) {
                    hasSource = true;
                    hasApp = true;
                }
            }
            if ("tv".equals(name) && "1".equals(parsed.getQueryParameter(name))) hasTv = true;
        }
        if (raw.contains("source=twa") || raw.contains("app=1") ||
                raw.contains("source=pwa") || raw.contains("source=playapp")) {
            hasSource = true;
            hasApp = true;
        }
        if (raw.contains("tv=1")) hasTv = true;
        boolean needApp = !(hasSource && hasApp) || (requireTv && !hasTv);
        if (!needApp) {
            return raw;
        }
        // The query is cleared and refilled parameter by parameter with every repeated value, so
        // existing values survive and new markers are appended after them.
        Uri.Builder b = parsed.buildUpon().clearQuery();
        for (String name : parsed.getQueryParameterNames()) {
            for (String value : parsed.getQueryParameters(name)) {
                b.appendQueryParameter(name, value);
            }
        }
        if (!hasSource && !hasApp) b.appendQueryParameter("source", "twa");
        if (requireTv && !hasTv) b.appendQueryParameter("tv", "1");
        return b.build().toString();
    }
}
