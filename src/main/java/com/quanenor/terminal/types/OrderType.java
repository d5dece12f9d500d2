/*
 * Holds one order as a mutable record of public fields (addresses, customer data, prices,
 * discount, stops and passengers) that moves between Android components as a Parcelable, with the
 * Parcel constructor reading back exactly the sequence writeToParcel writes. Around that data it
 * builds user-facing text from Context string resources: spoken announcements for accepted,
 * reserved and on-stock orders, and a list of readable change lines made by comparing this order,
 * taken as the old version, with a newer copy. isSameOrder, which backs equals, compares a fixed
 * subset of the fields one by one. Several outputs depend on TerminalSettings switches that are
 * read at call time.
 */
package com.quanenor.terminal.types;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanenor.terminal.R;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.FareCalculator;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.display.CurrencyFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * String and list fields start non-null, and most methods call equals, isEmpty or size on them
 * without null checks, so code that assigns these public fields should keep them non-null.
 */
public class OrderType implements Parcelable {
    /**
     * Starts null; toString guards against that, but isSameOrder calls orderId.isSameId directly,
     * so it expects this order's id to be set before comparing.
     */
    public OrderIDType orderId = null;

    /**
     * pickupDate and riseDate both default to construction time, so a fresh object is not
     * "delayed": isPickupDelayed needs the two to differ by more than one second.
     */
    public Date pickupDate = new Date();

    public Date riseDate = new Date();

    /**
     * from and to feed the address getters, the speech text and the change lines; they are read as
     * non-null everywhere except toString.
     */
    public OrderAddressType from = new OrderAddressType();
    public OrderAddressType to = new OrderAddressType();

    public int customerOrdersCount = 0;
    public int customerBadOrdersCount = 0;
    public int customerOkOrdersCount = 0;
    public String addressComment = "";
    public String orderComment = "";
    public String customerComment = "";

    public String customerName = "";

    public String customerCompanyName = "";

    public String customerEmail = "";

    public String phoneNumber = "";

    public String phoneNumberSecondary = "";

    public String workerId = "";


    public int taxisQuantity = 0;
    public int driverPriority = 0;
    public int invoiceId = 0;
    public boolean invoiceIsCashless = false;
    /**
     * The value 16 selects the term-reserved wording in getOnStockSpeech; no other value is tested
     * in this class.
     */
    public int state = 0;
    public boolean customerInCar = false;
    /**
     * Compared in list order by isSameOrder, and in getDifferences through
     * getPreferencesText(false), so only visible preference names show up as a change there.
     */
    public List<OrderPreferenceType> preferences = new ArrayList<>();
    /**
     * Each via's kind sorts it: 0 is a stop (getStops, allViasValid), 1 is the origin and 2 the
     * destination (getOriginVia, getDestinationVia, hasOriginAndDestinationVias).
     */
    public List<ViaType> vias = new ArrayList<>();
    public List<ViaPassengerType> viaPassengers = new ArrayList<>();
    /**
     * Simple intermediate addresses; getDifferences compares these only when this order has no
     * vias.
     */
    public List<OrderAddressType> viaSimples = new ArrayList<>();
    /**
     * getDifferences looks only at whether qrcode is empty, so swapping one non-empty code for
     * another produces no change line.
     */
    public String qrcode = "";
    public String espagoClientId = "";
    public String voucherData = "";
    public int priceType = 0;

    public String voucherOrigin = "";

    /**
     * Text parsed into a new TaximeterConfiguration on every getTaximeter or getTaximeterPrice
     * call; nothing parsed is cached on the order.
     */
    public String taximeterSetup = "";

    public boolean isTermReserved = false;

    public double   price = 0.0;
    public double   estimatedPrice = 0.0;
    /**
     * Announced in speech and compared in getDifferences; hasFixedPrice tests != 0 while
     * isFixedPriceSet tests > 0, so a negative value counts for the first and not the second.
     */
    public double   fixedPrice = 0.0;
    public int      fixedPriceDistance = 0;
    public int      fixedPriceTime = 0;
    public double   calculatedPrice = 0.0;
    public double   extraCharge = 0.0;
    public double   baseRate = 0.0;
    public double   tariffRate = 0.0;
    public double   surcharge = 0.0;
    public double   priceBeforeDiscount = 0.0;
    public double   discountPrice = 0.0;
    public double   discountValue = 0.0;
    public int      discountType = 0;
    public String   discountKey = "";

    /** Extra text handed to the cash-register app with the order's receipt (MainActivity). */
    public String   receiptInfo = "";

    /** True once the order carries a price above zero. */
    public boolean isPriceSet() {
        // Zero and negative prices both count as not set.
        return price > 0;
    }

    /**
     * Default 1 has no case in getSourceText or getSourceSpeech, so it falls through to the system
     * label.
     */
    public int      source = 1;
    public int      priority = 0;
    public int      selection = 0;
    /**
     * getRemainingSeconds subtracts this straight from the seconds until pickup, so it is used as
     * a count of seconds.
     */
    public int      waitTime = 0;
    public String   ref1 = "";
    public String   ref2 = "";
    public String   sourceEmaName = "";
    public int      notification = 0;

    public int waitState = 0;
    public Date lastUpdate = new Date();
    public Date lastSync = new Date();

    public int      paymentMethod = 0;

    /**
     * Default 3 matches no case in getPaymentMethodText, so a new order shows the unknown payment
     * text.
     */
    public int      deliveryPaymentMethod = 3;
    public double   deliveryPrice = 0.0;

    public OrderType() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any field added, removed or
     * reordered in one method must change in the other at the same position, or every later value
     * is read from the wrong bytes.
     */
    protected OrderType(Parcel in) {
        // Dates travel as epoch milliseconds, so rise date comes first here just as it is written
        // first.
        riseDate = new Date(in.readLong());
        pickupDate = new Date(in.readLong());
        // readParcelable gives null back when null was written, so an unset orderId survives the
        // round trip as null.
        orderId = in.readParcelable(OrderIDType.class.getClassLoader());
        from = in.readParcelable(OrderAddressType.class.getClassLoader());
        to = in.readParcelable(OrderAddressType.class.getClassLoader());
        customerOrdersCount = in.readInt();
        customerBadOrdersCount = in.readInt();
        customerOkOrdersCount = in.readInt();
        addressComment = in.readString();
        orderComment = in.readString();
        customerComment = in.readString();
        customerName = in.readString();
        customerCompanyName = in.readString();
        customerEmail = in.readString();
        phoneNumber = in.readString();
        phoneNumberSecondary = in.readString();
        workerId = in.readString();
        taxisQuantity = in.readInt();
        driverPriority = in.readInt();
        invoiceId = in.readInt();
        // Booleans are stored as one byte, 1 or 0, and any non-zero byte reads back as true.
        invoiceIsCashless = in.readByte() != 0;
        state = in.readInt();
        customerInCar = in.readByte() != 0;
        // createTypedArrayList rebuilds each list with a fresh ArrayList, using each element
        // type's CREATOR.
        preferences = in.createTypedArrayList(OrderPreferenceType.CREATOR);
        vias = in.createTypedArrayList(ViaType.CREATOR);
        viaPassengers = in.createTypedArrayList(ViaPassengerType.CREATOR);
        viaSimples = in.createTypedArrayList(OrderAddressType.CREATOR);
        qrcode = in.readString();
        espagoClientId = in.readString();
        voucherData = in.readString();
        priceType = in.readInt();
        voucherOrigin = in.readString();
        taximeterSetup = in.readString();
        isTermReserved = in.readByte() != 0;
        price = in.readDouble();
        estimatedPrice = in.readDouble();
        fixedPrice = in.readDouble();
        fixedPriceDistance = in.readInt();
        fixedPriceTime = in.readInt();
        calculatedPrice = in.readDouble();
        extraCharge = in.readDouble();
        baseRate = in.readDouble();
        tariffRate = in.readDouble();
        surcharge = in.readDouble();
        priceBeforeDiscount = in.readDouble();
        discountPrice = in.readDouble();
        discountValue = in.readDouble();
        discountType = in.readInt();
        discountKey = in.readString();
        source = in.readInt();
        priority = in.readInt();
        selection = in.readInt();
        waitTime = in.readInt();
        ref1 = in.readString();
        ref2 = in.readString();
        sourceEmaName= in.readString();
        notification = in.readInt();
        paymentMethod = in.readInt();
        lastUpdate = new Date(in.readLong());
        lastSync = new Date(in.readLong());
        waitState = in.readInt();
        deliveryPaymentMethod = in.readInt();
        deliveryPrice = in.readDouble();
        // receiptInfo is the last value written and read; keeping new fields at the end of both
        // methods keeps the two sequences in step.
        receiptInfo = in.readString();
    }

    /**
     * Builds the shared body of the accepted and reservation announcements in a fixed order:
     * source label, pickup address, address comment, combined comment, fixed price, then visible
     * preferences, each part only when present.
     */
    private String speechText(Context context, boolean showCar4youSource) {
        String text = "";
        // Null when settings hide the source in the new-order dialog, in which case no source
        // prefix is spoken.
        String source = getSourceSpeech(context);
        if (source != null) {
            text = " " + source + ". ";
        }
        // showCar4youSource is passed through to the address formatter and decides how much of the
        // address is spoken.
        text += from.getFullAddress(context, showCar4youSource);
        if (!addressComment.equals("")) {
            text += context.getString(R.string.address_comment_speak) + " " + addressComment;
        }
        if (!getFullComment().equals("")) {
            text += context.getString(R.string.customer_comment_speak) + " " + getFullComment();
        }
        // Spoken only for a positive fixed price; zero or negative adds nothing.
        if (fixedPrice > 0) {
            text += context.getString(R.string.fixed_price_speak) + " " + CurrencyFormat.formatWithCurrencyWord(fixedPrice);
        }

        // Null means no visible preferences, so the ". " separator is added only when there is
        // text to follow it.
        String preferencesSpeech = getPreferencesSpeech(context);
        if (preferencesSpeech != null)
            text += ". " + preferencesSpeech;
        return text;
    }

    /**
     * Order-sensitive: [a, b] against [b, a] gives false even with the same elements; a size
     * mismatch returns before any element equals is called.
     */
    private boolean preferencesEqual(List<OrderPreferenceType> a, List<OrderPreferenceType> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equals(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same positional, size-first comparison as preferencesEqual, applied to passengers.
     */
    private boolean viaPassengersEqual(List<ViaPassengerType> a, List<ViaPassengerType> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equals(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same positional, size-first comparison, applied to the simple intermediate addresses.
     */
    private boolean viaSimplesEqual(List<OrderAddressType> a, List<OrderAddressType> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equals(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same positional, size-first comparison, applied to vias; it relies on ViaType.equals for
     * each pair.
     */
    private boolean viasEqual(List<ViaType> a, List<ViaType> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equals(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    public double getFromLongitude() {
        return from.lng;
    }

    public double getToLongitude() {
        return to.lng;
    }

    /**
     * Returns a new list of the kind-0 vias in their stored order; changing that list does not
     * change vias.
     */
    public ArrayList<ViaType> getStops() {
        ArrayList<ViaType> stops = new ArrayList<>();
        for (ViaType via : vias) {
            if (via.kind == 0) {
                stops.add(via);
            }
        }
        return stops;
    }

    /**
     * Counts with the same kind-0 test as getStops without building a list.
     */
    public int getStopCount() {
        int count = 0;
        for (ViaType via : vias) {
            if (via.kind == 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Maps source to a display label: 3 and 6 each to their own string, 11 to sourceEmaName when
     * non-empty or else the generic string, anything else to the system label.
     */
    public String getSourceText(Context context, boolean showCar4youSource) {
        String result;
        switch (source)
        {
            case 3:
                result = context.getString(R.string.order_source_cab4you);
                break;
            case 6:
                result = context.getString(R.string.order_source_tma);
                break;
            case 11:
                if (sourceEmaName != null && ! sourceEmaName.isEmpty())
                    result = sourceEmaName;
                else
                    result = context.getString(R.string.order_source_ema);
                break;
            default:
                result = context.getString(R.string.order_source_system);
                break;
        }

        // When the caller asks for the source on the details screen but settings hide it there,
        // the label becomes empty; with showCar4youSource false the setting is never checked.
        if (showCar4youSource && !TerminalSettings.isOrderSourceInDetailsShown())
            result = "";

        return result;
    }

    /**
     * Treats this object as the old order and newOrderType as the new one, returning one localized
     * line per changed area, each as "label: new value", with empty new values shown as the none
     * string; the result is empty when nothing tracked differs.
     */
    public ArrayList<String> getDifferences(Context context, OrderType newOrderType) {
        ArrayList<String> result = new ArrayList<>();

        // A pickup date change is reported only when the new order's pickup is more than one
        // second from its rise date, so a change on an immediate order is not listed.
        if (newOrderType.isPickupDelayed()) {
            if (! pickupDate.equals(newOrderType.pickupDate)) {
                result.add(context.getString(R.string.pickup_date) + ": " + DateUtils.formatRelativeDateTime(context, newOrderType.pickupDate));
            }
        }
        // The branch is chosen by this (old) order's vias: with none, it compares from, to and the
        // simple vias; with any, it switches to via and passenger comparison and skips from and
        // to.
        if (!hasVias()) {
            if (from.isDifferentFrom(newOrderType.from)) {
                result.add(context.getString(R.string.source_address) + ": " + newOrderType.getFromAddress());
            }
            if (to.isDifferentFrom(newOrderType.to)) {
                String toAddress = newOrderType.getToAddress();
                // An empty new destination is shown as the none string rather than a bare label.
                if (toAddress.equals("")) toAddress = context.getString(R.string.none);
                result.add(context.getString(R.string.destination_address) + ": " + toAddress);
            }

            result.addAll(getViaSimpleDifferences(context,newOrderType));
        } else  {
            result.addAll(getViaDifferences(context, newOrderType));
            result.addAll(getViaPassengerDifferences(context, newOrderType));
        }

        // Compared as exact strings, so a change in spacing or case alone is reported.
        if (!this.addressComment.equals(newOrderType.addressComment)) {
            String comment = newOrderType.addressComment;
            if (comment.equals("")) comment = context.getString(R.string.none);
            result.add(context.getString(R.string.address_comment) + ": " + comment);
        }
        // Compares the joined order and customer comment, so moving text between the two fields
        // gives no line if the joined result is unchanged.
        if (!this.getFullComment().equals(newOrderType.getFullComment())) {
            String comment = newOrderType.getFullComment();
            if (comment.equals("")) comment = context.getString(R.string.none);
            result.add(context.getString(R.string.comments) + ": " + comment);
        }
        // Whether the estimate is compared at all depends on the settings check for the new order.
        if (TerminalSettings.isOrderEstimatedPriceShown(newOrderType)) {
            if (this.estimatedPrice != newOrderType.estimatedPrice) {

                String price = CurrencyFormat.formatMoney(newOrderType.estimatedPrice) + " (" + context.getString(R.string.estimated) + ")";
                result.add(context.getString(R.string.fare) + ": " + price);
            }
        }
        if (this.fixedPrice != newOrderType.fixedPrice) {
            // A new fixed price of zero or below is reported as the none string instead of a
            // formatted amount.
            String fixedPrice = newOrderType.fixedPrice > 0 ? CurrencyFormat.formatMoney(newOrderType.fixedPrice) : context.getString(R.string.none);
            result.add(context.getString(R.string.fixed_price) + ": " + fixedPrice);
        }
        if (!this.getPreferencesText(false).equals(newOrderType.getPreferencesText(false))) {
            String comment = newOrderType.getPreferencesText(false);
            if (comment.equals("")) comment = context.getString(R.string.none);
            result.add(context.getString(R.string.preferences) + ": " + comment);
        }

        // Only gaining or losing a voucher is reported; the yes and no words are lower-cased for
        // use after the label.
        if (this.qrcode.equals("") && !newOrderType.qrcode.equals("")) {
            result.add((context.getString(R.string.order_details_voucher) + ": " + context.getString(R.string.yes).toLowerCase()));
        } else if (!this.qrcode.equals("") && newOrderType.qrcode.equals("")) {
            result.add((context.getString(R.string.order_details_voucher) + ": " + context.getString(R.string.no).toLowerCase()));
        }

        // Any change in value, key or type triggers a line; a new value of zero is reported as a
        // removed discount whatever the key and type are.
        if (discountValue != newOrderType.discountValue || !discountKey.equals(newOrderType.discountKey) || discountType != newOrderType.discountType) {
            String discontitle = "";
            if (newOrderType.discountValue == 0) {
                discontitle = context.getString(R.string.discount_removed);
                result.add(discontitle);
            } else {
                discontitle = context.getString(R.string.discount) + ": " + newOrderType.getFormattedDiscount();
                result.add(discontitle);
            }
        }



        // The text comes from the new order's deliveryPaymentMethod through getPaymentMethodText.
        if (deliveryPaymentMethod != newOrderType.deliveryPaymentMethod) {
            result.add(context.getString(R.string.delivery_payment_method) + ": " + newOrderType.getPaymentMethodText(context));
        }

        return result;
    }

    /**
     * Pairs old and new vias by id with nested loops, listing field changes for each match, then
     * new vias, then removed ones, after first reporting ref1 and ref2 changes.
     */
    public ArrayList<String> getViaDifferences(Context context, OrderType newOrderType) {
        ArrayList<String> result = new ArrayList<>();

        if (!this.ref1.equals(newOrderType.ref1)) {
            String ref1New = newOrderType.ref1;
            if (ref1New.equals("")) ref1New = context.getString(R.string.none);
            result.add(context.getString(R.string.ref_1) + " " + ref1New);
        }

        if (!this.ref2.equals(newOrderType.ref2)) {
            String ref2New = newOrderType.ref2;
            if (ref2New.equals("")) ref2New = context.getString(R.string.none);
            result.add(context.getString(R.string.ref_2) + " " + ref2New);
        }

        for(ViaType newVia:newOrderType.vias) {
            boolean isNew = true;
            for (ViaType via:vias) {
                // A new via matching several old vias with the same id is compared against each of
                // them, so duplicate ids repeat lines.
                if (via.id == newVia.id) {
                    isNew = false;
                    if (!via.city.equals(newVia.city)) {
                        result.add(String.format(context.getString(R.string.via_diff_city_change), via.city, newVia.city, via.getName()));
                    }
                    if (!via.name.equals(newVia.name)) {
                        result.add(String.format(context.getString(R.string.via_diff_street_change), via.name, newVia.name));
                    }
                    // Only when the two dates differ and at least one passes
                    // DateUtils.isValidDate; an invalid side is shown as the undefined-date
                    // string.
                    if (!via.departureDate.equals(newVia.departureDate))
                        if (DateUtils.isValidDate(via.departureDate) || DateUtils.isValidDate(newVia.departureDate)) {
                            result.add(String.format(context.getString(R.string.via_diff_pickup_change),
                                    DateUtils.isValidDate(via.departureDate) ? DateUtils.formatRelativeDateTime(context, via.departureDate) : context.getString(R.string.undefined_date),
                                    DateUtils.isValidDate(newVia.departureDate) ? DateUtils.formatRelativeDateTime(context, newVia.departureDate) : context.getString(R.string.undefined_date),
                                    via.getName()));
                        }
                    if (via.number != newVia.number) {
                        result.add(String.format(context.getString(R.string.via_diff_sequence_change), String.valueOf(via.number), String.valueOf(newVia.number), via.getName()));
                    }
                    // Reports only the new passengerCount and the old via's name, not the previous
                    // count.
                    if (via.passengerCount != newVia.passengerCount) {
                        result.add(String.format(context.getString(R.string.via_diff_waiting_time_change_new), String.valueOf(newVia.passengerCount), via.getName()));
                    }
                    // An empty or null new description is reported as a deletion; otherwise the
                    // new text is shown.
                    if (!via.description.equals(newVia.description)) {
                        if (newVia.description != null && !newVia.description.isEmpty()) {
                            result.add(String.format(context.getString(R.string.via_diff_comment_change_new), newVia.description, via.getName()));
                        } else {
                            result.add(String.format(context.getString(R.string.via_diff_comment_change_delete), via.getName()));
                        }
                    }
                    // Only the fact of a confirmed change is reported, with no old or new value.
                    if (via.confirmed != newVia.confirmed) {
                        result.add(String.format(context.getString(R.string.via_diff_highway), via.getName()));
                    }
                }
            }
            if (isNew) {
                result.add(String.format(context.getString(R.string.via_diff_new_via), newVia.getName(), String.valueOf(newVia.number)));
            }
        }
        // Second pass in the other direction: an old via whose id appears nowhere in the new list
        // is listed as removed with its old number.
        for(ViaType via:vias) {
            boolean isDeleted = true;
            for (ViaType newVia:newOrderType.vias) {
                if (via.id == newVia.id) {
                    isDeleted = false;
                }
            }
            if (isDeleted) {
                result.add(String.format(context.getString(R.string.via_diff_removed_via), via.getName(), String.valueOf(via.number)));
            }
        }
        return result;
    }

    /**
     * Same match-by-id scheme as getViaDifferences, applied to passengers: field changes for
     * matches, then added and removed passengers.
     */
    public ArrayList<String> getViaPassengerDifferences(Context context, OrderType newOrderType) {
        ArrayList<String> result = new ArrayList<>();

        for(ViaPassengerType newVia:newOrderType.viaPassengers) {
            boolean isNew = true;
            for (ViaPassengerType via:viaPassengers) {
                if (via.id == newVia.id) {
                    isNew = false;
                    // Names are compared with compareTo, so a change that affects only case still
                    // counts.
                    if (via.getName().compareTo(newVia.getName()) != 0) {
                        result.add(String.format(context.getString(R.string.via_diff_passenger_name_change), via.getName(), newVia.getName()));
                    }
                    if (via.startPlaceId != newVia.startPlaceId) {
                        // Both place ids are resolved against this order's vias, so a new id with
                        // no via here shows as an empty name.
                        result.add(String.format(context.getString(R.string.via_diff_passenger_enter_address_change), viaNameById(via.startPlaceId), viaNameById(newVia.startPlaceId), via.getName()));
                    }
                    // Times are formatted with DateUtils.formatDateOrEmpty on both sides.
                    if (!via.startTime.equals(newVia.startTime)) {
                        result.add(String.format(context.getString(R.string.via_diff_passenger_enter_date_change), DateUtils.formatDateOrEmpty(context, via.startTime, true), DateUtils.formatDateOrEmpty(context, newVia.startTime, true), via.getName()));
                    }
                    if (via.endPlaceId != newVia.endPlaceId) {
                        result.add(String.format(context.getString(R.string.via_diff_passenger_exit_address_change), viaNameById(via.endPlaceId), viaNameById(newVia.endPlaceId), via.getName()));
                    }
                    if (!via.endTime.equals(newVia.endTime)) {
                        result.add(String.format(context.getString(R.string.via_diff_passenger_exit_date_change), DateUtils.formatDateOrEmpty(context, via.endTime, true), DateUtils.formatDateOrEmpty(context, newVia.endTime, true), via.getName()));
                    }
                }
            }
            if (isNew) {
                result.add(String.format(context.getString(R.string.via_diff_new_passenger), newVia.getName()));
            }
        }
        for(ViaPassengerType via:viaPassengers) {
            boolean isDeleted = true;
            for (ViaPassengerType newVia:newOrderType.viaPassengers) {
                if (via.id == newVia.id) {
                    isDeleted = false;
                }
            }
            if (isDeleted) {
                result.add(String.format(context.getString(R.string.via_diff_removed_passenger), via.getName()));
            }
        }

        return result;
    }

    /**
     * Matches simple vias by addressId and reports city, street and sequence changes, then added
     * and removed entries, in the same two-pass pattern.
     */
    public ArrayList<String> getViaSimpleDifferences(Context context, OrderType newOrderType) {
        ArrayList<String> result = new ArrayList<>();

        for(OrderAddressType newVia:newOrderType.viaSimples) {
            boolean isNew = true;
            for (OrderAddressType via:viaSimples) {
                if (via.addressId == newVia.addressId) {
                    isNew = false;
                    if (!via.city.equals(newVia.city)) {
                        result.add(String.format(context.getString(R.string.via_diff_city_change), via.city, newVia.city, via.getDisplayAddress()));
                    }
                    // A street change shows the full display address before and after, not just
                    // the street.
                    if (!via.street.equals(newVia.street)) {
                        result.add(String.format(context.getString(R.string.via_diff_street_change), via.getDisplayAddress(), newVia.getDisplayAddress()));
                    }
                    if (via.sequence != newVia.sequence) {
                        result.add(String.format(context.getString(R.string.via_diff_sequence_change), String.valueOf(via.sequence), String.valueOf(newVia.sequence), via.getDisplayAddress()));
                    }
                }
            }
            if (isNew) {
                result.add(String.format(context.getString(R.string.via_diff_new_via), newVia.getDisplayAddress(), String.valueOf(newVia.sequence)));
            }
        }
        for(OrderAddressType via:viaSimples) {
            boolean isDeleted = true;
            for (OrderAddressType newVia:newOrderType.viaSimples) {
                if (via.addressId == newVia.addressId) {
                    isDeleted = false;
                }
            }
            if (isDeleted) {
                result.add(String.format(context.getString(R.string.via_diff_removed_via), via.getDisplayAddress(), String.valueOf(via.sequence)));
            }
        }
        return result;
    }

    /**
     * Builds a new BillingInfo from voucherData on each call.
     */
    public BillingInfo getVoucher() {
        return new BillingInfo(this.voucherData);
    }

    public String getPreferencesText(boolean includeUndefined) {
        return joinPreferences(includeUndefined, ", ");
    }

    /**
     * Collects names of visible preferences, or all of them when includeUndefined is true, and
     * puts the divider only between names; for [x visible, y hidden, z visible] with false and ",
     * " the result is "x, z". An empty list or all-hidden preferences give "".
     */
    public String joinPreferences(boolean includeUndefined, String divider) {
        if (!preferences.isEmpty()) {
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < preferences.size(); i++) {
                if (includeUndefined || preferences.get(i).visible) {
                    names.add(preferences.get(i).name);
                }
            }
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i< names.size(); i++) {
                String s = names.get(i);
                builder.append(s);
                if (i < names.size() - 1) {
                    builder.append(divider);
                }
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Returns null, not "", when no visible preference exists, which lets callers skip the lead-in
     * phrase; names are joined with single spaces for speech.
     */
    public String getPreferencesSpeech(Context context) {
        String preferencesSpeak = joinPreferences(false, " ");
        if (preferencesSpeak.isEmpty()) {
            return null;
        }
        return context.getString(R.string.address_prefernces_speak) + " " + preferencesSpeak;
    }

    /**
     * Each call parses taximeterSetup again and hands the configuration to
     * FareCalculator.calculateFare, so the result follows whatever that string holds at the time.
     */
    public double getTaximeterPrice() {
        TaximeterConfiguration taximeterConfiguration = new TaximeterConfiguration(this.taximeterSetup);
        return FareCalculator.calculateFare(taximeterConfiguration);
    }

    public String getFromDescription() {
        return from.getShortAddress();
    }

    public String getToDescription() {
        return to.getShortAddress();
    }

    /**
     * Joins area name and short address with one space, which stays in the result even when the
     * area name is empty.
     */
    public String getFromFullDescription() {
        return getFromName() + " " + getFromDescription();
    }

    public String getToFullDescription() {
        return getToName() + " " + getToDescription();
    }

    /**
     * Looks the id up in this order's vias only and returns "" when nothing matches.
     */
    private String viaNameById(long id) {
        ViaType via = findViaById(id);
        if (via != null) {
            return via.getName();
        } else {
            return "";
        }
    }

    /**
     * Returns null when settings hide the source in the new-order dialog; speechText tests for
     * that null.
     */
    public String getSourceSpeech(Context context) {
        if (! TerminalSettings.isOrderSourceInNewOrderDialogShown())
            return null;

        int source = this.source;
        String text = null;
        // Unlike getSourceText, source 11 has no case here and is spoken with the system wording.
        switch (source){
            case 3:
                text = context.getString(R.string.order_source_cab4you_speak);
                break;
            case 6:
                text = context.getString(R.string.order_source_tma_speak);
                break;
            default:
                text = context.getString(R.string.order_source_system_speak);
                break;
        }
        return text;
    }

    /**
     * Returns the first kind-1 via, or null when there is none; later kind-1 vias are ignored.
     */
    public ViaType getOriginVia() {
        for (ViaType via: vias) {
            if (via.kind == 1) {
                return via;
            }
        }
        return null;
    }

    public TaximeterConfiguration getTaximeter() {
        return new TaximeterConfiguration(taximeterSetup);
    }

    /**
     * Example: pickup 300 seconds away and waitTime 120 give 180; the result goes negative once
     * pickup has passed.
     */
    public int getRemainingSeconds() {
        return getSecondsToPickup() - waitTime;
    }

    /**
     * Field-by-field equality over a fixed subset: comments, voucher text, tariff and discount
     * values, selection, sync dates, wait state and receiptInfo are not compared, so orders
     * differing only there count as the same; the list helpers make via and preference order
     * significant.
     */
    public boolean isSameOrder(OrderType o) {
        return o != null &&
                orderId.isSameId(o.orderId) &&
                pickupDate.equals(o.pickupDate) &&
                riseDate.equals(o.riseDate) &&
                from.equals(o.from) &&
                to.equals(o.to) &&
                customerOrdersCount == o.customerOrdersCount &&
                customerBadOrdersCount == o.customerBadOrdersCount &&
                customerOkOrdersCount == o.customerOkOrdersCount &&
                addressComment.equals(o.addressComment) &&
                customerName.equals(o.customerName) &&
                customerCompanyName.equals(o.customerCompanyName) &&
                customerEmail.equals(o.customerEmail) &&
                phoneNumber.equals(o.phoneNumber) &&
                phoneNumberSecondary.equals(o.phoneNumberSecondary) &&
                workerId.equals(o.workerId) &&
                taxisQuantity == o.taxisQuantity &&
                driverPriority == o.driverPriority &&
                invoiceId == o.invoiceId &&
                invoiceIsCashless == o.invoiceIsCashless &&
                state == o.state &&
                customerInCar == o.customerInCar &&
                qrcode.equals(o.qrcode) &&
                espagoClientId.equals(o.espagoClientId) &&
                isTermReserved == o.isTermReserved &&
                price == o.price &&
                estimatedPrice == o.estimatedPrice &&
                fixedPrice == o.fixedPrice &&
                fixedPriceDistance == o.fixedPriceDistance &&
                fixedPriceTime == o.fixedPriceTime &&
                source == o.source &&
                priority == o.priority &&
                waitTime == o.waitTime &&
                ref1.equals(o.ref1) &&
                ref2.equals(o.ref2) &&
                preferencesEqual(preferences, o.preferences) &&
                viasEqual(vias, o.vias) &&
                viaPassengersEqual(viaPassengers, o.viaPassengers) &&
                viaSimplesEqual(viaSimples, o.viaSimples) &&
                paymentMethod == o.paymentMethod &&
                deliveryPaymentMethod == o.deliveryPaymentMethod &&
                deliveryPrice == o.deliveryPrice &&
                notification == o.notification;
    }

    public ViaType findViaById(long id) {
        for (ViaType via : vias) {
            if (via.id == id) {
                return via;
            }
        }
        return null;
    }

    /**
     * Clock-dependent: milliseconds to pickup divided by 1000 and cast to int, so pickup 90.5
     * seconds ahead gives 90 and a past pickup gives a negative number; the value changes between
     * calls.
     */
    public int getSecondsToPickup() {
        return (int)((pickupDate.getTime() - (new Date()).getTime()) / 1000);
    }

    public String getFromAddress() {
        return from.getAddressLine();
    }

    public boolean isFromSet() {
        return from.isComplete();
    }

    public String getToAddress() {
        return to.getAddressLine();
    }

    /**
     * Pending means the destination has coordinates but is not yet complete as an address.
     */
    public boolean isToPending() {
        return !to.isComplete() && to.hasCoordinates();
    }

    public boolean isToSet() {
        return to.isComplete();
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to isSameOrder, so equality is the field subset checked there, and any
        // non-OrderType object, including null, is unequal.
        if (o instanceof OrderType) {
            return isSameOrder((OrderType) o);
        }
        return false;
    }

    public boolean hasFixedPrice() {
        return fixedPrice != 0;
    }

    public String getAcceptedSpeech(Context context) {
        String text = "";
        text = context.getString(R.string.new_order_accepted_speak);
        text += ". " + speechText(context, true);
        return text;
    }

    public boolean isFixedPriceSet() {
        return fixedPrice > 0;
    }

    /**
     * State 16 picks the term-reserved announcement; every other state uses the ordinary on-stock
     * one, followed by the pickup speech.
     */
    public String getOnStockSpeech(Context context) {
        return ((state == 16) ?
                context.getString(R.string.new_term_reserved_order_on_stock_speak) :
                context.getString(R.string.new_order_on_stock_speak))
                + " " + getFromSpeech(context);
    }

    /**
     * Absolute difference, so pickup either before or after rise counts; 1500 ms apart gives true,
     * exactly 1000 ms gives false.
     */
    public boolean isPickupDelayed() {
        return Math.abs(this.pickupDate.getTime() - this.riseDate.getTime()) > 1000 /* 1 sec */;
    }

    /**
     * The setting for street-only display in reserved orders is passed as showCar4youSource,
     * deciding how much of the pickup address is spoken.
     */
    public String getReservationSpeech(Context context) {
        return context.getString(R.string.new_order_reservation_accepted_speak) +
                ". " + speechText(context,TerminalSettings.isOnlyStreetInReservedOrdersShown());
    }

    public boolean hasTaximeterSetup() {
        return taximeterSetup != null && !taximeterSetup.isEmpty();
    }

    /**
     * Speaks only the area label when that setting is on, otherwise the address at the detail the
     * on-stock setting allows; the ". . " suffix ends either form.
     */
    public String getFromSpeech(Context context) {
        if (TerminalSettings.isOnlyAreaIdInOnStockOrdersShown()) {
            return  from.getAreaLabel(context) + ". . ";
        }
        return  from.getFullAddress(context, TerminalSettings.isFullAddressInOnStockShown()) + ". . ";
    }

    public boolean hasWaitTime() {
        return waitTime != 0;
    }

    public boolean hasVias() {
        return vias.size()>0;
    }

    /**
     * True only when there is both an origin and a destination via, every stop has a valid date
     * and every passenger is complete; an order with no vias fails the first test.
     */
    public boolean isComplete() {
        return hasOriginAndDestinationVias() && allViasValid() && allPassengersValid();
    }

    public String getFromFullAddress() {
        return getFromName() + " " + getFromAddress();
    }

    public String getToFullAddress() {
        return getToName() + " " + getToAddress();
    }

    public boolean allPassengersValid() {
        for (ViaPassengerType viaPassengerType : viaPassengers) {
            if (!viaPassengerType.isComplete()) {
                return false;
            }
        }
        return true;
    }

    public String getFromName() {
        return from.getAreaName();
    }

    /**
     * Scans all vias and ignores kinds other than 1 and 2; duplicates of either kind are allowed.
     */
    public boolean hasOriginAndDestinationVias() {
        boolean hasOrigin = false;
        boolean hasDestination = false;
        for (ViaType via : vias) {

            switch (via.kind) {
                case 1:
                    hasOrigin = true;
                    break;

                case 2:
                    hasDestination = true;
                    break;
            }
        }
        return hasOrigin && hasDestination;
    }

    public int getFromStatus() {
        return from.areaId;
    }

    /**
     * Only kind-0 stops need a valid date; origin and destination vias are not checked here.
     */
    public boolean allViasValid() {
        for (ViaType via : vias) {
            if (via.kind == 0) {
                if (!via.hasValidDate()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Delegates the match to OrderPreferenceType.matchesPreferences with this order's preferences
     * list.
     */
    public boolean matchesPreferences(Set<String> orderPreferences, boolean showInvisible) {
        return OrderPreferenceType.matchesPreferences(orderPreferences,preferences, showInvisible);
    }

    public String getToName() {
        return to.getAreaName();
    }

    /**
     * Joins orderComment and customerComment with ", " only when both are non-empty: "A" and "B"
     * give "A, B", either one alone gives just that one, and both empty give "".
     */
    public String getFullComment() {
        StringBuilder b = new StringBuilder();
        b.append(orderComment);
        if (!customerComment.isEmpty()) {
            if (orderComment.isEmpty()) {
                b.append(customerComment);
            } else {
                b.append(", " + customerComment);
            }
        }
        return b.toString();
    }

    /**
     * Only 0, 1 and 2 have their own text; any other value, including the default 3, gives the
     * unknown text.
     */
    public String getPaymentMethodText(Context context) {
        switch (deliveryPaymentMethod) {
            case 0:
                return context.getString(R.string.payment_method_cash);
            case 1:
                return context.getString(R.string.payment_method_card);
            case 2:
                return context.getString(R.string.payment_method_paid);
            default:
                return context.getString(R.string.payment_method_unknown);
        }
    }

    /**
     * Covers most fields, including customer contact details, so the result shows them as they
     * are.
     */
    @Override
    public String toString() {
        return "OrderType{" +
                "id=" + ((orderId != null ) ? orderId.toString() : "null") +
                ", pickupDate=" + pickupDate +
                ", riseDate=" + riseDate +
                ", from=" + ((from != null ) ? from.toString() : "null") +
                ", to=" + ((to !=null ) ? to.toString() : "null") +
                ", customerOrdersCount=" + customerOrdersCount +
                ", customerBadOrdersCount=" + customerBadOrdersCount +
                ", customerOkOrdersCount=" + customerOkOrdersCount +
                ", addressComment='" + addressComment + '\'' +
                ", orderComment='" + orderComment + '\'' +
                ", customerComment='" + customerComment + '\'' +
                ", customerName='" + customerName + '\'' +
                ", customerCompanyName='" + customerCompanyName + '\'' +
                ", customerEmail='" + customerEmail + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", phoneNumberSecondary='" + phoneNumberSecondary + '\'' +
                ", workerId='" + workerId + '\'' +
                ", taxisQuantity=" + taxisQuantity +
                ", driverPriority=" + driverPriority +
                ", invoiceId=" + invoiceId +
                ", invoiceIsCashless=" + invoiceIsCashless +
                ", state=" + state +
                ", customerInCar=" + customerInCar +
                ", preferences=" + preferences +
                ", vias=" + vias +
                ", viaPassengers=" + viaPassengers +
                ", viaSimples=" + viaSimples +
                ", qrcode='" + qrcode + '\'' +
                ", espagoClientId='" + espagoClientId + '\'' +
                ", voucherData='" + voucherData + '\'' +
                ", taximeterSetup='" + taximeterSetup + '\'' +
                ", isTermReserved=" + isTermReserved +
                ", price=" + price +
                ", estimatedPrice=" + estimatedPrice +
                ", fixedPrice=" + fixedPrice +
                ", fixedPriceDistance=" + fixedPriceDistance +
                ", fixedPriceTime=" + fixedPriceTime +
                ", priceBeforeDiscount=" + priceBeforeDiscount +
                ", discountPrice=" + discountPrice +
                ", discountValue=" + discountValue +
                ", discountType=" + discountType +
                ", discountKey='" + discountKey + '\'' +
                ", source=" + source +
                ", priority=" + priority +
                ", selection=" + selection +
                ", waitTime=" + waitTime +
                ", ref1='" + ref1 + '\'' +
                ", ref2='" + ref2 + '\'' +
                ", sourceEMAName='" + sourceEmaName + '\'' +
                ", notification=" + notification +
                ", paymentMethod="+ paymentMethod +
                ", deliveryPaymentMethod="+ deliveryPaymentMethod +
                ", deliveryPrice="+ deliveryPrice +
                '}';
    }

    /**
     * Formats with two decimals in the default locale, then a space and the currency symbol for
     * type 2 or a bare percent sign for any other type: 5 with type 2 gives "5.00 " plus the
     * symbol, and 10 with type 1 gives "10.00%".
     */
    public String getFormattedDiscount() {
        return String.format("%.2f",discountValue) +
                ((discountType == 2) ?
                        " " + CurrencyFormat.currencySymbol() :
                        "%" );
    }

    /**
     * A discount value of zero means no discount and returns null; callers must handle that.
     */
    public DiscountType getDiscount() {
        if (discountValue != 0)
            return new DiscountType(discountValue, discountType, discountKey);
        else
            return null;
    }

    /**
     * Must write the same sequence the Parcel constructor reads, value for value and type for
     * type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(riseDate.getTime());
        dest.writeLong(pickupDate.getTime());
        // writeParcelable also accepts null, so an unset orderId, from or to is written without
        // failing here.
        dest.writeParcelable(orderId, flags);
        dest.writeParcelable(from, flags);
        dest.writeParcelable(to, flags);
        dest.writeInt(customerOrdersCount);
        dest.writeInt(customerBadOrdersCount);
        dest.writeInt(customerOkOrdersCount);
        dest.writeString(addressComment);
        dest.writeString(orderComment);
        dest.writeString(customerComment);
        dest.writeString(customerName);
        dest.writeString(customerCompanyName);
        dest.writeString(customerEmail);
        dest.writeString(phoneNumber);
        dest.writeString(phoneNumberSecondary);
        dest.writeString(workerId);
        dest.writeInt(taxisQuantity);
        dest.writeInt(driverPriority);
        dest.writeInt(invoiceId);
        dest.writeByte((byte) (invoiceIsCashless ? 1 : 0));
        dest.writeInt(state);
        dest.writeByte((byte) (customerInCar ? 1 : 0));
        // writeTypedList writes each element through its own writeToParcel and pairs with
        // createTypedArrayList on the reading side.
        dest.writeTypedList(preferences);
        dest.writeTypedList(vias);
        dest.writeTypedList(viaPassengers);
        dest.writeTypedList(viaSimples);
        dest.writeString(qrcode);
        dest.writeString(espagoClientId);
        dest.writeString(voucherData);
        dest.writeInt(priceType);
        dest.writeString(voucherOrigin);
        dest.writeString(taximeterSetup);
        dest.writeByte((byte) (isTermReserved ? 1 : 0));
        dest.writeDouble(price);
        dest.writeDouble(estimatedPrice);
        dest.writeDouble(fixedPrice);
        dest.writeInt(fixedPriceDistance);
        dest.writeInt(fixedPriceTime);
        dest.writeDouble(calculatedPrice);
        dest.writeDouble(extraCharge);
        dest.writeDouble(baseRate);
        dest.writeDouble(tariffRate);
        dest.writeDouble(surcharge);
        dest.writeDouble(priceBeforeDiscount);
        dest.writeDouble(discountPrice);
        dest.writeDouble(discountValue);
        dest.writeInt(discountType);
        dest.writeString(discountKey);
        dest.writeInt(source);
        dest.writeInt(priority);
        dest.writeInt(selection);
        dest.writeInt(waitTime);
        dest.writeString(ref1);
        dest.writeString(ref2);
        dest.writeString(sourceEmaName);
        dest.writeInt(notification);
        dest.writeInt(paymentMethod);
        dest.writeLong(lastUpdate.getTime());
        dest.writeLong(lastSync.getTime());
        dest.writeInt(waitState);
        dest.writeInt(deliveryPaymentMethod);
        dest.writeDouble(deliveryPrice);
        dest.writeString(receiptInfo);
    }

    /**
     * Returns the first kind-2 via, or null when there is none.
     */
    public ViaType getDestinationVia() {
        for(ViaType via : vias) {
            if (via.kind == 2) {
                return via;
            }
        }
        return null;
    }

    public double getFromLatitude() {
        return from.lat;
    }

    public double getToLatitude() {
        return to.lat;
    }

    /**
     * Required by the Parcelable contract; Android uses it to rebuild single orders through the
     * Parcel constructor and to size arrays of them.
     */
    public static final Creator<OrderType> CREATOR = new Creator<OrderType>() {
        @Override
        public OrderType createFromParcel(Parcel in) {
            return new OrderType(in);
        }

        @Override
        public OrderType[] newArray(int size) {
            return new OrderType[size];
        }
    };
}
