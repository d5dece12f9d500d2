/*
 * Lists message threads, one row each with a title, a relative date and the last message's text.
 * The title comes from the thread id: two reserved ids get localized strings, and any other id is
 * shown after the prefix "Taxi ". Threads with unread messages get a different color in all three
 * text views. Row views are cached in a ThreadHolder stored in the tag.
 */
package com.quanenor.terminal.activity.others;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.database.ThreadSummary;
import com.quanenor.terminal.util.DateUtils;

import java.util.ArrayList;

public class ThreadsAdapter extends ArrayAdapter<ThreadSummary> {
	private final Context context;
	private final ArrayList<ThreadSummary> threads;

	static class ThreadHolder {
		View view;
		TextView threadNameView;
		TextView dateView;
		TextView lastMessageView;
	}

	public ThreadsAdapter(Context context, ArrayList<ThreadSummary> threads) {
		super(context, R.layout.adapter_item_threads, threads);
		this.context = context;
		this.threads = threads;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThreadHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_item_threads, parent, false);
			holder = new ThreadHolder();
			holder.view = convertView.findViewById(R.id.adapter_item_threads);
			holder.threadNameView = convertView.findViewById(R.id.adapter_item_threads_threadName);
			holder.dateView = convertView.findViewById(R.id.adapter_item_threads_date);
			holder.lastMessageView = convertView.findViewById(R.id.adapter_item_threads_lastMsg);

			convertView.setTag(holder);
		} else {
			holder = (ThreadHolder) convertView.getTag();
		}

		// getThreadId must not return null, because equals is called on it. An id of "12", for
		// example, falls through to the last branch and shows "Taxi 12".
		String threadTitle = this.threads.get(position).getThreadId();
		if (threadTitle.equals("65535")) {
			holder.threadNameView.setText(getContext().getString(R.string.dispatcher));
		} else if (threadTitle.equals("all")) {
			holder.threadNameView.setText(getContext().getString(R.string.all_drivers));
		} else {
			holder.threadNameView.setText("Taxi " + threadTitle);
		}

		holder.dateView.setText(DateUtils.formatRelativeDate(getContext(), this.threads.get(position).getDate()));
		holder.lastMessageView.setText(this.threads.get(position).getContent());

		int color;
		// The color is set on every call in both branches, so a recycled row never keeps the
		// previous thread's color. An unread count above zero picks one color resource; zero or
		// below picks the other.
		if (threads.get(position).getUnreadCount() > 0) {
			color = getContext().getResources().getColor(R.color.a);
		} else {
			color = getContext().getResources().getColor(R.color.text_a);
		}

		holder.lastMessageView.setTextColor(color);
		holder.dateView.setTextColor(color);
		holder.threadNameView.setTextColor(color);

		return convertView;
	}
}
