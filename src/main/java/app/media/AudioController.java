/*
 * Records microphone audio to one fixed file under external storage and plays audio files back,
 * through a single lazily created shared instance. A recording is started, then ended by
 * stopAndSave or stopRecordingOnly, and each outcome is reported to every registered
 * RecordingListener. The listener list is static, so all callers share it. Playback takes its own
 * PlaybackListener for each call and forces the music stream to full volume while a file plays.
 * The earlier volume is restored when the file ends or fails to load.
 */
package app.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import com.quanenor.terminal.app.MyApplication;

import java.io.IOException;
import java.util.ArrayList;

public class AudioController {
  private static AudioController instance;
  private static final ArrayList<RecordingListener> listeners = new ArrayList<>();
  private String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
  private MediaPlayer player = null;
  private MediaRecorder recorder = null;

  private AudioController() {
    // Every recording overwrites the same file, so the value from getFilePath can be handed
    // straight to play.
    filePath += "/download/quanenor_ds_2_recording.3gp";
  }

  public static AudioController getInstance() {
    if (instance == null) {
      instance = new AudioController();
    }
    return instance;
  }

  /**
   * With a live recorder, a failed stop releases it and reports an error instead of saved or
   * stopped. Without a recorder, a save request still reports saved, while a plain stop reports an
   * error.
   */
  private void stopRecording(boolean save) {
    if (recorder != null) {
      try {
        recorder.stop();
      } catch (RuntimeException e) {
        recorder.release();
        recorder = null;
        notifyError();
        return;
      }
      recorder.release();
      recorder = null;
      if (save) {
        notifySaved();
      } else {
        notifyStopped();
      }
    } else {
      if (save) {
        notifySaved();
      } else {
        notifyError();
      }
    }
  }

  public void addListener(RecordingListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void stopAndSave() {
    stopRecording(true);
  }

  public String getFilePath() {
    return filePath;
  }

  public boolean isRecording() {
    return recorder != null;
  }

  public void notifySaved() {
    for (RecordingListener listener : listeners) {
      listener.onSaved();
    }
  }

  public void notifyError() {
    for (RecordingListener listener : listeners) {
      listener.onError();
    }
  }

  public void notifyStarted() {
    for (RecordingListener listener : listeners) {
      listener.onStarted();
    }
  }

  public void notifyStopped() {
    for (RecordingListener listener : listeners) {
      listener.onStopped();
    }
  }

  public void removeListener(RecordingListener listener) {
    listeners.remove(listener);
  }

  public void play(String filePath, final PlaybackListener listener) {
    final AudioManager am = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
    // The current level is captured so that both the completion path and the load-failure path can
    // restore it.
    final int oldVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    // The previous player is released before it is replaced, so the field holds at most one active
    // playback.
    if (player != null) {
      player.release();
    }
    player = new MediaPlayer();
    try {
      player.setDataSource(filePath);
      player.prepare();
      player.setVolume(1.0f, 1.0f);
      player.start();
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          am.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
          mp.release();
          // A newer play call may already have replaced the field, so only this player's own
          // reference is cleared.
          if (player == mp) {
            player = null;
          }
          if (listener != null) {
            listener.onComplete();
          }
        }
      });
      if (listener != null) {
        listener.onStart();
      }
    } catch (IOException e) {
      am.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
      player.release();
      player = null;
      if (listener != null) {
        listener.onFailed();
      }
    }
  }

  public void startRecording() {
    // An active recording is stopped first, which reports stopped to listeners before the new
    // start is reported.
    if (recorder != null) {
      stopRecordingOnly();
    }
    recorder = new MediaRecorder();
    // MediaRecorder needs the source, then the format, then the output file and encoder, all set
    // before prepare and start.
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    recorder.setOutputFile(filePath);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

    try {
      recorder.prepare();
    } catch (IOException e) {
      recorder.release();
      recorder = null;
      notifyError();
      return;
    }

    recorder.start();
    notifyStarted();
  }

  public void stopRecordingOnly() {
    stopRecording(false);
  }

  public interface PlaybackListener {
    void onStart();
    void onFailed();
    void onComplete();
  }

  public interface RecordingListener {
    void onError();
    void onStarted();
    void onStopped();
    void onSaved();
  }
}
