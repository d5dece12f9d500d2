/*
 * Displays the current order-flow step as a tappable button laid out for landscape screens, taking
 * its label, icon and background from the shared TaxiState settings. onDismiss decides visibility
 * and refreshes the content, onConfirm only restyles the background, and a tap broadcasts the step
 * number read at that moment. Both callbacks apply the same guard: a null flow, the hidden
 * setting, step 0, or a taxi status other than 3 or 4.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.OrderFlow;
import com.quanenor.terminal.util.TerminalSettings;

public class OrderFlowButtonLandscape extends LinearLayout implements ActionCallback {

    protected final ImageView icon;
    protected final TextView title;
    protected final LinearLayout container;

    /**
     * Used both to broadcast the tapped step and to send a log line whenever the button is hidden.
     */
    protected final TerminalBroadcaster logger;

    public OrderFlowButtonLandscape(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.order_flow_button_landscape, this, true);
        logger = new TerminalBroadcaster(context);
        icon = (ImageView) findViewById(R.id.order_flow_button_icon);
        title = (TextView) findViewById(R.id.order_flow_button_title);
        container = (LinearLayout) findViewById(R.id.order_flow_button_container);
        container.setClickable(true);
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.notifyOrderFlowExecutionStep(TaxiState.instance.getSettings().getCurrentStep());
            }
        });

    }

    /**
     * Leaves visibility, label and icon untouched; with step 2 and status 5 it returns early and
     * changes nothing.
     */
    @Override
    public void onConfirm() {
        TaxiState state = TaxiState.instance;
        OrderFlow orderFlow = state.getSettings();
        boolean hideOrderFlowButton = TerminalSettings.isOrderFlowButtonHidden();

        // the button is only active in terminal states 3 and 4
        if (orderFlow == null || hideOrderFlowButton || orderFlow.getCurrentStep() == 0 || !(state.getTaxiStatus() == 3 || state.getTaxiStatus() == 4)) {
            return;
        }

        container.setBackgroundResource(orderFlow.getButtonBackground());
    }

    @Override
    public void onDismiss() {
        TaxiState state = TaxiState.instance;
        OrderFlow orderFlow = state.getSettings();
        boolean hideOrderFlowButton = TerminalSettings.isOrderFlowButtonHidden();

        // The null check comes first, so getCurrentStep is never called on a null flow.
        if (orderFlow == null || hideOrderFlowButton || orderFlow.getCurrentStep() == 0 || !(state.getTaxiStatus() == 3 || state.getTaxiStatus() == 4)) {
            setVisibility(View.GONE);
            // The ternary keeps the message buildable when orderFlow is null by printing the word
            // null for the step.
            String logMessage = "OrderFlow Button gone orderFlow is null? " + (orderFlow==null) + " hideOrderFlowButton? " + hideOrderFlowButton + " getCurrentStep() " + (orderFlow != null ? orderFlow.getCurrentStep() : "null") + " getTerminalState " + state.getTaxiStatus();
            logger.notifySendLog(logMessage);
            return;
        }

        setVisibility(View.VISIBLE);

        title.setText(orderFlow.getCurrentLabel());
        Drawable icon1 = orderFlow.getCurrentIcon();
        icon.setImageDrawable(icon1);
        container.setBackgroundResource(orderFlow.getButtonBackground());
    }

    /**
     * Width is fixed at 100 pixels and height is 0, so in a vertical LinearLayout parent the
     * weight alone sets the height.
     */
    public void setWeight(float value) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, 0);
        layoutParams.weight = value;
        setLayoutParams(layoutParams);
    }
}
