/*
 * Routes the system back gesture to a Handler through the back-invoked dispatcher on API 33 and
 * later; on older versions register and unregister do nothing. The single callback built in the
 * constructor lets unregister remove the exact instance register added, at default priority.
 */
package org.zalvovia.app;

import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class TvBackInvoker {
    interface Handler {
        void onTvBack();
    }

    private final Activity activity;
    private final OnBackInvokedCallback callback;

    TvBackInvoker(Activity activity, Handler handler) {
        this.activity = activity;
        this.callback = new OnBackInvokedCallback() {
            @Override
            public void onBackInvoked() {
                handler.onTvBack();
            }
        };
    }

    void register() {
        if (Build.VERSION.SDK_INT >= 33) {
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback
            );
        }
    }

    void unregister() {
        if (Build.VERSION.SDK_INT >= 33) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(callback);
        }
    }
}
