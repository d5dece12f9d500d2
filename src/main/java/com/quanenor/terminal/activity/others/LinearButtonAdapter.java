/*
 * Shows a list of strings as rows of the linear-button layout, one TextView per row. Views are
 * recycled through a holder stored in the tag.
 */
package com.quanenor.terminal.activity.others;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quanenor.terminal.R;

import java.util.List;

public class LinearButtonAdapter extends ArrayAdapter<String> {
	public LinearButtonAdapter(Context context, List<String> itemList) {
		super(context, R.layout.adapter_item_linear_button, itemList);
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		LinearButtonHolder holder;
		if (convertView == null) {
			// The adapter's context is cast to Activity to get its inflater. The adapter must
			// therefore be built with an Activity context, or the first fresh row throws
			// ClassCastException.
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			convertView = inflater.inflate(R.layout.adapter_item_linear_button, parent, false);

			holder = new LinearButtonHolder();
			holder.textView = convertView.findViewById(R.id.adapter_item_linear_button_text_tv);

			convertView.setTag(holder);
		} else {
			holder = (LinearButtonHolder) convertView.getTag();
		}

		// getItem reads from the list held by ArrayAdapter, so changes made through the adapter's
		// add, remove or clear show up here.
		holder.textView.setText(getItem(position));

		return convertView;
	}

	static class LinearButtonHolder {
		TextView textView;
	}
}
