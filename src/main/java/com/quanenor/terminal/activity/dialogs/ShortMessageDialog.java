/*
 * Sends a preset short message picked by its numeric code. Templates are read from the
 * SharedPreferences file "SharedPreferences_MsgTemplates", where each key is a code and each value
 * its text. The code is typed on the NumericKeyboard or copied from a sorted list, and a text
 * watcher shows the matching text and enables sending only on an exact match. Sending requires a
 * connected terminal: the message is handed to the activity's connection, stored through
 * SmsMessageDao and announced by TerminalBroadcaster as the dialog closes. The DAO is opened in
 * onCreate and flushed in onStop.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.NumericKeyboard;
import com.quanenor.terminal.activity.others.ShortMessageAdapter;
import com.quanenor.terminal.database.SmsMessageDao;
import com.quanenor.terminal.types.CodeEntry;
import com.quanenor.terminal.types.SmsMessageType;
import com.quanenor.terminal.util.ConnectivityChecks;

import app.broadcast.TerminalBroadcaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class ShortMessageDialog extends Dialog {

    private final FragmentActivity activity;
    /**
     * The constructor casts the activity, so the activity has to implement TerminalCallbacks or
     * construction throws ClassCastException.
     */
    private final TerminalCallbacks terminal;

    private TextView codeView;
    private TextView foundMessageView;
    private NumericKeyboard keyboard;
    private ShortMessageAdapter templateAdapter;
    private ListView templateList;

    /**
     * Raw preference map; keys are looked up as typed strings, so "07" does not find a template
     * stored under "7".
     */
    private Map<String, ?> templates;
    /**
     * Tracks which of the two panes is showing, so the list button can toggle between them.
     */
    private boolean listVisible;

    private SmsMessageDao smsDatabase;
    private TerminalBroadcaster broadcaster;

    public ShortMessageDialog(FragmentActivity activity) {
        super(activity);

        this.activity = activity;
        this.terminal = (TerminalCallbacks)activity;
    }

    /**
     * Converts each key with Integer.parseInt and each value with a String cast, so a non-numeric
     * key or a non-text value throws out of onCreate.
     */
    private ArrayList<CodeEntry> parseTemplates(Map<String, ?> data) {
        ArrayList<CodeEntry> templates = new ArrayList<CodeEntry>();
        Iterator<String> keyIterator = data.keySet().iterator();
        while (keyIterator.hasNext()) {
            String code = keyIterator.next();
            CodeEntry entry = new CodeEntry();
            entry.code = Integer.parseInt(code);
            entry.name = (String) data.get(code);
            templates.add(entry);
        }
        // Sorting on the integer code orders keys numerically: "10", "2" and "1" become 1, 2, 10,
        // not the string order 1, 10, 2.
        Collections.sort(templates, new Comparator<CodeEntry>() {
            @Override
            public int compare(CodeEntry lhs, CodeEntry rhs) {
                return lhs.code - rhs.code;
            }
        });

        return templates;
    }

    private void showCodeEntry() {
        templateList.setVisibility(View.GONE);
        keyboard.setVisibility(View.VISIBLE);
        listVisible = false;
    }

    private void showTemplateList() {
        templateList.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.GONE);
        listVisible = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which Android requires for window feature requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        broadcaster = new TerminalBroadcaster(activity);

        smsDatabase = new SmsMessageDao(activity);
        // Opened here and flushed in onStop; saveSms in onSendClick relies on it being open.
        smsDatabase.open();

        LayoutInflater inflater = getLayoutInflater();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View view = inflater.inflate(R.layout.dialog_short_message, null);
        setContentView(view);

        // template code -> message text
        SharedPreferences prefs = activity.getSharedPreferences("SharedPreferences_MsgTemplates", Context.MODE_PRIVATE);
        templates = prefs.getAll();

        ArrayList<CodeEntry> codes = parseTemplates(templates);
        templateAdapter = new ShortMessageAdapter(activity, codes);

        foundMessageView =  (TextView) findViewById(R.id.dialog_short_message_found_msg);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        keyboard = (NumericKeyboard) findViewById(R.id.dialog_short_message_keyboard);

        codeView = (TextView) findViewById(R.id.dialog_short_message_code);
        codeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = s.toString();
                // Backspace is usable only while there is a code to shorten.
                keyboard.setBackspaceButtonEnabled(!code.equals(""));
                // Exact key match; for example, typing "1" then "2" looks up "1" and then "12",
                // each time replacing or clearing the shown text.
                if (templates.containsKey(code)) {
                    foundMessageView.setText((String) templates.get(code));
                    keyboard.setCustomButtonEnabled(true);
                } else {
                    foundMessageView.setText("");
                    keyboard.setCustomButtonEnabled(false);
                }
            }
        });

        templateList = (ListView)findViewById(R.id.dialog_short_message_list);
        templateList.setAdapter(templateAdapter);
        templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView numberView = (TextView) view.findViewById(R.id.adapter_item_short_message_code);
                CharSequence code = numberView.getText();

                // Setting the text fires the watcher above, which fills in the template text and
                // enables the send button.
                codeView.setText(code);

                showCodeEntry();
            }

        });

        keyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
            @Override
            public void onBackspaceClick() {
                CharSequence code = codeView.getText().toString();
                // Removes the last character; the empty check avoids calling subSequence(0, -1).
                if (!code.equals(""))
                    codeView.setText(code.subSequence(0, code.length() - 1));
            }

            @Override
            public void onCommaClick() {

            }

            @Override
            public void onSendClick() {
                // When disconnected, the dialog stays open and only an error MessageDialog is
                // shown.
                if (ConnectivityChecks.isTerminalConnected()) {
                    terminal.onShortMessageSend();

                    SmsMessageType sms = new SmsMessageType();
                    // The text comes from the found-message view, which the watcher fills only on
                    // a match; the send button is enabled only in that case too.
                    sms.text = foundMessageView.getText().toString();
                    sms.recipient = "65535";

                    // The outgoing message is passed to the connection's onSmsReceived as built,
                    // before it is saved and the dialog closes.
                    terminal.getConnection().onSmsReceived(sms);

                    smsDatabase.saveSms(sms);
                    ShortMessageDialog.this.dismiss();
                    // The broadcast comes last, after the message has been saved and the dialog
                    // dismissed.
                    broadcaster.notifyNewMessagesSent();
                } else {
                    MessageDialog d = new MessageDialog(activity,
                            activity.getString(R.string.error),
                            activity.getString(R.string.terminal_disconnected_function_not_available));
                    d.show();
                }
            }

            @Override
            public void onCancelClick() {
                ShortMessageDialog.this.dismiss();
            }

            @Override
            public void onDigitClick(int digit) {
                CharSequence code = codeView.getText();
                // Codes have no length limit here; each digit is appended to the displayed text,
                // so "1" then "5" gives "15".
                codeView.setText(code + Integer.toString(digit));
            }

            @Override
            public void onOkClick() {

            }
        } );

        // Both keys start disabled because the code field starts empty and the watcher has not yet
        // run.
        keyboard.setCustomButtonEnabled(false);
        keyboard.setBackspaceButtonEnabled(false);

        showCodeEntry();

        ImageButton showListButton = (ImageButton) findViewById(R.id.dialog_short_message_show_list_button);
        showListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listVisible) {
                    showCodeEntry();
                } else {
                    showTemplateList();
                }
            }
        });

    }

    @Override
    protected void onStop() {
        // Flushes the DAO when the dialog stops, pairing with the open call in onCreate.
        smsDatabase.flush();
        super.onStop();
    }


}
