/*
 * Puts a coloured vertical bar to the left of a TextView's text to mark an area. Each instance
 * hands out colours from a fixed 21-entry palette in the order areas are first seen, and remembers
 * each choice. An area therefore keeps its colour within one instance, and colours repeat after 21
 * distinct areas. The bar is as tall as the medium text size and a quarter of that wide.
 */
package com.quanenor.terminal.util.display;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;

import java.util.HashMap;

public class AreaSwatch {
	
	private static final int[] COLORS = new int[] {
		0xff000000, 0xffffe119, // black, yellow
		0xff000075, 0xffaaffc3, // navy, mint
		0xff800000, 0xffa9a9a9, // maroon, grey
		0xff3cb44b, 0xff4363d8, // green, blue
		0xfff58231, 0xff911eb4, // orange, purple
		0xff46f0f0, 0xfff032e6, // cyan, magenta
		0xffbcf60c, 0xfffabebe, // lime, pink
		0xff008080, 0xffe6beff, // teal, lavender
		0xff9a6324, 0xfffffac8, // brown, beige
		0xff808000, 0xffffd8b1, // olive, apricot
		0xff808080              // grey
	};
	/**
	 * Filled lazily by colorFor and never cleared, so assignments last as long as the instance.
	 */
	private final HashMap<Integer, Integer> colorByArea;
	private int nextColorIndex;
	private final int textSize;
	private final int swatchSize;
	
	public AreaSwatch() {
		colorByArea = new HashMap<Integer, Integer>();
		nextColorIndex = 0;
		textSize = (int) MyApplication.getInstance().getApplicationContext().getResources().getDimension(R.dimen.medium_text_size);
		// Integer division: a 40-pixel text size gives a 10-by-40 swatch.
		swatchSize = textSize / 4;
	}

	private int colorFor(int areaNumber) {
		int color;
		// These two numbers get colour 0, which has zero alpha and so is fully transparent. They
		// use up no palette slot.
		if (areaNumber == 0 || areaNumber == 0xffff) {
			return 0;
		}
		if (!colorByArea.containsKey(areaNumber)) {
			// The modulo wraps around, so the 22nd distinct area gets COLORS[0] again.
			colorByArea.put(areaNumber, COLORS[nextColorIndex % COLORS.length]);
			nextColorIndex++;
		}
		color = colorByArea.get(areaNumber);
		return color;
	}
	
	private Drawable swatchDrawable(int areaNumber) {
		GradientDrawable shape;
		Drawable swatch;

		shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setColor(colorFor(areaNumber));
		shape.setSize(swatchSize, textSize);
		swatch = (Drawable) shape;
		return swatch;
	}

	public void setSwatch(TextView label, int areaNumber) {
		if (label != null) {
			// A null label is ignored. Otherwise any left drawable is replaced and the top, right
			// and bottom ones are cleared.
			label.setCompoundDrawablesWithIntrinsicBounds(swatchDrawable(areaNumber), null, null, null);
		}
	}
}
