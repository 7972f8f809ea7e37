/*
 * Runs both sides of LAN pairing over NsdManager. A TV registers one _zalvovia._tcp service
 * carrying version, id and name attributes. A phone discovers that type, resolves each hit, and
 * keeps a map of devices keyed by instance name. Discovery and resolve listeners post their work
 * to the main looper, so queue handling and device notifications from them run on the main thread,
 * while the map is also locked for copies. A multicast lock is held from startDiscovery until
 * discovery stops or fails to start.
 */
package org.zalvovia.app.pair;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * mDNS/DNS-SD over the platform NsdManager, used to advertise a TV on the LAN
 * and to discover it (name/id/port).
 *
 * Resolution is serialised through a queue: NsdManager rejects a second
 * resolveService() while one is in flight (FAILURE_ALREADY_ACTIVE), and a
 * rejected service is queued again shortly after. Every resolved host is
 * re-checked to be a LAN address before it is offered to the UI.
 */
final class NsdHelper {

    interface DiscoveryCallback {
        void onDevicesChanged(List<Device> devices);
        void onDiscoveryError(String message);
    }

    static final class Device {
        final String serviceName; // NSD instance name, stable key
        final String name;
        final String id;
        /**
         * The host is a dotted IPv4 string, set only after onResolved has checked that it is a LAN
         * address.
         */
        final String host;
        final int port;

        Device(String serviceName, String name, String id, String host, int port) {
            this.serviceName = serviceName;
            this.name = name;
            this.id = id;
            this.host = host;
            this.port = port;
        }
    }

    private final Context ctx;
    private final NsdManager nsd;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Insertion order is kept, so device lists follow first resolution order, and a re-resolved
     * service keeps its place.
     */
    private final Map<String, Device> devices = new LinkedHashMap<>();

    private NsdManager.RegistrationListener regListener;
    private NsdManager.DiscoveryListener discListener;
    private DiscoveryCallback discCallback;
    /**
     * The queue and the resolving flag are touched from main-looper posts and from stopDiscovery.
     */
    private final ArrayDeque<NsdServiceInfo> resolveQueue = new ArrayDeque<>();
    private boolean resolving;
    /** Bumped by stopDiscovery, so a resolve or retry of an earlier session is ignored. */
    private int resolveSession;
    private WifiManager.MulticastLock multicastLock;

    NsdHelper(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.nsd = (NsdManager) this.ctx.getSystemService(Context.NSD_SERVICE);
    }

    // ---- TV: advertise -------------------------------------------------------

    void register(String tvName, String tvId, int port) {
        // Any earlier registration is withdrawn first, so one helper advertises at most one
        // service.
        unregister();
        if (nsd == null) return;
        NsdServiceInfo info = new NsdServiceInfo();
        // The instance name is the prefix plus the TV name, passed to PairProtocol.clip with 60.
        // The bare name also goes in the name attribute, which the phone side prefers in
        // onResolved.
        String service = PairProtocol.clip("Short Creek " + tvName, 60);
        info.setServiceName(service);
        info.setServiceType("_zalvovia._tcp.");
        info.setPort(port);
        info.setAttribute("v", String.valueOf(PairProtocol.VERSION));
        info.setAttribute("id", tvId);
        info.setAttribute("name", PairProtocol.clip(tvName, 60));
        // The listener is kept because unregisterService identifies the registration by this same
        // object.
        regListener = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo serviceInfo) { }
            @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) { }
            @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) { }
            @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) { }
        };
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, regListener);
        } catch (Exception ignore) {
            // A null listener makes unregister skip the platform call.
            regListener = null;
        }
    }

    void unregister() {
        if (nsd != null && regListener != null) {
            try { nsd.unregisterService(regListener); } catch (Exception ignore) { }
        }
        regListener = null;
    }

    // ---- Phone: discover -----------------------------------------------------

    boolean isDiscovering() { return discListener != null; }

    /**
     * The method copies the map under the lock so callers can iterate without holding it.
     */
    List<Device> devices() {
        synchronized (devices) { return new ArrayList<>(devices.values()); }
    }

    /**
     * The callback is replaced even when discovery is already running, so the latest caller
     * receives later updates; such a call neither restarts discovery nor clears the map.
     */
    void startDiscovery(DiscoveryCallback callback) {
        discCallback = callback;
        if (discListener != null || nsd == null) {
            if (nsd == null && callback != null)
                callback.onDiscoveryError("This device can't search the network. Enter the TV's address instead.");
            return;
        }
        acquireMulticast();
        // The map is emptied on each fresh start, so devices from an earlier session appear again
        // only after they resolve again.
        synchronized (devices) { devices.clear(); }
        discListener = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String serviceType) { }
            @Override public void onServiceFound(NsdServiceInfo serviceInfo) {
                if (serviceInfo.getServiceType() != null
                        && serviceInfo.getServiceType().contains("_zalvovia._tcp")) {
                    // Resolution is posted rather than started here, keeping queue access on the
                    // main thread.
                    main.post(() -> enqueueResolve(serviceInfo));
                }
            }
            @Override public void onServiceLost(NsdServiceInfo serviceInfo) {
                main.post(() -> {
                    boolean removed;
                    // Lost services are removed by instance name, the same key onResolved stores
                    // under, and listeners hear about it only when an entry was actually removed.
                    synchronized (devices) { removed = devices.remove(serviceInfo.getServiceName()) != null; }
                    if (removed) notifyDevices();
                });
            }
            @Override public void onDiscoveryStopped(String serviceType) { }
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                main.post(() -> {
                    // A failed start clears the listener and lock so a later startDiscovery can
                    // try again.
                    discListener = null;
                    releaseMulticast();
                    if (discCallback != null)
                        discCallback.onDiscoveryError(
                            "Couldn't search for TVs (error " + errorCode + "). Enter the TV's address instead.");
                });
            }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) { }
        };
        try {
            nsd.discoverServices("_zalvovia._tcp.", NsdManager.PROTOCOL_DNS_SD, discListener);
        } catch (Exception e) {
            // This path mirrors the asynchronous start failure, but reports synchronously on the
            // caller's thread.
            discListener = null;
            releaseMulticast();
            if (discCallback != null)
                discCallback.onDiscoveryError("Couldn't search for TVs. Enter the TV's address instead.");
        }
    }

    void stopDiscovery() {
        if (nsd != null && discListener != null) {
            try { nsd.stopServiceDiscovery(discListener); } catch (Exception ignore) { }
        }
        discListener = null;
        // Pending resolves are dropped, and the flag is cleared so a new session can resolve at
        // once.
        resolveQueue.clear();
        resolving = false;
        resolveSession++;
        releaseMulticast();
    }

    private void enqueueResolve(NsdServiceInfo info) {
        resolveQueue.add(info);
        pumpResolve();
    }

    /**
     * Only one resolve runs at a time. A call returns while one is busy; otherwise it takes the
     * queue head and marks busy until the listener posts back. Each completion clears the flag and
     * pumps the next entry.
     */
    private void pumpResolve() {
        if (resolving || nsd == null) return;
        NsdServiceInfo next = resolveQueue.poll();
        if (next == null) return;
        resolving = true;
        final int session = resolveSession;
        try {
            nsd.resolveService(next, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    main.post(() -> {
                        if (session != resolveSession) return;
                        resolving = false;
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                            // When the platform reports a resolve already in progress, the same
                            // service is queued again after 400 ms; any other failure code drops
                            // it. The immediate pumpResolve moves on to other queued services
                            // meanwhile.
                            main.postDelayed(() -> {
                                if (session == resolveSession) enqueueResolve(next);
                            }, 400);
                        }
                        pumpResolve();
                    });
                }
                @Override public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    main.post(() -> {
                        if (session != resolveSession) return;
                        resolving = false;
                        onResolved(serviceInfo);
                        pumpResolve();
                    });
                }
            });
        } catch (Exception e) {
            // If resolveService throws, the service is dropped and the flag cleared, and the queue
            // resumes on the next enqueue.
            resolving = false;
        }
    }

    private void onResolved(NsdServiceInfo info) {
        InetAddress host = info.getHost();
        // On API 34 and later, the first IPv4 among all host addresses replaces getHost, which may
        // hold a non-IPv4 address.
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                for (InetAddress a : info.getHostAddresses()) {
                    if (a instanceof Inet4Address) { host = a; break; }
                }
            } catch (Throwable ignore) { }
        }
        // Results that are not IPv4 or fail PairProtocol.isLanAddress are dropped without any
        // notice.
        if (!(host instanceof Inet4Address) || !PairProtocol.isLanAddress(host)) return;
        String name = attr(info, "name");
        // Without a name attribute, the instance name minus its leading prefix is used.
        if (name == null || name.isEmpty()) name = info.getServiceName().replaceFirst("^Short Creek ", "");
        String id = attr(info, "id");
        Device d = new Device(
            info.getServiceName(),
            PairProtocol.cleanName(name, "Short Creek TV"),
            id == null ? "" : id,
            host.getHostAddress(),
            info.getPort()
        );
        // Putting under an existing instance name replaces that entry, so a re-resolved TV updates
        // its host and port.
        synchronized (devices) { devices.put(info.getServiceName(), d); }
        notifyDevices();
    }

    /**
     * Attribute values are decoded as UTF-8, and a missing key or any exception yields null.
     */
    private static String attr(NsdServiceInfo info, String key) {
        try {
            byte[] b = info.getAttributes().get(key);
            return b == null ? null : new String(b, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private void notifyDevices() {
        if (discCallback != null) discCallback.onDevicesChanged(devices());
    }

    private void acquireMulticast() {
        try {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            if (multicastLock == null) {
                multicastLock = wm.createMulticastLock("zalvovia-pair");
                // The lock is not reference-counted, so one release frees it however often acquire
                // ran; here it is acquired only when no lock is held.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Exception ignore) { }
    }

    private void releaseMulticast() {
        try {
            if (multicastLock != null) multicastLock.release();
        } catch (Exception ignore) { }
        // The field is cleared even if release throws, so the next start creates a fresh lock.
        multicastLock = null;
    }
}
