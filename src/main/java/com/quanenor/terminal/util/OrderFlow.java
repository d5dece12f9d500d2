/*
 * Tracks a driver's progress through numbered order steps 1–8, each shown as a button with an
 * icon, a label and a background. initStep builds schema from the active or inactive step list,
 * depending on whether TaxiState holds an active order, drops steps hidden by configuration, and
 * positions currentIndex. executeStep then moves past a completed step. Both methods broadcast the
 * resulting step through TerminalBroadcaster and may report it to the ConnectionCallbacks service.
 * initStep must run first, because schema starts empty and executeStep ignores any step that is
 * not in it.
 */
package com.quanenor.terminal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.quanenor.terminal.R;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.service.ConnectionService;
import com.quanenor.terminal.types.OrderType;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrderFlow {

    /**
     * context and service are the same ConnectionService object that the constructor receives.
     */
    protected Context context = null;
    protected TerminalBroadcaster logger = null;
    protected ConnectionCallbacks service = null;

    /**
     * The constructor stores these lists as given. initStep copies one of them into schema, so
     * filtering never removes entries from them.
     */
    protected List<Integer> activeSteps = new ArrayList<>();
    protected List<Integer> inactiveSteps = new ArrayList<>();

    /**
     * Holds the visible steps for the current order state. executeStep and findNextIndex look for
     * the first entry greater than a step, so they rely on ascending order.
     */
    protected final ArrayList<Integer> schema = new ArrayList<Integer>();

    /**
     * A value of -1, or any index past the end of schema, means there is no current step, and
     * getCurrentStep then returns 0.
     */
    protected int currentIndex = -1;

    public OrderFlow(ConnectionService context, List<Integer> activeSteps, List<Integer> inactiveSteps) {
        //current step must be on list, otherwise everything crashes
        String debugMessage = "OrderFlow order " + hasActiveOrder();
        this.context = context;
        this.logger = new TerminalBroadcaster(context);
        this.service = context;
        this.activeSteps = activeSteps;
        this.inactiveSteps = inactiveSteps;
    }

    protected boolean hasActiveOrder() {
        return TaxiState.instance.getActiveOrder() != null;
    }

    /**
     * Steps 1, 2, 3, 5 and 7 are shown only when their configuration flag is the string "true",
     * and a missing flag counts as "false". Step 6 is hidden when the taxi status is 3. Step 4,
     * step 8 and any other number are always visible.
     */
    protected boolean isStepVisible(int step) {
        //check configuration or other things

        SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);
        if (step == 1) {
            String option = sharedPreferences.getString("ShowOrderOptionsTravelTime", "false");
            return option.equals("true");
        }
        if (step == 2) {
            String option = sharedPreferences.getString("ShowOrderOptionsBell", "false");
            return option.equals("true");
        }
        if (step == 3) {
            String option = sharedPreferences.getString("ShowOrderOptionsCustomerInCar", "false");
            return option.equals("true");
        }
        if (step == 5) {
            String option = sharedPreferences.getString("ShowOrderOptionsTimeToFree", "false");
            return option.equals("true");
        }
        if (step == 6) {
            TaxiState  state = TaxiState.instance;
            if(state.getTaxiStatus() == 3) {
                return false;
            }
        }
        if (step == 7) {
            String option = sharedPreferences.getString("ShowOrderOptionsPrice", "false");
            if (option.equals("true")) {
                boolean hasActiveOrder = hasActiveOrder();
                // The condition reduces to: there is an active order, or street orders are in use.
                return hasActiveOrder || (!hasActiveOrder && TerminalSettings.isOrderFromStreetUsed());
            }
            return false;
        }
        return true;
    }

    protected boolean containsStep(int step) {
        return schema.contains(step);
    }

    /**
     * A step earlier than the current one is ignored. When there is no current step,
     * getCurrentStep is 0, so any step in schema passes this check. The scan starts at the current
     * index and stops at the first entry greater than the executed step. For example, with schema
     * [1,3,4,8] and the current step 3, executeStep(3) moves to step 4. Executing 8 finds nothing
     * greater, which leaves currentIndex at -1 and the current step at 0.
     */
    public void executeStep(int step, boolean active) {
        if (!containsStep(step) || step < getCurrentStep()) {
            return;
        }

        int startIdx = Math.max(currentIndex, 0);

        currentIndex = -1;
        for (int i = startIdx; i < schema.size(); i++) {
            int next = schema.get(i);
            if (next > step) {
                currentIndex = i;
                break;
            }
        }
        String debugMessage = "executedStep " + step + " nextStep " + getCurrentStep();

        // Completing step 3 or any later step clears the date stored in TaxiState.
        if(step >= 3) {
            TaxiState taxiState = TaxiState.instance;
            taxiState.setDateFrom(null);
        }

        // Only a call with active false reports the new step to the service; the broadcast below
        // happens either way.
        if (!active) {
            service.setOrderFlowStep(getCurrentStep());
        }

        logger.notifySendLog("OrderFlow executedStep " + step +
                " current step " + getCurrentStep() +
                " terminal state " + TaxiState.instance.getTaxiStatus() +
                " schema size " + schema.size());

        logger.notifyOrderFlowCurrentStep(getCurrentStep());
    }

    /**
     * Removes hidden steps from the given list in place, using the iterator so the list can be
     * modified while it is walked, and returns that same list.
     */
    protected List<Integer> filterSteps(List<Integer> list) {

        Iterator<Integer> iterator = list.iterator();
        while (iterator.hasNext()) {
            int next = iterator.next();
            if (!isStepVisible(next)) {
                iterator.remove();
            }
        }
        return list;
    }

    public int getCurrentStep() {
        if (currentIndex < 0 || (currentIndex >= schema.size())) {
            return 0;
        }
        String debugMessage = "getCurrentStep " + currentIndex;
        return schema.get(currentIndex);
    }

    /**
     * The success background is used only at step 2 with an active order whose notification is 2.
     */
    public int getButtonBackground() {
        OrderType activeOrder = TaxiState.instance.getActiveOrder();
        if ((getCurrentStep() == 2) && (activeOrder != null) && (activeOrder.notification == 2)) {
            return R.drawable.success_selector;
        } else {
            return R.drawable.button_selector;
        }
    }

    public Drawable getCurrentIcon() {
        return getStepIcon(getCurrentStep());
    }

    public String getCurrentLabel() {
        return getStepLabel(getCurrentStep());
    }

    /**
     * Returns the index of the first step greater than the given one. Unlike executeStep, it falls
     * back to index 0 when no step is greater. For example, with schema [1,4,8], step 3 gives
     * index 1 (step 4), but step 9 wraps to index 0 (step 1).
     */
    protected int findNextIndex(int step) {

        for (int i = 0; i < schema.size(); i++) {
            int next = schema.get(i);
            if (next > step) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns null for step 0 and for any other number outside 1–8.
     */
    public Drawable getStepIcon(int step) {
        Drawable drawable = null;
        if (1 == step) {
            drawable = context.getResources().getDrawable(R.drawable.ic_order_travel_time);
        } else if (2 == step) {
            drawable = context.getResources().getDrawable(R.drawable.ic_order_bell);
        } else if (3 == step) {
            drawable = context.getResources().getDrawable(R.drawable.ic_order_customer_in_car);
        } else if (4 == step) {
            drawable = context.getResources().getDrawable(R.drawable.ic_order_dest_area);
        } else if (5 == step) {
            drawable = context.getResources().getDrawable(R.drawable.ic_order_time_to_free);
        } else if ((6 == step)) {
            drawable = context.getResources().getDrawable(R.drawable.ic_state_almost_free);
        } else if ((7 == step)) {
            drawable = context.getResources().getDrawable(R.drawable.ic_order_price);
        } else if ((8 == step)) {
            drawable = context.getResources().getDrawable(R.drawable.ic_state_free);
        }
        return drawable;
    }

    public String getStepLabel(int step) {
        String label;
        if (1 == step) {
            label = context.getString(R.string.travel_time);
        } else if (2 == step) {
            // Step 2 takes its label from AppPreferences instead of a string resource.
            label = AppPreferences.getBellLabel();
        } else if (3 == step) {
            label = context.getString(R.string.customer_in_car);
        } else if (4 == step) {
            label = context.getString(R.string.area_destination_statistics);
        } else if (5 == step) {
            label = context.getString(R.string.time_to_free);
        } else if ((6 == step)) {
            label = context.getString(R.string.state_almostfree);
        } else if ((7 == step)) {
            label = context.getString(R.string.price_for_order);
        } else if ((8 == step)) {
            label = context.getString(R.string.state_free);
        } else {
            label = context.getString(R.string.undefined);
        }
        return label;
    }

    /**
     * Rebuilds schema from scratch on every call, so a change in the active order or in the
     * configuration takes effect here. A step that is in schema becomes current directly;
     * otherwise findNextIndex picks the next step.
     */
    public void initStep(int step) {
        schema.clear();
        boolean activeOrder = hasActiveOrder();
        if (activeOrder) {
            schema.addAll(activeSteps);
        } else {
            schema.addAll(inactiveSteps);
        }
        filterSteps(schema);

        //is current step in list ?
        if (!containsStep(step)) {
            currentIndex = findNextIndex(step);
        } else {
            currentIndex = schema.indexOf(step);
        }
        int current = getCurrentStep();
        TaxiState state = TaxiState.instance;
        String debugMessage = "init " + step + " current step " + current + " state " + state.getTaxiStatus();

        logger.notifySendLog("OrderFlow init step " + step +
                " current step " + getCurrentStep() +
                " terminal state " + state.getTaxiStatus() +
                " schema count " + schema.size());

        // Unlike executeStep, initStep always reports the resolved step to the service.
        service.setOrderFlowStep(getCurrentStep());

        logger.notifyOrderFlowCurrentStep(getCurrentStep());
    }
}
