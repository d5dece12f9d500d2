/*
 * Shows a full-screen dialog for writing a message to the dispatcher, to one or more taxis typed
 * by number, or to all taxis. onCreate finds every view, wires the click handlers and then calls
 * updateView last to pick the starting layout. updateView switches between the numeric receiver
 * keypad (showKeyboard) and the message field (showMessageInput). Those two set autoShowButtons,
 * which a global layout listener reads to decide whether the button row is shown. The send handler
 * checks connectivity and a block setting, works out the receiver from mode or the typed text,
 * validates it, passes receiver and text to OnMessageSentListener and dismisses the dialog.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.NumericKeyboard;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.ConnectivityChecks;
import com.quanenor.terminal.util.TerminalSettings;
import app.session.TaxiState;

import java.util.Collection;
import java.util.List;

public class NewMessageDialog extends Dialog {
    /**
     * Callback that gets the final receiver id and message text; only the send handler calls it,
     * and only after every check has passed.
     */
    public interface OnMessageSentListener {
        void onMessageSent(String receiverId, String text);
    }

    /**
     * Cast from the constructor's context, so building the dialog with a context that is not a
     * FragmentActivity throws ClassCastException.
     */
    private final FragmentActivity activity;

    // UI компоненты
    private TextView dispatcherView;
    private TextView taxiView;
    private View receiverContainer;
    private TextView receiverText;
    private View receiverTextContainer;
    private EditText messageEdit;
    private TextView receiverAllButton;
    private TextView addDriverButton;
    private Button dispatcherButton;
    private Button taxiButton;
    private View headerPadding;
    private View buttonsContainer;
    private View footerButtons;
    private NumericKeyboard keyboard;

    // Дополнительные переменные
    private String receiverInput = "";
    /**
     * Replaced by a new SpeechDialog on each press of the speech button.
     */
    private SpeechDialog speechDialog = null;
    /**
     * Empty means no receiver is chosen, "65535" is the dispatcher and "all" is every taxi; any
     * other value is shown as a taxi number. The send handler may overwrite it with the typed
     * receiver text.
     */
    private String receiverId = "";
    /**
     * Set by each updateView call; the send handler only tests for 1, which forces the dispatcher
     * receiver.
     */
    private int mode = 0; // 0 - default, 1 - to dispatcher, 2 - to taxi
    /**
     * Toggled by the "all" button; while true, tapping the receiver field does not reopen the
     * numeric keypad.
     */
    private boolean allSelected = false;
    private OnMessageSentListener listener = null;
    /**
     * Read by the layout listener in onCreate: while false, the button row stays hidden even when
     * the soft keyboard is closed.
     */
    private boolean autoShowButtons = true;

    private void disableAutoShow() {
        this.autoShowButtons = false;
    }

    private void enableAutoShow() {
        this.autoShowButtons = true;
    }

    /**
     * Closes the soft keyboard first, so the numeric keypad never opens on top of it, then stops
     * the layout listener from bringing the buttons back.
     */
    private void showKeyboard() {
        hideKeyboard();
        disableAutoShow();

        // Установить начальное значение для режима ввода номера
        if (keyboard.getVisibility() != View.VISIBLE) {
            // Clears the receiver only when the keypad is newly opened, so tapping the receiver
            // field while the keypad is already open keeps the digits typed so far.
            setReceiverInput("");
        }

        // Показать клавиатуру, скрыть поле сообщения
        keyboard.setVisibility(View.VISIBLE);
        messageEdit.setVisibility(View.GONE);

        // Убрать кнопки над клавиатурой
        if (buttonsContainer != null) {
            // Hidden here at once, because the layout listener only hides the row on its next
            // layout pass.
            buttonsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the view that has focus as the window token source; when nothing has focus the soft
     * keyboard is left as it is.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * A null or empty result is ignored. Otherwise a space is put before the text and the cursor
     * moves to the end, so "hello" plus "world" becomes "hello world" (an empty field gets "
     * world").
     */
    private void appendSpeech(String text) {
        if (text != null && !text.equals("")) {
            messageEdit.append(" " + text);
            messageEdit.setSelection(messageEdit.getText().length());
        }
    }

    /**
     * Keeps receiverInput and the visible receiver text in step; every keypad edit goes through
     * here.
     */
    private void setReceiverInput(String value){
        receiverInput = value;
        receiverText.setText(value);
    }

    /**
     * The digit is added as decimal text, so "12" followed by 3 gives "123".
     */
    private void appendDigit(int value) {
        setReceiverInput(receiverInput + value);
    }

    // Метод для добавления произвольного текста к полю ввода получателя
    private void appendText(String value) {
        setReceiverInput(receiverInput + value);
    }

    /**
     * Asks the package manager for activities that handle the speech recognition intent; an empty
     * list hides the speech button in onCreate.
     */
    private boolean isSpeechAvailable() {
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        return activities.size() != 0;
    }

    /**
     * Turning auto-show back on does not show the buttons here; the layout listener shows them on
     * its next pass if the soft keyboard is closed.
     */
    private void showMessageInput() {
        enableAutoShow(); // Включить автоматическое отображение кнопок

        keyboard.setVisibility(View.GONE);
        messageEdit.setVisibility(View.VISIBLE);
    }

    /**
     * Backspace does nothing on an empty receiver; otherwise it drops the last character, which
     * may be a space separator added by the add-driver button.
     */
    private void deleteDigit() {
        if (receiverInput.length() == 0) {
            return;
        }

        setReceiverInput(receiverInput.substring(0, receiverInput.length() - 1));
    }

    public void setListener(OnMessageSentListener listener) {
        this.listener = listener;
    }

    /**
     * Mode 1 shows the dispatcher header with the message field. Mode 2, and any value not listed,
     * shows the taxi header with the numeric keypad. Mode 0 chooses the layout from receiverId; in
     * all its cases except the empty one, the dispatcher and taxi switch buttons are hidden, so
     * the receiver cannot be changed.
     */
    protected void updateView (int mode) {
        // отладочное сообщение, не используется
        String debugMessage = "updateView mode = " + mode + " mReceiverId " + receiverId;
        this.mode = mode;

        switch(mode) {
            case 1: // write message to dispatcher
                dispatcherButton.setVisibility(View.GONE);
                dispatcherView.setVisibility(View.VISIBLE);
                taxiButton.setVisibility(View.VISIBLE);
                taxiView.setVisibility(View.GONE);

                receiverContainer.setVisibility(View.GONE);
                showMessageInput();
                break;
            case 2: // write message to taxi
            default:
                dispatcherButton.setVisibility(View.VISIBLE);
                dispatcherView.setVisibility(View.GONE);
                taxiButton.setVisibility(View.GONE);
                taxiView.setText(activity.getString(R.string.taxi_title));
                taxiView.setVisibility(View.VISIBLE);

                showKeyboard();
                receiverContainer.setVisibility(View.VISIBLE);
                break;
            case 0: // default
                // No preset receiver, so the layout is the same as mode 2.
                if (receiverId.equals("")) { // taxi
                    dispatcherButton.setVisibility(View.VISIBLE);
                    dispatcherView.setVisibility(View.GONE);
                    taxiButton.setVisibility(View.GONE);
                    taxiView.setText(activity.getString(R.string.taxi_title));
                    taxiView.setVisibility(View.VISIBLE);
                    receiverContainer.setVisibility(View.VISIBLE);
                    showKeyboard();
                } else if (receiverId.equals("65535")) { // dispatcher
                    dispatcherButton.setVisibility(View.GONE);
                    dispatcherView.setVisibility(View.VISIBLE);
                    taxiButton.setVisibility(View.GONE);
                    taxiView.setVisibility(View.GONE);
                    receiverContainer.setVisibility(View.GONE);
                    if (null != headerPadding) {
                        headerPadding.setVisibility(View.GONE);
                    }
                    showMessageInput();
                } else if (receiverId.equals("all")) { // all taxi
                    dispatcherButton.setVisibility(View.GONE);
                    dispatcherView.setVisibility(View.GONE);
                    taxiButton.setVisibility(View.GONE);
                    taxiView.setText(activity.getString(R.string.dialog_message_all));
                    taxiView.setVisibility(View.VISIBLE);
                    receiverContainer.setVisibility(View.GONE);
                    if (null != headerPadding) {
                        headerPadding.setVisibility(View.GONE);
                    }
                    showMessageInput();
                } else {  // particular taxi
                    dispatcherButton.setVisibility(View.GONE);
                    dispatcherView.setVisibility(View.GONE);
                    taxiButton.setVisibility(View.GONE);
                    taxiView.setText(activity.getString(R.string.taxi_title) + " " + receiverId);
                    taxiView.setVisibility(View.VISIBLE);
                    receiverContainer.setVisibility(View.GONE);
                    if (null != headerPadding) {
                        headerPadding.setVisibility(View.GONE);
                    }
                    showMessageInput();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, or the window rejects the feature
        // request.
        super.onCreate(savedInstanceState);

        //убираем заголовок
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //устанавливаем флаг полноэкранного режима
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.dialog_new_message);
        // The attributes are set after setContentView so the dialog fills the whole screen in both
        // directions.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        // Показывать кнопки только когда экранная клавиатура скрыта
        final View rootView = findViewById(R.id.root_view);

        // Height difference between the root view and the visible display frame. A value within
        // ±100 pixels is taken to mean the soft keyboard is closed; e.g. a 500-pixel keyboard
        // gives 500 and hides the row. The row is shown only if autoShowButtons also allows it.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int metrics = rootView.getRootView().getHeight() - (r.bottom - r.top);
                if (metrics <= 100 && metrics >= -100 && autoShowButtons) {
                    if (null != buttonsContainer) {
                        buttonsContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != buttonsContainer) {
                        buttonsContainer.setVisibility(View.GONE);
                    }
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        dispatcherView = (TextView) findViewById(R.id.dialog_new_message_dispatcher_tv);
        taxiView = (TextView) findViewById(R.id.dialog_new_message_taxi_tv);
        receiverContainer = findViewById(R.id.dialog_new_message_receiver_container);
        receiverText = (TextView) findViewById(R.id.dialog_new_message_receiver_tv);

        // Tapping the receiver field brings the numeric keypad back, unless "all" is selected.
        receiverTextContainer = findViewById(R.id.dialog_new_message_receiver_tv_container);
        receiverTextContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Показать клавиатуру номера, если получатель не "все"
                if (!allSelected) {
                    showKeyboard();
                }
            }
        });
        messageEdit = (EditText) findViewById(R.id.dialog_new_message_message_et);

        receiverAllButton = (TextView) findViewById(R.id.dialog_new_message_receiver_all_btn);
        // проверяем, нужно ли показывать кнопку "всем" в отправке сообщений
        if (TerminalSettings.isSendToAllButtonShown()) {
            receiverAllButton.setVisibility(View.VISIBLE);
            receiverAllButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!allSelected) {
                        // Выбрать "все"
                        receiverId = "all";
                        setReceiverInput("");
                        addDriverButton.setVisibility(View.GONE);
                        receiverText.setHint(R.string.all);
                        showMessageInput();
                        // Сменить надпись на кнопке
                        receiverAllButton.setText(R.string.dialog_message_selected);
                        allSelected = true;
                    } else {
                        // Выбрать ввод вручную
                        receiverId = "";
                        setReceiverInput("");
                        receiverText.setHint(R.string.driver_numbers);
                        addDriverButton.setVisibility(View.VISIBLE);
                        // Сменить надпись на кнопке
                        receiverAllButton.setText(R.string.dialog_message_all);
                        allSelected = false;
                    }
                }
            });
        } else {
            receiverAllButton.setVisibility(View.GONE);
        }

        addDriverButton = (TextView) findViewById(R.id.dialog_new_message_receiver_add_driver_btn);
        addDriverButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Adds a space between numbers only after something has been typed, e.g. "12",
                // then add, then 3 and 4 gives "12 34".
                if (!receiverText.getText().toString().isEmpty()) {
                    appendText(" ");
                }
            }
        });

        dispatcherButton = (Button) findViewById(R.id.dialog_new_message_dispatcher_btn);
        dispatcherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateView(1);
            }
        });

        // The flag is true only when the stored value is exactly "false"; a missing key defaults
        // to "true", which leaves writing to taxis enabled.
        final SharedPreferences settings = activity.getSharedPreferences(
                "SharedPreferences_ConfigurationBundle", 0);
        final boolean taxiWriteDisabled = settings.getString(
                "EnableWriteMessageToTaxi", "true").equals("false");

        taxiButton =  (Button) findViewById(R.id.dialog_new_message_taxi_btn);
        taxiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag was read once in onCreate, so a later change to the preference has no
                // effect on this dialog.
                if (!taxiWriteDisabled) {
                    updateView(2);
                } else {
                    Toast.makeText(activity, R.string.dialog_message_write_to_taxi_disabled, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.dialog_new_message_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewMessageDialog.this.dismiss();
            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection, an error dialog is shown and none of the receiver or text
                // checks run.
                boolean internetAvailable = ConnectivityChecks.isTerminalConnected();

                if (internetAvailable) {
                    final SharedPreferences settings = activity.getSharedPreferences(
                            "SharedPreferences_ConfigurationBundle", 0);
                    // Sending is blocked only when TaxiState is active and the setting is anything
                    // other than "false"; a missing key reads as "false", so sending is allowed.
                    boolean blockIfStateOn = TaxiState.instance.isActive();
                    String blockSendingEnabled = settings
                            .getString("EnableBlockWriteMessageIfStateBlocked", "false");
                    if (blockIfStateOn && !blockSendingEnabled.equals("false")) {
                        new MessageDialog(activity, activity.getString(R.string.error),
                                activity.getString(R.string.terminal_blocked_sending_messages_unavailable)).show();
                    } else {
                        // In dispatcher mode the receiver is always "65535"; otherwise any text
                        // typed in the receiver field overrides whatever receiverId holds.
                        if (mode == 1) {
                            receiverId = "65535";
                        } else if (!receiverText.getText().toString().equals("")) {
                            // The typed text is trimmed only at its ends, so "12 34 " is sent as
                            // receiver "12 34".
                            receiverId = receiverText.getText().toString().trim();
                        }

                        // Checks run in order: no receiver, then a receiver equal to this
                        // terminal's own base number (compared as exact strings), then empty text.
                        if (receiverId.equals("")) {
                            MyApplication.getInstance().showErrorRes(R.string.fragment_message_list_no_receiver);
                        } else if (receiverId.equals(String.valueOf(TaxiState.instance.getBaseNumber()))) {
                            MyApplication.getInstance().showErrorRes(R.string.fragment_message_list_no_sending_msg_to_myself);
                        } else if (messageEdit.getText().toString().equals("")) {
                            MyApplication.getInstance().showSuccessRes(R.string.fragment_message_list_no_content);
                        } else {
                            // With no listener set, nothing is sent and the dialog stays open.
                            if (listener != null) {
                                listener.onMessageSent(receiverId, messageEdit.getText().toString());
                                NewMessageDialog.this.dismiss();
                            }
                        }
                    }
                } else {
                    new MessageDialog(activity, activity.getString(R.string.error),
                            activity.getString(R.string.terminal_disconnected_function_not_available)).show();
                }
            }
        };

        Button sendButton = (Button) findViewById(R.id.dialog_new_message_send_btn);
        sendButton.setOnClickListener(clickListener);

        headerPadding = findViewById(R.id.dialog_new_message_header_padding);

        ImageButton speechButton = (ImageButton) findViewById(R.id.dialog_new_message_speech_btn);
        // With no recognizer installed, the speech button and its divider are both hidden.
        boolean speechAvailable = isSpeechAvailable();
        if (speechAvailable) {
            speechButton.setVisibility(View.VISIBLE);
            speechButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recognized text is added to the end of the message and does not replace it.
                    speechDialog = new SpeechDialog(activity);
                    speechDialog.setResultListener(new SpeechDialog.SpeechResultListener() {
                        @Override
                        public void onResult(String value) {
                            appendSpeech(value);
                        }
                    });
                    speechDialog.show();
                }
            });
        } else {
            speechButton.setVisibility(View.GONE);
            findViewById(R.id.dialog_new_message_speech_buttons_divider).setVisibility(View.GONE);
        }

        final Collection<?> values = activity.getSharedPreferences("SharedPreferences_MsgTemplates", 0).getAll().values();
        final CharSequence[] items = values.toArray(new CharSequence[values.size()]);
        ImageButton templatesButton = (ImageButton) findViewById(R.id.dialog_new_message_templates_btn);
        templatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A chosen template replaces the whole message text and puts the cursor at its
                // end.
                TemplatesDialog dialog = new TemplatesDialog(activity);
                dialog.setListener(new TemplatesDialog.TemplateSelectListener() {
                    @Override
                    public void onSelect(String value) {
                        messageEdit.setText(value);
                        messageEdit.setSelection(messageEdit.getText().length());
                    }
                });
                dialog.show();
            }
        });
        // The layout listener and showKeyboard both check this field for null before using it.
        buttonsContainer = findViewById(R.id.dialog_new_message_buttons_container);
        footerButtons = findViewById(R.id.dialog_new_message_footer_buttons);

        keyboard = (NumericKeyboard) findViewById(R.id.dialog_enter_code_keyboard);
        // Only digit, backspace and OK are handled; the comma, send and cancel callbacks below do
        // nothing.
        keyboard.setOkEnabled(true);
        keyboard.setFooterButtonsEnabled(false);
        keyboard.setNumericButtonsContainerPadding(0);
        keyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
            @Override
            public void onDigitClick(int digit) {
                appendDigit(digit);
            }

            @Override
            public void onBackspaceClick() {
                deleteDigit();
            }

            @Override
            public void onOkClick() {
                // OK returns to the message field and gives it focus, so typing can continue
                // straight away.
                showMessageInput();
                messageEdit.requestFocus();
            }

            @Override
            public void onCommaClick() {
            }

            @Override
            public void onSendClick() {
            }

            @Override
            public void onCancelClick() {
            }
        });

        // Runs last because updateView uses the keypad and the other views found above. If writing
        // to taxis is disabled, the dialog always starts in dispatcher mode. Otherwise it opens
        // the taxi keypad when no receiver was preset, and uses the mode-0 layout for a preset
        // receiver.
        if (taxiWriteDisabled) {
            updateView(1);
        } else {
            if (receiverId.equals("")) {
               updateView(2);
            } else {
                updateView(0);
            }
        }
    }

    /**
     * Leaves receiverId empty, so the dialog opens on the taxi keypad unless writing to taxis is
     * disabled.
     */
    public NewMessageDialog(Context context) {
        super(context);
        this.activity = (FragmentActivity) context;
    }

    /**
     * receiverId must not be null, because onCreate calls equals on it; "65535", "all" or a taxi
     * number selects the matching mode-0 layout.
     */
    public NewMessageDialog(Context context, String receiverId) {
        super(context);
        this.activity = (FragmentActivity) context;
        this.receiverId = receiverId;
    }
}
