package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.R;

/**
 * Helper methods for handling common view UI needs.
 * <p/>
 */
public class ViewUtils {

    /**
     * Helper to change text color of a textView
     *
     * @param view
     * @param colorId
     * @param context
     */
    public static void applyTextColorToTextView(TextView view, int colorId, Context context) {
        // A null view is silently ignored. Passing a null typeface with NORMAL also clears any
        // bold style the view had.
        if (view != null) {
            view.setTextColor(context.getResources().getColor(colorId));

            // remove any bold
            view.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Converts DP to pixel for the current device.
     *
     * @param context             the context of the app
     * @param devicePixelsToCount digital pixels we want to to convert.
     * @return
     */
    public static int convertDpToPx(Context context, float devicePixelsToCount) {
        // applyDimension returns a float and the cast truncates toward zero. For example, 10dp at
        // density 1.5 gives 15, and at density 1.33 it gives 13.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, devicePixelsToCount, context.getResources()
                .getDisplayMetrics());
    }

    public static float convertSpToPx(Resources resources, float scalePixels) {
        // Uses scaledDensity, so the user's font-size setting is included. For example, 14sp at a
        // scaledDensity of 3.0 gives 42.0. The result is not rounded.
        return scalePixels * resources.getDisplayMetrics().scaledDensity;
    }

    /**
     * percent is a fraction, not 0 to 100: 0.5 of a measured height of 800 gives 400. Before the
     * first measure pass the measured height is 0, so the result is 0.
     */
    public static int getPercentOfHeight(ViewGroup viewGroup, float percent) {
        int height = viewGroup.getMeasuredHeight();
        return (int) (percent * height);
    }

    public static int getPercentOfWidth(ViewGroup viewGroup, float percent) {
        int width = viewGroup.getMeasuredWidth();
        return (int) (percent * width);
    }

    /**
     * Returns null if the container is null, the id is not found, or the view is not a TextView.
     */
    public static <T extends Activity> TextView getTextView(T container, int resourceId) {
        if (container != null) {
            return viewToTextView(container.findViewById(resourceId));
        }
        return null;
    }

    /**
     * Finds the X and Y coordinate of a view.
     *
     * @param view
     * @return
     */
    public static Point locateView(View view) {
        // The array starts zeroed, so a null view yields (0, 0). Coordinates are absolute screen
        // positions, not relative to the parent.
        int[] loc_int = new int[2];
        if (view != null) {
            view.getLocationOnScreen(loc_int);
        }

        Point location = new Point();
        location.x = loc_int[0];
        location.y = loc_int[1];
        return location;
    }

    public static void makeTextViewHyperlink(TextView textView) {
        // Wraps the whole current text in a URLSpan targeting "#", so it renders as a link.
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of the span. Empty text
        // gives a zero-length span.
        SpannableStringBuilder linkStringBuilder = new SpannableStringBuilder();
        linkStringBuilder.append(textView.getText());
        linkStringBuilder.setSpan(new URLSpan("#"), 0, linkStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(linkStringBuilder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Resizes an Image to the percent of its parent's width desired, keeping its aspect ratio.
     *
     * @param image        - the image object you wish to resize
     * @param percentWidth - percent of the parent's width you wish to use. Decimal format please
     */
    public static void resizeImageView(ImageView image, float percentWidth) {
        // The ratio is height over width. A 200x100 drawable gives 0.5; with a parent 1000 wide
        // and percentWidth 0.8, the size becomes 800x400. The image needs a drawable and layout
        // params, and its parent must be a measured ViewGroup.
        final float image_ratio = (float) image.getDrawable().getIntrinsicHeight() / (float) image.getDrawable().getIntrinsicWidth();
        ViewGroup parent = (ViewGroup) image.getParent();
        int image_width = getPercentOfWidth(parent, percentWidth);
        // The new size only takes effect when the view is next laid out.
        image.getLayoutParams().width = image_width;
        image.getLayoutParams().height = (int) (image_width * image_ratio);
    }

    /**
     * Enables or disables a view
     *
     * @param view
     * @param enabled
     */
    public static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        } else {
            Log.e("setEnabled - view argument is null");
        }
    }

    /**
     * Helper method for quick setting of a label.
     *
     * @param container
     * @param labelId
     * @param newText
     */
    public static <T extends Activity> void setLabel(T container, int labelId, CharSequence newText) {
        TextView textView = getTextView(container, labelId);
        if (textView != null) {
            // A null newText goes through StringUtils.getSafeString instead of being set directly.
            if (newText == null) {
                newText = StringUtils.getSafeString(null);
            }
            textView.setText(newText);
        } else {
            Log.e("setLabel - View not found via id: " + labelId);
        }
    }

    /**
     * Plays the shake animation on the given view.
     */
    public static void shakeView(View view) {
        // The view must be non-null; there is no null check here.
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.shake));
    }

    static TextView viewToTextView(View view) {
        if (view != null && view instanceof TextView) {
            return (TextView) view;
        }
        return null;
    }

    /**
     * @param <T>
     * @param parent
     * @param labelId
     * @return a TextView of the label specified by labelId, or null if it is not found
     */
    public static <T extends View> TextView getTextView(T parent, int labelId) {
        if (parent != null) {
            return viewToTextView(parent.findViewById(labelId));
        }
        return null;
    }

    public static <T extends View> void setLabel(T parent, int labelId, CharSequence newText) {
        TextView textView = getTextView(parent, labelId);
        if (textView != null) {
            if (newText == null) {
                newText = StringUtils.getSafeString(null);
            }
            textView.setText(newText);
        } else {
            Log.e("setLabel - View not found via id: " + labelId);
        }
    }

    /**
     * Unlike the CharSequence overload, parent must be non-null and labelId must resolve to a
     * TextView, otherwise this throws.
     */
    public static <T extends View> void setLabel(T parent, int labelId, int stringId) {
        TextView textView = (TextView) parent.findViewById(labelId);
        textView.setText(stringId);
    }
}
