package com.welvibex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

/**
 * 연속 듣기 — 꺼지지 않는 음성 인식.
 *
 * 안드로이드 음성인식기는 한 번 듣기마다 스스로 멈추는데,
 * 그때마다 곧바로 다시 켜서 끊김 없이 이어지는 것처럼 보이게 한다.
 *
 * 핵심 규칙:
 * - 한 번의 "듣기"는 결과 확정 또는 오류로 끝난다. 끝이 하나라도 빠지면
 *   재시작 예약이 새서 듣기가 멈춘다. 그래서 모든 끝에서 [scheduleRestart]를 거친다.
 * - 같은 끝이 두 번 들어와 예약이 쌓이지 않게, "단 하나의 재시작 예약"만 허용한다.
 * - 재생용 발화(낭독) 동안에는 인식기를 풀었다가, 끝나면 다시 켠다(에코 방지).
 */
@CapacitorPlugin(name = "ContinuousSpeech")
public class ContinuousSpeechPlugin extends Plugin {

    /**
     * Diagnostic logs print elapsed time since start(), and 0 before start() has ever been called.
     */
    private static final String TAG = "EchoSpeech";
    // 진단 로그를 보려면 true로 바꾸고 다시 빌드하면 된다.
    private static final boolean DEBUG_LOG = false;
    // 재시작은 너무 빠르게 하면 기기가 따라가지 못하므로 최소 간격을 둔다.
    private static final long MIN_RESTART_GAP_MS = 900L;

    private final Handler main = new Handler(Looper.getMainLooper());

    private SpeechRecognizer recognizer;
    private volatile boolean listening = false; // 연속 듣기를 켰는지
    private volatile boolean paused = false;    // 재생용 발화 동안 잠시 멈춤
    private String language = "ko-KR";
    private int silenceMs = 2500;

    private long sessionStartedAt = 0;
    private long lastStartAt = 0;
    private boolean restartScheduled = false;
    private int quickFailures = 0; // 시작하자마자 연달아 실패한 횟수 (백오프용)
    private String lastText = "";  // 지금 듣기에서 마지막으로 인식한 말 — 사라지면 재시작 신호
    private int generation = 0;    // 인식기를 만들 때마다 올라간다 — 죽은 인식기의 뒤늦은 콜백을 거르기 위해

    private long since() {
        return sessionStartedAt != 0 ? System.currentTimeMillis() - sessionStartedAt : 0;
    }

    private void log(String what) {
        if (DEBUG_LOG) Log.d(TAG, "[" + since() + "ms] " + what);
    }

    @PluginMethod
    public void start(PluginCall call) {
        language = call.getString("language", "ko-KR");
        Integer s = call.getInt("silenceMs");
        // A missing, zero or negative silenceMs keeps the previous value, which is 2500 the first
        // time.
        if (s != null && s > 0) silenceMs = s;
        listening = true;
        paused = false;
        quickFailures = 0;
        sessionStartedAt = System.currentTimeMillis();
        log("듣기 시작 (침묵 참는 시간 " + silenceMs + "ms)");
        // The recognizer is only created and driven on the main looper. The call resolves at once,
        // before recognition has actually begun.
        main.post(this::beginSession);

        JSObject ret = new JSObject();
        ret.put("started", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        listening = false;
        paused = false;
        main.post(this::teardown);
        call.resolve();
    }

    @PluginMethod
    public void isListening(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("listening", listening);
        call.resolve(ret);
    }

    /** 재생용 발화가 시작될 때 — 인식기를 풀어 에코를 막는다. */
    @PluginMethod
    public void pause(PluginCall call) {
        // A second pause() while already paused does nothing. The teardown bumps the generation,
        // so any callbacks still in flight are ignored, and any restart already queued finds
        // paused set and returns.
        if (listening && !paused) {
            paused = true;
            log("⏸ 영어 재생 중 — 인식 잠시 멈춤");
            main.post(this::teardown);
        }
        call.resolve();
    }

    /**
     * 문장이 확정되면 인식기를 새 판으로 갈아끼운다.
     */
    @PluginMethod
    public void restart(PluginCall call) {
        if (listening && !paused) {
            log("↻ 문장 확정 — 인식을 새 판으로 갈아끼움");
            quickFailures = 0;
            // Resetting quickFailures stops earlier failures from stretching the next backoff. The
            // 900 ms minimum gap still applies.
            main.post(() -> scheduleRestart(0));
        }
        call.resolve();
    }

    /** 재생이 끝나면 다시 켠다. */
    @PluginMethod
    public void resume(PluginCall call) {
        // After stop(), paused is already false, so a late resume() cannot turn listening back on.
        if (paused) {
            paused = false;
            quickFailures = 0;
            log("▶ 영어 재생 끝 — 인식 다시 시작");
            main.post(() -> scheduleRestart(0));
        }
        call.resolve();
    }

    // ── 여기서부터 main 스레드 전용 ─────────────────────────────────────────

    private void teardown() {
        generation++; // 바꾸는 순간, 지금 돌던 인식기의 콜백은 전부 죽은 것이 된다
        if (recognizer != null) {
            // 혹시 모를 뒤늦은 콜백도 전부 끊는다.
            try { recognizer.setRecognitionListener(null); } catch (Exception ignored) {}
            try { recognizer.cancel(); } catch (Exception ignored) {}
            try { recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
    }

    private void beginSession() {
        // A delayed restart queued before stop() or pause() still fires. This check turns it into
        // a no-op.
        if (!(listening && !paused)) return;
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            emitError("service-not-allowed");
            listening = false;
            return;
        }
        // Tearing down bumps the generation, so every callback from the previous recognizer
        // becomes stale.
        teardown();
        // This must be read after teardown(). If it were read before, the listener would carry the
        // old number, and every callback from the new recognizer would look stale.
        final int gen = generation; // 이 인식기에 붙이는 세대 번호

        lastStartAt = System.currentTimeMillis();
        // This is cleared per recognizer, so the erased-text check only compares partials from the
        // same recognizer.
        lastText = "";
        recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        recognizer.setRecognitionListener(new Listener(gen));

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        // 침묵을 참는 시간. 넉넉히 둬야 생각하다 멈춘 영어를 끊지 않는다.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silenceMs);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, silenceMs);
        // This asks the engine for a minimum session length of 60000 ms.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 60000);

        try {
            recognizer.startListening(intent);
            log("→ 인식기에 듣기 요청 (" + gen + "판)");
        } catch (Exception e) {
            log("→ 듣기 요청 실패: " + e.getMessage());
            // A failed start retries after 800 ms, or later if the 900 ms gap since lastStartAt is
            // larger.
            scheduleRestart(800);
        }
    }

    /**
     * 다음 듣기를 예약한다. 이미 예약이 있으면 무시 — 같은 일에 대한 끝이 두 번 와도 한 번만.
     */
    private void scheduleRestart(long delayMs) {
        if (!(listening && !paused)) return;
        // This keeps at most one pending restart. If it were missing, duplicate end callbacks
        // would start overlapping sessions.
        if (restartScheduled) return;
        long sinceStart = System.currentTimeMillis() - lastStartAt;
        // For example, a restart 300 ms after the last start with delay 0 waits max(0, 900-300) =
        // 600 ms. A restart 2000 ms after start waits just the delay.
        long wait = Math.max(delayMs, MIN_RESTART_GAP_MS - sinceStart);
        if (wait < 0) wait = 0;
        // This is cleared inside the runnable before beginSession(), so a start failure there can
        // schedule again.
        restartScheduled = true;
        main.postDelayed(() -> {
            restartScheduled = false;
            beginSession();
        }, wait);
    }

    /**
     * Returns "" rather than null for a null bundle, a missing or empty list, or a null first
     * entry.
     */
    private String firstMatch(Bundle b) {
        if (b == null) return "";
        ArrayList<String> m = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (m != null && !m.isEmpty() && m.get(0) != null) ? m.get(0) : "";
    }

    // 들은 말을 JS에 흘려보낸다 — 멈추지 않는다.
    private void emitText(String text) {
        // Blank text is never sent, so an empty final result yields only sessionEnd.
        if (text == null || text.trim().isEmpty()) return;
        JSObject data = new JSObject();
        data.put("text", text);
        notifyListeners("partial", data);
    }

    // 인식기가 접혔다 — 듣기를 멈춘 것이 아니라, 자리를 비운 것이고 곧 돌아온다.
    private void emitSessionEnd() {
        notifyListeners("sessionEnd", new JSObject());
    }

    private void emitError(String code) {
        JSObject data = new JSObject();
        data.put("code", code);
        notifyListeners("recError", data);
    }

    private static String errorName(int e) {
        switch (e) {
            case SpeechRecognizer.ERROR_AUDIO: return "마이크 오류";
            case SpeechRecognizer.ERROR_CLIENT: return "클라이언트(대개 우리가 취소한 것)";
            case SpeechRecognizer.ERROR_NETWORK: return "네트워크";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "네트워크 시간초과";
            case SpeechRecognizer.ERROR_NO_MATCH: return "알아듣지 못함";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "말이 없어 시간초과";
            case SpeechRecognizer.ERROR_SERVER: return "서버";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "권한 없음";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "인식기 사용 중";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: return "언어 지원 안 함";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "언어를 쓸 수 없음";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED: return "인식 서비스 연결 끊김";
            case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT: return "인식 서비스 없음";
            default: return "기타";
        }
    }

    /**
     * 인식 콜백 처리. 모든 콜백은 main 스레드에서 오므로 경합이 없다.
     * 단, 인식기가 접힌 뒤에는 뒤늦은 콜백이 올 수 있어 gen으로 거른다.
     */
    private class Listener implements RecognitionListener {
        private final int gen;

        Listener(int gen) {
            this.gen = gen;
        }

        private boolean stale() {
            return gen != generation;
        }

        @Override public void onReadyForSpeech(Bundle p) {
            if (stale()) return;
            log("· 준비됨 (" + gen + "판 — 이제 들을 수 있음)");
            // 듣고 있다는 사실을 알린다.
            notifyListeners("sessionStart", new JSObject());
        }
        @Override public void onBeginningOfSpeech() { if (!stale()) log("· 말 시작 감지"); }
        @Override public void onRmsChanged(float rmsdB) { /* 음량 — 너무 시끄러워서 찍지 않음 */ }
        @Override public void onBufferReceived(byte[] buffer) {}

        @Override
        public void onEndOfSpeech() {
            if (stale()) return;
            log("· 말 끝 감지");
        }

        @Override public void onEvent(int eventType, Bundle params) {}

        @Override
        public void onPartialResults(Bundle partialResults) {
            if (stale()) return;
            String text = firstMatch(partialResults);
            log("  중간결과: " + (text.isEmpty() ? "(없음)" : text));

            // 가장 기분 나쁜 고장: 인식기가 들은 말을 스스로 지워버리고 "아무 말도 없었다"고
            // 답한다. 그러면 지금 끝을 알리고 판을 갈아끼운다.
            if (text.isEmpty() && !lastText.isEmpty()) {
                log("  ⚠ 인식기가 들은 말을 스스로 지웠다 — 새 판으로 갈아끼움");
                emitSessionEnd();
                scheduleRestart(0);
                return;
            }
            if (!text.isEmpty()) {
                lastText = text;
                // Any recognized text counts as progress and clears the quick-failure count.
                quickFailures = 0;
            }
            emitText(text);
        }

        @Override
        public void onResults(Bundle results) {
            if (stale()) return;
            String text = firstMatch(results);
            log("  최종결과: " + (text.isEmpty() ? "(없음)" : text) + "  → 한 판 끝");
            // 문장은 흘려보낸다. 그러나 인식기는 거두고, 판을 새로 짠다.
            emitText(text);
            emitSessionEnd();
            scheduleRestart(0);
        }

        @Override
        public void onError(int error) {
            if (stale()) return;
            log("  오류 코드 " + error + " (" + errorName(error) + ")");
            switch (error) {
                case SpeechRecognizer.ERROR_NO_MATCH:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    // 한 소절 끝이다 — 결과에 아무것도 담지 않고 "그만" 신호를 보낸다.
                    emitSessionEnd();
                    // backoff() changes quickFailures, so each error must call it exactly once.
                    scheduleRestart(backoff());
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    // 조용히 삼키지 않는다.
                    emitError("network");
                    emitSessionEnd();
                    scheduleRestart(1500);
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    // 취소하고 재시작하는 과정에서 잠깐 올 수 있다 — 조용히 넘기되
                    // 연달아 실패하면 백오프가 손을 쓴다.
                    emitSessionEnd();
                    // A 600 ms floor applies here even when backoff() returns 0.
                    scheduleRestart(Math.max(600, backoff()));
                    break;
                // Permission, audio and language errors end listening with no sessionEnd and no
                // restart. JS must call start() again.
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    emitError("not-allowed");
                    listening = false;
                    teardown();
                    break;
                case SpeechRecognizer.ERROR_AUDIO:
                    emitError("audio-capture");
                    listening = false;
                    teardown();
                    break;
                case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                    emitError("language-not-supported");
                    listening = false;
                    teardown();
                    break;
                default:
                    emitSessionEnd();
                    scheduleRestart(Math.max(600, backoff()));
                    break;
            }
        }

        /** 시작하자마자 바로 실패가 반복되면 점점 더 기다려, 기기가 따라올 시간을 준다. */
        private long backoff() {
            // Only failures within 1500 ms of a start count. For example, the 1st waits 0, the 2nd
            // 600 ms, the 3rd 1200 ms, and the 6th and later are capped at 3000 ms. A slower
            // failure resets the count.
            long dur = System.currentTimeMillis() - lastStartAt;
            if (dur < 1500) quickFailures++;
            else quickFailures = 0;
            if (quickFailures < 2) return 0;
            return Math.min(3000, (quickFailures - 1) * 600L);
        }
    }
}
