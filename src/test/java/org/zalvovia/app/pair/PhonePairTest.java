package org.zalvovia.app.pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.zalvovia.app.AppStartTest;
import org.zalvovia.app.MainActivity;
import org.zalvovia.app.R;

@RunWith(RobolectricTestRunner.class)
public class PhonePairTest {
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void phoneScansTheTvQrPairsAndSendsThePage() throws Exception {
        TvPairTest screen = new TvPairTest();
        screen.openPairScreen();
        MainActivity tv = screen.tv;
        PairServer server = (PairServer) field(field(tv, "tvPair"), "server");
        String qr = PairProtocol.buildPairUri(screen.host, screen.port, screen.code,
                server.key(), server.tvId(), server.tvName());

        MainActivity phone = AppStartTest.start(false);
        Object bridge = AppStartTest.web(phone).getJavascriptInterface("ZalvoViaPair");
        bridge.getClass().getMethod("scanQr").invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult scan = shadowOf(phone).getNextStartedActivityForResult();
        shadowOf(phone).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("org.zalvovia.app.SCAN_RAW", qr));
        await(() -> server.phones().size() == 1);

        bridge.getClass().getMethod("sendPage", String.class, boolean.class, boolean.class).invoke(
                bridge, "{\"title\":\"Creek\",\"blocks\":[{\"t\":\"p\",\"x\":\"Sent from the phone.\"}]}",
                false, false);
        await(() -> TvPairTest.find(tv.findViewById(R.id.root), "Sent from the phone.") != null);
        assertEquals(1, server.phones().size());
    }
}
