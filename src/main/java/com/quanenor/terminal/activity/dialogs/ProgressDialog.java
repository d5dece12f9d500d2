/*
 * Shows a spinning progress icon with an optional message and an optional cancel button.
 * setMessage works before or after onCreate, because the text is stored and, once the title view
 * exists, also applied to it directly.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.quanenor.terminal.R;

public class ProgressDialog extends Dialog
{
    String message = null;
    TextView titleView = null;

    public interface CancelListener
    {
        public void onCancelled();
    }

    Button cancelButton = null;

    CancelListener cancelListener = null;

    public ProgressDialog(Context mainActivity)
    {
        super(mainActivity);
    }

    /**
     * Passing a listener here is the only way to make the cancel button visible.
     */
    public ProgressDialog(Context mainActivity, CancelListener listener)
    {
        super(mainActivity);
        cancelListener = listener;
    }

    /**
     * Only notifies the listener; the dialog itself is not dismissed here.
     */
    private void onCancelClicked(View v)
    {
        cancelListener.onCancelled();
    }

    public void setMessage(String message)
    {
        this.message = message;
        if (titleView != null)
            titleView.setText(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);

        titleView = (TextView)findViewById(R.id.dialog_progress_title);
        // Applies a message set before the view existed; later calls to setMessage update
        // titleView directly.
        if (message != null)
            titleView.setText(message);

        View progressImageView = findViewById(R.id.dialog_progress_iv);
        progressImageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_rotation));

        cancelButton = (Button)findViewById(R.id.dialog_progress_cancel_btn);
        if (cancelListener != null)
        {
            cancelButton.setOnClickListener(view -> onCancelClicked(view));
            cancelButton.setVisibility(View.VISIBLE);
        }
        else
            cancelButton.setVisibility(View.GONE);
    }
}
