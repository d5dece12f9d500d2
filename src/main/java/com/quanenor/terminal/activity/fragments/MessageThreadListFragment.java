/*
 * Lists message threads stored in SmsMessageDao, deletes a thread from a context menu, and starts
 * new text or audio messages. The DAO is opened in onCreate and flushed in onDestroy. A sent
 * message, a deletion and any of four broadcasts all go through reloadThreads, which refills the
 * adapter and switches between the list and the empty text. Tapping a thread broadcasts
 * MESSAGE_THREAD_CHANGED and records the id in TaxiState, and the header broadcasts
 * BACK_BUTTON_PRESSED. Both dialogs lock screen orientation while open and release it on dismiss.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.AudioMessageDialog;
import com.quanenor.terminal.activity.dialogs.NewMessageDialog;
import com.quanenor.terminal.activity.others.ThreadsAdapter;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.database.SmsMessageDao;
import com.quanenor.terminal.database.ThreadSummary;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.SmsMessageType;
import com.quanenor.terminal.util.ActivityHelper;
import com.quanenor.terminal.util.TerminalSettings;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;

public class MessageThreadListFragment extends Fragment {

  /**
   * Opened in onCreate, before onCreateView loads thread summaries from it.
   */
  private SmsMessageDao database;
  /**
   * Set when a context menu opens and read when one of its items is chosen, so it always refers to
   * the last long-pressed thread.
   */
  private ThreadSummary selectedThread;
  private MessageThreadReceiver receiver = null;
  private ThreadsAdapter threadAdapter;
  /**
   * Kept so reloadThreads can update the empty state outside onCreateView.
   */
  private View rootView;

  /**
   * Builds a message, hands it to the connection callbacks through onSmsReceived, then stores it
   * and reloads the list. An empty recipient becomes "65535", the same thread id the context menu
   * titles with the dispatcher string. If the activity or its connection callbacks are null, an
   * error is shown and nothing is stored.
   */
  private void sendMessage(String recipient, String text) {
    SmsMessageType message = new SmsMessageType();
    message.recipient = recipient.equals("") ? "65535" : recipient;
    message.text = text;

    TerminalCallbacks mainActivity = (TerminalCallbacks) getActivity();

    if (mainActivity == null) {
      MyApplication.getInstance().showErrorRes(R.string.unknown_error_please_try_again_later);
      return;
    }

    ConnectionCallbacks communication = mainActivity.getConnectionCallbacks();

    if (communication == null) {
      MyApplication.getInstance().showErrorRes(R.string.unknown_error_please_try_again_later);
      return;
    }

    communication.onSmsReceived(message);
    // Stored only after onSmsReceived has been called, and the reload that follows makes the
    // message's thread show in the list.
    database.insert(message.recipient, message.text, false, message.sentDate);
    reloadThreads();
  }

  /**
   * Looks up the list and empty-text views in the given root on every call; any size above 0 shows
   * the list, 0 shows the text.
   */
  private void updateEmptyState(View view, ArrayList<ThreadSummary> threadList) {
    ListView threadListView = (ListView) view.findViewById(R.id.fragment_message_thread_list_lv);
    TextView emptyMessage = (TextView) view.findViewById(R.id.fragment_message_thread_list_empty);

    if (threadList.size() > 0) {
      threadListView.setVisibility(View.VISIBLE);
      emptyMessage.setVisibility(View.GONE);
    } else {
      threadListView.setVisibility(View.GONE);
      emptyMessage.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reads summaries from the database and replaces the adapter contents, so the list matches what
   * the database currently returns.
   */
  private void reloadThreads() {
    ArrayList<ThreadSummary> threadList = database.loadThreadSummaries();
    threadAdapter.clear();

    for (ThreadSummary threadSummary : threadList) {
      threadAdapter.add(threadSummary);
    }
    threadAdapter.notifyDataSetChanged();

    updateEmptyState(rootView, threadList);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Deletes the thread's rows, removes it from the adapter and reloads. It returns true even
      // when no thread was selected, so the event counts as handled.
      case R.id.message_thread_menu_delete:
        if (selectedThread != null) {
          database.deleteByThread(selectedThread.getThreadId());
          threadAdapter.remove(selectedThread);
          reloadThreads();
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    database = new SmsMessageDao(getActivity());
    database.open();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    AdapterView.AdapterContextMenuInfo info;

    // Only the thread list has a menu; its menuInfo position picks the thread the menu applies to.
    if (view.getId() == R.id.fragment_message_thread_list_lv) {
      info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      selectedThread = threadAdapter.getItem(info.position);

      // Header by thread id: "65535" gets the dispatcher string, "all" the all-drivers string, and
      // any other id "Taxi " plus the id, e.g. "Taxi 17" for id 17.
      if (selectedThread.getThreadId().equals("65535")) {
        menu.setHeaderTitle(getResources().getString(R.string.dispatcher));
      } else if (selectedThread.getThreadId().equals("all")) {
        menu.setHeaderTitle(getResources().getString(R.string.all_drivers));
      } else {
        menu.setHeaderTitle("Taxi " + selectedThread.getThreadId());
      }

      MenuInflater inflater = getActivity().getMenuInflater();
      inflater.inflate(R.menu.message_thread_menu, menu);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_message_thread_list, container, false);
    // updateEmptyState runs on this list before the adapter exists, since it only needs the list
    // size; the adapter is then built on the same list.
    ArrayList<ThreadSummary> mt = database.loadThreadSummaries();

    updateEmptyState(rootView, mt);

    View header = rootView.findViewById(R.id.fragment_message_thread_list_header);
    header.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // Back is signalled by broadcast: this fragment's receiver reloads the list on it, and
        // MessageViewFragment also listens for that action.
        new TerminalBroadcaster(getActivity()).notifyBackButtonPressed();
      }
    });

    threadAdapter = new ThreadsAdapter(getActivity(), mt);

    ListView threadListView = (ListView) rootView.findViewById(R.id.fragment_message_thread_list_lv);
    threadListView.setAdapter(threadAdapter);
    threadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        TerminalBroadcaster presenter = new TerminalBroadcaster(getActivity());
        ThreadSummary thread = threadAdapter.getItem(arg2);
        String threadId = thread.getThreadId();
        // Broadcasts the chosen thread id and also stores it with setLastMessage.
        presenter.notifyMessageThreadChanged(threadId);
        TaxiState.instance.setLastMessage(threadId);
      }
    });

    // Without this registration onCreateContextMenu never runs on a long press.
    registerForContextMenu(threadListView);

    ImageButton newButton = (ImageButton) rootView.findViewById(R.id.fragment_message_thread_list_button);
    newButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NewMessageDialog dialog = new NewMessageDialog(getActivity());
        dialog.setListener(new NewMessageDialog.OnMessageSentListener() {
          @Override
          public void onMessageSent(String recipient, String text) {
            sendMessage(recipient, text);
          }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            ActivityHelper.setOrientationLock(getActivity(), false);
          }
        });
        dialog.show();
        // Orientation stays locked while the dialog is shown; the dismiss listener set above
        // releases it.
        ActivityHelper.setOrientationLock(getActivity(), true);
      }
    });

    ImageButton newAudioButton = (ImageButton) rootView
        .findViewById(R.id.fragment_message_thread_list_new_audio_message_button);

    if (TerminalSettings.isAudioCommunicationDialogShown()) {
      newAudioButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          final AudioMessageDialog dialog = new AudioMessageDialog(getActivity());
          dialog.setListener(new AudioMessageDialog.AudioMessageCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
              MyApplication.getInstance().showError(getString(R.string.audio_message_error_try_again));
              // Dismissing also fires the dismiss listener below, which releases the orientation
              // lock.
              dialog.dismiss();
            }
          });
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
              // Runs on every dismissal, including the one triggered by onFailure.
              dialog.attachRecordCallback();
              ActivityHelper.setOrientationLock(getActivity(), false);
            }
          });
          dialog.show();
          ActivityHelper.setOrientationLock(getActivity(), true);
        }
      });
    } else {
      // With the audio dialog disabled, the button and its divider are hidden and no click
      // listener is attached.
      newAudioButton.setVisibility(View.GONE);
      rootView.findViewById(R.id.fragment_message_thread_list_buttons_divider).setVisibility(View.GONE);
    }

    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    database.flush();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Removes all four registrations made in onResume and clears the field so a late delivery is
    // ignored.
    getActivity().unregisterReceiver(receiver);
    receiver = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    receiver = new MessageThreadReceiver();
    ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.NEW_MESSAGES_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.MESSAGE_THREAD_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.NEW_MESSAGES_SENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  /**
   * Listens to message and back button broadcasts and reloads message threads.
   */
  private class MessageThreadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context arg0, Intent intent) {
      String string = "onReceive " + intent.getAction();

      if (receiver == null) {
        return;
      }

      // All four actions lead to the same full reload from the database, including
      // BACK_BUTTON_PRESSED.
      if (
          intent.getAction().equals("com.quanenor.terminal.NEW_MESSAGES_RECEIVED") ||
              intent.getAction().equals("com.quanenor.terminal.MESSAGE_THREAD_CHANGED") ||
              intent.getAction().equals("com.quanenor.terminal.NEW_MESSAGES_SENT") ||
              intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")
          ) {
        reloadThreads();
      }
    }
  }

}
