/*
 * Runs the app's self-update flow and picks its path by the detected install source. For PLAY it
 * hands off to a lazily built PlayUpdater. For AMAZON it only shows a notice. For any other source
 * it fetches a hosted manifest on a worker thread, offers the update, and obtains the install
 * permission, returning through onResume after the settings screen. It then downloads and verifies
 * the APK and launches the system installer. Worker threads post their results through the
 * main-thread handler, so dialog, flags and views are only touched on the main thread. The host
 * activity must call onAppStart, onResume, onActivityResult and onDestroy.
 */
package org.zalvovia.app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Composition root for the update subsystem. Owns one {@link PlayUpdater} or the
 * Amazon/sideload path, checks for updates and shows the related dialogs.
 */
public final class UpdateController implements PlayUpdater.Host {

    /**
     * Keys in the private preferences file: the last check time and the snooze deadline (epoch
     * milliseconds), a manifest serialised while waiting for install permission, and whether the
     * permission explanation was already accepted.
     */
    private static final String PREFS = "sc_update";
    private static final String K_LAST_CHECK = "last_check";
    private static final String K_SNOOZE_UNTIL = "snooze_until";
    private static final String K_PENDING = "pending_manifest";
    private static final String K_EXPLAINED = "perm_explained";

    /** Delay before the first quiet check after start. */
    private static final long START_DELAY_MS = 4000L;

    private final Activity activity;
    private final FrameLayout root;
    private final boolean isTv;
    private final SharedPreferences prefs;
    private final InstallSource source;

    /**
     * The version code this build compares against every manifest and every downloaded archive.
     */
    private final long installedCode;

    /**
     * The check and download threads post their results here, so fields such as dialog, checking
     * and downloader change only on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by ensurePlay and left null when construction throws, so every use tests for
     * null first.
     */
    private PlayUpdater play;
    /**
     * The download in progress, or null; onDestroy sets its cancelled flag.
     */
    private ApkDownloader downloader;
    /**
     * The one dialog being tracked. Paths that show a new dialog call dismissDialog first and then
     * store the new one here.
     */
    private AlertDialog dialog;
    private View restartBar;
    /**
     * Set just before leaving for a settings screen and consumed by the next onResume.
     */
    private boolean awaitingPermission;
    /**
     * True while a manifest fetch is in flight; runCheck refuses to start a second one.
     */
    private boolean checking;
    private boolean destroyed;
    /**
     * Stays false until the first check of this process, which UpdatePolicy.shouldCheck lets
     * through without the daily throttle.
     */
    private boolean checkedThisProcess;

    public UpdateController(Activity activity, FrameLayout root, boolean isTv) {
        this.installedCode = 38L;
        this.activity = activity;
        this.root = root;
        this.isTv = isTv;
        this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        this.source = InstallSource.detect(activity);
    }

    public void onAppStart() {
        // Empties the download folder of APKs left from an earlier run before any new download can
        // begin.
        cleanOldDownloads();
        // The delayed quiet check is removed again by onDestroy if the activity goes away first.
        main.postDelayed(new Runnable() {
            @Override public void run() { runCheck(false); }
        }, START_DELAY_MS);
    }

    public void onResume() {
        // Returning from the Unknown Apps settings screen: carry on.
        if (awaitingPermission) {
            // Cleared first so that a later resume does not act on the same trip to settings
            // twice.
            awaitingPermission = false;
            if (canInstallPackages()) {
                // parse returns null for a missing or invalid stash. The isNewerThan test then
                // drops a stash that no longer applies to this build.
                UpdateManifest pending = UpdateManifest.parse(prefs.getString(K_PENDING, null));
                if (pending != null && pending.isNewerThan(installedCode)) {
                    startDownload(pending);
                    return;
                }
            } else {
                // Permission is still off, so the stash is dropped and a later resume will not
                // start a download.
                prefs.edit().remove(K_PENDING).apply();
                toast("The update was not started. You can try again from Account, Check for updates.");
            }
        }

        // Play is checked on every resume.
        if (source == InstallSource.PLAY) {
            // A Play install checks on every resume with no throttle. Other sources recheck only
            // after a first check this process, and only when the daily throttle allows.
            ensurePlay();
            if (play != null) { play.check(false); return; }
        } else if (checkedThisProcess && UpdatePolicy.shouldCheck(true,
                prefs.getLong(K_LAST_CHECK, 0L), System.currentTimeMillis())) {
            runCheck(false);
        }
    }

    /** Forwards activity results to the Play updater. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (play != null) play.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        // Set first so that posted callbacks still in the queue see it and return early.
        destroyed = true;
        // A null token removes every pending post on this handler, including the start check and
        // queued progress updates.
        main.removeCallbacksAndMessages(null);
        // The same flag the Cancel button sets on the download.
        if (downloader != null) downloader.cancelled = true;
        if (play != null) play.onDestroy();
        dismissDialog();
    }

    // ---- version info ----------------------------------------------------

    public String versionJson() {
        // Builds the JSON by concatenation, for example
        // {"name":"0.5.22","code":38,"source":"play"}, with the enum name lowercased.
        return "{\"name\":\"" + installedVersionName() + "\",\"code\":" + installedCode
                + ",\"source\":\"" + source.name().toLowerCase(Locale.US) + "\"}";
    }

    public void checkNow() {
        // A manual check skips the daily throttle and the snooze, and it reports every outcome in
        // a toast.
        toast("Checking for updates\u2026");
        runCheck(true);
    }

    // ---- checking --------------------------------------------------------

    private void runCheck(final boolean manual) {
        // Applies to manual calls too: they are dropped after destroy or while a fetch is still
        // running.
        if (destroyed || checking) return;
        long now = System.currentTimeMillis();
        if (!manual && !UpdatePolicy.shouldCheck(checkedThisProcess,
                prefs.getLong(K_LAST_CHECK, 0L), now)) return;
        // Recorded before the result arrives, so a failed fetch still counts against the daily
        // throttle.
        checkedThisProcess = true;
        prefs.edit().putLong(K_LAST_CHECK, now).apply();

        // A Play install never reads the hosted manifest. If no PlayUpdater could be built, only a
        // manual check gets a message.
        if (source == InstallSource.PLAY) {
            ensurePlay();
            if (play != null) { play.check(manual); return; }
            if (manual) {
                toast("Updates for this copy come from Google Play.");
            }
            return;
        }

        // Set before the thread starts and cleared only in the posted result, which closes the
        // window for an overlapping check.
        checking = true;
        new Thread(new Runnable() {
            @Override public void run() {
                // Runs off the main thread. onManifest treats a null result as a failed fetch.
                final UpdateManifest manifest = UpdateChecker.fetch();
                main.post(new Runnable() {
                    @Override public void run() {
                        // Cleared before the destroyed test so the flag never stays stuck on.
                        checking = false;
                        if (destroyed) return;
                        onManifest(manifest, manual);
                    }
                });
            }
        }, "sc-update-check").start();
    }

    /**
     * If the constructor throws anything, play stays null and the next call tries again.
     */
    private void ensurePlay() {
        if (play != null) return;
        try {
            play = new PlayUpdater(activity, installedCode, this);
        } catch (Throwable t) {
            play = null;
        }
    }

    /**
     * Checks in order: fetch failure, already up to date, snoozed, a dialog already showing, then
     * picks the Amazon notice or the install dialog.
     */
    private void onManifest(UpdateManifest manifest, boolean manual) {
        if (manifest == null) {
            if (manual) toast("Couldn't check for updates right now. Try again when you're online.");
            return;
        }
        if (!manifest.isNewerThan(installedCode)) {
            if (manual) toast("Short Creek is up to date (" + installedVersionName() + ").");
            return;
        }

        // Example: minSupportedVersionCode 40, versionCode 41, installed 38 gives forced, which
        // overrides the snooze and removes Later.
        boolean forced = manifest.isForcedFor(installedCode);
        long snoozeUntil = prefs.getLong(K_SNOOZE_UNTIL, 0L);
        if (UpdatePolicy.isSnoozed(snoozeUntil, System.currentTimeMillis(), forced, manual)) return;

        // A dialog already on screen, such as the download progress, is not replaced by a check
        // result.
        if (dialog != null && dialog.isShowing()) return;

        if (source == InstallSource.AMAZON) {
            showAmazonNotice(manifest);
        } else {
            showUpdateDialog(manifest, forced);
        }
    }

    // ---- dialogs ---------------------------------------------------------

    private String installedVersionName() { return "0.5.22"; }

    /**
     * Every dialog in the update flow uses this light alert theme.
     */
    private AlertDialog.Builder builder() {
        return new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    /**
     * Example: "Version 0.6.0 is ready (8.0 MB). You have 0.5.22." followed by the notes. The size
     * part is left out when sizeBytes is 0.
     */
    private String describe(UpdateManifest manifest) {
        StringBuilder msg = new StringBuilder();
        msg.append("Version ").append(manifest.versionName).append(" is ready");
        String size = UpdatePolicy.formatSize(manifest.sizeBytes);
        if (!size.isEmpty()) msg.append(" (").append(size).append(")");
        msg.append(". You have ").append(installedVersionName()).append(".");
        if (!manifest.notes.isEmpty()) msg.append("\n\n").append(manifest.notes);
        msg.append("\n\nIt installs over this copy and keeps your sign-in and settings.");
        return msg.toString();
    }

    private void showUpdateDialog(final UpdateManifest manifest, final boolean forced) {
        dismissDialog();
        // The positive listener is null here and installed in onShow, because dialog buttons only
        // exist once the dialog is shown.
        AlertDialog.Builder b = builder()
                .setTitle(forced ? "Update required" : "Update available")
                .setMessage(describe(manifest))
                .setCancelable(!forced)
                .setPositiveButton("Update", null);
        // A forced dialog has no Later button and cannot be cancelled, so its only way out is
        // Update.
        if (!forced) b.setNegativeButton("Later", null);
        dialog = b.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    // Replacing the button's click listener means the dialog closes only through
                    // this explicit dismissDialog call.
                    @Override public void onClick(View v) { dismissDialog(); beginUpdate(manifest); }
                });
                positive.requestFocus();   // DPAD: default focus, no hunting
                // Null for a forced dialog, which has no negative button.
                Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (negative != null) negative.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { snooze(); dismissDialog(); }
                });
            }
        });
        // Back or a tap outside counts as Later and snoozes for a day.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface d) { snooze(); }
        });
        safeShow();
    }

    /**
     * The Amazon path shows only this notice and never downloads. Both OK and cancel snooze for a
     * day.
     */
    private void showAmazonNotice(final UpdateManifest manifest) {
        dismissDialog();
        String msg = "Version " + manifest.versionName + " of Short Creek is available. "
                + "Open the Amazon Appstore, search for Short Creek, and choose Update."
                + (manifest.notes.isEmpty() ? "" : "\n\n" + manifest.notes);
        dialog = builder()
                .setTitle("Update available")
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { snooze(); }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface d) { snooze(); }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            }
        });
        safeShow();
    }

    /**
     * Snoozes quiet checks for one day from now. isSnoozed ignores deadlines more than two days
     * ahead.
     */
    private void snooze() {
        prefs.edit().putLong(K_SNOOZE_UNTIL,
                System.currentTimeMillis() + UpdatePolicy.DAY_MS).apply();
    }

    // ---- install + download ---------------------------------------------

    private void beginUpdate(UpdateManifest manifest) {
        // Downloads at once if the app may install packages. Otherwise it stashes the manifest and
        // goes through the settings flow.
        if (canInstallPackages()) {
            startDownload(manifest);
            return;
        }
        // Stash the manifest and send the user to Settings. onResume picks it back up.
        prefs.edit().putString(K_PENDING, manifest.toJson()).apply();

        // The explanation appears only until Continue is pressed once; after that the app goes
        // straight to settings.
        if (prefs.getBoolean(K_EXPLAINED, false)) {
            openInstallPermissionSettings();
            return;
        }
        dismissDialog();
        dialog = builder()
                .setTitle("One quick step")
                .setMessage("Android needs your OK once before Short Creek can update itself.\n\n"
                        + "On the next screen, turn on \u201cAllow from this source\u201d for Short Creek, "
                        + "then press Back to return. The update will start by itself.")
                .setPositiveButton("Continue", null)
                .setNegativeButton("Not now", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                Button go = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                go.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        prefs.edit().putBoolean(K_EXPLAINED, true).apply();
                        dismissDialog();
                        openInstallPermissionSettings();
                    }
                });
                go.requestFocus();
                Button later = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                later.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Not now drops the stash. awaitingPermission is never set on this path,
                        // so onResume ignores it anyway.
                        prefs.edit().remove(K_PENDING).apply();
                        dismissDialog();
                    }
                });
            }
        });
        safeShow();
    }

    private boolean canInstallPackages() {
        // Before API 26 there is no per-app install permission to request, so installing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT < 26) return true;
        // Any failure counts as not allowed and leads into the settings flow.
        try { return activity.getPackageManager().canRequestPackageInstalls(); }
        catch (Throwable t) { return false; }
    }

    private void openInstallPermissionSettings() {
        // Tried from the most specific screen to the general Settings screen. The first one that
        // resolves to an activity is launched.
        Intent[] attempts = new Intent[] {
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())),
                new Intent(Settings.ACTION_SECURITY_SETTINGS),
                new Intent(Settings.ACTION_SETTINGS),
        };
        for (Intent in : attempts) {
            try {
                if (in.resolveActivity(activity.getPackageManager()) != null) {
                    // Set before startActivity so that the return trip resumes the pending update.
                    // If the launch throws, the loop moves on to the next intent.
                    awaitingPermission = true;
                    activity.startActivity(in);
                    return;
                }
            } catch (Throwable t) { /* try the next rung */ }
        }
        // No screen could be opened, so the flag is cleared and the next resume is not mistaken
        // for a return from settings.
        awaitingPermission = false;
        toast("Open Settings, Apps, Special access, Install unknown apps, and allow Short Creek. Then try again.");
    }

    private void startDownload(final UpdateManifest manifest) {
        // Removing the stash here stops a later resume from starting the same download again.
        prefs.edit().remove(K_PENDING).apply();
        final ApkDownloader dl = new ApkDownloader();
        downloader = dl;

        // progress UI, built in code
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        col.setPadding(pad, dp(8), pad, 0);
        final TextView label = new TextView(activity);
        label.setText("Downloading version " + manifest.versionName + "\u2026");
        label.setTextSize(isTv ? 20.0f : 16.0f);
        final ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Stays indeterminate until a report with a known total arrives. A max of 1000 gives steps
        // of a tenth of a percent.
        bar.setIndeterminate(true);
        bar.setMax(1000);
        col.addView(label);
        col.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The progress dialog cannot be cancelled, so the Cancel button is the only way to stop
        // the download from the UI.
        dismissDialog();
        dialog = builder()
                .setTitle("Updating Short Creek")
                .setView(col)
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Flags dl, the download this dialog was built for, and not whatever the field
                    // holds later.
                    @Override public void onClick(DialogInterface d, int w) { dl.cancelled = true; }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
            }
        });
        safeShow();

        new Thread(new Runnable() {
            @Override public void run() {
                File apk;
                String problem = null;
                try {
                    // The same folder that cleanOldDownloads empties on the next start.
                    File dir = new File(activity.getCacheDir(), "updates");
                    // Each progress report is posted to the main thread because the bar and label
                    // are views.
                    apk = dl.download(manifest, dir, (done, total) ->
                            main.post(new Runnable() {
                                @Override public void run() {
                                    if (total > 0) {
                                        bar.setIndeterminate(false);
                                        // Long arithmetic. Example: done 512 and total 1024 give
                                        // progress 500 and a label ending in 50%.
                                        bar.setProgress((int) (done * 1000 / total));
                                        label.setText("Downloading version " + manifest.versionName
                                                + "\u2026 " + (done * 100 / total) + "%");
                                    }
                                }
                            }));
                    // Never install an APK that does not match the expected package,
                    // version and signing key.
                    problem = verifyApk(apk, manifest);
                    // A file that fails verification is deleted at once and never reaches the
                    // installer.
                    if (problem != null) { apk.delete(); apk = null; }
                } catch (ApkDownloader.Failure f) {
                    apk = null;
                    // A "cancelled" failure becomes an empty problem and shows no dialog. A
                    // failure with no message gives null, which also shows nothing.
                    problem = "cancelled".equals(f.getMessage()) ? "" : f.getMessage();
                }
                final File ready = apk;
                final String finalProblem = problem;
                main.post(new Runnable() {
                    @Override public void run() {
                        // The field and the progress dialog are cleared even when the activity has
                        // been destroyed.
                        downloader = null;
                        dismissDialog();
                        if (destroyed) return;
                        // A file goes to the installer. A non-empty problem is shown as an error.
                        // A cancel shows nothing.
                        if (ready != null) {
                            launchInstaller(ready);
                        } else if (finalProblem != null && !finalProblem.isEmpty()) {
                            dialog = builder()
                                    .setTitle("Update didn't finish")
                                    .setMessage(finalProblem)
                                    .setPositiveButton("OK", null)
                                    .create();
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override public void onShow(DialogInterface d) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                                }
                            });
                            safeShow();
                        }
                    }
                });
            }
        }, "sc-update-download").start();
    }

    /**
     * Returns null when the archive passes, or a message for the first check that fails: parse,
     * package name, version, then signers.
     */
    private String verifyApk(File apk, UpdateManifest manifest) {
        try {
            PackageManager pm = activity.getPackageManager();
            int flags;
            // API 28 and later report signing certificates through signingInfo; older releases use
            // the signatures array.
            if (Build.VERSION.SDK_INT >= 28) {
                flags = PackageManager.GET_SIGNING_CERTIFICATES;
            } else {
                flags = PackageManager.GET_SIGNATURES;
            }
            PackageInfo info =
                    pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            // getPackageArchiveInfo returns null for a file it cannot parse as an APK.
            if (info == null) return "The downloaded file is not a valid app.";
            if (!activity.getPackageName().equals(info.packageName)) {
                return "The downloaded file is not Short Creek.";
            }
            long code;
            if (Build.VERSION.SDK_INT >= 28) {
                code = info.getLongVersionCode();
            } else {
                code = info.versionCode;
            }
            // The version must be above the installed one and exactly equal to the manifest's.
            // Example: a manifest for 41 and an archive built as 40 is rejected.
            if (code <= installedCode || code != manifest.versionCode) {
                return "The downloaded file is not a newer version.";
            }

            // Compares SHA-256 hashes of the archive's signer certificates with those of the
            // installed package. An error is returned when both sets are non-empty and not equal.
            Set<String> newSigners = signerHashes(info);
            Set<String> oldSigners = signerHashes(pm.getPackageInfo(activity.getPackageName(),
                    flags));
            if (!newSigners.isEmpty() && !oldSigners.isEmpty() && !newSigners.equals(oldSigners)) {
                return "The downloaded file was signed by a different key, so it was not installed.";
            }
            return null;
        } catch (Throwable t) {
            // An APK whose package, version or signing key cannot be checked is not installed.
            return "The downloaded file could not be checked, so it was not installed.";
        }
    }

    /**
     * Collects the set of signer hashes, so order and repeats do not affect the comparison. It
     * returns an empty set when no signatures are present.
     */
    private static Set<String> signerHashes(
            PackageInfo info) throws Exception {
        Set<String> out = new HashSet<String>();
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo != null) {
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = null;
            }
        } else {
            signatures = info.signatures;
        }
        if (signatures != null) {
            for (Signature signature : signatures) {
                // Each certificate's bytes are hashed and turned into a string by
                // ApkDownloader.hex.
                out.add(ApkDownloader.hex(MessageDigest.getInstance("SHA-256")
                        .digest(signature.toByteArray())));
            }
        }
        return out;
    }

    private void launchInstaller(File apk) {
        try {
            // The authority must match a FileProvider declared for this app, or getUriForFile
            // throws and the toast is shown instead.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // GRANT_READ so the package installer can open the file.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(install);
        } catch (Throwable t) {
            toast("Couldn't open the installer. Download the app again from updates-host.example/app.");
        }
    }

    /**
     * Deletes only the top-level files. listFiles returns null when the folder does not exist.
     */
    private void cleanOldDownloads() {
        try {
            File dir = new File(activity.getCacheDir(), "updates");
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) f.delete();
        } catch (Throwable t) { /* harmless */ }
    }

    // ---- PlayUpdater.Host -----------------------------------------------

    @Override
    public void onDownloadedReadyToRestart() {
        // Posted to the main handler because showing the bar adds views to root.
        main.post(new Runnable() {
            @Override public void run() { showRestartBar(); }
        });
    }

    @Override
    public void onManualResult(final boolean updateFound) {
        main.post(new Runnable() {
            @Override public void run() {
                toast(updateFound
                        ? "Update found. Follow Google Play's prompt."
                        : "Short Creek is up to date (" + installedVersionName() + ").");
            }
        });
    }

    /**
     * The restartBar check stops a second bar from being added while one is already showing.
     */
    private void showRestartBar() {
        if (destroyed || restartBar != null) return;
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#2c2238"));
        int pad = dp(16);
        bar.setPadding(pad, dp(10), pad, dp(10));

        TextView msg = new TextView(activity);
        msg.setText("An update has been downloaded.");
        msg.setTextColor(Color.parseColor("#f7efe2"));
        msg.setTextSize(isTv ? 20.0f : 15.0f);
        bar.addView(msg, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        Button restart = new Button(activity);
        restart.setText("Restart");
        restart.setFocusable(true);
        restart.setOnClickListener(new View.OnClickListener() {
            // The restart goes through PlayUpdater.completeUpdate and does nothing if play is
            // null.
            @Override public void onClick(View v) { if (play != null) play.completeUpdate(); }
        });
        bar.addView(restart);

        Button later = new Button(activity);
        later.setText("Later");
        later.setFocusable(true);
        later.setOnClickListener(new View.OnClickListener() {
            // Later only removes the bar; the next ready-to-restart callback shows it again.
            @Override public void onClick(View v) { hideRestartBar(); }
        });
        bar.addView(later);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM);
        // Lifted by the bottom system inset so the bar is not drawn under the navigation bar.
        lp.bottomMargin = bottomInset();
        root.addView(bar, lp);
        restartBar = bar;
        if (isTv) restart.requestFocus();
    }

    private void hideRestartBar() {
        if (restartBar != null) {
            root.removeView(restartBar);
            restartBar = null;
        }
    }

    /**
     * Missing insets or any exception give 0, which leaves the bar flush with the bottom.
     */
    private int bottomInset() {
        try {
            if (root.getRootWindowInsets() != null) {
                return root.getRootWindowInsets().getSystemWindowInsetBottom();
            }
        } catch (Throwable t) { /* nothing to offset for */ }
        return 0;
    }

    // ---- helpers ---------------------------------------------------------

    private int dp(int v) {
        // Converts density-independent units to pixels. Example: 24 at density 2.0 gives 48, and
        // at 1.5 gives 36.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    private void toast(String msg) {
        try { Toast.makeText(activity, msg, Toast.LENGTH_LONG).show(); }
        catch (Throwable t) { /* never let feedback crash the feature */ }
    }

    private void safeShow() {
        // Showing is skipped while the activity is finishing, and any failure to show is
        // swallowed.
        try { if (!activity.isFinishing()) dialog.show(); }
        catch (Throwable t) { /* the dialog is a nicety, not the feature */ }
    }

    private void dismissDialog() {
        try { if (dialog != null && dialog.isShowing()) dialog.dismiss(); }
        catch (Throwable t) { /* best-effort */ }
        // Cleared even if dismiss threw, so the next show path starts from nothing.
        dialog = null;
    }
}
