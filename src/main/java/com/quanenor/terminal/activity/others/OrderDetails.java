/*
 * Shows one taxi order inside a horizontal LinearLayout inflated from order_details. It decides
 * which blocks to show from several sources: display flags read from XML attributes, setter flags,
 * shared preference strings, TerminalSettings and AppPreferences. setOrder is the main entry
 * point: it stops both timers, stores the order, then takes one of four paths (a plain order, an
 * order with vias handed to OrderDetailsVia, a street pickup when there is no order, or a
 * missing-info placeholder). Handler-driven Runnables refresh the pickup text every 5 seconds and
 * the time-to-free counter every second, and BlinkTask flashes the pickup block. updateDistance,
 * updateTaximeter and updateDiscount refresh single parts from TaxiState, and listeners set
 * through setters receive clicks on the voucher, card, taximeter and free-time views.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.types.OrderStateResources;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.DiscountCalculator;
import com.quanenor.terminal.util.DistanceFormatter;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.ids.ResourceIds;
import app.session.TaxiState;

import java.util.Date;
import java.util.Set;

/**
 * Compound order view with three kinds of state: flags fixed by XML attributes in the constructor,
 * flags changed by setters that take effect on the next setOrder or update call, and per-order
 * state held in order and the timer tasks.
 */
public class OrderDetails extends LinearLayout {

    /**
     * Called from the voucher block's click handler when the order's payment method is 2 and
     * TerminalSettings allows the bill for the current order; otherwise an error message is shown
     * instead of calling it.
     */
    public interface BillClickListener {
        void onBillClick();
    }

    /**
     * Called when the card payment block is tapped; setOrder wires that click only for a current
     * view whose order has a non-empty espagoClientId.
     */
    public interface CardPaymentClickListener {
        void onCardPaymentClick();
    }

    /**
     * Called whenever the taximeter price text is tapped; the handler is attached once in the
     * constructor and checks for null on each tap, so the listener can be set or replaced at any
     * time.
     */
    public interface TaximeterClickListener {
        void onTaximeterClick();
    }

    /**
     * Called when the time-to-free block is tapped while visible; the tap is wired only when the
     * view was created with the current or reserved flag.
     */
    public interface ToFreeTimeClickListener {
        void onToFreeTimeClick();
    }

    /**
     * Called when the voucher block of a current view is tapped and the order carries a non-empty
     * QR code.
     */
    public interface VoucherClickListener {
        void onVoucherClick();
    }

    /**
     * Flashes the pickup time block between R.color.c and the error colour once per second. Each
     * run posts a fresh BlinkTask, so the chain goes on until a run finds blinking false; that run
     * restores the error colour and resets the counters for the next startBlinking call.
     */
    private class BlinkTask implements Runnable {
        @Override
        public void run() {
            if (blinking) {
                blinkState = !blinkState;
                if (blinkState) {
                    pickupTimeBlockView.setBackgroundColor(
                            getContext().getResources().getColor(R.color.c));
                } else {
                    pickupTimeBlockView.setBackgroundColor(
                            getContext().getResources().getColor(R.color.error));
                }
                // Post-increment check: counts 0 to 4 keep blinking and count 5 stops it. Starting
                // from 0 this gives six colour toggles one second apart, then one more run that
                // lands in the else branch.
                if (blinkCount++ > 4) {
                    blinking = false;
                }

                // Repeat myself.
                new Handler().postDelayed(new BlinkTask(), 1000);
            } else {
                // Final run after blinking stops: leaves the block on the error colour and resets
                // blinkState and blinkCount, so the next startBlinking begins a full sequence.
                pickupTimeBlockView.setBackgroundColor(
                        getContext().getResources().getColor(R.color.error));
                blinkState = false;
                blinkCount = 0;
            }
        }
    }

    /**
     * Set from attribute index 1; when true, updateDistance always hides the distance text. It
     * also switches off the voucher and card-payment hiding rules in setOrder, because both rules
     * require it to be false.
     */
    private boolean hideDistance = false;
    /**
     * Mode flags from attribute indices 0, 9 and 3. They choose the contact, timer, voucher and
     * visibility rules in setOrder and are not reassigned after the constructor.
     */
    private boolean current = false;
    private boolean onStock = false;
    private boolean reserved = false;
    /**
     * Both default to full addresses and both are read from attribute index 4. The setters can
     * change them, and the change takes effect on the next setOrder.
     */
    private boolean showFullAddressFrom = true;
    private boolean showFullAddressTo = true;
    private boolean showAddressTo = true;
    /**
     * These have no attribute and change only through their setters. setOrder reads showAddressTo
     * and showFixedPrice, and updateDistance reads showDistance.
     */
    private boolean showFixedPrice = true;
    private boolean showDistance = true;
    /**
     * When full addresses are off, picks the name form of the address lines instead of the
     * description form.
     */
    private boolean showOnlyAreaId = false;
    /**
     * Attribute index 8. It is one of three conditions updateTaximeter needs before it shows the
     * taximeter price.
     */
    private boolean showTaximeter = false;
    /**
     * Attribute index 6. With no order, setOrder shows the street pickup layout and starts the
     * free time counter instead of showing the missing-info placeholder.
     */
    private boolean orderFromStreet = false;
    /**
     * Attribute index 7 by default, overridable by setShowState; setOrder shows the state block
     * only when it is true.
     */
    private boolean showState = false;
    /**
     * Attribute index 2; when it is set and reserved is false, the constructor recolours the
     * time/voucher, address, destination, simple via and details blocks.
     */
    private boolean invertColor = false;

    /**
     * Toggled by tapping the layout to choose large or normal text sizes; setOrder resets it to
     * false for each plain order.
     */
    private boolean expanded = false;
    /**
     * blinking is true while the BlinkTask chain is cycling, blinkState is the colour phase of the
     * last run, and blinkCount counts runs. startBlinking resets blinkCount to extend an active
     * sequence.
     */
    private boolean blinking = false;
    private boolean blinkState = false;
    private int blinkCount = 0;

    /**
     * Order last passed to setOrder; may be null. The timer Runnables and update methods read this
     * field each time they run instead of capturing an order.
     */
    private OrderType order;

    private final TextView sourceText;
    private final TextView addressFromText;
    private final TextView addressToText;
    private final TextView addressHeaderText;

    private final TextView addressCommentText;
    private final TextView preferencesText;
    private final TextView preferencesTitleText;
    private final TextView phoneText;
    private final TextView phoneSecondaryText;
    private final TextView priorityText;
    private final TextView selectionText;
    private final TextView customerNameText;
    private final TextView customerCommentText;
    private final TextView customerOrdersCounterText;
    private final TextView taxisQuantityText;
    private final TextView dateText;
    private final TextView toFreeTimeText;
    private final TextView toFreeTimeDescriptionText;
    private final TextView customerInCarText;
    private final TextView workerText;
    private final TextView stateText;
    private final TextView pickupTimeText;
    private final TextView termDescriptionText;
    /**
     * Background target for BlinkTask and for the colour setOrder applies to orders without wait
     * time.
     */
    private final View pickupTimeBlockView;
    private final TextView distanceText;
    private final TextView estimatedPriceText;
    private final TextView finalPriceText;
    private final TextView discountKeyText;
    private final View deliveryBlock;
    private final TextView deliveryCashText;
    private final TextView deliveryCardText;
    private final TextView deliveryPaidText;
    private final TextView deliveryPriceText;
    private final TextView fixedPriceHeaderText;
    private final TextView manualForceHeaderText;
    private final TextView discountHeaderText;
    private final TextView taximeterPriceText;
    private final LinearLayout cardPaymentLayout;
    private final LinearLayout voucherLayout;
    private final TextView voucherTypeText;
    private final View orderDataBlock;
    private final View orderDataMissingInfoBlock;
    private final View addressBlock;
    private final View addressToBlock;
    private final View timeVoucherBlock;
    private final View customerCommentBlock;
    private final View priorityBlock;
    private final View selectionBlock;
    private final View preferencesBlock;
    private final View customerNameBlock;
    private final View customerOrdersCounterBlock;
    private final View taxisQuantityBlock;
    private final View phoneBlock;
    private final View phoneSecondaryBlock;
    private final View detailsBlock;
    private final View dateBlock;
    private final View toFreeTimeBlock;
    private final View customerInCarBlock;
    private final View workerBlock;
    private final View stateBlock;
    private final View estimatedPriceBlock;
    private final View finalPriceBlock;
    private final View discountKeyBlock;
    private final ImageView phoneCallIcon;
    private final ImageView phoneSecondaryCallIcon;
    /**
     * Separate handlers for the pickup and free time tasks, so removeCallbacks on one does not
     * cancel the other.
     */
    private final Handler timerHandler = new Handler();
    private final Handler freeTimeHandler = new Handler();
    /**
     * Child views looked up in the constructor: via renders orders with vias through bind, and
     * viaSimple lists the order's viaSimples.
     */
    private OrderDetailsVia via = null;
    private OrderDetailsViaSimple viaSimple = null;
    private TaximeterClickListener taximeterListener = null;
    private VoucherClickListener voucherListener = null;
    private BillClickListener billListener = null;
    private CardPaymentClickListener cardPaymentListener = null;
    private ToFreeTimeClickListener toFreeTimeListener = null;
    private OrderDetailsVia.ViaActionListener viaListener = null;
    /**
     * Keys of the MyPreferences shared preferences, taken once in the constructor and passed to
     * matchesPreferences to compare the order's preferences with this terminal's.
     */
    private Set<String> preferenceKeys = null;
    /**
     * Non-null while the matching task is scheduled. The stop methods remove and null them, and
     * the start methods stop any earlier task first, so at most one of each is queued.
     */
    private Runnable pickupTimeTask = null;
    private Runnable freeTimeTask = null;

    /**
     * Non-null while the overdue alpha animation is attached to the free time block; the free time
     * task checks it so it does not restart the animation every second.
     */
    private Animation freeTimeAnimation = null;

    /**
     * Builds the view in a fixed order: inflate the layout before any findViewById, read the
     * attributes, apply colours and listeners that depend on those flags, and finally draw the
     * taximeter.
     */
    public OrderDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.order_details, this, true);

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "SharedPreferences_MyPreferences", Context.MODE_PRIVATE);
        // preferenceKeys is filled only here and is not refreshed anywhere else in this class.
        preferenceKeys = sharedPreferences.getAll().keySet();

        sourceText = findViewById(R.id.order_details_source);
        addressFromText = findViewById(R.id.order_details_address_from);
        addressToText = findViewById(R.id.order_details_address_to);
        addressHeaderText = findViewById(R.id.order_details_address_header);
        addressCommentText = findViewById(R.id.order_details_address_comment);
        preferencesText = findViewById(R.id.order_details_preferences);
        preferencesTitleText = findViewById(R.id.order_details_preferences_title);
        phoneText = findViewById(R.id.order_details_phone);
        phoneSecondaryText = findViewById(R.id.order_details_phone_secondary);
        priorityText = findViewById(R.id.order_details_order_priority);
        selectionText = findViewById(R.id.order_details_order_selection);
        customerNameText = findViewById(R.id.order_details_customer_name);
        customerCommentText = findViewById(R.id.order_details_customer_comment);
        customerOrdersCounterText = findViewById(R.id.order_details_customer_orders_counter);
        taxisQuantityText = findViewById(R.id.order_details_taxis_quantity);
        dateText = findViewById(R.id.order_details_date);
        toFreeTimeText = findViewById(R.id.order_details_to_free_time);
        toFreeTimeDescriptionText = findViewById(R.id.order_details_to_free_time_description);
        customerInCarText = findViewById(R.id.order_details_customer_in_car);
        workerText = findViewById(R.id.order_details_worker);
        stateText = findViewById(R.id.order_details_state);
        pickupTimeText = findViewById(R.id.order_details_pickup_time);
        termDescriptionText = findViewById(R.id.order_details_term_description);
        pickupTimeBlockView = findViewById(R.id.order_details_pickup_time_block);
        distanceText = findViewById(R.id.order_details_distance);
        estimatedPriceText = findViewById(R.id.order_details_estimated_price);
        finalPriceText = findViewById(R.id.order_details_final_price);
        discountKeyText = findViewById(R.id.order_details_discount_key);
        deliveryBlock = findViewById(R.id.order_details_delivery_block);
        deliveryCashText = findViewById(R.id.order_details_delivery_payment_method_cash_tv);
        deliveryCardText = findViewById(R.id.order_details_delivery_payment_method_card_tv);
        deliveryPaidText = findViewById(R.id.order_details_delivery_payment_method_paid_tv);
        deliveryPriceText = findViewById(R.id.order_details_delivery_price_tv);
        fixedPriceHeaderText = findViewById(R.id.order_details_fixed_price_header);
        manualForceHeaderText = findViewById(R.id.order_details_manual_force_header);
        // Starts hidden; setOrder shows it only for selection value 3.
        manualForceHeaderText.setVisibility(GONE);
        discountHeaderText = findViewById(R.id.order_details_discount_header);
        taximeterPriceText = findViewById(R.id.order_details_taximeter_price);
        // Attached once and checks taximeterListener on every tap, so a listener set later still
        // receives clicks.
        taximeterPriceText.setOnClickListener(v -> {
            if (taximeterListener != null) {
                taximeterListener.onTaximeterClick();
            }
        });

        cardPaymentLayout = findViewById(R.id.order_details_card_payment);
        voucherLayout = findViewById(R.id.order_details_voucher);
        voucherTypeText = findViewById(R.id.order_details_voucher_type);
        orderDataBlock = findViewById(R.id.order_details_order_data);
        orderDataMissingInfoBlock = findViewById(R.id.order_details_order_data_missing_info);
        addressBlock = findViewById(R.id.order_details_address_block);
        addressToBlock = findViewById(R.id.order_details_address_to_block);
        timeVoucherBlock = findViewById(R.id.order_details_time_voucher_block);
        customerCommentBlock = findViewById(R.id.order_details_customer_comment_block);
        priorityBlock = findViewById(R.id.order_details_order_priority_block);
        selectionBlock = findViewById(R.id.order_details_order_selection_block);
        preferencesBlock = findViewById(R.id.order_details_preferences_block);
        customerNameBlock = findViewById(R.id.order_details_customer_name_block);
        customerOrdersCounterBlock = findViewById(R.id.order_details_customer_orders_counter_block);
        taxisQuantityBlock = findViewById(R.id.order_details_taxis_quantity_block);
        phoneBlock = findViewById(R.id.order_details_phone_block);
        phoneSecondaryBlock = findViewById(R.id.order_details_phone_secondary_block);
        detailsBlock = findViewById(R.id.order_details_details_block);
        dateBlock = findViewById(R.id.order_details_date_block);
        toFreeTimeBlock = findViewById(R.id.order_details_to_free_time_block);
        customerInCarBlock = findViewById(R.id.order_details_customer_in_car_block);
        workerBlock = findViewById(R.id.order_details_worker_block);
        stateBlock = findViewById(R.id.order_details_state_block);
        estimatedPriceBlock = findViewById(R.id.order_details_estimated_price_block);
        finalPriceBlock = findViewById(R.id.order_details_final_price_block);
        discountKeyBlock = findViewById(R.id.order_details_discount_key_block);
        phoneCallIcon = findViewById(R.id.order_details_phone_call_iv);
        phoneSecondaryCallIcon = findViewById(R.id.order_details_phone_secondary_call_iv);
        via = findViewById(R.id.order_details_order_details_via);
        viaSimple = findViewById(R.id.order_details_order_details_via_simple);

        // Values are read by position in ResourceIds.attrIds, so the indices below must stay in
        // step with that array's order.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                ResourceIds.attrIds, 0, 0);

        try {
            hideDistance = a.getBoolean(1, false);
            current = a.getBoolean(0, false);
            reserved = a.getBoolean(3, false);
            onStock = a.getBoolean(9, false);
            showFullAddressFrom = a.getBoolean(4, true);
            showFullAddressTo = a.getBoolean(4, true);
            showOnlyAreaId = a.getBoolean(5, false);
            showState = a.getBoolean(7, false);
            showTaximeter = a.getBoolean(8, false);
            orderFromStreet = a.getBoolean(6, false);
            invertColor = a.getBoolean(2, false);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws, which the
            // TypedArray API requires after use.
            a.recycle();
        }

        String inin = "mCurrent " + current + " mInvertColor " + invertColor;

        if (!current) {
            addressBlock.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.d));
            distanceText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.d));
        }

        // The free-time tap is wired only in the two modes in which setOrder can start the free
        // time counter for a plain order.
        if (current || reserved) {
            toFreeTimeBlock.setOnClickListener(v -> onToFreeTimeClick(v));
        }

        // Tapping anywhere on the layout flips expanded and pushes the new value to the text sizes
        // and to both via views. The null checks let the toggle work when either via view is
        // absent from the layout.
        findViewById(R.id.order_details_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                expanded = !expanded;
                applyTextSizes(expanded);
                if (viaSimple != null) {
                    viaSimple.setItemsEnabled(expanded);
                }
                if (via != null) {
                    via.setExpanded(expanded);
                }
            }
        });
        // Inverted colouring applies only to views that are not reserved, and it runs after the
        // non-current colouring above.
        if (invertColor && !reserved) {
            timeVoucherBlock.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.d));
            addressBlock.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.d));
            addressToBlock.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.c));
            viaSimple.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.c));
            detailsBlock.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.c));
        }
        // isInEditMode is true in the layout editor preview; skipping updateTaximeter there keeps
        // the preview from reading TaxiState.
        if (!isInEditMode()) {
            updateTaximeter();
        }
    }

    /**
     * Switches between two fixed size sets given in pixels: address lines use monster or huge, and
     * all other texts use large or medium. Sizes are read from dimension resources on each call,
     * so changing a dimen affects both the tap toggle and setOrder's reset.
     */
    private void applyTextSizes(boolean large) {
        if (large) {
            addressFromText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.monster_text_size));
            addressToText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.monster_text_size));
            addressCommentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            customerCommentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            preferencesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            phoneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            phoneSecondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            priorityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            selectionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            customerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            customerOrdersCounterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            taxisQuantityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            workerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            distanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            stateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            estimatedPriceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            finalPriceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            discountKeyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            fixedPriceHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
            discountHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size));
        } else {
            addressFromText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.huge_text_size));
            addressToText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.huge_text_size));
            addressCommentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            customerCommentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            preferencesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            phoneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            phoneSecondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            priorityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            selectionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            customerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            customerOrdersCounterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            taxisQuantityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            workerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            distanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            stateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            estimatedPriceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            finalPriceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            discountKeyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            fixedPriceHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
            discountHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.medium_text_size));
        }
    }

    /**
     * Groups exactly nine-character numbers as 3-3-3, so 123456789 becomes 123-456-789. Any other
     * length, including empty, is returned unchanged. A null argument throws a
     * NullPointerException from length().
     */
    private String formatPhoneNumber(String phoneNumber) {
        if (phoneNumber.length() == 9) {
            return String.format("%s-%s-%s", phoneNumber.substring(0, 3),
                    phoneNumber.substring(3, 6), phoneNumber.substring(6, 9));
        } else {
            return phoneNumber;
        }
    }

    /**
     * full takes priority over addressId: full returns the full address, otherwise addressId picks
     * the name over the description. Requires order to be non-null.
     */
    private String getFromAddress(boolean full, boolean addressId) {
        if (full) {
            return order.getFromFullAddress();
        }
        else {
            if (addressId) {
                return order.getFromName();
            } else {
                return order.getFromDescription();
            }
        }
    }

    /**
     * Destination counterpart of getFromAddress, with the same order of precedence between the two
     * flags.
     */
    private String getToAddress(boolean full, boolean addressId) {
        if (full) {
            return order.getToFullAddress();
        }
        else {
            if (addressId) {
                return order.getToName();
            } else {
                return order.getToDescription();
            }
        }
    }


    /**
     * Checks visibility on each tap because the free time task hides the block when it has no end
     * time to count to.
     */
    private void onToFreeTimeClick(View v) {
        if (v.getVisibility() == VISIBLE) {
            if (toFreeTimeListener != null) {
                toFreeTimeListener.onToFreeTimeClick();
            }
        }
    }

    /**
     * Keeps the last three characters and pads the mask on the left up to 11 characters. For
     * example, 123456789 becomes XXX-XXX-789, 12 becomes XXX-XXX-X12, and an empty number gives
     * the whole mask.
     */
    private String maskPhoneNumber(String phone) {
        phone = phone.substring(Math.max(phone.length() - 3, 0));
        return "XXX-XXX-XXX".substring(0, 11 - phone.length()) + phone;
    }

    /**
     * Alternates every 5 seconds between the relative pickup date and the signed minutes left. The
     * first run is posted with no delay but is still queued, so it runs after setOrder has written
     * the date to pickupTimeText, and its first visible change is to minutes.
     */
    private void startPickupTimeUpdates() {
        if (pickupTimeTask != null) {
            stopPickupTimeUpdates();
        }

        pickupTimeTask = new Runnable() {
            @Override
            public void run() {
                // Recomputed each run because the relative form changes over time; whether the
                // shown text contains it decides which form comes next.
                String relativeDate = DateUtils.formatRelativeDateTime(getContext(), order.pickupDate);
                // Alternates between the pickup date and the time left until it.
                if (pickupTimeText.getText().toString().contains(relativeDate)) {
                    // Both times are cut to whole seconds before subtracting. With pickup at
                    // 10:05:00 and server time 10:02:30 the diff is 150; once the pickup time has
                    // passed it goes negative.
                    long diff = order.pickupDate.getTime() / 1000 - DateUtils.currentServerTime().getTime() / 1000;
                    pickupTimeText.setText(DateUtils.formatSignedMinutes(diff));
                } else {
                    pickupTimeText.setText(relativeDate);
                }
                // Reposts itself; only stopPickupTimeUpdates ends the loop.
                timerHandler.postDelayed(this, 5000);
            }
        };
        timerHandler.postDelayed(pickupTimeTask, 0);
    }

    /**
     * Runs once per second. It picks a start and an end time, hides the block when there is no end
     * time, and otherwise shows the seconds left. Once the end time has passed it switches to the
     * error background and a fading animation.
     */
    private void startFreeTimeUpdates() {
        if (freeTimeTask != null) {
            stopFreeTimeUpdates();
        }
        freeTimeTask = new Runnable() {
            @Override
            public void run() {
                // A reserved view in delivery mode counts from the order's lastSync and has no end
                // time; every other case uses the taxi-wide dates from TaxiState.
                Date dateFrom = (reserved && AppPreferences.isDeliveryModeEnabled())
                        ? order.lastSync
                        : TaxiState.instance.getDateFrom();
                Date dateTo = (reserved && AppPreferences.isDeliveryModeEnabled())
                        ? null
                        : TaxiState.instance.getDateTo();

                // The start date is dropped when the customer is already in the car, so it cannot
                // act as the fallback end time below.
                Date validDateFrom = DateUtils.isValidDate(dateFrom) && !(order != null && order.customerInCar) ? dateFrom : null;

                // An invalid end time falls back to the valid start date. For example, a lastSync
                // of 10:00:00 read at 10:03:00 gives a diff of -180, which is shown as overdue.
                if (!DateUtils.isValidDate(dateTo)) {
                    dateTo = validDateFrom;
                }

                // No usable date: hide the block and reset it, so a later run that finds a date
                // starts from the normal background.
                if (dateTo == null) {
                    toFreeTimeBlock.setVisibility(GONE);
                    toFreeTimeBlock.setBackgroundResource(R.drawable.background_c_selector);
                    freeTimeAnimation = null;
                    toFreeTimeBlock.clearAnimation();
                } else {
                    // Diff in seconds. With an end time of 12:00:00 and server time 11:58:45 it is
                    // 75; one second after 12:00:00 it is -1, which takes the overdue branch.
                    long diff = (dateTo.getTime() - DateUtils.currentServerTime().getTime()) / 1000;
                    toFreeTimeBlock.setVisibility(VISIBLE);
                    if (diff < 0) {
                        // The null check creates and starts the animation only on the first
                        // overdue tick; later ticks leave it running.
                        if (freeTimeAnimation == null) {
                            freeTimeAnimation = new AlphaAnimation(0.2f, 1.0f);
                            freeTimeAnimation.setDuration(500);
                            freeTimeAnimation.setStartOffset(20);
                            freeTimeAnimation.setRepeatMode(Animation.REVERSE);
                            freeTimeAnimation.setRepeatCount(Animation.INFINITE);
                            toFreeTimeBlock.startAnimation(freeTimeAnimation);
                            toFreeTimeBlock.setBackgroundResource(R.drawable.background_error_selector);
                        }
                    } else {
                        // Not overdue, for example after a new end time: stop the animation and
                        // restore the normal background.
                        freeTimeAnimation = null;
                        toFreeTimeBlock.clearAnimation();
                        toFreeTimeBlock.setBackgroundResource(R.drawable.background_c_selector);
                    }
                    toFreeTimeText.setText(DateUtils.formatMinutesSeconds(diff));
                    // The label depends on the raw dateFrom, not validDateFrom. A customer-in-car
                    // order that has a start date still gets the travel time label.
                    toFreeTimeDescriptionText.setText(dateFrom != null ? getContext().getString(R.string.travel_time) : getContext().getString(R.string.time_to_free_short));
                }
                // Reposts itself even while the block is hidden, so the block reappears as soon as
                // a usable date is available.
                freeTimeHandler.postDelayed(this, 1000);
            }
        };
        freeTimeHandler.postDelayed(freeTimeTask, 0);
    }

    /**
     * Does nothing when no pickup task is scheduled.
     */
    private void stopPickupTimeUpdates() {
        if (pickupTimeTask != null) {
            timerHandler.removeCallbacks(pickupTimeTask);
            pickupTimeTask = null;
        }
    }

    /**
     * Unlike stopPickupTimeUpdates, this always hides and resets the free time block, even when no
     * task was scheduled.
     */
    private void stopFreeTimeUpdates() {
        if (freeTimeTask != null) {
            freeTimeHandler.removeCallbacks(freeTimeTask);
            freeTimeTask = null;
        }
        toFreeTimeBlock.setVisibility(GONE);
        freeTimeAnimation = null;
        toFreeTimeBlock.clearAnimation();
        toFreeTimeBlock.setBackgroundResource(R.drawable.background_c_selector);
    }

    /**
     * Empties the main texts and stops both timers. Block visibility stays as the last setOrder
     * left it, and texts such as the secondary phone, selection and delivery fields are not
     * cleared.
     */
    public void clearDetails() {
        addressFromText.setText("");
        addressToText.setText("");
        addressCommentText.setText("");
        preferencesText.setText("");
        phoneText.setText("");
        priorityText.setText("");
        customerNameText.setText("");
        customerCommentText.setText("");
        dateText.setText("");
        workerText.setText("");
        pickupTimeText.setText("");
        distanceText.setText("");
        taxisQuantityText.setText("");
        stateText.setText("");
        estimatedPriceText.setText("");
        finalPriceText.setText("");

        stopPickupTimeUpdates();
        stopFreeTimeUpdates();
    }

    /**
     * setOrder must run first because it sets both phone blocks' visibility; hiding them
     * afterwards is what keeps them hidden.
     */
    public void setOrderHidingContacts(OrderType order, boolean phoneNumberFullyHidden) {
        setOrder(order);
        phoneBlock.setVisibility(GONE);
        phoneSecondaryBlock.setVisibility(GONE);
    }

    /**
     * Acts only for a current view whose order has a wait time. A call during a running sequence
     * resets blinkCount instead of starting a second chain, which gives six more toggles.
     */
    public void startBlinking() {
        if (current) {
            if (order != null && order.hasWaitTime()) {
                if (!blinking) {
                    blinking = true;
                    new Handler().postDelayed(new BlinkTask(), 1000);
                } else {
                    blinkCount = 0;
                }
            }
        }
    }

    /**
     * Reads fixedPriceHeaderText's visibility to choose between the includes-discount and discount
     * labels, so it must run after the fixed price header has been set. Non-current views, and
     * views with no TaxiState discount, hide both discount views.
     */
    public void updateDiscount() {
        boolean includesDiscount = fixedPriceHeaderText.getVisibility() == View.VISIBLE;
        DiscountType currentDiscount = TaxiState.instance.getDiscount();
        if (!current || currentDiscount == null) {
            discountHeaderText.setVisibility(View.GONE);
            discountKeyBlock.setVisibility(View.GONE);
        } else {
            String discountName = getContext().getString(includesDiscount
                    ? R.string.includes_discount : R.string.discount);
            discountHeaderText.setText(discountName + " " + currentDiscount.formatValue());
            discountHeaderText.setVisibility(View.VISIBLE);
            discountKeyText.setText(currentDiscount.getLabel(getContext()));
            discountKeyBlock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the straight-line distance from the taxi's last location to the order's pickup point,
     * formatted by DistanceFormatter. The text is hidden when hideDistance is set, the location is
     * unknown, there is no order, the order has vias, the terminal setting is off, or showDistance
     * is false.
     */
    public void updateDistance() {
        if (!hideDistance && TaxiState.instance.getLocation() != null) {
            if ((order != null && !order.hasVias()) && TerminalSettings.isDistanceToOrderShown() && showDistance) {
                Location orderLocation = new Location("");
                orderLocation.setLatitude(order.from.lat);
                orderLocation.setLongitude(order.from.lng);
                // Location.distanceTo returns the approximate distance in metres between the two
                // points.
                float distanceMeters = orderLocation.distanceTo(TaxiState.instance.getLocation());
                distanceText.setText(DistanceFormatter.formatDistance(getContext(), distanceMeters));
                distanceText.setVisibility(View.VISIBLE);
            } else {
                distanceText.setVisibility(View.GONE);
            }
        } else {
            distanceText.setVisibility(View.GONE);
        }
    }

    /**
     * Hidden unless the view was created with showTaximeter, the terminal's taximeter preference
     * is on and the order has no vias; a null order counts as having no vias. While visible it
     * shows the ride price if the taximeter is running or paused, and zero money otherwise.
     */
    public void updateTaximeter() {
        if (!showTaximeter
                || !TerminalSettings.isTaximeterPreferenceOn()
                || (order != null && order.hasVias())) {
            taximeterPriceText.setVisibility(GONE);
        } else {
            taximeterPriceText.setVisibility(VISIBLE);
            TaxiRideState ride = TaxiState.instance.getTaximeter();
            if (ride.isRunning || ride.isPaused) {
                taximeterPriceText.setText(
                        CurrencyFormat.formatMoney(ride.price));
            } else {
                taximeterPriceText.setText(CurrencyFormat.formatMoney(0d));
            }
        }
    }

    public OrderType getOrder() {
        return order;
    }

    public void setOnBillClickListener(BillClickListener billListener) {
        this.billListener = billListener;
    }

    public void setOnCardPaymentClickListener(CardPaymentClickListener cardPaymentListener) {
        this.cardPaymentListener = cardPaymentListener;
    }

    public void setOnTaximeterClickListener(TaximeterClickListener taximeterListener) {
        this.taximeterListener = taximeterListener;
    }

    public void setOnToFreeTimeClickListener(ToFreeTimeClickListener toFreeTimeListener) {
        this.toFreeTimeListener = toFreeTimeListener;
    }

    public void setOnVoucherClickListener(VoucherClickListener voucherListener) {
        this.voucherListener = voucherListener;
    }

    /**
     * Rebuilds the view for one order. It first hides via and stops both timers so nothing from
     * the previous order keeps ticking, then stores the order and takes one branch: a plain order
     * fills every block, an order with vias goes to via.bind, a null order with orderFromStreet
     * shows the street pickup layout, and any other null shows the missing-info block. Blocks a
     * branch does not set keep their previous visibility.
     */
    public void setOrder(OrderType order) {
        new StringBuilder().append("setOrder = ").append(order != null ? order.orderId : "null").toString();
        if (order != null) {
            String txt = "isVia = " + order.hasVias() + ", isTerm = " + order.hasWaitTime() + ", isTermReserved = " + order.isTermReserved;
        }
        via.setVisibility(GONE);

        stopPickupTimeUpdates();
        stopFreeTimeUpdates();
        this.order = order;
        if (order != null && !order.hasVias()) {
            orderDataBlock.setVisibility(VISIBLE);
            addressBlock.setVisibility(VISIBLE);
            orderDataMissingInfoBlock.setVisibility(GONE);
            // Each plain order starts collapsed, so a tap that expanded the previous order does
            // not carry over.
            expanded = false;
            applyTextSizes(false);
            // Options in the ConfigurationBundle preferences are stored as strings and compared
            // with "true" or "false" below, so a missing key takes the default given in each call.
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                    "SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

            boolean showFullPhoneNumber = false;
            String customerNameAndCompany;
            // setOrder calls equals and isEmpty directly on customerName, phoneNumber,
            // phoneNumberSecondary, qrcode, espagoClientId, addressComment and
            // voucherData. These fields must never be null.
            if (order.customerName.equals("")) {
                // An empty customer name shows only the company name; otherwise the name and
                // company are joined by a space.
                customerNameAndCompany = order.customerCompanyName;
            } else {
                customerNameAndCompany = order.customerName + " " + order.customerCompanyName;
            }
            sourceText.setText(this.order.getSourceText(getContext(), true));
            // A reserved view with the only-street setting ignores showFullAddressFrom and uses
            // the name or description form; the same setting hides most other blocks at the end of
            // this method.
            addressFromText.setText(getFromAddress(showFullAddressFrom && !(reserved && TerminalSettings.isOnlyStreetInReservedOrdersShown()), showOnlyAreaId));
            addressToText.setText(getToAddress(showFullAddressTo, showOnlyAreaId));
            addressCommentText.setText(order.addressComment);
            // On-stock preference rules apply only when the terminal setting is on and the order's
            // state is 2.
            boolean checkOnStockPreferences = TerminalSettings.isAreaPreferenceCheckedOnStock() && order.state == 2;
            boolean preferencesDiffer = !order.matchesPreferences(preferenceKeys, checkOnStockPreferences);
            preferencesText.setText(order.getPreferencesText(preferencesDiffer));

            addressHeaderText.setVisibility(VISIBLE);
            priorityBlock.setVisibility(GONE);
            manualForceHeaderText.setVisibility(GONE);
            selectionText.setVisibility(GONE);
            // Needs the show-selection setting, a positive selection and a state other than 2 or
            // 16. The second half of the condition reduces to: the only-if-manually-forced setting
            // is off, or selection equals 3.
            if (AppPreferences.isShowTaxiSelection() && order.selection > 0 && order.state != 2 && order.state != 16
                    && (!AppPreferences.isShowTaxiSelectionOnlyIfManuallyForce() || (AppPreferences.isShowTaxiSelectionOnlyIfManuallyForce() && order.selection == 3))) {
                selectionBlock.setVisibility(VISIBLE);
                selectionText.setVisibility(VISIBLE);
                // Values 1, 4 and 2 set the label text. Value 3 sets it too, but then hides the
                // text and shows the manual-force header instead.
                if (this.order.selection == 1) {
                    selectionText.setText(getContext().getString(R.string.selection_stock_automatic));
                }
                if (this.order.selection == 4) {
                    selectionText.setText(getContext().getString(R.string.selection_stock_manually));
                }
                if (order.selection == 2) {
                    selectionText.setText(getContext().getString(R.string.selection_manual));
                }
                if (order.selection == 3) {
                    selectionText.setText(getContext().getString(R.string.selection_manual_force));
                    manualForceHeaderText.setVisibility(VISIBLE);
                    selectionText.setVisibility(GONE);
                }
            } else {
                selectionBlock.setVisibility(GONE);
            }

            // Full numbers need the matching string setting to be "true": ShowFullPhoneNumber for
            // current views and ShowFullPhoneNumberInReservedOrder for reserved ones. Otherwise
            // both numbers are masked.
            if ((current && sharedPreferences.getString("ShowFullPhoneNumber", "false").equals("true")) || (reserved && sharedPreferences.getString("ShowFullPhoneNumberInReservedOrder","false").equals("true"))) {
                showFullPhoneNumber = true;
            }


            // The call buttons below dial these displayed strings, for example 123-456-789, not
            // the raw order fields.
            String phoneNumber = showFullPhoneNumber ? formatPhoneNumber(order.phoneNumber) : maskPhoneNumber(order.phoneNumber);
            String phoneSecondaryNumber = showFullPhoneNumber ? formatPhoneNumber(order.phoneNumberSecondary) : maskPhoneNumber(order.phoneNumberSecondary);

            phoneText.setText(phoneNumber);
            phoneSecondaryText.setText(phoneSecondaryNumber);
            // Defaults to "true"; dialPhone receives the negation, so the default passes false.
            final boolean attachPrefix = sharedPreferences.getString("ShowMyNumberWhenCallingToCustomer", "true").equals("true");

            // Primary phone: a current view shows the block whenever a number exists, with the
            // call icon only for full numbers. A reserved view shows the block only with full
            // numbers. Empty numbers and all other modes hide it.
            if (current && !order.phoneNumber.equals("")) {
                if (showFullPhoneNumber) {
                    phoneCallIcon.setVisibility(View.VISIBLE);
                    phoneCallIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MyApplication.getInstance().dialPhone(phoneNumber, !attachPrefix);
                        }
                    });
                } else {
                    phoneCallIcon.setVisibility(View.GONE);
                }
                phoneBlock.setVisibility(View.VISIBLE);
            } else if (reserved && showFullPhoneNumber && !order.phoneNumber.equals("")) {
                phoneCallIcon.setVisibility(View.VISIBLE);
                phoneCallIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApplication.getInstance().dialPhone(phoneNumber, !attachPrefix);
                    }
                });
                phoneBlock.setVisibility(View.VISIBLE);
            } else {
                phoneBlock.setVisibility(View.GONE);
            }
            // The secondary phone needs a full number in both the current and the reserved case,
            // so a masked secondary number is never shown.
            if (current && !order.phoneNumberSecondary.equals("") && showFullPhoneNumber) {
                if (showFullPhoneNumber) {
                    phoneSecondaryCallIcon.setVisibility(View.VISIBLE);
                    phoneSecondaryCallIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MyApplication.getInstance().dialPhone(phoneSecondaryNumber, !attachPrefix);
                        }
                    });
                } else {
                    phoneSecondaryCallIcon.setVisibility(View.GONE);
                }
                phoneSecondaryBlock.setVisibility(View.VISIBLE);
            } else if (reserved && showFullPhoneNumber && !order.phoneNumberSecondary.equals("")) {
                phoneSecondaryCallIcon.setVisibility(View.VISIBLE);
                phoneSecondaryCallIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyApplication.getInstance().dialPhone(phoneSecondaryNumber, !attachPrefix);
                    }
                });
                phoneSecondaryBlock.setVisibility(View.VISIBLE);
            } else {
                phoneSecondaryBlock.setVisibility(View.GONE);
            }
            customerNameText.setText(customerNameAndCompany);
            // Delivery fields follow the DeliveryModeEnabled string setting. deliveryPaymentMethod
            // values 0, 1 and 2 show the cash, card and paid texts, and any other value hides all
            // three.
            if (sharedPreferences.getString("DeliveryModeEnabled", "false").equals("true")) {
                customerInCarBlock.setVisibility(VISIBLE);
                customerInCarText.setText(this.order.customerInCar ? R.string.YES : R.string.NO);
                deliveryBlock.setVisibility(VISIBLE);
                deliveryPriceText.setText(CurrencyFormat.formatMoney(this.order.deliveryPrice));
                deliveryCashText.setVisibility(this.order.deliveryPaymentMethod == 0
                        ? VISIBLE : GONE);
                deliveryCardText.setVisibility(this.order.deliveryPaymentMethod == 1
                        ? VISIBLE : GONE);
                deliveryPaidText.setVisibility(this.order.deliveryPaymentMethod == 2
                        ? VISIBLE : GONE);
            } else {
                customerInCarBlock.setVisibility(GONE);
                deliveryBlock.setVisibility(GONE);
            }
            // A non-zero invoice id picks its label from invoiceIsCashless. Payment method 2 with a
            // QR code always gets the cashless label.
            if (order.invoiceId != 0) {
                voucherTypeText.setText(order.invoiceIsCashless ? getContext().getString(R.string.invoice_is_cashless_true) : getContext().getString(R.string.invoice_is_cashless_false));
                voucherTypeText.setVisibility(VISIBLE);
            } else if (order.paymentMethod == 2 && !order.qrcode.isEmpty()) {
                voucherTypeText.setText(getContext().getString(R.string.invoice_is_cashless_true));
                voucherTypeText.setVisibility(VISIBLE);
            } else {
                voucherTypeText.setVisibility(GONE);
            }
            customerCommentText.setText(order.getFullComment());
            // Precedence: the counter is hidden when the view is none of current, reserved or on
            // stock, or when ShowCustomerOrderCountInOrderContent is not "true".
            if (!current && !reserved && !onStock || !sharedPreferences.getString("ShowCustomerOrderCountInOrderContent", "false").equals("true")) {
                customerOrdersCounterBlock.setVisibility(GONE);
            } else {
                customerOrdersCounterText.setText(String.format(getContext().getString(R.string.order_details_customer_order_counter_label), order.customerOrdersCount, order.customerOkOrdersCount, order.customerBadOrdersCount));
                customerOrdersCounterBlock.setVisibility(VISIBLE);
            }
            // Shown only for orders that need two or more taxis.
            if (order.taxisQuantity > 1) {
                taxisQuantityText.setText(String.valueOf(order.taxisQuantity));
                taxisQuantityBlock.setVisibility(VISIBLE);
            } else {
                taxisQuantityBlock.setVisibility(GONE);
            }
            dateText.setText(DateUtils.formatRelativeDateTime(getContext(), order.riseDate));
            // Hidden when the formatted rise date is empty, or in on-stock views when the
            // raised-date setting is off.
            if (dateText.getText().equals("") || (onStock && !TerminalSettings.isRaisedDateInOnStockShown())) {
                dateBlock.setVisibility(GONE);
            } else {
                dateBlock.setVisibility(VISIBLE);
            }
            workerText.setText(order.workerId);
            // Any value other than "false" enables the worker block, provided workerId produced
            // non-empty text.
            if (!sharedPreferences.getString("ShowWorkerDetailsInOrderContent", "false").equals("false") && !workerText.getText().equals("")) {
                workerBlock.setVisibility(VISIBLE);
            } else {
                workerBlock.setVisibility(GONE);
            }

            if (showState) {
                stateBlock.setVisibility(VISIBLE);
                stateText.setText(OrderStateResources.getStateStringId(order.state));
            } else {
                stateBlock.setVisibility(GONE);
            }

            // The pickup text and its block are shown for every delayed pickup, but the
            // alternating timer runs only in current views.
            int pickupTimeTermVisibility = order.isPickupDelayed() ? VISIBLE : GONE;
            if (current && order.isPickupDelayed()) {
                startPickupTimeUpdates();
            }
            // The free time counter runs for current views and, in delivery mode, for reserved
            // ones; any earlier counter was stopped at the start of this method.
            if (current || (reserved && AppPreferences.isDeliveryModeEnabled())) {
                startFreeTimeUpdates();
            }

            // The pickup timer's first tick compares against this text, so it must match the
            // string the timer computes with formatRelativeDateTime.
            pickupTimeText.setText(DateUtils.formatRelativeDateTime(getContext(), order.pickupDate));
            pickupTimeText.setVisibility(pickupTimeTermVisibility);
            pickupTimeBlockView.setVisibility(pickupTimeTermVisibility);

            termDescriptionText.setVisibility(order.hasWaitTime() ? View.VISIBLE : View.GONE);


            // Orders without wait time get R.color.d behind the pickup block, replacing any colour
            // left from blinking.
            if (!this.order.hasWaitTime()) {
                pickupTimeBlockView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.d));
            }

            if (current && this.order.hasWaitTime()) {
                startBlinking();
            }
            // Applies only to views that are neither current nor reserved and do not hide
            // distance. In such views the voucher is hidden for a wait-time order when the in-term
            // setting is off, or in an on-stock view when the on-stock setting is off.
            boolean hideVoucher = !current && !reserved && !hideDistance && ((order.hasWaitTime() && !TerminalSettings.isVoucherInTerminalInTermShown()) || (onStock && !TerminalSettings.isVoucherInTerminalInOnStockShown()));
            // && binds before ||. The voucher is gone when the order has no invoice (id at most
            // 0), no QR code and a payment method other than 2, or when hideVoucher holds. For
            // example, invoiceId 0 with an empty QR code and paymentMethod 2 stays visible unless
            // hideVoucher is true.
            int voucher = (order.invoiceId <= 0 && order.qrcode.equals("") && order.paymentMethod != 2 || hideVoucher) ? View.GONE : View.VISIBLE;
            voucherLayout.setVisibility(voucher);

            // Click routing: a QR code on a current view goes to the voucher listener. Otherwise
            // payment method 2 goes to the bill check whether or not the view is current. Anything
            // else gets the plain error background and no click.
            if (!order.qrcode.equals("") && current) {
                voucherLayout.setBackgroundResource(R.drawable.error_selector);
                voucherLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (voucherListener != null) {
                            voucherListener.onVoucherClick();
                        }
                    }
                });
            }
            else if (this.order.paymentMethod == 2) {
                voucherLayout.setBackgroundResource(R.drawable.error_selector);
                voucherLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked on each tap, so a settings change applies without another
                        // setOrder.
                        if (TerminalSettings.isBillShownForCurrentOrder()) {
                            if (billListener != null) {
                                billListener.onBillClick();
                            }
                        } else {
                            MyApplication.getInstance().showErrorRes(R.string.bill_disabled_wrong_configuration);
                        }
                    }
                });
            } else {
                voucherLayout.setBackgroundResource(R.color.error);
                voucherLayout.setOnClickListener(null);
            }

            // Same hiding rule as the voucher, using the card payment settings instead.
            boolean hideCardPayment = !current && !reserved && !hideDistance && ((order.hasWaitTime() && !TerminalSettings.isCardPaymentInTermShown()) || (onStock && !TerminalSettings.isCardPaymentInOnStockShown()));
            // The card block also needs a non-empty espagoClientId.
            cardPaymentLayout.setVisibility(!order.espagoClientId.equals("") && !hideCardPayment ? View.VISIBLE : View.GONE);

            // Reads the visibility just set, so only a visible card block in a current view is
            // clickable.
            if (cardPaymentLayout.getVisibility() == View.VISIBLE && current) {
                cardPaymentLayout.setBackgroundResource(R.drawable.error_selector);
                cardPaymentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cardPaymentListener!=null) {
                            cardPaymentListener.onCardPaymentClick();
                        }
                    }
                });
            } else {
                cardPaymentLayout.setBackgroundResource(R.color.error);
                cardPaymentLayout.setOnClickListener(null);
            }

            // The shared time/voucher row collapses only when the pickup time, the voucher and the
            // card block are all gone.
            if (pickupTimeTermVisibility == View.GONE && voucher == View.GONE
                    && cardPaymentLayout.getVisibility() == View.GONE) {
                timeVoucherBlock.setVisibility(View.GONE);
            } else {
                timeVoucherBlock.setVisibility(View.VISIBLE);
            }
            // Reserved views can hide the destination by setting; the same flag also suppresses
            // the fixed price header below.
            boolean reservedDestination = (reserved && !TerminalSettings.isDestinationAddressInReservedOrdersShown());
            // Logically equal to: the setting is on and the customer is not in the car.
            boolean addressToHiddenByPrefs = AppPreferences.isShowDestinationAddressWhenCustomerInCar() && !(AppPreferences.isShowDestinationAddressWhenCustomerInCar() && order.customerInCar);
            // Gone when showAddressTo is false, order.isToSet() returns true, the reserved rule
            // applies, or the customer-in-car rule applies.
            addressToBlock.setVisibility(!showAddressTo || order.isToSet() || reservedDestination || addressToHiddenByPrefs ? View.GONE : View.VISIBLE);
            // The address comment shows when it is non-empty, except in on-stock views where
            // ShowOrderCommentsInOnStockState is "false".
            addressCommentText.setVisibility(!order.addressComment.equals("") && !(onStock && sharedPreferences.getString("ShowOrderCommentsInOnStockState", "false").equals("false")) ? View.VISIBLE : View.GONE);
            // Needs at least one preference and, in on-stock views, the matching setting. A
            // mismatch with this terminal's keys is coloured as a wrong preference only in
            // on-stock views.
            if (order.preferences.size() > 0 && (!onStock || TerminalSettings.isOrderPreferencesInOnStockShown())) {
                if (onStock && !order.matchesPreferences(preferenceKeys, checkOnStockPreferences)) {
                    preferencesText.setTextColor(getContext().getResources().getColor(R.color.wrong_preference));
                    preferencesTitleText.setTextColor(getContext().getResources().getColor(R.color.wrong_preference));
                } else {
                    preferencesText.setTextColor(getContext().getResources().getColor(R.color.text_a));
                    preferencesTitleText.setTextColor(getContext().getResources().getColor(R.color.text_a_d));
                }
                preferencesBlock.setVisibility(View.VISIBLE);
            } else {
                preferencesBlock.setVisibility(View.GONE);
            }
            // Precedence: hidden when the full comment is empty and there is no invoice, or in
            // on-stock views with comments turned off.
            customerCommentBlock.setVisibility(order.getFullComment().equals("") && order.invoiceId == 0 || (onStock && sharedPreferences.getString("ShowOrderCommentsInOnStockState", "false").equals("false")) ? View.GONE : View.VISIBLE);

            // Hidden for an empty name and company, and in on-stock views when the customer-name
            // setting is off.
            customerNameBlock.setVisibility(!customerNameAndCompany.equals("") && (!onStock || TerminalSettings.isCustomerNameInOnStockShown()) ? View.VISIBLE : View.GONE);
            detailsBlock.setVisibility(View.VISIBLE);

            // Takes the first available source. With voucher data it shows the plain estimate,
            // even zero, with no discount line. Otherwise a non-zero estimate is shown, with an
            // after-discount line if the discount changes it. Failing both, it shows the order's
            // taximeter rate per distance unit when that is set, non-zero and allowed.
            if (TerminalSettings.isOrderEstimatedPriceShown(order)) {
                String estimatedPrice = null;
                if (!order.voucherData.isEmpty()) {
                    estimatedPrice = CurrencyFormat.formatMoney(order.estimatedPrice) + " (" + getContext().getString(R.string.estimated) + ")";
                } else if (order.estimatedPrice != 0) {
                    estimatedPrice = CurrencyFormat.formatMoney(order.estimatedPrice) + " (" + getContext().getString(R.string.estimated) + ")";
                    // For example, if applyDiscountType returns 45.0 for an estimate of 50.0, a
                    // second line with the after-discount label and 45.0 is added; an unchanged
                    // value adds nothing.
                    double discountedPrice = DiscountCalculator.applyDiscountType(order.estimatedPrice, TaxiState.instance.getDiscount());
                    if (discountedPrice != order.estimatedPrice) {
                        estimatedPrice += "\n" + getContext().getString(R.string.after_discount) + " " + CurrencyFormat.formatMoney(discountedPrice);
                    }
                } else if (order.hasTaximeterSetup() && order.getTaximeterPrice() != 0 && TerminalSettings.isPricePerKmShown()) {
                    estimatedPrice = CurrencyFormat.formatDistanceUnit(order.getTaximeterPrice());
                }

                if (estimatedPrice != null) {
                    estimatedPriceText.setText(estimatedPrice);
                    estimatedPriceBlock.setVisibility(View.VISIBLE);
                } else {
                    estimatedPriceBlock.setVisibility(View.GONE);
                }
            } else {
                estimatedPriceBlock.setVisibility(View.GONE);
            }

            // Shown only when the settings allow it for this order and the price is non-zero.
            if (TerminalSettings.isOrderFinalPriceShown(order)) {
                String finalPrice = null;
                if (order.price != 0) {
                    finalPrice = CurrencyFormat.formatMoney(order.price) + " (" + getContext().getString(R.string.final_price) + ")";
                }
                if (finalPrice != null) {
                    finalPriceText.setText(finalPrice);
                    finalPriceBlock.setVisibility(View.VISIBLE);
                } else {
                    finalPriceBlock.setVisibility(View.GONE);
                }
            } else {
                finalPriceBlock.setVisibility(View.GONE);
            }

            // Simple vias appear in the plain branch only when the order lists at least one.
            if (order.viaSimples.size() > 0) {
                viaSimple.setViaSimpleTypes(order.viaSimples);
                viaSimple.setVisibility(View.VISIBLE);
            } else {
                viaSimple.setVisibility(View.GONE);
            }
            // Needs showFixedPrice, a positive fixedPrice and no reserved-destination hiding.
            if (showFixedPrice && order.fixedPrice > 0 && !reservedDestination) {
                fixedPriceHeaderText.setText(getContext().getString(R.string.fixed_price) + " " + CurrencyFormat.formatMoney(order.fixedPrice));
                fixedPriceHeaderText.setVisibility(View.VISIBLE);
            } else {
                fixedPriceHeaderText.setVisibility(View.GONE);
            }
            // These run after the fixed price header is set, because updateDiscount reads its
            // visibility; updateDistance and updateTaximeter read the newly stored order.
            updateDistance();
            updateTaximeter();
            updateDiscount();
            // Runs last so it overrides the visibilities set above; it leaves only the pickup
            // address for reserved views with the only-street setting.
            if (reserved && TerminalSettings.isOnlyStreetInReservedOrdersShown()) {
                addressBlock.setVisibility(View.VISIBLE);
                addressHeaderText.setVisibility(View.VISIBLE);
                via.setVisibility(View.GONE);
                viaSimple.setVisibility(View.GONE);
                addressToText.setVisibility(View.GONE);
                sourceText.setVisibility(View.GONE);
                addressCommentText.setVisibility(View.GONE);
                addressToBlock.setVisibility(View.GONE);
                detailsBlock.setVisibility(View.GONE);
                fixedPriceHeaderText.setVisibility(View.GONE);
                timeVoucherBlock.setVisibility(View.GONE);
                customerCommentBlock.setVisibility(View.GONE);
                priorityBlock.setVisibility(View.GONE);
                preferencesBlock.setVisibility(View.GONE);
                customerNameBlock.setVisibility(View.GONE);
                customerOrdersCounterBlock.setVisibility(View.GONE);
                taxisQuantityBlock.setVisibility(View.GONE);
                phoneBlock.setVisibility(View.GONE);
                dateBlock.setVisibility(View.GONE);
                workerBlock.setVisibility(View.GONE);
                estimatedPriceBlock.setVisibility(View.GONE);
                finalPriceBlock.setVisibility(View.GONE);
                stateBlock.setVisibility(View.GONE);
                deliveryBlock.setVisibility(View.GONE);
            }
        } else if (order != null && order.hasVias()) {
            // bind receives the via listener held at this moment; a listener set later reaches via
            // only on the next setOrder.
            via.bind(order, viaListener, current);
            orderDataBlock.setVisibility(VISIBLE);
            orderDataMissingInfoBlock.setVisibility(GONE);
            fixedPriceHeaderText.setVisibility(View.GONE);
            discountHeaderText.setVisibility(View.GONE);
            deliveryBlock.setVisibility(View.GONE);
            toFreeTimeBlock.setVisibility(View.GONE);
            customerInCarBlock.setVisibility(View.GONE);
            timeVoucherBlock.setVisibility(View.GONE);
            addressBlock.setVisibility(View.GONE);
            via.setVisibility(View.VISIBLE);
            viaSimple.setVisibility(View.GONE);
            addressToBlock.setVisibility(View.GONE);
            detailsBlock.setVisibility(View.GONE);
        }
        else if (orderFromStreet) {
            // Reached only when order is null, because the two earlier branches cover every
            // non-null order. It shows a fixed from-street text and starts the free time counter.
            orderDataBlock.setVisibility(VISIBLE);
            addressBlock.setVisibility(VISIBLE);
            // Read through the application context instead of this view's context.
            String fromText = MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.order_from_street);
            addressFromText.setText(fromText);

            via.setVisibility(View.GONE);
            viaSimple.setVisibility(View.GONE);
            addressToText.setVisibility(View.GONE);
            sourceText.setVisibility(View.GONE);
            addressHeaderText.setVisibility(View.GONE);
            addressCommentText.setVisibility(View.GONE);
            addressToBlock.setVisibility(View.GONE);
            detailsBlock.setVisibility(View.GONE);
            fixedPriceHeaderText.setVisibility(View.GONE);
            timeVoucherBlock.setVisibility(View.GONE);
            customerCommentBlock.setVisibility(View.GONE);
            priorityBlock.setVisibility(View.GONE);
            preferencesBlock.setVisibility(View.GONE);
            customerNameBlock.setVisibility(View.GONE);
            customerOrdersCounterBlock.setVisibility(View.GONE);
            taxisQuantityBlock.setVisibility(View.GONE);
            phoneBlock.setVisibility(View.GONE);
            dateBlock.setVisibility(View.GONE);
            workerBlock.setVisibility(View.GONE);
            estimatedPriceBlock.setVisibility(View.GONE);
            finalPriceBlock.setVisibility(View.GONE);
            stateBlock.setVisibility(View.GONE);
            deliveryBlock.setVisibility(View.GONE);
            customerInCarBlock.setVisibility(View.GONE);
            updateDistance();
            updateTaximeter();
            updateDiscount();
            startFreeTimeUpdates();
        }
        else {
            // No order and no street mode: the data block is swapped for the missing-info block.
            orderDataBlock.setVisibility(GONE);
            orderDataMissingInfoBlock.setVisibility(VISIBLE);
        }
    }

    /**
     * Used by the next setOrder call for an order with vias; an order already bound keeps the
     * listener it was given.
     */
    public void setOrderDetailsViaListener(OrderDetailsVia.ViaActionListener viaListener) {
        this.viaListener = viaListener;
    }

    /**
     * Takes effect on the next setOrder call.
     */
    public void setShowAddressTo(boolean showAddressTo) {
        this.showAddressTo = showAddressTo;
    }

    /**
     * Read by updateDistance, so it applies on the next distance update or setOrder.
     */
    public void setShowDistance(boolean showDistance) {
        this.showDistance = showDistance;
    }

    /**
     * Takes effect on the next setOrder call.
     */
    public void setShowFixedPrice(boolean showFixedPrice) {
        this.showFixedPrice = showFixedPrice;
    }

    public void setShowEstimetedPrice(boolean showEstimetedPrice) {
    }

    public void setShowFinalPrice(boolean showFinalPrice) {
    }

    /**
     * Takes effect on the next setOrder call.
     */
    public void setShowFullAddressFrom(boolean showFullAddressFrom) {
        this.showFullAddressFrom = showFullAddressFrom;
    }

    /**
     * Takes effect on the next setOrder call.
     */
    public void setShowFullAddressTo(boolean showAddressTo) {
        this.showFullAddressTo = showAddressTo;
    }

    /**
     * Read when the address lines are built in setOrder.
     */
    public void setShowOnlyAreaID(boolean showOnlyAreaID) {
        this.showOnlyAreaId = showOnlyAreaID;
    }

    /**
     * Takes effect on the next setOrder call.
     */
    public void setShowState(boolean showState) {
        this.showState = showState;
    }
}
