/*
 * Supplies address suggestions for an autocomplete field. The Filter runs a geocoder search on the
 * filter's worker thread, centred on the taxi's location or, failing that, the main city. On the
 * UI thread it then replaces the adapter contents with the complete addresses, up to an optional
 * one-shot limit. Each row shows street and city, and a tap on a row's container broadcasts the
 * row position through TerminalBroadcaster. An attached ExpandedListView is resized after each
 * publish.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.quanenor.terminal.R;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.geocode.GeocoderFacade;
import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.widget.ExpandedListView;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.List;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<Address> {

    private final static StyleSpan SPAN_BOLD = new StyleSpan(Typeface.BOLD);

    private final ForegroundColorSpan SPAN_NORMAL;
    private final LayoutInflater inflater;
    private final TerminalBroadcaster repository;
    /**
     * Chooses the sign of the ids returned by getItemId.
     */
    private final boolean stableIds;
    public ExpandedListView listView;
    /**
     * -1 means no cap: count starts at 0 and only grows, so it never equals -1. publishResults
     * resets it to -1, so a limit set through setResultLimit applies to the next publish only.
     */
    private int resultLimit;

    private final Filter filter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // A null result maps to null; otherwise the text placed into the field is the
            // Address's toString.
            if (resultValue == null) {
                return null;
            }

            Address address = (Address) resultValue;

            return address.toString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults filterResults = new Filter.FilterResults();
            filterResults.values = new ArrayList<Address>();
            filterResults.count = 0;

            // The query must exceed two characters after trimming: "ab " trims to "ab" and is not
            // searched, while "abc" is. Short queries return the empty list with count 0.
            if (constraint != null && constraint.toString().trim().length() > 2) {
                final GeocoderFacade geocoder = new GeocoderFacade(AppPreferences.getGeocoderType());

                LatLng center;
                Location location = TaxiState.instance.getLocation();

                // A zero latitude or longitude counts as no fix, and the configured main city
                // coordinates are used as the search centre.
                if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                    center = new LatLng(location.getLatitude(), location.getLongitude());
                } else {
                    center = new LatLng(TerminalSettings.getMainCityLatitude(), TerminalSettings.getMainCityLongitude());
                }

                final List<Address> addresses = geocoder
                        .search(constraint.toString(), center.getLatitude(), center.getLongitude());

                // A failed search gives null and leaves the empty list in place.
                if (addresses != null) {
                    filterResults.values = addresses;
                    filterResults.count = addresses.size();
                }
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // performFiltering always supplies a non-null list, so each publish clears the
            // previous suggestions, even when the new list is empty.
            if (results.values != null) {
                PlacesAutoCompleteAdapter.this.clear();
                int count = 0;

                for (Address address : (List<Address>) results.values) {
                    // The cap is checked before the completeness test, so only added addresses
                    // count toward it. With a limit of 2 and results [complete, incomplete,
                    // complete, complete], the first and third are added, and the loop stops at
                    // the fourth.
                    if (count == resultLimit) {
                        break;
                    }

                    if(!address.isComplete()) {
                        continue;
                    }

                    PlacesAutoCompleteAdapter.this.add(address);
                    count++;
                }

                // Clears the limit so the next search is uncapped unless a limit is set again.
                resultLimit = -1;
                PlacesAutoCompleteAdapter.this.notifyDataSetChanged();
                // The list is resized after the change notification, so it measures the new item
                // count.
                if(listView!=null) {
                    listView.updateHeight();
                    listView.invalidateViews();
                }
            }
        }

    };

    public PlacesAutoCompleteAdapter(Context context, boolean stableIds) {
        // Passes resource 0 because getView inflates its own row layout.
        super(context, 0);

        repository = new TerminalBroadcaster(context);

        inflater = LayoutInflater.from(context);
        this.stableIds = stableIds;
        this.resultLimit = -1;
        SPAN_NORMAL = new ForegroundColorSpan(context.getResources().getColor(R.color.text_a));
    }

    /**
     * The position is captured when the row is bound. getView calls this on every bind, so a
     * recycled row always reports its current position.
     */
    private void bindClick(View button, final int position) {
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                repository.notifyPlacesItemSelected(position);
            }
        });
    }

    public void setListView(ExpandedListView listView) {
        this.listView = listView;
    }

    public void setResultLimit(int resultLimit) {
        this.resultLimit = resultLimit;
    }

    /**
     * The dropdown uses the same row view as the list.
     */
    public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    public Filter getFilter() {
        return filter;
    }

    public long getItemId(int position) {
        // Ids depend only on position: with stableIds, positions 0, 1, 2 give 1, 2, 3; without it
        // they give -1, -2, -3.
        return stableIds ? position + 1 : -position - 1;
    }

    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null parent, so the layout parameters on the XML root are not
            // applied.
            convertView = inflater.inflate(R.layout.adapter_item_places_auto_complete, null);
        }

        final TextView line1 = (TextView) convertView.findViewById(R.id.adapter_item_places_auto_complete_line_1);
        final TextView line2 = (TextView) convertView.findViewById(R.id.adapter_item_places_auto_complete_line_2);
        final View contanier = convertView.findViewById(R.id.adapter_item_places_auto_complete_container);

        final Address address = getItem(position);

            line1.setText(address.getFullStreet());
            line2.setText(address.city);


        // Tap handling sits on the container view, not on the list's item-click callback.
        bindClick(contanier, position);

        return convertView;
    }

}
