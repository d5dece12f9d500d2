/*
 * Records a short voice message and sends it to the dispatcher or to another taxi by number. The
 * user first picks a receiver, either with the dispatcher button or by typing a taxi number on the
 * numeric keypad. showWaitState then registers recordCallback with the shared AudioController and
 * runs a three-step countdown, after which recording starts. From there the controller drives the
 * dialog through recordCallback: onStarted starts a timer that stops recording after ten ticks,
 * and onStopped uploads the file with SoundUploadTask and hands the returned URL to the activity's
 * ConnectionCallbacks. The caller learns the outcome through AudioMessageCallback.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.NumericKeyboard;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.util.ActivityHelper;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.SoundPlayer;

import app.session.TaxiState;
import app.server.SoundUploadTask;
import app.task.ActionQueue;
import app.media.AudioController;
import app.media.AudioController.RecordingListener;

public class AudioMessageDialog extends Dialog {

    /**
     * Reference to the dialog for use inside the anonymous listeners, where this would name the
     * listener instead.
     */
    private final AudioMessageDialog self;
    private final FragmentActivity activity;
    private TextView titleText;
    private TextView timerText;
    private TextView receiverText;
    private ProgressBar progressBar;
    private ImageView micIcon;
    private LinearLayout receiverLayout;
    private LinearLayout waitLayout;
    private Button sendButton;
    private Button cancelButton;
    private Button dispatcherButton;
    private Button taxiButton;
    private TextView taxiInput;
    private NumericKeyboard keyboard;

    /**
     * Taxi number chosen on the keypad; showWaitState and uploadAudio both compare it with 65535
     * to choose between a dispatcher message and a message to that taxi.
     */
    private int receiverId = 65535; // 65535 selects the dispatcher as receiver
    private ProgressDialog progressDialog;
    /**
     * Counts record-timer ticks; the tick that finds it at 10 stops recording, so with the first
     * tick at 500 ms and one per second after, a message lasts about 10.5 s at most.
     */
    private int elapsedSeconds = 0; // Elapsed seconds
    /**
     * Used by the record timer and also for the countdown's reposts; startRecordTimer replaces it
     * and stopRecordTimer sets it to null, which is why countdownTask checks it for null before
     * posting again.
     */
    private Handler recordTimerHandler = new Handler();
    /**
     * Each tick shows elapsedSeconds on the progress bar and then counts up; at 10 it stops the
     * timer and calls sendRecording, whose onStopped callback starts the upload. Ticks at 0.5 s,
     * 1.5 s and so on show 0, 1 and onward, and the tick at 10.5 s shows 10 and sends.
     */
    private final Runnable recordTimerTask = new Runnable() {
        @Override
        public void run() {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(elapsedSeconds); // Update ProgressBar
                }
            });
            // Check if 10 seconds have elapsed
            if (elapsedSeconds == 10) {
                stopRecordTimer(); // Stop the timer
                sendRecording();
            } else {
                elapsedSeconds++; // Increment elapsed time
                recordTimerHandler.postDelayed(this, 1000); // Schedule the task again after 1 second
            }
        }
    };

    private int countdownValue = 3; // Countdown start value

    /**
     * Shows 3, 2, 1 at 750 ms steps with a tick sound, using the end sound on 1, then checks every
     * 750 ms until ActionQueue has nothing pending before recording. With nothing pending, 3 shows
     * at 0 ms, 2 at 750 ms, 1 at 1500 ms, and recording starts at 2250 ms.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdownValue > 0) {
                // Update the countdown time
                SoundPlayer.playSound(activity, (countdownValue == 1? R.raw.countdown_end : R.raw.countdown));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleText.setText(R.string.please_wait);
                        micIcon.setVisibility(View.GONE);
                        timerText.setText(Integer.toString(countdownValue));
                        // Decremented only after the label shows the current value, so the label
                        // shows 3, 2 and 1 but never 0.
                        countdownValue--;
                    }
                });
                // Schedule the next countdown update
                if (recordTimerHandler != null) {
                    recordTimerHandler.postDelayed(this, 750); // Post the task again after 750 ms
                }
            } else {
                // Recording waits for an empty ActionQueue, so each pending action delays the
                // start by whole 750 ms steps.
                if (countdownValue == 0 && ! ActionQueue.getInstance().hasPending()) {
                    // Countdown finished, start recording
                    stopCountdown(); // Stop the countdown task
                    startRecording();
                } else {
                    // Otherwise schedule another check
                    if (recordTimerHandler != null) {
                        recordTimerHandler.postDelayed(this, 750); // Post the task again after 750 ms
                    }
                }
            }
        }
    };

    private Handler countdownHandler = new Handler();
    /**
     * Added to AudioController by showWaitState and removed by attachRecordCallback or the cancel
     * button; the controller's events move the dialog between the recording, sending and error
     * views.
     */
    private final RecordingListener recordCallback = new RecordingListener() {
        // Follows a stop requested through sendRecording, by the button or the timer; it hides the
        // send button, resets to the idle microphone and uploads the file the controller recorded.
        @Override
        public void onStopped() {
            stopRecordTimer();
            titleText.setText(R.string.sending);
            sendButton.setVisibility(View.GONE);
            sendButton.setBackgroundResource(R.drawable.button_selector);
            micIcon.setVisibility(View.VISIBLE);
            micIcon.setImageResource(R.drawable.ic_mike);
            progressBar.setProgress(0);
            uploadAudio(AudioController.getInstance().getFilePath());
        }

        // The only place the record timer starts; the green send button lets the user stop before
        // the timer's ten-tick limit.
        @Override
        public void onStarted() {
            stopCountdown();
            startRecordTimer();
            titleText.setText(R.string.recording);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setBackgroundResource(R.drawable.success_selector);
            timerText.setVisibility(View.GONE);
            micIcon.setVisibility(View.VISIBLE);
            micIcon.setImageResource(R.drawable.ic_mike_recording);
            progressBar.setProgress(0);
        }

        // Resets to the idle view and reports failure, but leaves the dialog open with the retry
        // text.
        @Override
        public void onError() {
            stopRecordTimer();
            titleText.setText(R.string.audio_message_error_try_again);
            sendButton.setVisibility(View.GONE);
            sendButton.setBackgroundResource(R.drawable.button_selector);
            micIcon.setVisibility(View.VISIBLE);
            micIcon.setImageResource(R.drawable.ic_mike);
            progressBar.setProgress(0);
            if (listener != null) {
                listener.onFailure();
            }
        }

        // Closes the dialog when the controller reports a save.
        @Override
        public void onSaved() {
            dismiss();
        }
    };

    /**
     * Optional; every call to it is null-checked, so without one the dialog still runs and closes.
     */
    private AudioMessageCallback listener = null;

    public AudioMessageDialog(FragmentActivity activity) {
        super(activity);

        this.activity = activity;
        this.self = this;
    }

    /**
     * Builds the taxi number as text from keypad digits; parsing waits until the taxi button is
     * pressed.
     */
    private void appendDigit(int digit) {
        String input = taxiInput.getText().toString();

        input = input + Integer.toString(digit);
        taxiInput.setText(input);
    }

    /**
     * Backspace for the keypad; does nothing on an empty field.
     */
    private void removeLastDigit() {
        String input = taxiInput.getText().toString();

        if (input.length() == 0) {
            return;
        }
        input = input.substring(0, input.length() - 1);
        taxiInput.setText(input);
    }

    /**
     * Hides the soft keyboard only when some view in the dialog has focus.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Errors while closing are ignored; the finally block still clears the reference and releases
     * the orientation lock that showProgress set.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignore) {
        } finally {
            progressDialog = null;
            ActivityHelper.setOrientationLock(activity, false);
        }
    }

    /**
     * Uploads the recorded file and forwards the resulting URL; the activity must implement
     * TerminalCallbacks, since onFinished casts it to reach ConnectionCallbacks.
     */
    private void uploadAudio(String file) {
        SoundUploadTask task = new SoundUploadTask(file, new SoundUploadTask.SoundUploadListener() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onFinished(String url) {
                dismissProgress();
                // A missing or empty URL, or no connection, counts as failure: the caller gets
                // onFailure and the dialog closes without sending.
                ConnectionCallbacks callback = ((TerminalCallbacks) activity).getConnectionCallbacks();
                // Send only when the upload returned a result
                if (url == null || url.equals("") || callback == null) {
                    // Notify caller of failure
                    if (listener != null) {
                        listener.onFailure();
                    }
                    self.dismiss();
                    return;
                }
                // Dispatcher messages pass 1 with this taxi's own base number, and taxi messages
                // pass 2 with the receiver, so receiverId 42 gives sendAudioIn(url, 2, 42).
                if (receiverId == 65535) {
                    // Command 'message' to dispatcher
                    callback.sendAudioIn(url, 1, TaxiState.instance.getBaseNumber());
                } else {
                    callback.sendAudioIn(url, 2, receiverId);
                }
                if (listener != null) {
                    listener.onSuccess();
                }
                self.dismiss();
            }
        });
        task.execute();
    }

    /**
     * Locks orientation until dismissProgress releases it and closes any progress dialog still
     * referenced before making a new one; the user cannot cancel it.
     */
    private void showProgress() {
        ActivityHelper.setOrientationLock(activity, true);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Sets the dispatcher marker and then enters the waiting state, the same way a taxi choice
     * does.
     */
    private void selectDispatcher() {
        receiverId = 65535;

        hideKeyboard();
        showWaitState();
    }

    /**
     * Does not start the shared controller again if it is already recording.
     */
    private void startRecording() {
        if (! AudioController.getInstance().isRecording()) {
            AudioController.getInstance().startRecording();
        }
    }

    /**
     * The first tick comes after 500 ms rather than a full second, and elapsedSeconds restarts at
     * 0 on each start.
     */
    private void startRecordTimer() {
        elapsedSeconds = 0; // Start the timer at 0
        recordTimerHandler = new Handler(); // Re-initialize the handler
        recordTimerHandler.postDelayed(recordTimerTask, 500); // Post the recordTimerTask after 500 ms
    }

    private void startCountdown() {
        countdownValue = 3; // Start the countdown at 3
        countdownHandler = new Handler(); // Re-initialize the handler
        countdownHandler.post(countdownTask); // Post the countdownTask immediately
    }

    /**
     * Stops the controller if it is recording and then detaches recordCallback, so later
     * controller events no longer reach this dialog.
     */
    public void attachRecordCallback() {
        if (AudioController.getInstance().isRecording()) {
            AudioController.getInstance().stopRecordingOnly();
        }
        // Detach the listener registered by this dialog
        AudioController.getInstance().removeListener(recordCallback);
    }

    /**
     * Touches progressBar, so it must only run after onCreate; nulling the handler also ends
     * reposting by countdownTask, which checks this field before posting.
     */
    private void stopRecordTimer() {
        elapsedSeconds = 0; // Reset the timer
        progressBar.setProgress(0); // Reset the progress bar

        if (recordTimerHandler != null) {
            recordTimerHandler.removeCallbacks(recordTimerTask); // Remove any pending callbacks
            recordTimerHandler = null; // Clear the handler reference
        }
    }

    /**
     * At -1, countdownTask never reaches startRecording; the values change only when a handler is
     * present, so a second call does nothing.
     */
    private void stopCountdown() {
        // Stop the timer if it is running
        if (countdownHandler != null) {
            countdownHandler.removeCallbacks(countdownTask); // Remove pending callbacks
            countdownHandler = null; // Clear the handler reference
            countdownValue = -1; // Mark the countdown as stopped
        }
    }

    /**
     * Runs only after receiverId is set; recordCallback is added before the countdown so that the
     * controller's onStarted reaches the dialog when recording begins.
     */
    private void showWaitState() {
        receiverLayout.setVisibility(View.GONE);
        taxiButton.setVisibility(View.GONE);
        dispatcherButton.setVisibility(View.GONE);

        waitLayout.setVisibility(View.VISIBLE);
        if (receiverId == 65535) {
            receiverText.setText(activity.getString(R.string.dispatcher));
        } else {
            receiverText.setText(activity.getString(R.string.taxi) + " " + receiverId);
        }
        // Attach recording listener
        AudioController.getInstance().addListener(recordCallback);

        startCountdown();
    }

    /**
     * Calls the controller's stopAndSave, halts both timers and closes; the cancel button also
     * detaches recordCallback.
     */
    public void cancelRecording() {
        AudioController.getInstance().stopAndSave();
        stopCountdown();
        stopRecordTimer();
        dismiss();
    }

    public void setListener(AudioMessageCallback listener) {
        this.listener = listener;
    }

    /**
     * Outside a recording, for example during the countdown, this does nothing.
     */
    public void sendRecording() {
        if (AudioController.getInstance().isRecording()) {
            AudioController.getInstance().stopRecordingOnly();
            // Actual upload starts after onStopped callback from controller
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView; the window is then stretched
        // to full screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_audio_message);

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(lp);

        titleText = findViewById(R.id.dialog_audio_message_title_tv);
        timerText = findViewById(R.id.dialog_audio_message_timer_tv);
        receiverText = findViewById(R.id.dialog_audio_message_receiver_tv);
        progressBar = findViewById(R.id.dialog_audio_message_progress);
        micIcon = findViewById(R.id.dialog_audio_message_mike_icon_iv);
        taxiInput = findViewById(R.id.dialog_audio_message_taxi_et);
        waitLayout = findViewById(R.id.dialog_audio_message_wait_layout);
        receiverLayout = findViewById(R.id.dialog_audio_message_receiver_layout);
        sendButton = findViewById(R.id.dialog_audio_message_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecording();
            }
        });
        sendButton.setVisibility(View.GONE);
        cancelButton = findViewById(R.id.dialog_audio_message_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRecording();
                // Ensure listener is detached and dialog dismissed
                AudioController.getInstance().removeListener(recordCallback);
                self.dismiss();
            }
        });
        dispatcherButton = findViewById(R.id.dialog_audio_message_dispatcher_btn);
        dispatcherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDispatcher();
            }
        });
        taxiButton = findViewById(R.id.dialog_audio_message_taxi_btn);
        taxiButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Checks the typed number in three steps: empty input, then this taxi's own base
               // number, then integer parsing. With base number 17, typing 17 is refused as a
               // message to oneself, and 99999999999 overflows int and is reported as no receiver.
               String receiver = "";

               if (! taxiInput.getText().toString().equals("")) {
                   receiver = taxiInput.getText().toString().trim();
               }
               if (receiver.equals("")) {
                   MyApplication.getInstance().showErrorRes(R.string.fragment_message_list_no_receiver);
                   return;
               }
               if (receiver.equals(String.valueOf(TaxiState.instance.getBaseNumber()))) {
                   MyApplication.getInstance().showErrorRes(R.string.fragment_message_list_no_sending_msg_to_myself);
                   return;
               }
               try {
                   receiverId = Integer.valueOf(receiver);
               } catch (NumberFormatException e) {
                   MyApplication.getInstance().showErrorRes(R.string.fragment_message_list_no_receiver);
                   return;
               }
               hideKeyboard();
               showWaitState();
           }
        });
        keyboard = findViewById(R.id.dialog_audio_message_keyboard);
        keyboard.setFooterButtonsEnabled(false);
        // Only digits and backspace edit the field; the comma, cancel, OK and send callbacks are
        // empty.
        keyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
            @Override
            public void onDigitClick(int digit) {
                appendDigit(digit);
            }

            @Override
            public void onCommaClick() {
            }

            @Override
            public void onBackspaceClick() {
                removeLastDigit();
            }

            @Override
            public void onCancelClick() {
            }

            @Override
            public void onOkClick() {
            }

            @Override
            public void onSendClick() {
            }
        });

        // With taxi-to-taxi audio turned off, the receiver choice is skipped and the countdown for
        // a dispatcher message starts at once.
        if (! AppPreferences.isEnableAudioCommunicationBetweenTaxi()) {
            selectDispatcher();
        }
    }

    /**
     * onSuccess follows a sent URL; onFailure follows an upload with no URL or connection, or a
     * recording error.
     */
    public interface AudioMessageCallback {
        void onSuccess();
        void onFailure();
    }
}
