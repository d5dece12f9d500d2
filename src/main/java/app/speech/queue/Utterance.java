/*
 * A spoken item with a kind, its text and a delay that defaults to 0. No field changes after
 * construction.
 */
package app.speech.queue;

public class Utterance {

    private int kind     = 0;
    private String text  = null;
    private int delay    = 0;

    public Utterance(int kind, String text) {
        super();
        this.kind = kind;
        this.text = text;
    }

    public int getDelay() {
        return this.delay;
    }

    public String getText() {
        return this.text;
    }

    public int getKind() {
        return this.kind;
    }

    public Utterance(int kind, String text, int delay) {
        this(kind, text);
        this.delay = delay;
    }

    /**
     * Every instance returns the same constant, so this key does not tell utterances apart.
     */
    public String getUtteranceKey() {
        return "utteranceId";
    }

}
