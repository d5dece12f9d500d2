/*
 * Header bar inflated from the header layout. Its title is read once from the XML attribute at
 * index 0 of ResourceIds.tabIds and can be replaced later through setTitle.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;

import app.ids.ResourceIds;

public class Header extends LinearLayout
{

    private final TextView titleView;
    private String title = "Title";

    public Header(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.header, this, true);

        // getString yields null when the attribute is not set in XML, and that null replaces the
        // "Title" default. recycle sits in finally so the TypedArray is returned even if reading
        // fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.tabIds, 0, 0);
        try
        {
            title = a.getString(0);
        }
        finally
        {
            a.recycle();
        }

        titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(title);
    }

    /**
     * Only the shown text changes; the title field keeps the value read from XML.
     */
    public void setTitle(String newTitle)
    {
        if (titleView != null)
            titleView.setText(newTitle);
    }
}
