/*
 * Base for queued speech work. Each task carries a priority and a creation time and reports its
 * result through a Listener. Subclasses call the listener without a null check in some paths, so
 * it must be set before execute.
 */
package app.speech.queue;

public abstract class SpeechTask {
    /**
     * The subclasses shown pass 1 or 2; 99 is only the field's initial value.
     */
    protected int priority = 99;
    protected long createdAt = 0;
    protected Listener listener = null;

    public SpeechTask(int priority, long createdAt) {
        this.priority = priority;
        // A createdAt of zero or less is replaced by the current time in milliseconds.
        this.createdAt = createdAt > 0 ? createdAt : System.currentTimeMillis();
    }

    public int getPriority() {
        return this.priority;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    abstract public void execute();

    public interface Listener {
        void onSuccess();
        void onFailure();
    }

}
