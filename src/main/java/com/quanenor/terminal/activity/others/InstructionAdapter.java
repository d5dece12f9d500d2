/*
 * Turns a list of text messages into rows that show each message's text and its date, formatted by
 * DateUtils.formatRelativeDateTime. Row views are reused through an InstructionHolder kept in the
 * view tag.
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
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.util.DateUtils;

import java.util.ArrayList;

public class InstructionAdapter extends ArrayAdapter<TextMessageType> {
	private final Context context;
	private final ArrayList<TextMessageType> instructions;

	static class InstructionHolder {
		TextView dateView;
		TextView bodyView;
	}

	public InstructionAdapter(Context context, ArrayList<TextMessageType> instructions) {
		super(context, R.layout.adapter_item_instruction, instructions);
		this.context = context;
		this.instructions = instructions;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InstructionHolder holder;
		// Only a fresh row is inflated and gets its two text views cached. A recycled row returns
		// its holder from the tag, which must be the InstructionHolder set in this branch.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_item_instruction, parent, false);
			holder = new InstructionHolder();
			holder.dateView = convertView.findViewById(R.id.adapter_item_instruction_date);
			holder.bodyView = convertView.findViewById(R.id.adapter_item_instruction_body);

			convertView.setTag(holder);
		} else {
			holder = (InstructionHolder) convertView.getTag();
		}

		// Reads by position from the constructor's list, the same one given to ArrayAdapter, so
		// the row count and the items stay in step.
		TextMessageType message = this.instructions.get(position);
		holder.bodyView.setText(message.text);

		holder.dateView.setText(DateUtils.formatRelativeDateTime(getContext(), message.date));
		return convertView;
	}
}
