/*
 * Sets up text-to-speech by probing each installed engine in turn, choosing one that accepts the
 * app's locale, and speaking utterances through it. init must run first: it stores the context and
 * broadcaster, then loadEngines queues engine package names. checkNextEngine tests them one at a
 * time, and each test's callback starts the next. When the queue is empty, initEngine starts the
 * chosen engine, and onInit sets the ready and checked flags that gate speak before reporting
 * completion through the broadcaster. A speak call while needsInit is set restarts the engine and
 * speaks the utterance once the language is set.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.quanenor.terminal.app.MyApplication;

import app.broadcast.TerminalBroadcaster;
import app.speech.queue.Utterance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SpeechEngine {
  private static SpeechEngine instance;
  private Context context;
  private TextToSpeech tts;
  private TerminalBroadcaster prefs = null;
  private Boolean ready = false;
  private Boolean checked = false;
  private Boolean finished = false;
  private boolean needsInit = true;
  private final ArrayList<EngineCandidate> engines;
  private final LinkedList<String> pendingEngines;

  private SpeechEngine() {
    engines = new ArrayList<>();
    pendingEngines = new LinkedList<>();
  }

  public static SpeechEngine getInstance() {
    if (instance == null) instance = new SpeechEngine();
    return instance;
  }

  private void initDefault() {
    initEngine(null, null);
  }

  /**
   * Without a context from init, nothing is built. A pending utterance with text or a delay first
   * tears down the current engine, and a null or empty engine name falls back to the system
   * default.
   */
  private void initEngine(Utterance utterance, UtteranceCallback callback) {
    if (context == null) {
      return;
    }
    if (utterance != null) {
      if (!TextUtils.isEmpty(utterance.getText()) || utterance.getDelay() > 0) {
        shutdownTts();
      }
    }
    final String selectedEngine = selectEngine();
    final Utterance target = utterance;
    if (selectedEngine == null || selectedEngine.equals("")) {
      tts = new TextToSpeech(context, status -> onInit(target, callback, selectedEngine, status));
    }
    else {
      tts = new TextToSpeech(context, status -> onInit(target, callback, selectedEngine, status), selectedEngine);
    }
  }

  /**
   * A failed bind leaves the candidate unchecked. Missing language data marks it checked but not
   * ready, and any other result except not-supported marks it both. The next engine is probed in
   * every case, so each callback drives the chain forward.
   */
  private void onEngineChecked(EngineCandidate ecc, String engine, int status) {
    if (status == TextToSpeech.SUCCESS) {
      int result = -2;
      try {
        result = ecc.tts.setLanguage(new Locale(MyApplication.getInstance().getTtsLocale()));
      }
      catch (Exception e) {
        e.getMessage();
        result = TextToSpeech.LANG_NOT_SUPPORTED;
      }
      if (result != TextToSpeech.LANG_NOT_SUPPORTED) {
        if (result == TextToSpeech.LANG_MISSING_DATA) {
          ecc.checked = true;
        } else {
          ecc.checked = true;
          ecc.ready = true;
        }
      }
    }
    final String notification = engine + " has been checked";
    checkNextEngine();
  }

  /**
   * ready and checked are set before speak is called, so speak sees a speakable engine instead of
   * restarting initialisation. Missing language data leaves the engine ready but unchecked, and
   * needsInit then stays true, so the next speak retries. Completion is signalled only for the
   * default start, where there is no utterance.
   */
  private void onInit(Utterance utterance, UtteranceCallback callback, String engine, int status) {
    if (status == TextToSpeech.SUCCESS) {
      int result;
      try {
        result = tts.setLanguage(new Locale(MyApplication.getInstance().getTtsLocale()));
      } catch (Exception e) {
        result = TextToSpeech.LANG_NOT_SUPPORTED;
      }
      if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
        ready = false;
        checked = false;
      } else if (result == TextToSpeech.LANG_MISSING_DATA) {
        ready = true;
        checked = false;
      } else {
        ready = true;
        checked = true;
        needsInit = false;
        speak(utterance, callback);
      }
    } else {
      ready = false;
      checked = false;
    }
    needsInit = !checked;
    final String notification = "init success: " + engine;
    if (utterance == null)
      setFinished(true);
  }

  /**
   * Clears all three flags, so isSpeakable stays false until a new engine finishes onInit.
   */
  private void shutdownTts() {
    if (tts != null) {
      tts.stop();
      tts.shutdown();
      tts = null;
      ready = false;
      checked = false;
      finished = false;
    }
  }

  public void checkEngine(final String engine) {
    final String notification = "checkEngine: " + engine;
    final EngineCandidate ecc = new EngineCandidate();
    // The candidate is registered before the engine binds, because the bind callback writes its
    // flags.
    engines.add(ecc);
    ecc.engineName = engine;
    ecc.tts = new TextToSpeech(context, status -> onEngineChecked(ecc, engine, status), engine);
  }

  public void loadEngines() {
    final List<ResolveInfo> al = context.getPackageManager().queryIntentServices(new Intent("android.intent.action.TTS_SERVICE"), PackageManager.MATCH_DEFAULT_ONLY);
    // When no engine services are found, no default engine is started and completion is signalled
    // at once.
    if (al.size() > 0) {
      for (ResolveInfo info : al) {
        pendingEngines.add(info.serviceInfo.packageName);
      }
      checkNextEngine();
    }
    else {
      setFinished(true);
    }
  }

  private void checkNextEngine() {
    if (pendingEngines.size() > 0) {
      checkEngine(pendingEngines.removeFirst());
    }
    else {
      initDefault();
    }
  }

  public Boolean isSpeakable() {
    return ready && checked;
  }

  public Boolean isReady() {
    return ready;
  }

  public boolean isFinished() {
    return finished;
  }

  private void setFinished(boolean f) {
    finished = f;
    if (finished)
      prefs.notifyVoiceNotificationsInitCompleted();
  }

  public Boolean isChecked() {
    return checked;
  }

  /**
   * Probe instances are shut down first, since only their flags are needed now. The first
   * candidate that is both checked and ready wins; failing that, the last checked one is chosen.
   * Example: if A and B are checked and C is checked and ready, C is chosen; if only A and B are
   * checked, B is chosen.
   */
  public String selectEngine() {
    for (EngineCandidate ecc : engines) {
      if (ecc.tts != null) {
        ecc.tts.stop();
        ecc.tts.shutdown();
        ecc.tts = null;
      }
    }
    String selectedEngine = null;
    for (EngineCandidate ecc : engines) {
      if (!ecc.engineName.equals("") && ecc.checked && ecc.ready) {
        return ecc.engineName;
      } else if (!ecc.engineName.equals("") && ecc.checked) {
        selectedEngine = ecc.engineName;
      }
    }
    final String info = "selectedEngine: " + selectedEngine;
    return selectedEngine;
  }

  public void setNeedsInit(boolean needsInit) {
    this.needsInit = needsInit;
  }

  public void speak(final Utterance utterance, final UtteranceCallback callback) {
    if (utterance == null)
      return;
    // An empty text with a zero delay gives nothing to speak or wait for.
    if (TextUtils.isEmpty(utterance.getText()) && utterance.getDelay() == 0)
      return;
    if (needsInit) {
      needsInit = false;
      initEngine(utterance, callback);
    }
    else if (isSpeakable()) {
        // When no restart is needed and the engine is not speakable, the utterance is dropped
        // without calling the callback. From API 21 the utterance id is passed directly, and
        // errors are reported as done so a waiting queue still moves on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          @Override
          public void onStart(String utteranceId) {
          }

          @Override
          public void onDone(final String utteranceId) {
            if (callback != null) {
              callback.onUtteranceDone(utteranceId);
            }
          }

          @Override
          public void onError(final String utteranceId) {
            if (callback != null) {
              callback.onUtteranceDone(utteranceId);
            }
          }
        });
        // Kind 1 speaks the text, and any other kind plays silence for the delay in milliseconds.
        // QUEUE_FLUSH discards anything still queued on the engine.
        if (utterance.getKind() == 1) {
          tts.speak(utterance.getText(), TextToSpeech.QUEUE_FLUSH, null, utterance.getUtteranceKey());
        }
        else {
          tts.playSilentUtterance(utterance.getDelay(), TextToSpeech.QUEUE_FLUSH, utterance.getUtteranceKey());
        }
      }
      else {
        // Before API 21 the utterance id travels in the params map, so the completion listener
        // receives the same key.
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterance.getUtteranceKey());
        tts.setOnUtteranceCompletedListener(utteranceId -> {
          if (callback != null) {
            callback.onUtteranceDone(utteranceId);
          }
        });
        if (utterance.getKind() == 1) {
          tts.speak(utterance.getText(), TextToSpeech.QUEUE_FLUSH, params);
        }
        else {
          tts.playSilence(utterance.getDelay(), TextToSpeech.QUEUE_FLUSH, params);
        }
      }
    }
  }

  public void init() {
    context = MyApplication.getInstance().getApplicationContext();
    this.prefs = new TerminalBroadcaster(context);
    loadEngines();
  }

  public void shutdown() {
    shutdownTts();
  }

  public interface UtteranceCallback {
    void onUtteranceDone(String utteranceKey);
  }

  private static class EngineCandidate {
    public TextToSpeech tts = null;
    public String engineName = "";
    public boolean checked = false;
    public boolean ready = false;
  }
}
