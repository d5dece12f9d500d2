/*
 * A text view that switches to the application's shared regular typeface as soon as it is built
 * from XML attributes.
 */
package com.quanenor.terminal.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.quanenor.terminal.app.MyApplication;

public class UbuntuTextView extends AppCompatTextView {

	public UbuntuTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		applyTypeface(context, attrs, 0);
	}

	private void applyTypeface(final Context context,
			final AttributeSet attributeSet, final int defStyle) {
		// In the layout editor preview the application singleton is not consulted, so the default
		// typeface stays.
		if (isInEditMode()) {
			return;
		}

		this.setTypeface(MyApplication.getInstance().getRegularTypeface());
	}

}
