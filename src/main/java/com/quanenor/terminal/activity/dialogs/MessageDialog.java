/*
 * Builds a configurable full-screen message box with a title, body text, up to three buttons, an
 * optional countdown, colours and a notification sound. Callers set everything through a
 * constructor and the setters before the dialog is first shown, because onCreate reads those
 * fields once to build the view. There it hides an empty title, hides the negative and cancel
 * buttons that have no listener, and starts a per-second Timer when a countdown is set. It then
 * applies backgrounds and cancelability and plays the sound. Every button and the countdown end by
 * dismissing; onStart and onStop drive the optional sound loop.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.SoundPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class MessageDialog extends Dialog
{
    public interface TimeoutListener
    {
        public void onTimeout(); // Automatically closes the dialog.
    }

    /**
     * Set by setNegativeButton; it also runs on a back-key cancel, and a null listener hides the
     * left button.
     */
    DialogInterface.OnClickListener negativeListener;
    CharSequence negativeText;

    final String title;
    final String content;

    /**
     * Refers to this dialog, so the anonymous listeners can pass and dismiss it without writing
     * MessageDialog.this.
     */
    final Dialog dialog;
    final FragmentActivity activity;

    DialogInterface.OnClickListener cancelListener;
    CharSequence cancelText;
    TextView timerView;

    TimeoutListener timeoutListener;
    /**
     * Seconds left; the Timer task decrements it once per tick and fires the timeout when it
     * reaches 0.
     */
    int countdownSeconds;
    /**
     * Non-null only while a countdown runs; button clicks and cancel cancel it and set it back to
     * null.
     */
    Timer countdownTimer;

    boolean highlighted;

    /**
     * Selects the sound played in onCreate and by the loop; it is passed to SoundPlayer as is,
     * UNDEFINED included.
     */
    SoundPlayer.NotificationEvent windowMode = SoundPlayer.NotificationEvent.UNDEFINED;

    /**
     * Background resources applied at the end of onCreate; 0 keeps the layout default.
     */
    private int rightButtonBackground;
    private int contentBackground;
    private int titleBackground;

    private boolean cancelable = true;

    /**
     * true replays the notification sound every SOUND_REPEAT_MS while the dialog is shown.
     */
    private boolean loopSound;
    private static final long SOUND_REPEAT_MS = 3000;
    private final Handler soundHandler = new Handler(Looper.getMainLooper());
    /**
     * Plays once and reposts itself, so after onStart schedules it the sound repeats every 3000 ms
     * until onStop removes it.
     */
    private final Runnable soundRepeat = new Runnable() {
        @Override
        public void run() {
            SoundPlayer.playNotification(getContext(), windowMode);
            soundHandler.postDelayed(this, SOUND_REPEAT_MS);
        }
    };

    public MessageDialog(FragmentActivity activity, String title, String content)
    {
        super(activity);

        negativeListener = null;
        positiveListener = null;
        negativeText = null;
        positiveText = null;

        highlighted = false;
        timeoutListener = null;
        countdownSeconds = 0;
        countdownTimer = null;

        windowMode = SoundPlayer.NotificationEvent.UNDEFINED;
        rightButtonBackground = 0;
        contentBackground = 0;
        titleBackground = 0;
        cancelable = true;

        this.activity = activity;
        dialog = this;

        this.title = title;
        this.content = content;

    }
    /**
     * Applied again in onCreate, like setCancelable. false stops the back key from cancelling the
     * dialog.
     */
    public MessageDialog withCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * Records the flag as well, so the super.setCancelable(cancelable) call at the end of onCreate
     * keeps a value set here before the dialog was created.
     */
    @Override
    public void setCancelable(boolean flag) {
        cancelable = flag;
        super.setCancelable(flag);
    }

    /**
     * Takes effect at the next onStart, where the first repeat is scheduled.
     */
    public void setLoopSound(boolean loopSound) {
        this.loopSound = loopSound;
    }

    public void setContentBackground(int contentBackground) {
        this.contentBackground = contentBackground;
    }

    /**
     * Resolves the string resource at once through the dialog's context; a non-null listener makes
     * the cancel button visible in onCreate and also runs when the dialog is cancelled.
     */
    public MessageDialog setCancelButton(int text, OnClickListener listener){
        this.cancelListener = listener;
        this.cancelText = dialog.getContext().getText(text);
        return this;
    }

    public MessageDialog setNegativeButton(int text, OnClickListener listener)
    {
        negativeListener = listener;
        negativeText = dialog.getContext().getText(text);
        return this;
    }

    DialogInterface.OnClickListener positiveListener = null;

    CharSequence positiveText = null;

    public MessageDialog setPositiveButton(int text, OnClickListener listener)
    {
        positiveListener = listener;
        positiveText = dialog.getContext().getText(text);
        return this;
    }

    /**
     * Enables the countdown only when seconds is above 0 and the listener is non-null; for example
     * setCountdown(5, l) makes the fifth tick, about five seconds after onCreate, call l.onTimeout
     * and dismiss.
     */
    public MessageDialog setCountdown(int seconds, TimeoutListener listener)
    {
        timeoutListener = listener;
        countdownSeconds = seconds;
        return this;
    }

    public void setWindowMode(SoundPlayer.NotificationEvent windowMode)
    {
        this.windowMode = windowMode;
    }

    public void setTitleBackground(int background) {
        this.titleBackground = background;
    }
    public void onVisibilityChange(boolean visible){

    }

    /**
     * Leaves every other option at its field default and keeps a background resource for the right
     * button, applied at the end of onCreate.
     */
    public MessageDialog(FragmentActivity activity, String title, String content, int rightButtonBackground){
        super(activity);
        this.activity = activity;
        dialog = this;
        this.title = title;
        this.content = content;
        this.rightButtonBackground = rightButtonBackground;

    }

    public MessageDialog highlight()
    {
        highlighted = true;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_base);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        // An empty title hides the whole title row instead of showing a blank bar.
        if (title.length() != 0)
            ((TextView)findViewById(R.id.dialog_base_title)).setText(title);
        else
            ((LinearLayout)findViewById(R.id.dialog_base_title_layout)).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.dialog_base_content)).setText(content);

        // These colours are applied before the explicit backgrounds further down, so a
        // titleBackground or contentBackground set by the caller replaces them.
        if (highlighted)
        {
            findViewById(R.id.dialog_base_title_layout).setBackgroundResource(R.color.g);
            findViewById(R.id.dialog_base_content).setBackgroundResource(R.color.g_t);
        }
        timerView = (TextView)findViewById(R.id.dialog_base_timer);

        Button positiveButton = (Button)findViewById(R.id.right_bottom_btn);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button passes 0 as the which argument, so listeners cannot tell buttons
                // apart by it and each button needs its own listener.
                if (positiveListener != null)
                    positiveListener.onClick(dialog, 0);
                if (countdownTimer != null)
                {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                dialog.dismiss();
            }
        });
        if (positiveText != null)
            positiveButton.setText(positiveText);

        Button negativeButton = (Button)findViewById(R.id.left_bottom_btn);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null)
                    negativeListener.onClick(dialog, 0);
                if (countdownTimer != null)
                {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                dialog.dismiss();
            }
        });
        if (negativeText != null)
            negativeButton.setText(negativeText);
        // Without a negative listener the left button is hidden, leaving the positive button and,
        // if configured, the cancel button.
        if (negativeListener == null)
            negativeButton.setVisibility(View.GONE);

        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (negativeListener != null)
                    negativeListener.onClick(MessageDialog.this.dialog, 0);
            }
        });

        Button cancel = (Button)findViewById(R.id.cancel_bottom_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null)
                    cancelListener.onClick(MessageDialog.this.dialog, 0);
                if (countdownTimer != null)
                {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                dialog.dismiss();
            }
        });
        if (cancelText != null)
            cancel.setText(cancelText);
        if (cancelListener == null)
            cancel.setVisibility(View.GONE);

        // Replaces the cancel listener set above.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null)
                    cancelListener.onClick(MessageDialog.this.dialog, 0);
                // Clears the field before cancelling, leaving the button handlers no timer to
                // cancel again.
                Timer timer = countdownTimer;
                countdownTimer = null;
                if (timer != null)
                    timer.cancel();
            }
        });

        // Starts only with both a listener and a positive number of seconds; otherwise the timer
        // text is hidden.
        if (timeoutListener != null && countdownSeconds > 0)
        {
            timerView.setText(Integer.toString(countdownSeconds));
            final Timer timer = new Timer();
            countdownTimer = timer;
            // The first tick comes 1000 ms after onCreate and then one every 1000 ms on the
            // Timer's own thread; the text update is posted to the UI thread, while onTimeout is
            // called on the Timer thread.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            timerView.setText(Integer.toString(countdownSeconds));
                        }
                    });

                    if (--countdownSeconds == 0)
                    {
                        timer.cancel();
                        timeoutListener.onTimeout();
                        dialog.dismiss();
                    }
                }
            }, 1000, 1000);
        }
        else
            timerView.setVisibility(View.GONE);
        if(rightButtonBackground != 0){
            findViewById(R.id.right_bottom_btn).setBackgroundResource(rightButtonBackground);
        }
        if(titleBackground != 0){
            findViewById(R.id.dialog_base_title_layout).setBackgroundResource(titleBackground);
        }
        if(contentBackground != 0){
            findViewById(R.id.dialog_base_content).setBackgroundResource(contentBackground);
        }
        // Applied last so the value from withCancelable or setCancelable is the one in force.
        super.setCancelable(cancelable);
        // Plays the sound once when the view is built; looping, if enabled, adds the repeats from
        // onStart.
        SoundPlayer.playNotification(getContext(), windowMode);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first repeat waits SOUND_REPEAT_MS because onCreate has just played the sound once.
        if (loopSound)
            soundHandler.postDelayed(soundRepeat, SOUND_REPEAT_MS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes pending repeats whether or not looping was enabled, so no sound plays after the
        // dialog stops.
        soundHandler.removeCallbacks(soundRepeat);
    }

}
