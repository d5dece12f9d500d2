/*
 * Overlay inflated from loading_view whose spinner image turns with the progress_rotation
 * animation. show makes the overlay visible and restarts the spin, while hide only changes
 * visibility.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanenor.terminal.R;

public class LoadingView extends RelativeLayout
{

    private final ImageView spinnerView;
    private final Animation rotationAnimation;

    public LoadingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.loading_view, this, true);

        spinnerView = (ImageView) findViewById(R.id.loading_view_iv);

        // Loaded once and reused; every show call restarts this same Animation instance on the
        // spinner.
        rotationAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_rotation);
    }

    public void hide()
    {
        setVisibility(View.GONE);
    }

    public void show()
    {
        setVisibility(View.VISIBLE);

        spinnerView.startAnimation(rotationAnimation);
    }
}
