/*
 * Runs the app's self-update against an HTTPS update server started as a separate Java process
 * from stubs/update-server. startServer launches it on a free port, puts the manifest URL from its
 * first output line into the zalvovia.updateUrl system property, and parses the manifest JSON from
 * its second line so tests can check the advertised size. Tests wait for dialogs, toasts and
 * started activities by polling the main looper. After each test, stopServer clears the property
 * and destroys the process.
 */
package org.zalvovia.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.apk.ShadowMemoryMappedFileDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.zalvovia.app.AppStartTest;
import org.zalvovia.app.MainActivity;

/** Runs the self-update against the stand-in update server in stubs/update-server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMemoryMappedFileDataSource.class)
public class UpdateTest {
    /**
     * Stays null if a test never starts the server; stopServer checks for that.
     */
    private Process server;
    private UpdateManifest served;

    /**
     * Port 0 lets the server bind any free port. readLine blocks until the server has built its
     * APK and printed, and a first line without "Manifest: " fails the test with that line as the
     * message.
     */
    private void startServer(String... extra) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/update-server/UpdateServer.java", "--port", "0"));
        cmd.addAll(Arrays.asList(extra));
        server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        assertTrue(String.valueOf(line), line != null && line.startsWith("Manifest: "));
        System.setProperty("zalvovia.updateUrl", line.substring("Manifest: ".length()));
        served = UpdateManifest.parse(out.readLine());
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("zalvovia.updateUrl");
        if (server != null) server.destroy();
    }

    /**
     * Polls up to 400 times, 50 ms apart (about 20 seconds). On timeout the error names the latest
     * dialog's title and message, showing where the flow stopped.
     */
    private static <T> T await(Supplier<T> found) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = found.get();
            if (t != null) return t;
            Thread.sleep(50);
        }
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        throw new AssertionError("timed out; last dialog: "
                + (d == null ? "none" : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage()));
    }

    /**
     * Matches only a dialog that is showing and has exactly this title.
     */
    private static AlertDialog awaitDialog(String title) throws Exception {
        return await(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString())
                    ? d : null;
        });
    }

    @Test
    public void checkDownloadAndInstall() throws Exception {
        startServer();
        // Kept as a controller to pause and resume it around the settings screen.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);  // the quiet check after start
        AlertDialog offer = awaitDialog("Update available");
        String message = shadowOf(offer).getMessage().toString();
        // The message gives the new version, the manifest's size formatted by UpdatePolicy, and
        // the installed version.
        assertTrue(message, message.startsWith("Version 0.5.23 is ready ("
                + UpdatePolicy.formatSize(served.sizeBytes) + "). You have 0.5.22."));
        assertTrue(message, message.contains("Served by the stand-in update server."));

        // Registers a settings activity for this package's unknown-sources intent so it resolves.
        // With installs not allowed, accepting the offer leads to "One quick step", whose button
        // opens that screen.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "UnknownSources";
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.addResolveInfoForIntent(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:org.zalvovia.app")), settings);
        pm.setCanRequestPackageInstalls(false);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitDialog("One quick step").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(a).getNextStartedActivity().getAction());

        // Granting the permission and then pausing and resuming, as coming back from settings
        // does, is expected to finish the download and start the installer.
        pm.setCanRequestPackageInstalls(true);
        c.pause().resume();
        Intent install = await(() -> shadowOf(a).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a content URI for the APK saved in the cache's updates folder,
        // and the file is checked to exist there.
        assertEquals("content://org.zalvovia.app.updates/updates/ZalvoVia-0.5.23.apk",
                install.getData().toString());
        assertTrue(new File(a.getCacheDir(), "updates/ZalvoVia-0.5.23.apk").isFile());
    }

    @Test
    public void badHashAndStoppedServerReportErrors() throws Exception {
        // The hash given does not match the served APK. The test expects the checksum message and
        // an empty updates folder, showing the download was not kept.
        startServer("--sha256", "0000000000000000000000000000000000000000000000000000000000000000");
        MainActivity a = AppStartTest.start(false);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        awaitDialog("Update available").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog failed = awaitDialog("Update didn't finish");
        assertEquals("The download did not match its checksum, so it was not installed.",
                shadowOf(failed).getMessage().toString());
        assertEquals(0, new File(a.getCacheDir(), "updates").list().length);

        // waitFor ensures the process has ended before the next check runs.
        server.destroy();
        server.waitFor();
        Object bridge = AppStartTest.web(a).getJavascriptInterface("ZalvoViaNative");
        java.lang.reflect.Method check = bridge.getClass().getMethod("checkForUpdates");
        // setAccessible allows the reflective call even when the bridge's class is not public.
        check.setAccessible(true);
        check.invoke(bridge);
        String cannot = "Couldn't check for updates right now. Try again when you're online.";
        // With the server gone, the check fails and the app is expected to report it in a toast.
        await(() -> cannot.equals(ShadowToast.getTextOfLatestToast()) ? cannot : null);
    }
}
