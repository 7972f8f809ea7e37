/*
 * Static helpers report this device's LAN IPv4 address and a display name for pairing. lanIpv4
 * walks the network interfaces and returns the first site-local IPv4 on a wlan or eth interface,
 * else the first such address seen on any other accepted interface, else null. deviceName tries
 * two system settings before the build model and manufacturer, then hands the result to
 * PairProtocol.cleanName.
 */
package org.zalvovia.app.pair;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

public final class NetUtil {
    private NetUtil() {}

    /**
     * Best guess at this device's LAN IPv4. Prefers a site-local address on wlan* or
     * eth*; ignores down, loopback and virtual interfaces as well as cellular (rmnet),
     * dummy, tun and ppp ones.
     */
    public static String lanIpv4() {
        String fallback = null;
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration means there are no interfaces to scan.
            if (ifaces == null) return null;
            while (ifaces.hasMoreElements()) {
                NetworkInterface nif = ifaces.nextElement();
                // An interface whose state cannot be read is skipped rather than ending the scan.
                try { if (!nif.isUp() || nif.isLoopback() || nif.isVirtual()) continue; } catch (SocketException ignore) { continue; }
                String n = nif.getName() == null ? "" : nif.getName().toLowerCase(Locale.US);
                if (n.startsWith("rmnet") || n.contains("dummy") || n.startsWith("tun") || n.startsWith("ppp")) continue;
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        if (n.startsWith("wlan") || n.startsWith("eth")) return a.getHostAddress();
                        // Only the first qualifying address on a non-wlan, non-eth interface is
                        // remembered, and it is used only if no wlan or eth address turns up later
                        // in the scan.
                        if (fallback == null) fallback = a.getHostAddress();
                    }
                }
            }
            return fallback;
        } catch (SocketException e) {
            // A failure partway through still returns whatever fallback was found before it.
            return fallback;
        }
    }

    /**
     * The device's name: the system "device_name" setting, then the Bluetooth
     * name, then Manufacturer + Model as a last resort.
     */
    static String deviceName(Context ctx, String fallback) {
        String name = null;
        try {
            name = Settings.Global.getString(ctx.getContentResolver(), "device_name");
        } catch (Exception ignore) {}
        if (name == null || name.trim().isEmpty()) {
            try {
                name = Settings.Secure.getString(ctx.getContentResolver(), "bluetooth_name");
            } catch (Exception ignore) {}
        }
        if (name == null || name.trim().isEmpty()) {
            String model = Build.MODEL == null ? "" : Build.MODEL;
            String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
            // If the model already starts with the manufacturer, case-insensitively, the model
            // alone is used. With maker "Acme", model "Acme TV 5" stays as is, while "X1" becomes
            // "Acme X1". An empty maker always matches, giving just the model.
            name = model.toLowerCase(Locale.US).startsWith(maker.toLowerCase(Locale.US))
                    ? model : (maker + " " + model).trim();
        }
        return PairProtocol.cleanName(name, fallback);
    }
}
