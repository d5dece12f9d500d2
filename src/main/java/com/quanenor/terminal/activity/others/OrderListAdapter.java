/*
 * Base adapter for order lists. It holds the order list and two stores that its subclasses read
 * when binding rows: the configuration store and the set of keys present in the personal
 * preferences store.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.quanenor.terminal.R;
import com.quanenor.terminal.types.OrderShortInfoType;

import java.util.ArrayList;
import java.util.Set;

public class OrderListAdapter extends ArrayAdapter<OrderShortInfoType> {

    protected final Context context;
    protected final ArrayList<OrderShortInfoType> orders;

    protected final SharedPreferences configPreferences;

    protected Set<String> preferenceKeys = null;

    public OrderListAdapter(final Context context, final ArrayList<OrderShortInfoType> orders) {
        super(context, R.layout.adapter_item_threads, orders);

        this.context = context;
        this.orders = orders;

        SharedPreferences myPreferences = context.getSharedPreferences("SharedPreferences_MyPreferences", 0);
        // Only the key names are used, and they are taken once here; the adapter never rereads
        // this store.
        preferenceKeys = myPreferences.getAll().keySet();

        // Kept as a handle so that subclasses read configuration values on each row bind.
        configPreferences = context.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0);
    }

}
