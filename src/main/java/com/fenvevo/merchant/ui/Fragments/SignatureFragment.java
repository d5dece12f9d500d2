/*
 * Replaces the base layout with a drawing pad and one charge button, so no fields, message or
 * server buttons are built, and showMessage does nothing here. A press renders the pad to a PNG,
 * encodes it as base64 and puts it in a JSON object under "png". It then posts that object on the
 * CoreState bus as a signature EmvUserActionEvent, once per press.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.serverdriven.model.Params;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * The screen on which the cardholder signs with a finger. The button sends the signature, a PNG image, to the
 * back end as the transaction's signature user action.
 */
public class SignatureFragment extends CheckoutFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final SignatureView signatureView = new SignatureView(getActivity());
        // Zero height with weight 1 gives the pad all the height the button leaves.
        layout.addView(signatureView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        final Button button = new Button(getActivity());
        button.setText(R.string.sumup_order_charge);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final JSONObject signature = new JSONObject();
                try {
                    signature.put("png", signatureView.toPngBase64());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                CoreState.getBus().post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.SIGNATURE, null,
                        new Params(Params.Key.SIGNATURE, signature), null));
            }
        });
        layout.addView(button);
        return layout;
    }

    /**
     * Draws each stroke as the finger moves.
     */
    static class SignatureView extends View {

        /**
         * A single path holds every stroke and is never reset, so strokes add up for the life of
         * the view.
         */
        private final Path mPath = new Path();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(5f);
        }

        String toPngBase64() {
            // createBitmap rejects a zero width or height, so before layout the result is a 1x1
            // image.
            final Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            // draw paints the white background as well as the path, so the PNG is opaque.
            draw(new Canvas(bitmap));
            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless and the quality value 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            // NO_WRAP keeps the base64 text on one line inside the JSON.
            return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each touch starts a new subpath, so separate strokes are not joined by a
                    // line.
                    mPath.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // UP adds the lift-off point, so the stroke reaches where the finger left the
                    // screen.
                    mPath.lineTo(event.getX(), event.getY());
                    break;
                default:
                    // Other actions, such as cancel, are not consumed and do not redraw.
                    return false;
            }
            // Triggers onDraw so the new segment appears.
            invalidate();
            // Returning true for ACTION_DOWN is what makes the view receive the MOVE and UP events
            // that follow.
            return true;
        }
    }
}
