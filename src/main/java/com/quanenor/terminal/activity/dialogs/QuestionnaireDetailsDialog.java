/*
 * Shows one questionnaire full-screen with its text, any answer already given, and buttons to
 * answer yes, no or not sure, or to cancel. Each answer button passes the questionnaire's id to
 * the optional Listener and then dismisses the dialog. Cancel calls onCancel without an id. The
 * stored scale picks the response line, and together with status it decides whether answering is
 * still offered.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.QuestionnaireType;
import com.quanenor.terminal.util.AppPreferences;

public class QuestionnaireDetailsDialog extends Dialog {

	public interface Listener {
		public void onNotSure(int questionnaireId);
		public void onYes(int questionnaireId);
		public void onNo(int questionnaireId);
		public void onCancel();
	}

	private Listener listener = null;
	
	/**
	 * Read at creation and again at click time for its title, scale, status and id.
	 */
	final private QuestionnaireType questionnaire;
	
	public QuestionnaireDetailsDialog(Context context, QuestionnaireType questionnaire) {
		super(context);
		this.questionnaire = questionnaire;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_questionnaire_details);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

		// When the preference is set, only the header title is replaced; the body below still
		// shows the questionnaire's title.
		if (AppPreferences.isChangeQuestionnaireToRegulation()) {
			TextView titleView = (TextView) findViewById(R.id.dialog_questionnaire_details_title);
			titleView.setText(R.string.questionnaire_regulation);
		}

		TextView titleView = (TextView) findViewById(R.id.dialog_questionnaire_details_body_tv);
		titleView.setText(questionnaire.title);
		
        // Cancel notifies through onCancel, which carries no id, then dismisses.
        Button button = (Button) findViewById(R.id.dialog_questionnaire_details_cancel_btn);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			if (listener != null) {
    				listener.onCancel();
    			}
    			dismiss();
			}
		});

        button = (Button) findViewById(R.id.dialog_questionnaire_details_yes_btn);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			if (listener != null) {
    				listener.onYes(questionnaire.questionnaireId);
    			}
    			dismiss();
			}
		});

        button = (Button) findViewById(R.id.dialog_questionnaire_details_no_btn);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			if (listener != null) {
    				listener.onNo(questionnaire.questionnaireId);
    			}
    			dismiss();
			}
		});

        final Button notSureButton = (Button) findViewById(R.id.dialog_questionnaire_details_not_sure_btn);
        notSureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			if (listener != null) {
    				listener.onNotSure(questionnaire.questionnaireId);
    			}
    			dismiss();
			}
		});

        View yesNoLayout = findViewById(R.id.dialog_questionnaire_details_yes_no_layout);

		final TextView responseView = (TextView) findViewById(R.id.dialog_questionnaire_details_response);

		// 3 means no response given yet
		if (questionnaire.scale != 3) {
			String response = getContext().getString(R.string.yours_response);
			// Scales 0, 1 and 2 append not sure, yes and no; any other value besides 3 leaves just
			// the prefix.
			switch (questionnaire.scale) {
				case 0:
					response += " " + getContext().getString(R.string.NOT_SURE);
					break;
				case 1:
					response += " " + getContext().getString(R.string.YES);
					break;
				case 2:
					response += " " + getContext().getString(R.string.NO);
					break;
			}
			responseView.setText(response);
		} else {
			responseView.setVisibility(View.GONE);
		}

		// An answered questionnaire with status 0 hides the not-sure button and the yes/no layout,
		// leaving only cancel. For example, scale 1 with status 0 shows the yes response with no
		// way to change it, while scale 1 with status 1 still offers the buttons.
		if (questionnaire.scale != 3 && questionnaire.status == 0) {
			notSureButton.setVisibility(View.GONE);
			yesNoLayout.setVisibility(View.GONE);
		}
    }

}
