/*
 * Message 70, with no overrides: its encoding and decoding are inherited from MessageCodec.
 */
package app.network.message;

public class PlainAck extends MessageCodec {
    public PlainAck() {
        this.messageId = 70;
    }
}
