/*
 * Runs Google Play's in-app update flow for one activity. check asks Play for update info; handle
 * chooses a flow type from the availability, the install status and UpdatePolicy, and start
 * launches it under REQUEST_CODE. A flexible start registers the state listener once, and the
 * listener tells the host when the download is ready so the UI can call completeUpdate. onDestroy
 * unregisters the listener. Manual checks report a true or false outcome to the host, while
 * automatic checks report nothing.
 */
package org.zalvovia.app.update;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Google Play in-app updates: flexible, unless the update policy asks for an
 * immediate one and Play allows it.
 */
final class PlayUpdater {

    interface Host {
        /** Result of a manual check: true if an update flow was started. */
        void onManualResult(boolean updateStarted);
        /** A flexible download finished; the UI should offer a restart. */
        void onDownloadedReadyToRestart();
    }

    /**
     * Passed to startUpdateFlowForResult and compared in onActivityResult to recognise this
     * updater's result.
     */
    static final int REQUEST_CODE = 7421;

    private final Activity activity;
    private final AppUpdateManager manager;
    private final long installedCode;
    private final Host host;
    /**
     * Prevents the listener from being registered twice; only a flexible start sets it, and
     * onDestroy clears it.
     */
    private boolean listening;

    private final InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
        @Override public void onStateUpdate(InstallState state) {
            // Only the DOWNLOADED state is acted on; every other install status is ignored.
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                host.onDownloadedReadyToRestart();
            }
        }
    };

    PlayUpdater(Activity activity, long installedCode, Host host) {
        this.activity = activity;
        this.installedCode = installedCode;
        this.host = host;
        this.manager = AppUpdateManagerFactory.create(activity);
    }

    /** Checks Play for an update; a manual check reports its outcome to the host. */
    void check(final boolean manual) {
        // Both a synchronous throw and a failed task end as a false manual result.
        try {
            manager.getAppUpdateInfo()
                    .addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                        @Override public void onSuccess(AppUpdateInfo info) {
                            handle(info, manual);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override public void onFailure(Exception e) {
                            if (manual) host.onManualResult(false);
                        }
                    });
        } catch (Throwable t) {
            if (manual) host.onManualResult(false);
        }
    }

    private void handle(AppUpdateInfo info, boolean manual) {
        try {
            int availability = info.updateAvailability();
            // An immediate update is already in progress: resume it.
            if (availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // This branch and the next return without calling onManualResult; for a finished
                // download the host gets the restart callback instead.
                start(info, AppUpdateType.IMMEDIATE);
                return;
            }
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                host.onDownloadedReadyToRestart();
                return;
            }
            if (availability != UpdateAvailability.UPDATE_AVAILABLE) {
                if (manual) host.onManualResult(false);
                return;
            }
            // Flexible is the default. The policy saying immediate, with immediate allowed, gives
            // IMMEDIATE. If flexible is not allowed, immediate is used when it is allowed, and
            // otherwise -1 ends the check. For example, if the policy wants immediate but Play
            // allows only flexible, FLEXIBLE is kept.
            int type = AppUpdateType.FLEXIBLE;
            if (UpdatePolicy.playShouldBeImmediate(info.updatePriority(),
                    info.availableVersionCode(), installedCode,
                    info.clientVersionStalenessDays())
                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                type = AppUpdateType.IMMEDIATE;
            } else if (!info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                type = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                        ? AppUpdateType.IMMEDIATE : -1;
            }
            if (type < 0) {
                if (manual) host.onManualResult(false);
                return;
            }
            start(info, type);
            // True means the flow was launched, not that the user accepted the update.
            if (manual) host.onManualResult(true);
        } catch (Throwable t) {
            if (manual) host.onManualResult(false);
        }
    }

    private void start(AppUpdateInfo info, int type) throws Exception {
        // Only flexible flows register the listener, because only their DOWNLOADED state leads to
        // the restart offer.
        if (type == AppUpdateType.FLEXIBLE && !listening) {
            manager.registerListener(listener);
            listening = true;
        }
        manager.startUpdateFlowForResult(info, activity,
                AppUpdateOptions.newBuilder(type).build(), REQUEST_CODE);
    }

    /** Applies a downloaded flexible update by restarting. */
    void completeUpdate() {
        // Errors are swallowed, so the caller gets no sign that the restart failed.
        try { manager.completeUpdate(); } catch (Throwable ignored) {}
    }

    void onDestroy() {
        // Once the listener is unregistered, further calls do nothing.
        if (listening) {
            try { manager.unregisterListener(listener); } catch (Throwable ignored) {}
            listening = false;
        }
    }

    /** @return true when the request code is this updater's. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is compared; resultCode and data are not inspected, so a cancelled
        // flow still returns true.
        return requestCode == REQUEST_CODE;
    }
}
