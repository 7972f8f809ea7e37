/*
 * Checks that StoryTts on TV holds a speak call made before its TextToSpeech engine reports init,
 * then answers it once init ends. The engine is read from the bridge's private tts field and its
 * init listener is fired by hand with SUCCESS or ERROR. Each request's outcome reaches the page as
 * a call to window.__scTts with the request id and done or error.
 */
package org.zalvovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoryTtsTest {
    private ShadowWebView web;

    /** The TV's page bridge, asked to speak before its engine has answered init. */
    private StoryTts speakBeforeInit() {
        web = AppStartTest.web(AppStartTest.start(true));
        StoryTts bridge = (StoryTts) web.getJavascriptInterface("ZalvoViaTts");
        // The request id "first" is what the page later receives with the outcome.
        bridge.speak("Once upon a time", "first", 1.0);
        return bridge;
    }

    private ShadowTextToSpeech engine(StoryTts bridge) {
        return shadowOf((TextToSpeech) ReflectionHelpers.getField(bridge, "tts"));
    }

    @Test
    public void aRequestBeforeInitIsSpokenOnceTheEngineIsReady() {
        StoryTts bridge = speakBeforeInit();
        engine(bridge).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The outcome reaches the WebView only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Once upon a time", engine(bridge).getLastSpokenText());
        // The script checks that window.__scTts exists before calling it, so a page without the
        // handler gets no error.
        assertEquals("window.__scTts&&window.__scTts('first','done')", web.getLastEvaluatedJavascript());
    }

    @Test
    public void aFailedEngineAnswersEachRequestWithAnError() {
        StoryTts bridge = speakBeforeInit();
        engine(bridge).getOnInitListener().onInit(TextToSpeech.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("('first','error')"));
        // After a failed init, a new request is answered with error too, not held for an engine
        // that will not come.
        bridge.speak("Again", "second", 1.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("('second','error')"));
    }
}
