/*
 * Priority-1 task that plays one text through AudioController and afterwards deletes the FileCache
 * entry keyed by that text.
 */
package app.speech.queue;

import app.media.AudioController;
import app.media.SpeechEngine;
import app.task.FileCache;

public class SpeakTask extends SpeechTask {
    private final String text;
    public SpeakTask(long createdAt, String text) {
        super(1, createdAt);
        this.text = text;
    }

    @Override
    public void execute() {
        // Null or empty text, or unavailable speech, reports onFailure at once without playing.
        if (!SpeechEngine.getInstance().isSpeakable() || this.text == null || this.text.equals("")) {
            this.listener.onFailure();
            return;
        }
        AudioController.getInstance().play(this.text, new AudioController.PlaybackListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {
                // The cached file is deleted on both outcomes. Completion reports onFailure and
                // failed playback reports onSuccess.
                FileCache.getInstance().deleteFile(text);
                // The listener is read when the callback fires, so a listener set after play
                // started still receives the result.
                Listener listener = SpeakTask.this.listener;
                if (listener != null) {
                    listener.onFailure();
                }
            }

            @Override
            public void onFailed() {
                FileCache.getInstance().deleteFile(text);
                Listener listener = SpeakTask.this.listener;
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }

}
