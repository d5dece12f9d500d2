/*
 * Decodes message 111 into a list of questionnaire records, read as a count and then that many
 * records.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.QuestionnaireType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireListMessage extends MessageCodec {
    public final List<QuestionnaireType> questionnaires = new ArrayList();

    public QuestionnaireListMessage() {
        this.messageId = 111;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // Records are appended in the order they arrive, and a count of 0 reads nothing further.
        int count = readCount(buffer);
        for (int i = 0; i < count; i++) {
            QuestionnaireType questionnaire = readQuestionnaire(buffer);
            this.questionnaires.add(questionnaire);
        }
    }
}
