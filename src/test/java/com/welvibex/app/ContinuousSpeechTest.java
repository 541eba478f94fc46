/*
 * Drives the ContinuousSpeech plugin the way the web page would, through Page calls and listeners,
 * with Robolectric's shadow recognizer as the engine and the main looper's clock timing restarts.
 * Each test starts listening, fires recognizer callbacks by hand, idles the loopers so events
 * reach the page, then checks the events sent back and whether and when a new recognizer appears.
 * A restart is seen only by identity: the latest recognizer object changes once the expected delay
 * has passed. Setup registers a recognition service and four event listeners before any test body
 * runs.
 */
package com.welvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ContinuousSpeech as the page calls it; Robolectric's ShadowSpeechRecognizer is the engine. */
@RunWith(RobolectricTestRunner.class)
public class ContinuousSpeechTest {
    private static final String PLUGIN = "ContinuousSpeech";
    /**
     * Registered in setup as a service answering the RecognitionService interface so the plugin
     * finds an engine; one test removes it to check that listening is refused.
     */
    private static final ComponentName ENGINE =
        new ComponentName("com.example.speech", "com.example.speech.RecognitionEngine");

    private Page page;
    /**
     * Callback ids returned by Page.listen; Page.answers on each gives every event of that name in
     * arrival order.
     */
    private String partial;
    private String sessionStart;
    private String sessionEnd;
    private String recError;

    @Before
    public void launch() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The service and its intent filter must exist before the plugin is asked to start.
        pm.addServiceIfNotPresent(ENGINE);
        pm.addIntentFilterForService(ENGINE, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        page = Page.launch();
        // Listeners are added before any call, so no event is missed; they take the first callback
        // ids of the freshly launched page.
        partial = page.listen(PLUGIN, "partial");
        sessionStart = page.listen(PLUGIN, "sessionStart");
        sessionEnd = page.listen(PLUGIN, "sessionEnd");
        recError = page.listen(PLUGIN, "recError");
    }

    /** J2 */
    @Test
    public void listensOnAcrossSessionsUntilStopped() throws Exception {
        // Options are JSON with unquoted keys, which org.json accepts; silenceMs is checked below
        // as both silence-length extras.
        String start = page.call(PLUGIN, "start", "{language: 'en-US', silenceMs: 4000}");
        assertTrue(page.answer(start).getBoolean("started"));
        SpeechRecognizer first = recognizer();
        Intent intent = shadowOf(first).getLastRecognizerIntent();
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals(4000, intent.getIntExtra(
            "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 0));
        assertEquals(4000, intent.getIntExtra(
            "android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 0));

        // Ready-for-speech yields one sessionStart and a partial is forwarded as text, but the
        // session does not end yet.
        shadowOf(first).triggerOnReadyForSpeech(new Bundle());
        shadowOf(first).triggerOnPartialResults(said("hello"));
        page.idle();
        assertEquals(1, page.answers(sessionStart).size());
        assertEquals(Arrays.asList("hello"), texts());
        assertEquals(0, page.answers(sessionEnd).size());

        // Final results are sent as a partial event too, then end the session; the old recognizer
        // is destroyed and a new one appears 900 ms later.
        shadowOf(first).triggerOnResults(said("hello world"));
        page.idle();
        assertEquals(Arrays.asList("hello", "hello world"), texts());
        assertEquals(1, page.answers(sessionEnd).size());
        assertRestartAfter(first, 900);
        assertTrue(shadowOf(first).isDestroyed());
        // Between sessions isListening still reports true.
        assertTrue(listening());

        // Stop destroys the current recognizer and leaves no restart pending.
        page.call(PLUGIN, "stop", "{}");
        assertTrue(shadowOf(recognizer()).isDestroyed());
        assertFalse(listening());
        assertNoRestart();
    }

    /** J3 */
    @Test
    public void playbackPausesAndResumesListening() throws Exception {
        page.call(PLUGIN, "start", "{language: 'en-US'}");
        SpeechRecognizer first = recognizer();

        // A second pause changes nothing: the recognizer is torn down with no restart scheduled,
        // yet isListening stays true.
        page.call(PLUGIN, "pause", "{}");
        page.call(PLUGIN, "pause", "{}");
        assertTrue(shadowOf(first).isDestroyed());
        assertNoRestart();
        assertTrue(listening());

        // Resume builds a new recognizer at once, without the clock moving.
        page.call(PLUGIN, "resume", "{}");
        SpeechRecognizer resumed = recognizer();
        assertNotSame(first, resumed);
        assertFalse(shadowOf(resumed).isDestroyed());

        // Restart tears down the current recognizer and schedules a new one 900 ms later.
        page.call(PLUGIN, "restart", "{}");
        assertRestartAfter(resumed, 900);
        assertTrue(shadowOf(resumed).isDestroyed());

        // After stop, resume creates nothing and listening stays off.
        page.call(PLUGIN, "stop", "{}");
        page.call(PLUGIN, "resume", "{}");
        assertNoRestart();
        assertFalse(listening());
    }

    /** J4: a network error is reported and listening goes on; a permission error ends it. */
    @Test
    public void errorsAreReportedAndListeningRecovers() throws Exception {
        page.call(PLUGIN, "start", "{}");
        SpeechRecognizer first = recognizer();
        // A network error is reported as "network", ends the session and restarts after 1500 ms.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        page.idle();
        assertEquals("network", page.answer(recError).getString("code"));
        assertEquals(1, page.answers(sessionEnd).size());
        assertRestartAfter(first, 1500);

        // A permission error is reported as "not-allowed" and ends listening; the sessionEnd count
        // stays at one.
        shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        page.idle();
        assertEquals("not-allowed", page.answers(recError).get(1).getString("code"));
        assertEquals(1, page.answers(sessionEnd).size());
        assertFalse(listening());
        assertNoRestart();
    }

    @Test
    public void quickFailuresBackOffUpTo3000msAndASlowOneResetsIt() throws Exception {
        page.call(PLUGIN, "start", "{}");
        // Expected restart delays for seven quick failures in a row: the first restarts at once,
        // each later one waits 600 ms more, capped at 3000 ms.
        long[] waits = {0, 600, 1200, 1800, 2400, 3000, 3000};
        for (int i = 0; i < waits.length; i++) {
            page.later(1000); // quick: within 1500 ms of the start, past the 900 ms gap
            SpeechRecognizer failing = recognizer();
            // Errors alternate between no-match and speech-timeout; both count as quick failures,
            // end the session and are never reported through recError.
            shadowOf(failing).triggerOnError(i % 2 == 0
                ? SpeechRecognizer.ERROR_NO_MATCH : SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
            page.idle();
            assertRestartAfter(failing, waits[i]);
        }
        assertEquals(waits.length, page.answers(sessionEnd).size());
        assertEquals(0, page.answers(recError).size());

        // 1600 ms is past the 1500 ms quick window, so even after seven quick failures the backoff
        // resets and the restart is immediate.
        page.later(1600);
        SpeechRecognizer slow = recognizer();
        shadowOf(slow).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        page.idle();
        assertRestartAfter(slow, 0);
    }

    @Test
    public void clientAndOtherErrorsRestartAfterAt600ms() throws Exception {
        page.call(PLUGIN, "start", "{}");
        // Client and server errors each restart after a fixed 600 ms, ending the session without a
        // recError event.
        for (int error : new int[] {SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_SERVER}) {
            page.later(1600); // a slow failure: the backoff alone would wait 0
            SpeechRecognizer failing = recognizer();
            shadowOf(failing).triggerOnError(error);
            page.idle();
            assertRestartAfter(failing, 600);
        }
        assertEquals(2, page.answers(sessionEnd).size());
        assertEquals(0, page.answers(recError).size());
    }

    @Test
    public void audioAndLanguageErrorsEndListening() throws Exception {
        int[] errors = {SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE};
        List<String> codes = new ArrayList<>();
        for (int error : errors) {
            // Each error ends listening, so every round starts again.
            page.call(PLUGIN, "start", "{}");
            page.later(1000);
            shadowOf(recognizer()).triggerOnError(error);
            page.idle();
            assertFalse(listening());
            assertNoRestart();
            List<JSONObject> reported = page.answers(recError);
            codes.add(reported.get(reported.size() - 1).getString("code"));
        }
        assertEquals(Arrays.asList("audio-capture", "language-not-supported",
            "language-not-supported"), codes);
        // These errors end listening without a sessionEnd event.
        assertEquals(0, page.answers(sessionEnd).size());
    }

    @Test
    public void withoutARecognitionServiceListeningIsRefused() throws Exception {
        // With no recognition service, start reports "service-not-allowed" and no recognizer is
        // ever created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(ENGINE);
        page.call(PLUGIN, "start", "{}");
        assertEquals("service-not-allowed", page.answer(recError).getString("code"));
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(listening());
    }

    @Test
    public void erasedTextEndsTheSessionAndRestarts() throws Exception {
        page.call(PLUGIN, "start", "{}");
        SpeechRecognizer first = recognizer();
        // An empty partial before any text neither ends the session nor reaches the page as text.
        shadowOf(first).triggerOnPartialResults(said(""));
        page.idle();
        assertEquals(0, page.answers(sessionEnd).size());

        shadowOf(first).triggerOnPartialResults(said("hello"));
        // Text going from "hello" to empty ends the session; the empty text is not forwarded and a
        // restart follows after 900 ms.
        shadowOf(first).triggerOnPartialResults(said(""));
        page.idle();
        assertEquals(Arrays.asList("hello"), texts());
        assertEquals(1, page.answers(sessionEnd).size());
        assertRestartAfter(first, 900);
    }

    @Test
    public void callbacksOfATornDownRecognizerAreIgnored() throws Exception {
        page.call(PLUGIN, "start", "{}");
        SpeechRecognizer first = recognizer();
        // Reaches into the shadow's state for the listener the plugin registered, so its callbacks
        // can be fired after that recognizer is torn down.
        RecognitionListener late = ReflectionHelpers.getField(
            ReflectionHelpers.callInstanceMethod(shadowOf(first), "getState"), "recognitionListener");
        page.call(PLUGIN, "restart", "{}");
        assertRestartAfter(first, 900);

        // Callbacks from the replaced recognizer must produce no event and no restart.
        late.onReadyForSpeech(new Bundle());
        late.onPartialResults(said("late"));
        late.onResults(said("late"));
        late.onError(SpeechRecognizer.ERROR_NETWORK);
        page.idle();
        assertEquals(0, page.answers(sessionStart).size());
        assertEquals(0, page.answers(partial).size());
        assertEquals(0, page.answers(sessionEnd).size());
        assertEquals(0, page.answers(recError).size());
        assertNoRestart();
    }

    private static SpeechRecognizer recognizer() {
        // Latest recognizer built; tests track restarts by comparing this object before and after
        // time passes.
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    private static Bundle said(String text) {
        // One recognition result holding text, in the shape partial and final results share.
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
            new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    private List<String> texts() throws Exception {
        List<String> texts = new ArrayList<>();
        // The text of each partial event, oldest first.
        for (JSONObject event : page.answers(partial)) texts.add(event.getString("text"));
        return texts;
    }

    private boolean listening() throws Exception {
        // Each check posts a new isListening call with its own callback id, so answer finds
        // exactly one reply.
        return page.answer(page.call(PLUGIN, "isListening", "{}")).getBoolean("listening");
    }

    /** A new recognizer replaces old exactly ms after now. */
    private void assertRestartAfter(SpeechRecognizer old, long ms) {
        // For ms = 900 the old recognizer must still be current at 899 ms and replaced at 900 ms;
        // for ms = 0 only the replacement within 1 ms is checked.
        if (ms > 0) {
            page.later(ms - 1);
            assertSame(old, recognizer());
        }
        page.later(1);
        assertNotSame(old, recognizer());
    }

    private void assertNoRestart() {
        SpeechRecognizer last = recognizer();
        // 10 s exceeds the longest restart delay the tests expect, 3000 ms.
        page.later(10_000);
        assertSame(last, recognizer());
    }
}
