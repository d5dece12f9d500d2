/*
 * Lists questionnaires fetched through the activity's connection service and sends the driver's
 * answer to each one. On resume it registers one receiver for back, questionnaire-list and
 * response broadcasts, then posts a service check. Once the hosting activity's service is
 * available, that check requests the list and shows a rotating progress indicator. The list
 * broadcast fills the adapter and swaps the indicator for the list or the empty view, and a
 * successful answer triggers a fresh request. Pausing drops pending checks and the receiver.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.QuestionnaireDetailsDialog;
import com.quanenor.terminal.activity.others.Header;
import com.quanenor.terminal.activity.others.QuestionnaireAdapter;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.QuestionnaireType;
import com.quanenor.terminal.util.AppPreferences;

import app.broadcast.TerminalBroadcaster;

import java.util.ArrayList;

public class QuestionnairesFragment extends Fragment {

    protected FragmentActivity activity;
    protected QuestionnaireAdapter adapter;
    protected QuestionnaireReceiver receiver = new QuestionnaireReceiver();
    /**
     * Backing list handed to the adapter; incoming lists reach it only through the adapter.
     */
    protected final ArrayList<QuestionnaireType> questionnaires = new ArrayList<>();
    protected ListView listView;
    protected TextView emptyView;

    private ImageView progressIcon;
    private View progressContainer;

    /**
     * Called after the adapter is filled, so updateEmptyState sees the new count.
     */
    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
        updateEmptyState();
        progressIcon.clearAnimation();
    }

    /**
     * Replaces the adapter contents with the received list, then ends the progress state; an empty
     * list leaves the empty view showing.
     */
    private void showQuestionnaires(ArrayList<QuestionnaireType> questionnaires) {
        adapter.clear();
        for (QuestionnaireType questionnaire: questionnaires) {

            adapter.add(questionnaire);
        }
        adapter.notifyDataSetChanged();
        hideProgress();
    }

    /**
     * Sends the answer code through the activity's service; when there is no activity, or it has
     * no service yet, the answer is dropped.
     */
    private void sendQuestionnaireResponse(int questionnaireId, int answer) {

        TerminalCallbacks callbacks = (TerminalCallbacks)getActivity();
        if (null != callbacks) {

            ConnectionCallbacks commService = callbacks.getService();
            if (null != commService) {
                commService.setQuestionnaireResponse(questionnaireId, answer);
            }
        }
    }

    /**
     * Hides both the list and the empty view, so only the spinning indicator is visible until
     * hideProgress runs.
     */
    private void showProgress() {

        progressContainer.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        Animation progressAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation);
        progressIcon.startAnimation(progressAnim);
    }

    private void updateEmptyState() {

        if (adapter.getCount() > 0) {

            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

        } else {

            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

	/* Lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view;
		view = inflater.inflate(R.layout.fragment_questionnaires_list, container, false);

		Header header = (Header) view.findViewById(R.id.fragment_questionnaires_list_header);

		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new TerminalBroadcaster(getActivity()).notifyBackButtonPressed();
			}
		});

		// In regulations mode, the header shows the regulations title instead of the layout's
		// default.
		if (AppPreferences.isRegulationsMode()) {
			header.setTitle(getString(R.string.questionnaires_regulations));
		}

		adapter = new QuestionnaireAdapter(activity, questionnaires);

		emptyView = (TextView) view.findViewById(R.id.fragment_questionnaires_list_empty);

		listView = (ListView) view.findViewById(R.id.fragment_questionnaires_list_lv);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Answer codes sent to the service are 1 for yes, 0 for not sure and 2 for no;
				// cancel sends nothing.
				QuestionnaireDetailsDialog dlg = new QuestionnaireDetailsDialog(activity,
                        adapter.getItem(position));
				dlg.setListener(new QuestionnaireDetailsDialog.Listener() {
                    @Override
                    public void onYes(int questionnaireId) {
                        sendQuestionnaireResponse(questionnaireId, 1);
                    }

                    @Override
                    public void onNotSure(int questionnaireId) {
                        sendQuestionnaireResponse(questionnaireId, 0);
                    }

                    @Override
                    public void onNo(int questionnaireId) {
                        sendQuestionnaireResponse(questionnaireId, 2);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
				dlg.show();
			}
		});

        progressIcon = (ImageView) view.findViewById(R.id.fragment_questionnaires_list_progress_iv);
        progressContainer = view.findViewById(R.id.fragment_questionnaires_list_progress);

        // Shows the list or the empty view from whatever the backing list already holds.
        updateEmptyState();

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes every queued check so none runs while paused; onResume posts a new one.
		handler.removeCallbacks(serviceCheckRunnable);
		activity.unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Creates a new receiver on each resume; the null check in onReceive ignores broadcasts
		// delivered after onPause cleared the field.
		receiver = new QuestionnaireReceiver();
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);

		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.QUESTIONNAIRES_MESSAGES_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.SET_QUESTIONNAIRE_RESPONSE_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        postServiceCheck();
	}

	private class QuestionnaireReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String log = "onReceive " + intent.getAction();
			if (null == receiver) {
				return;
			}

            // Back presses always leave this screen through the activity, since it has no inner
            // page to return to.
            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
                TerminalCallbacks callbacks = (TerminalCallbacks)getActivity();
                callbacks.navigateBack();
            }

            if (intent.getAction().equals("com.quanenor.terminal.QUESTIONNAIRES_MESSAGES_RECEIVED")) {
                ArrayList<QuestionnaireType> questionnaires = intent.getParcelableArrayListExtra("questionnaires");
                showQuestionnaires(questionnaires);
            }

            if (intent.getAction().equals("com.quanenor.terminal.SET_QUESTIONNAIRE_RESPONSE_RECEIVED")) {
                // A missing succeed extra counts as success; each success posts a new check, which
                // requests the list again and shows progress until the list arrives.
                if (intent.getBooleanExtra("succeed", true)) {
                    postServiceCheck();
                }
            }
		}
	}

    /**
     * Created with the looper of the thread that constructs the fragment; the check runnable and
     * postServiceCheck both use it.
     */
    private final Handler handler = new Handler();
    // Retries every second until the activity and its service are available, then requests the questionnaires
    private final Runnable serviceCheckRunnable = new Runnable() {

        @Override
        public void run() {
            TerminalCallbacks callbacks = (TerminalCallbacks)getActivity();
            if (null != callbacks) {
                ConnectionCallbacks service = callbacks.getService();
                if (null != service) {
                    service.requestQuestionnaires();
                    // Progress starts after the request and stays until the questionnaire-list
                    // broadcast reaches showQuestionnaires.
                    showProgress();
                } else {
                    handler.postDelayed(this, 1000);
                }
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void postServiceCheck() {
        // post runs the check on the handler's next loop pass rather than inline.
        handler.post(serviceCheckRunnable);
    }
}
