package com.fenvevo.merchant.Network.rpcEvents.emv;

import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The payment back end's step in a card transaction. Its result may hold: "tx_id"; "action" (e.g. insert card,
 * stop); "reader_requests" (commands for the reader) with "reader_timeouts"; "reader_unprotected_commands";
 * "leave_protected_mode_command"; "transaction_message_key"; "screens" and "unsolicited_message_screens".
 */
public class rpcEventEmvServerResponse extends rpcEvent {

    public rpcEventEmvServerResponse(JSONObject reply) {
        super(reply);
    }

    private String resultString(String key) {
        return jsonUtil.getString(result(), key, null);
    }

    private JSONArray resultArray(String key) {
        final JSONObject result = result();
        return result != null ? result.optJSONArray(key) : null;
    }

    /**
     * An empty list when the key is missing. Throws IllegalStateException when the entries can't be read.
     */
    private <T> List<T> parseList(String key, Class<T[]> type) {
        final JSONArray array = resultArray(key);
        if (array == null) {
            return new ArrayList<>();
        }
        try {
            return new ArrayList<>(Arrays.asList(JsonHelperFactory.getParser().parse(array.toString(), type)));
        } catch (JsonParsingException e) {
            throw new IllegalStateException("Cannot read " + key, e);
        }
    }

    public String getTxId() {
        return resultString("tx_id");
    }

    public String getResultAction() {
        return resultString("action");
    }

    public String getTransactionMessageKey() {
        return resultString("transaction_message_key");
    }

    /**
     * Null when the reply names none.
     */
    public String getLeaveProtectedModeCommand() {
        return resultString("leave_protected_mode_command");
    }

    public List<String> getReaderRequests() {
        return parseList("reader_requests", String[].class);
    }

    public List<Integer> getReaderTimeouts() {
        return parseList("reader_timeouts", Integer[].class);
    }

    /**
     * Each entry is {"type": one of UnprotectedCommand.Type's names, "command": the frame in Base64, "timeout": ms}.
     */
    public List<UnprotectedCommand> getReaderUnprotectedCommands() {
        final List<UnprotectedCommand> commands = new ArrayList<>();
        final JSONArray array = resultArray("reader_unprotected_commands");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject command = array.optJSONObject(i);
                if (command == null) {
                    throw new IllegalStateException("Cannot read reader_unprotected_commands");
                }
                commands.add(new UnprotectedCommand(UnprotectedCommand.Type.valueOf(command.optString("type")),
                        command.optString("command"), command.optInt("timeout")));
            }
        }
        return commands;
    }

    /**
     * Null when the reply holds no such mapping.
     */
    public List<Screen> getUnsolicitedMessageScreens() {
        return resultArray("unsolicited_message_screens") == null ? null : parseList("unsolicited_message_screens", Screen[].class);
    }

    public boolean hasScreens() {
        final JSONArray screens = resultArray("screens");
        return screens != null && screens.length() > 0;
    }

    public boolean hasTransactionProgressScreen() {
        if (!hasScreens()) {
            return false;
        }
        for (Screen screen : parseList("screens", Screen[].class)) {
            if (screen.getType() == Screen.Type.TRANSACTION_PROGRESS) {
                return true;
            }
        }
        return false;
    }
}
