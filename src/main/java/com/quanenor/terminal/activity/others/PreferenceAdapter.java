/*
 * List adapter for a sectioned preference list. An item with no type acts as a section header that
 * shows its key, and any other item is a preference row that shows the type's name and icon. Each
 * row view holds both a header part and a preference part, and binding shows one and hides the
 * other, which keeps recycled rows correct. Header rows are reported as disabled, so the list does
 * not treat them as selectable.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.PreferenceSetting;

import java.util.List;

public class PreferenceAdapter extends ArrayAdapter<PreferenceSetting> {

	private final Context context;
	final List<PreferenceSetting> items;

	public PreferenceAdapter(final Context context, final List<PreferenceSetting> items) {
		super(context, R.layout.adapter_item_my_preference, items);

		this.context = context;
		this.items = items;
	}

	/**
	 * A null type marks a header; such positions return false and so cannot be clicked or
	 * selected.
	 */
	@Override
	public boolean isEnabled(int position) {
		// Headers should be disabled.
		return items.get(position).type != null;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Views holder for view caching
		ViewHolder holder;

		// If there is no view to reuse
		if(convertView == null) {
			// Inflate a new one
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.adapter_item_my_preference, parent, false);

			holder = new ViewHolder();
			holder.headerContainer = convertView.findViewById(R.id.adapter_item_my_preference_header_container);
			holder.preferenceContainer = convertView.findViewById(R.id.adapter_item_my_preference_preference_container);
			holder.headerText = (TextView)convertView.findViewById(R.id.adapter_item_my_preference_header);
			holder.nameText = (TextView)convertView.findViewById(R.id.adapter_item_my_preference_name);
			holder.iconView = (ImageView)convertView.findViewById(R.id.adapter_item_my_preference_icon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		final PreferenceSetting item = items.get(position);
		// Visibility is set in both branches, since a recycled view may last have been used for
		// the other kind of item.
		if(item.type == null) {
			holder.headerContainer.setVisibility(View.VISIBLE);
			holder.preferenceContainer.setVisibility(View.GONE);
			holder.headerText.setText(item.key);
		} else {
			holder.headerContainer.setVisibility(View.GONE);
			holder.preferenceContainer.setVisibility(View.VISIBLE);
			holder.nameText.setText(item.type.name);
			// The icon is resolved from the type on every bind, using the adapter's context.
			holder.iconView.setImageDrawable(item.type.getIcon(context));
		}

		return convertView;
	}

	static class ViewHolder {
		View headerContainer;
		TextView headerText;

		View preferenceContainer;
		TextView nameText;
		ImageView iconView;
	}

}
