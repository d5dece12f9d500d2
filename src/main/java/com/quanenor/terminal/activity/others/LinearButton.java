/*
 * Button-like row inflated from linear_button, with a title and an optional icon, both taken from
 * XML attributes listed in ResourceIds.dialogIds. When no icon is given, a separate placeholder
 * image is shown instead. Either setText overload can change the title afterwards.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;

import app.ids.ResourceIds;

public class LinearButton extends LinearLayout
{
    private final TextView titleView;

    public LinearButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.linear_button, this, true);

        String title;
        Drawable icon;

        // Index 1 holds the title and index 0 the icon, following the order of
        // ResourceIds.dialogIds. Both are read before recycle, since the TypedArray can't be used
        // after it.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.dialogIds, 0, 0);

        try
        {
            title = a.getString(1);
            icon = a.getDrawable(0);
        }
        finally
        {
            a.recycle();
        }

        titleView = (TextView) findViewById(R.id.linear_button_title_tv);
        titleView.setText(title);

        ImageView iconIv = (ImageView) findViewById(R.id.linear_button_icon_iv);
        ImageView iconEmptyIv = (ImageView) findViewById(R.id.linear_button_icon_empty_iv);

        // Exactly one of the two image views ends up visible: the real icon when a drawable was
        // given, otherwise the placeholder.
        if (icon != null)
        {
            iconIv.setImageDrawable(icon);
            iconIv.setVisibility(VISIBLE);
            iconEmptyIv.setVisibility(GONE);
        }
        else
        {
            iconIv.setVisibility(GONE);
            iconEmptyIv.setVisibility(VISIBLE);
        }
    }

    public void setText(String text)
    {
        titleView.setText(text);
    }

    /**
     * Takes a string resource id that TextView resolves, not a number to display.
     */
    public void setText(int stringResource)
    {
        titleView.setText(stringResource);
    }
}
