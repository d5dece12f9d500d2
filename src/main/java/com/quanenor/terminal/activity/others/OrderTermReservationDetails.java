/*
 * Shows one reserved order inside a horizontal LinearLayout filled from a layout resource. The
 * constructor looks up every text view and block once, reads styled attributes, and wires a tap on
 * the whole layout that switches between two sets of text sizes. setOrder then fills the texts
 * from the OrderType and decides each block's visibility from the order's fields, the
 * configuration bundle in SharedPreferences and the TerminalSettings/AppPreferences flags. Passing
 * null hides the data view and shows the missing-info view instead. The street-only terminal
 * setting is applied last, so it overrides the earlier visibility choices, and setShowFullAddress
 * takes effect only on the next setOrder call.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.DiscountCalculator;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.ids.ResourceIds;
import app.session.TaxiState;

import java.util.Set;

public class OrderTermReservationDetails extends LinearLayout {

	/**
	 * Chooses the full address over the description; set from the styled attribute or
	 * setShowFullAddress and read only in setOrder.
	 */
	private boolean showFullAddress = true;
	/**
	 * When true, the constructor gives four blocks background colours.
	 */
	private boolean highlightBlocks = false;
	/**
	 * Records which text-size set is applied; each tap flips it, and every non-null setOrder
	 * resets it to false.
	 */
	private boolean detailsExpanded = false;
	private OrderType orderType;
	/**
	 * Keys of the MyPreferences SharedPreferences file, taken once in the constructor; setOrder
	 * tests the order's preferences against them.
	 */
	private Set<String> preferenceKeys = null;

    private final TextView sourceText;
    private final TextView addressFromText;
	private final TextView addressToText;
	private final TextView addressCommentText;
	private final TextView preferencesText;
	private final TextView preferencesTitleText;
	private final TextView phoneText;
	private final TextView customerNameText;
	private final TextView customerCommentText;
	private final TextView customerOrdersCounterText;
    private final TextView taxisQuantityText;
    private final TextView dateText;
    private final TextView workerText;
    private final TextView pickupTimeText;
	private final TextView estimatedPriceText;
	private final LinearLayout cardPaymentLayout;
	private final LinearLayout voucherLayout;
	private final TextView voucherTypeText;

	private final View orderDataView;
	/**
	 * Shown in place of orderDataView when setOrder receives null.
	 */
	private final View orderDataMissingInfoView;

	private final TextView orderPriorityText;
	private final TextView orderSelectionText;

	private final View addressBlock;
	private final View addressToBlock;
	/**
	 * Shown only while the card payment or voucher layout is visible.
	 */
	private final View timeVoucherBlock;
	
	private final View orderPriorityBlock;
    private final View orderSelectionBlock;
	private final View customerCommentBlock;
	private final View preferencesBlock;
	private final View customerNameBlock;
    private final View customerOrdersCounterBlock;
    private final View taxisQuantityBlock;
	private final View phoneBlock;
	private final View detailsBlock;
	private final View dateBlock;
	private final View workerBlock;
	private final View estimatedPriceBlock;
	
	private final ImageView phoneCallImage;
	
	public interface TaximeterClickListener {
        
    }

	public OrderTermReservationDetails(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

        // Only the key set is kept and no values are read; the set feeds matchesPreferences in
        // setOrder.
        preferenceKeys = context.getSharedPreferences(
                "SharedPreferences_MyPreferences",
                Context.MODE_PRIVATE).getAll().keySet();

		LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true puts the inflated children under this layout, which is why every
		// findViewById below must come after this call.
		inflater.inflate(R.layout.order_term_reservation_details, this, true);
		
        sourceText = (TextView) findViewById(R.id.order_term_reservation_details_source);
		addressFromText = (TextView) findViewById(R.id.order_term_reservation_details_address_from);
		addressToText = (TextView) findViewById(R.id.order_term_reservation_details_address_to);

		addressCommentText = (TextView) findViewById(R.id.order_term_reservation_details_address_comment);

		preferencesText = (TextView) findViewById(R.id.order_term_reservation_details_preferences);
		preferencesTitleText = (TextView) findViewById(R.id.order_term_reservation_details_preferences_title);

		phoneText = (TextView) findViewById(R.id.order_term_reservation_details_phone);
		customerNameText = (TextView) findViewById(R.id.order_term_reservation_details_customer_name);
		customerCommentText = (TextView) findViewById(R.id.order_term_reservation_details_customer_comment);
		customerOrdersCounterText = (TextView) findViewById(R.id.order_term_reservation_details_customer_orders_counter);

		taxisQuantityText = (TextView) findViewById(R.id.order_term_reservation_details_taxis_quantity);

		dateText = (TextView) findViewById(R.id.order_term_reservation_details_date);
		workerText = (TextView) findViewById(R.id.order_term_reservation_details_worker);
        pickupTimeText = (TextView) findViewById(R.id.order_term_reservation_details_pickup_time);
		estimatedPriceText = (TextView) findViewById(R.id.order_term_reservation_details_estimated_price);
		
		cardPaymentLayout = (LinearLayout) findViewById(R.id.order_term_reservation_details_card_payment);
		
		voucherLayout = (LinearLayout) findViewById(R.id.order_term_reservation_details_voucher);
		voucherTypeText = (TextView) findViewById(R.id.order_term_reservation_details_voucher_type);
		
		orderDataView = findViewById(R.id.order_term_reservation_details_order_data);
		orderDataMissingInfoView = findViewById(R.id.order_term_reservation_details_order_data_missing_info);

        orderPriorityText = (TextView) findViewById(R.id.order_term_reservation_details_order_priority);
        orderSelectionText = (TextView) findViewById(R.id.order_term_reservation_details_order_selection);

		addressBlock = findViewById(R.id.order_term_reservation_details_address_block);
		addressToBlock = findViewById(R.id.order_term_reservation_details_address_to_block);
		timeVoucherBlock = findViewById(R.id.order_term_reservation_details_time_voucher_block);
		
		orderPriorityBlock = findViewById(R.id.order_term_reservation_details_order_priority_block);
        orderSelectionBlock = findViewById(R.id.order_term_reservation_details_order_selection_block);
		customerCommentBlock = findViewById(R.id.order_term_reservation_details_customer_comment_block);
		preferencesBlock = findViewById(R.id.order_term_reservation_details_preferences_block);
		customerNameBlock = findViewById(R.id.order_term_reservation_details_customer_name_block);
        customerOrdersCounterBlock = findViewById(R.id.order_term_reservation_details_customer_orders_counter_block);
        taxisQuantityBlock = findViewById(R.id.order_term_reservation_details_taxis_quantity_block);
		phoneBlock = findViewById(R.id.order_term_reservation_details_phone_block);
		detailsBlock = findViewById(R.id.order_term_reservation_details_details_block);
		dateBlock = findViewById(R.id.order_term_reservation_details_date_block);
		workerBlock = findViewById(R.id.order_term_reservation_details_worker_block);
		estimatedPriceBlock = findViewById(R.id.order_term_reservation_details_estimated_price_block);
		
		phoneCallImage = (ImageView) findViewById(R.id.order_term_reservation_details_phone_call_iv);
		
		// Values are read by their position within ResourceIds.attrIds, so reordering that array
		// changes which attribute each index reads.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				ResourceIds.attrIds, 0, 0);

		try {
			showFullAddress = a.getBoolean(4, true);
			a.getBoolean(8, false);
			a.getBoolean(6, false);
            highlightBlocks = a.getBoolean(2, false);
		} finally {
			a.recycle();
		}

		// A tap anywhere on the layout flips between the expanded and compact text sizes; it
		// changes only sizes, never which blocks show.
		findViewById(R.id.order_term_reservation_details_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detailsExpanded = !detailsExpanded;
                setTextSizes(detailsExpanded);
            }
        });

        // This must follow the attribute reads, because highlightBlocks is only known after them.
        if (highlightBlocks) {
			timeVoucherBlock.setBackgroundColor(getContext().getResources().getColor(R.color.d));
			addressBlock.setBackgroundColor(getContext().getResources().getColor(R.color.d));
			addressToBlock.setBackgroundColor(getContext().getResources().getColor(R.color.c));
			detailsBlock.setBackgroundColor(getContext().getResources().getColor(R.color.c));
		}
	}

	/**
	 * Sets pixel sizes from dimension resources: expanded uses monster for both addresses and
	 * large for the other texts, compact uses huge and medium. The source, pickup time, estimated
	 * price, voucher type and preferences title texts are left untouched. COMPLEX_UNIT_PX is
	 * needed because getDimensionPixelSize already returns pixels.
	 */
	private void setTextSizes(boolean detailsExpanded) {
		if (detailsExpanded) {
            addressFromText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.monster_text_size));
            addressToText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.monster_text_size));

            addressCommentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.large_text_size));
            customerCommentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.large_text_size));
            preferencesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.large_text_size));
            phoneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.large_text_size));
            customerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.large_text_size));
            customerOrdersCounterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.large_text_size));
            taxisQuantityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.large_text_size));
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.large_text_size));
            workerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.large_text_size));
            orderPriorityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.large_text_size));
            orderSelectionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.large_text_size));

		} else {
            addressFromText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.huge_text_size));
            addressToText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.huge_text_size));

            addressCommentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.medium_text_size));
            customerCommentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.medium_text_size));
            preferencesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.medium_text_size));
            phoneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.medium_text_size));
            customerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.medium_text_size));
            customerOrdersCounterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.medium_text_size));
            taxisQuantityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.medium_text_size));
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.medium_text_size));
            workerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.medium_text_size));
            orderPriorityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.medium_text_size));
            orderSelectionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.medium_text_size));

		}
	}

	/**
	 * Groups exactly nine characters as 3-3-3, so "123456789" becomes "123-456-789"; any other
	 * length is returned unchanged, and a null argument throws.
	 */
	private String formatPhoneNumber(String phoneNumber) {
		if (phoneNumber.length() == 9) {
			return String.format("%s-%s-%s", phoneNumber.substring(0, 3),
					phoneNumber.substring(3, 6), phoneNumber.substring(6, 9));
		}
		return phoneNumber;
	}

	/**
	 * Returns the full from-address when asked, otherwise the order's full description.
	 */
	private String getFromAddress(boolean showFullAddress) {
		if (showFullAddress) {
			return orderType.getFromFullAddress();
		}

		return orderType.getFromFullDescription();
	}

	private String getToAddress(boolean showFullAddress) {
		if (showFullAddress) {
			return orderType.getToFullAddress();
		}

		return orderType.getToFullDescription();
	}

	/**
	 * Keeps at most the last three characters and masks the rest with the XXX-XXX-XXX pattern, so
	 * the result is always 11 characters. For example, "987654321" gives "XXX-XXX-" plus "321";
	 * "12" gives "XXX-XXX-X12"; and an empty number gives "XXX-XXX-XXX".
	 */
	private String maskPhoneNumber(String phoneNumber) {
		var lastDigits = phoneNumber.substring(Math.max(phoneNumber.length() - 3, 0));
		var pattern = "XXX-XXX-XXX";
		pattern = pattern.substring(0, 11 - lastDigits.length()) + lastDigits;
		return pattern;
	}

	public OrderType getOrder() {
		return orderType;
	}

	/**
	 * Rebuilds every text and every visibility from the given order, so reusing the view for
	 * another order leaves no stale block state.
	 */
	public void setOrder(OrderType orderType) {

		this.orderType = orderType;

		if (orderType != null) {

			orderDataView.setVisibility(VISIBLE);
			orderDataMissingInfoView.setVisibility(GONE);

			// Each new order starts compact, whatever state the previous tap left.
			detailsExpanded = false;
			setTextSizes(detailsExpanded);
			
			// Options in this file are strings compared with literal "true" or "false", so any
			// other stored value falls to whichever branch that comparison does not match.
			var sharedPref = getContext().getSharedPreferences(
					"SharedPreferences_ConfigurationBundle",
					Context.MODE_PRIVATE);

			// Joins the personal and company names with a space; with an empty personal name only
			// the company name is used, and if that is empty too, customerNameBlock hides.
			String customerName = "";
			if (orderType.customerName.equals("")) {
				customerName = orderType.customerCompanyName;
			} else {
				customerName = orderType.customerName + " "
						+ orderType.customerCompanyName;
			}

            sourceText.setText(orderType.getSourceText(getContext(), true));
            // The street-only setting forces the short description for the from-address whatever
            // showFullAddress says; the to-address still follows showFullAddress.
            addressFromText.setText(getFromAddress(TerminalSettings.isOnlyStreetInTermReservedOrdersShown() ? false : showFullAddress));
			addressToText.setText(getToAddress(showFullAddress));
			addressCommentText.setText(orderType.addressComment);
			// getPreferencesText receives true when the order's preferences do not match the
			// stored keys.
			preferencesText.setText(orderType.getPreferencesText(!orderType.matchesPreferences(preferenceKeys, true)));

			String phoneNumber = "";

			// The full number appears grouped only when ShowFullPhoneNumber is "true"; otherwise
			// only its last three characters are visible.
			if (sharedPref.getString("ShowFullPhoneNumber", "false").equals(
					"true")) {
				phoneNumber = formatPhoneNumber(orderType.phoneNumber);
			} else {
				phoneNumber = maskPhoneNumber(orderType.phoneNumber);
			}

			// Captured by the dial listener, so the value read at setOrder time is used when the
			// icon is tapped; dialPhone receives its negation.
			final boolean showMyNumber = sharedPref.getString("ShowMyNumberWhenCallingToCustomer", "true").equals("true");
			
			phoneText.setText(phoneNumber);

			// An empty number hides the block. The call icon appears only with the full number
			// shown, and it dials the formatted string, such as "123-456-789", rather than the raw
			// number.
			if (!orderType.phoneNumber.equals("")) {
				if (sharedPref.getString("ShowFullPhoneNumber", "false").equals(
						"true")) {
					phoneCallImage.setVisibility(View.VISIBLE);
					final String phoneToCall = phoneNumber;
					phoneCallImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							MyApplication.getInstance().dialPhone(phoneToCall, !showMyNumber);
						}
					});
				} else {
					phoneCallImage.setVisibility(View.GONE);
				}
				phoneBlock.setVisibility(View.VISIBLE);
			} else {
				phoneBlock.setVisibility(View.GONE);
			}

			customerNameText.setText(customerName);

		    // A non-zero invoiceId labels the voucher by its cashless flag. Without an invoice,
		    // paymentMethod 2 with a non-empty qrcode is also labelled cashless; otherwise the
		    // label hides.
		    if (orderType.invoiceId != 0) {
                voucherTypeText.setText(orderType.invoiceIsCashless ? getContext().getString(R.string.invoice_is_cashless_true) : getContext().getString(R.string.invoice_is_cashless_false));
                voucherTypeText.setVisibility(View.VISIBLE);
            } else {
                if (orderType.paymentMethod == 2 && !orderType.qrcode.isEmpty()) {
                    voucherTypeText.setText(getContext().getString(R.string.invoice_is_cashless_true));
                    voucherTypeText.setVisibility(View.VISIBLE);
                } else {
                    voucherTypeText.setVisibility(View.GONE);
                }
            }

			customerCommentText.setText(orderType.getFullComment());

			// The label resource is a format string filled with the total, ok and bad order
			// counts, in that order.
			if (sharedPref.getString("ShowCustomerOrderCountInOrderContent", "false").equals(
					"true")) {
				customerOrdersCounterText.setText(String.format(getContext()
								.getString(R.string.order_details_customer_order_counter_label),
                                orderType.customerOrdersCount, orderType.customerOkOrdersCount, orderType.customerBadOrdersCount));
				customerOrdersCounterBlock.setVisibility(View.VISIBLE);
			} else {
				customerOrdersCounterBlock.setVisibility(View.GONE);
			}

            // A quantity of one or less hides the block; only more than one taxi is shown.
            if (orderType.taxisQuantity > 1) {
                taxisQuantityText.setText(String.valueOf(orderType.taxisQuantity));
                taxisQuantityBlock.setVisibility(View.VISIBLE);
            } else {
                taxisQuantityBlock.setVisibility(View.GONE);
            }

            dateText.setText(DateUtils.formatRelativeDateTime(getContext(), orderType.riseDate));

			// Tests the text just set, so an empty formatted rise date hides dateBlock.
			if (!dateText.getText().equals(""))
				dateBlock.setVisibility(View.VISIBLE);
			else
				dateBlock.setVisibility(View.GONE);

            workerText.setText(orderType.workerId);

			// Shown only when the setting is not "false" and the worker text is non-empty; the
			// default "false" hides it.
			if (sharedPref.getString("ShowWorkerDetailsInOrderContent", "false")
					.equals("false") || workerText.getText().equals(""))
				workerBlock.setVisibility(View.GONE);
			else
				workerBlock.setVisibility(View.VISIBLE);

            pickupTimeText.setText(DateUtils.formatRelativeDateTime(getContext(), orderType.pickupDate));
			
			// The price text is chosen in this order. With voucher data, the estimate gets an
			// "estimated" suffix, even when it is 0.0. Otherwise a non-zero estimate is used, plus
			// an after-discount line when the session discount changes it. Otherwise, with a
			// taximeter setup, a non-zero taximeter price and per-km display enabled,
			// formatDistanceUnit formats that price. If none applies, the string stays null and
			// the block hides.
			if (TerminalSettings.isOrderEstimatedPriceShown(orderType)) {
				String estimatedPriceString = null;
				if (!orderType.voucherData.isEmpty()) {
                    String priceFormatted = CurrencyFormat.formatMoney(orderType.estimatedPrice);
                    estimatedPriceString = priceFormatted + " (" + getContext().getString(R.string.estimated) + ")";
				} else {
					if (orderType.estimatedPrice != 0.0) {
						String priceFormatted = CurrencyFormat.formatMoney(orderType.estimatedPrice);
					    estimatedPriceString = priceFormatted + " (" + getContext().getString(R.string.estimated) + ")";
						double discountedPrice = DiscountCalculator
								.applyDiscountType(orderType.estimatedPrice, TaxiState.instance.getDiscount());
						// This is an exact double comparison, so any change from the discount,
						// however small, adds the second line; for example, 50.0 discounted to
						// 45.0 gives two lines.
						if (discountedPrice != orderType.estimatedPrice) {
							priceFormatted = CurrencyFormat.formatMoney(discountedPrice);
							estimatedPriceString += "\n" + getContext().getString(R.string.after_discount) + " "
									+ priceFormatted;
						}
					} else {
						if (orderType.hasTaximeterSetup() && orderType.getTaximeterPrice() != 0.0 && TerminalSettings.isPricePerKmShown()) {
							estimatedPriceString = CurrencyFormat.formatDistanceUnit(
									orderType.getTaximeterPrice());
						}
					}
				}

				if (estimatedPriceString != null) {
					estimatedPriceText.setText(estimatedPriceString);
					estimatedPriceBlock.setVisibility(View.VISIBLE);
				} else
					estimatedPriceBlock.setVisibility(View.GONE);
			} else {
				estimatedPriceBlock.setVisibility(View.GONE);
			}
			
			// The card payment row follows whether this client id is non-empty.
			if (!orderType.espagoClientId.equals("")) {
			    cardPaymentLayout.setVisibility(View.VISIBLE);
			} else {
			    cardPaymentLayout.setVisibility(View.GONE);
			}

			// The voucher row shows for a positive invoiceId, a non-empty qrcode or paymentMethod
			// 2. This is wider than the label rule above, so for example paymentMethod 2 with an
			// empty qrcode shows the row with its type label hidden.
			if (orderType.invoiceId > 0 || !orderType.qrcode.equals("") || orderType.paymentMethod == 2) {
			    voucherLayout.setVisibility(View.VISIBLE);
			} else {
			    voucherLayout.setVisibility(View.GONE);
			}

			// Must come after both settings above, because it reads their resulting visibility.
			if (voucherLayout.getVisibility() == View.GONE && cardPaymentLayout.getVisibility() == View.GONE) {
			    timeVoucherBlock.setVisibility(View.GONE);
			} else {
			    timeVoucherBlock.setVisibility(View.VISIBLE);
			}
			
			// The to-address block appears only when the order has no destination set and the
			// setting allows it.
			addressToBlock
					.setVisibility((!orderType.isToSet() && TerminalSettings
							.isDestinationAddressInTermReservedOrdersShown()) ? View.VISIBLE
							: View.GONE);
			addressCommentText
					.setVisibility(orderType.addressComment.equals("") ? View.GONE
							: View.VISIBLE);
			preferencesBlock
					.setVisibility((orderType.preferences.size() > 0) ? View.VISIBLE
							: View.GONE);

			// Preferences that do not match the stored keys are coloured as wrong; matching ones
			// use separate text and title colours.
			if (orderType.preferences.size() > 0) {
				if (!orderType.matchesPreferences(preferenceKeys, true)) {
					preferencesText.setTextColor(getContext().getResources()
							.getColor(R.color.wrong_preference));
					preferencesTitleText.setTextColor(getContext()
							.getResources().getColor(R.color.wrong_preference));
				} else {
					preferencesText.setTextColor(getContext().getResources()
							.getColor(R.color.text_a));
					preferencesTitleText.setTextColor(getContext()
							.getResources().getColor(R.color.text_a_d));
				}
			}

			customerNameBlock
					.setVisibility(customerName.equals("") ? View.GONE
							: View.VISIBLE);
			// Stays visible for an order with an invoice even when the comment is empty.
			customerCommentBlock
					.setVisibility((orderType.getFullComment().equals(""))
							&& (orderType.invoiceId == 0) ? View.GONE
							: View.VISIBLE);

			detailsBlock.setVisibility(View.VISIBLE);
			
			// Always hidden here; orderPriorityText is never filled in setOrder.
			orderPriorityBlock.setVisibility(View.GONE);

            // Selection shows only when the option is enabled and selection is positive, and with
            // the only-if-manually-forced option only value 3 qualifies. Values 1 to 4 each set
            // their own string; other positive values leave the text unchanged.
            if (AppPreferences.isShowTaxiSelection() && orderType.selection > 0) {
                if (!AppPreferences.isShowTaxiSelectionOnlyIfManuallyForce() ||
                        (AppPreferences.isShowTaxiSelectionOnlyIfManuallyForce() &&
                                orderType.selection == 3)) {
                    orderSelectionBlock.setVisibility(View.VISIBLE);
                    if (orderType.selection == 1) {
                        orderSelectionText.setText(
                                getContext().getString(R.string.selection_stock_automatic));
                    }
                    if (orderType.selection == 4) {
                        orderSelectionText.setText(
                                getContext().getString(R.string.selection_stock_manually));
                    }
                    if (orderType.selection == 2) {
                        orderSelectionText.setText(
                                getContext().getString(R.string.selection_manual));
                    }
                    if (orderType.selection == 3) {
                        orderSelectionText.setText(
                                getContext().getString(R.string.selection_manual_force));
                    }
                } else {
                    orderSelectionBlock.setVisibility(View.GONE);
                }
            } else {
                orderSelectionBlock.setVisibility(View.GONE);
            }

			// Runs after all other rules so that it overrides them: apart from the address block
			// with the from-address, every block listed is hidden, and orderSelectionBlock keeps
			// its earlier state.
			if (TerminalSettings.isOnlyStreetInTermReservedOrdersShown()) {
				addressBlock.setVisibility(View.VISIBLE);
				addressToText.setVisibility(View.GONE);
                sourceText.setVisibility(View.GONE);
				addressCommentText.setVisibility(View.GONE);
				addressToBlock.setVisibility(View.GONE);
				detailsBlock.setVisibility(View.GONE);
				timeVoucherBlock.setVisibility(View.GONE);
				customerCommentBlock.setVisibility(View.GONE);
				orderPriorityBlock.setVisibility(View.GONE);
				preferencesBlock.setVisibility(View.GONE);
				customerNameBlock.setVisibility(View.GONE);
                customerOrdersCounterBlock.setVisibility(View.GONE);
                taxisQuantityBlock.setVisibility(View.GONE);
				phoneBlock.setVisibility(View.GONE);
				dateBlock.setVisibility(View.GONE);
				workerBlock.setVisibility(View.GONE);
				estimatedPriceBlock.setVisibility(View.GONE);
			} else {
				// Restores the two texts the street-only branch hides, in case the setting changed
				// since the previous order.
				addressToText.setVisibility(View.VISIBLE);
				sourceText.setVisibility(View.VISIBLE);
			}

		} else {
			// With a null order only the missing-info view shows, and the hidden fields keep their
			// previous values.
			orderDataView.setVisibility(GONE);
			orderDataMissingInfoView.setVisibility(VISIBLE);
		}
	}

	/**
	 * Only stores the value; call setOrder again to refresh the shown addresses.
	 */
	public void setShowFullAddress(boolean showFullAddress) {
		this.showFullAddress = showFullAddress;
	}
	
	public void setOnTaximeterClickListener(TaximeterClickListener listener) {

	}
}
