/*
 * Records speech through Android's SpeechRecognizer and returns the best transcription. onCreate
 * prepares the recognition intent and the RecognitionListener, then starts listening right away.
 * startListening creates a fresh recognizer each time, and stopListening, onError and onResults
 * tear it down. Listener callbacks drive the title, microphone icon and level bar, and a
 * successful result goes to SpeechResultListener before the dialog closes. The start and stop
 * buttons swap visibility so that only the action that applies is offered.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanenor.terminal.R;

import java.util.ArrayList;

public class SpeechDialog extends Dialog {

    public interface SpeechResultListener {
        void onResult(String text);
    }

    private TextView titleView;
    private ProgressBar progressBar;
    private Button startButton;
    private Button stopButton;
    private Button closeButton;
    private ImageView micIcon;

    /**
     * Non-null only between startListening and the next stop, error or result; the null checks
     * rely on this.
     */
    private SpeechRecognizer recognizer = null;
    private RecognitionListener recognitionListener = null;
    private Intent recognizerIntent;

    private SpeechResultListener resultListener = null;

    private final SpeechDialog self = this;

    public SpeechDialog(Context context) {
        super(context);
    }

    /**
     * Needs recognitionListener and recognizerIntent from onCreate, so it may only run after
     * onCreate has set them.
     */
    private void startListening() {
        // A new recognizer per attempt, since stopListening and onError destroy the previous one.
        recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        recognizer.setRecognitionListener(recognitionListener);

        titleView.setText(R.string.speech_recognizer_please_waiting);
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        recognizer.startListening(recognizerIntent);
    }

    public void setResultListener(SpeechResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Also called when nothing is listening, such as from onStop after a result; it then only
     * resets the buttons, icon and level bar.
     */
    public void stopListening() {
        if (recognizer != null) {
            recognizer.stopListening();
            recognizer.destroy();
            recognizer = null;
        }
        micIcon.setImageResource(R.drawable.ic_mike);
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        progressBar.setProgress(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_speech_recognizer);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        titleView = findViewById(R.id.dialog_speech_recognizer_title_tv);
        progressBar = findViewById(R.id.dialog_speech_recognizer_progress);

        startButton = findViewById(R.id.dialog_speech_recognizer_start_btn);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListening();
            }
        });

        stopButton = findViewById(R.id.dialog_speech_recognizer_stop_btn);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopListening();
            }
        });

        closeButton = findViewById(R.id.dialog_speech_recognizer_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopListening();
                // Stops first so the recognizer is destroyed before the dialog goes away.
                self.dismiss();
            }
        });

        micIcon = findViewById(R.id.dialog_speech_recognizer_mike_icon_iv);

        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Requests Polish recognition in free-form mode with up to three candidate transcriptions.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "pl");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pl-PL");

        recognitionListener = new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                titleView.setText(R.string.speech_recognizer_please_speak);
                // The recording icon shows that speech is being taken in; onEndOfSpeech, onError
                // and stopListening restore the plain one.
                micIcon.setImageResource(R.drawable.ic_mike_recording);
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                // The RMS level in dB is truncated to an int, so 6.8 becomes 6 on the progress
                // bar.
                progressBar.setProgress((int)rmsdB);
            }

            @Override
            public void onBufferReceived(byte[] bytes) {
            }

            @Override
            public void onEndOfSpeech() {
                titleView.setText(R.string.speech_recognizer_recognition);
                micIcon.setImageResource(R.drawable.ic_mike);
            }

            @Override
            public void onError(int i) {
                // The error code is not examined; any error destroys the recognizer and offers a
                // restart through the start button.
                if (recognizer != null) {
                    recognizer.destroy();
                    recognizer = null;
                }
                titleView.setText(R.string.speech_recognizer_not_recognized);
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                progressBar.setProgress(0);
                micIcon.setImageResource(R.drawable.ic_mike);
            }

            @Override
            public void onResults(Bundle bundle) {
                ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // The recognizer is destroyed and the controls reset before the result is passed
                // on, so the stop button is already hidden.
                stopListening();
                // Only the first candidate is used; when there are no matches or no listener, the
                // dialog stays open showing the not-recognized title.
                if ((matches.size() > 0) && (resultListener != null)) {
                    resultListener.onResult(matches.get(0));
                    self.dismiss();
                } else {
                    titleView.setText(R.string.speech_recognizer_not_recognized);
                }
            }

            @Override
            public void onPartialResults(Bundle bundle) {

            }

            @Override
            public void onEvent(int i, Bundle bundle) {

            }
        };

        // Listening starts as soon as the dialog is created, with no button press needed.
        startListening();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the recognizer whenever the dialog stops, including dismissal after a result.
        stopListening();
    }

}
