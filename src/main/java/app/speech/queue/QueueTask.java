/*
 * Priority-2 speech task that holds a queue of utterances and speaks them first in, first out.
 * Each completion callback calls execute again for the next one.
 */
package app.speech.queue;

import app.media.SpeechEngine;

import java.util.LinkedList;

public class QueueTask extends SpeechTask {
    private final LinkedList<Utterance> pending = new LinkedList<Utterance>();
    public QueueTask(long createdAt) {
        super(2, createdAt);
    }

    @Override
    public void execute() {
        // When speech is unavailable or nothing is queued, the listener gets onSuccess straight
        // away.
        if (!SpeechEngine.getInstance().isSpeakable() || pending.size() == 0) {
            this.listener.onSuccess();
            return;
        }
        // Removed before speaking, so each utterance is spoken only once.
        Utterance utterance = pending.removeFirst();
        SpeechEngine.getInstance().speak(utterance, new SpeechEngine.UtteranceCallback() {
            @Override
            public void onUtteranceDone(String utteranceId) {
                // When the queue is empty after an utterance, the listener gets onFailure and the
                // chain stops; otherwise execute runs again.
                if (pending.size() == 0 && listener != null) {
                    listener.onFailure();
                    return;
                }
                execute();
            }
        });
    }

    public void enqueue(Utterance utterance) {
        if (pending != null) {
            pending.addLast(utterance);
        }

    }
}
