/*
 * Process-wide singleton holding the current order: a list of product and price lines plus tip,
 * card data, signature, customer phone, payment type, pass-through params and server transaction
 * ids. Lines are added and removed through addOrderItem, which notifies both the inherited event
 * dispatcher and the CoreState bus. calculateAmounts groups the lines by VAT id to derive gross,
 * net and tax, and the two JSON builders split the lines into catalogue prices and custom items.
 * clearOrderPad resets the whole order, while resetTransactionDetails and
 * resetServerTransactionDetails clear only payment-related state.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.events.OrderUpdatedEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;
import com.fenvevo.merchant.util.MoneyUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderModel extends EventDispatcher<kcModelEvent> {

    /**
     * Window within which isDoubleTransaction treats a matching earlier successful payment as a
     * repeat.
     */
    public static final int DOUBLE_TRANSACTION_THRESHOLD_MS = 300000; // 5min
    /**
     * VAT id marking a product without VAT: such custom items are sent without vat_id, and an
     * order of one such line counts as terminal mode.
     */
    public static final int NO_VAT_ID = -1;
    private static final String TAG = "OrderModel";
    private static OrderModel sInstance = null;
    final private UserModel mUserModel;
    private CardReaderDevice.CardInfo mCardInfo;
    /**
     * Decremented before each custom item is added, so custom items get ids -1, -2 and so on;
     * clearOrderPad sets it back to 0.
     */
    private int mCustomItemId;
    private String mCustomerPhone;
    private String mMerchantCode;
    private Params mPassThroughParams;
    /**
     * -1 means no payment type chosen yet; clearOrderPad and resetTransactionDetails restore it.
     */
    private int mPaymentType;
    private String mServerTransactionId;
    private JSONObject mSignature;
    private boolean mSkipSuccessScreen;
    private BigDecimal mTipAmount;
    private Transaction mTransaction;
    @Deprecated
    private String mTransactionCode;
    private String mTransactionUniqueId;
    private String mTxGatewayTransactionId;

    /**
     * Order lines, kept unique by product id together with price index.
     */
    private ArrayList<ProductOrderItem> mOrderPad = new ArrayList<>();
    private String mClientUniqueTransactionId;

    /**
     * Fetches the UserModel from CoreState once, so this instance keeps using it until reset()
     * drops the singleton.
     */
    private OrderModel() {
        mTransactionUniqueId = "";
        mUserModel = CoreState.Instance().get(UserModel.class);
        resetClientUniqueTransactionId();
        mPaymentType = -1;
    }

    /**
     * Creates the singleton on first use; after reset() the next call builds a fresh order with a
     * new client id.
     */
    public static OrderModel Instance() {
        if (sInstance == null)
            sInstance = new OrderModel();

        return sInstance;
    }

    /**
     * Only clears the static reference; code still holding the old instance keeps its old order.
     */
    public static void reset() {
        sInstance = null;
    }

    /**
     * A new random UUID string whenever the order or the payment details are reset, so each
     * attempt gets its own client-side id.
     */
    private void resetClientUniqueTransactionId() {
        mClientUniqueTransactionId = String.valueOf(UUID.randomUUID());
    }

    private void setPassThroughParams(final Params passThroughParams) {
        this.mPassThroughParams = passThroughParams;
    }

    public void addOrderItem(kcProduct item, int priceIndex) {

        addOrderItem(item, priceIndex, 1);
    }

    /**
     * Goes through getPassThroughParams, so the Params object is created first if needed.
     */
    public void addPassThroughParams(Map<String, Object> passThroughParams) {
        getPassThroughParams().put(passThroughParams);
    }

    /**
     * Groups lines by VAT id. Per group it sums the unrounded line nets, and sums gross prices
     * from MoneyUtils.calculateGrossPrice, or the net itself when the user has no VatRate for that
     * id. The group tax is gross minus the rounded net. For example, if a group has net 10.00 and
     * calculateGrossPrice returns 11.90, the tax is 1.90.
     */
    public kcAmountDetails calculateAmounts() {
        Map<Integer, List<ProductOrderItem>> vatToItem = new HashMap<>();

        for(ProductOrderItem item : mOrderPad) {
            int vatId = item.getProduct().getVatId();
            List<ProductOrderItem> orderItems = vatToItem.get(vatId);

            if (orderItems == null) {
                orderItems = new ArrayList<>();
                vatToItem.put(vatId, orderItems);
            }

            orderItems.add(item);
        }

        BigDecimal totalGross = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;

        for (Map.Entry<Integer, List<ProductOrderItem>> entry : vatToItem.entrySet()) {
            int vatId = entry.getKey();
            VatRate vat = mUserModel.getVatRate(vatId);

            BigDecimal gross = BigDecimal.ZERO;
            BigDecimal net = BigDecimal.ZERO;

            for (ProductOrderItem item : entry.getValue()) {
                final BigDecimal price = item.getNetBalance();
                // A missing VatRate is treated as zero tax, not as an error.
                final BigDecimal itemGross = vat == null ? price : MoneyUtils.calculateGrossPrice(price, vat.getRateValue());

                net = net.add(price);
                gross = gross.add(itemGross);
            }

            // Only the net is rounded here; the gross stays unrounded until kcAmountDetails rounds
            // it.
            final BigDecimal tax = gross.subtract(LocalMoneyFormatUtils.roundAmount(net));
            totalTax = totalTax.add(tax);
            totalGross = totalGross.add(gross);
        }

        // The net is derived from the totals instead of summed, so net plus tax equals gross
        // before the final rounding.
        final BigDecimal netAmount = totalGross.subtract(totalTax);

        // The tip is passed through separately and is in neither gross nor tax.
        return new kcAmountDetails(totalGross, netAmount, totalTax, mTipAmount);
    }

    public void clearCardAndCustomerData() {
        setCardInfo(null);
        setSignature(null);
        setCustomerPhone(null);
    }

    /**
     * Full reset for a new order. setTipAmount(ZERO) sends an update event only if the tip was
     * something else.
     */
    public void clearOrderPad() {
        mOrderPad.clear();
        setTipAmount(BigDecimal.ZERO);
        clearCardAndCustomerData();
        mCustomItemId = 0;
        mPaymentType = -1;
        resetClientUniqueTransactionId();
        resetPassThroughParams();
    }

    public String formatAmount(final BigDecimal amount) {
        return LocalMoneyFormatUtils.formatAmount(amount, getCurrency());
    }

    public CardReaderDevice.CardInfo getCardInfo() {
        return mCardInfo;
    }

    public String getClientUniqueTransactionId() {
        return mClientUniqueTransactionId;
    }

    /**
     * Returns the number of entries in the order pad
     *
     * @return the number of entries in the order pad
     */
    public int getCount() {
        return mOrderPad.size();
    }

    public String getCurrency() {
        return mUserModel.getServerCurrencyCode();
    }

    public String getCustomerPhone() {
        return mCustomerPhone;
    }

    /**
     * Both recompute every amount on each call.
     */
    public String getGross() {
        return formatAmount(this.calculateAmounts().grossAmount());
    }

    public BigDecimal getGrossAmount() {
        return calculateAmounts().grossAmount();
    }

    /**
     * Builds one JSON object for each custom line with a positive quantity: title, the product's
     * net at price index 0 formatted with the 5-digit backend format, quantity, and vat_id unless
     * it is 0 or NO_VAT_ID. Returns null rather than an empty array when no line qualifies.
     */
    public Object getJsonCustomItems() {

        JSONArray json = null;

        for (ProductOrderItem item : mOrderPad) {

            final int quantity = item.getQuantity();
            if (quantity <= 0) continue;

            final kcProduct product = item.getProduct();
            if (!product.isCustomItem()) continue;

            final JSONObject product_json = new JSONObject();
            jsonUtil.setString(product_json, "title", product.getTitle());
            jsonUtil.setString(product_json, "amount", BackendMoneyFormatUtils.getStandard5DigitNF().format(product.getNetBalance(0)));
            final int vatId = product.getVatId();
            if (vatId != 0 && vatId != NO_VAT_ID) {
                jsonUtil.setInt(product_json, "vat_id", vatId);
            }
            jsonUtil.setInt(product_json, "quantity", quantity);

            if (json == null) {
                json = new JSONArray();
            }
            json.put(product_json);
        }

        return json;
    }

    /**
     * Counterpart for non-custom lines: sends the price id and quantity of each line with a
     * positive quantity, or null when there are none.
     */
    public Object getJsonPriceIds() {

        JSONArray json = null;

        for (ProductOrderItem item : mOrderPad) {

            final int quantity = item.getQuantity();
            if (quantity <= 0) continue;

            final kcProduct product = item.getProduct();
            if (product.isCustomItem()) continue;

            final JSONObject product_json = new JSONObject();
            jsonUtil.setInt(product_json, "id", item.getPriceId());
            jsonUtil.setInt(product_json, "quantity", quantity);

            if (json == null) {
                json = new JSONArray();
            }
            json.put(product_json);
        }

        return json;
    }

    public String getMerchantCode() {
        return mMerchantCode;
    }

    public ProductOrderItem getOrderItem(int position) {
        // List.get throws IndexOutOfBoundsException outside 0 to getCount()-1.
        return mOrderPad.get(position);
    }

    /**
     * Created on first access, so this never returns null; resetPassThroughParams sets the field
     * back to null so that the next access creates an empty one.
     */
    public Params getPassThroughParams() {

        if (mPassThroughParams == null) {

            mPassThroughParams = new Params();
        }

        return mPassThroughParams;
    }

    public int getPaymentType() {
        return mPaymentType;
    }

    public String getServerTransactionId() {
        return mServerTransactionId;
    }

    public JSONObject getSignature() {
        return mSignature;
    }

    /**
     * Sums quantities, unlike getCount() which counts lines; for example, 3 of one product and 2
     * of another give 5 here and 2 there.
     */
    public int getTotalItemCount() {

        int product_count = 0;

        for (ProductOrderItem item : mOrderPad) {
            product_count += item.getQuantity();
        }

        return product_count;
    }

    public Transaction getTransaction() {

        return mTransaction;
    }

    @Deprecated
    public String getTransactionCode() {

        return mTransactionCode;
    }

    public String getTransactionId() {

        return mTransactionUniqueId;
    }

    public String getTxGatewayTransactionId() {
        return mTxGatewayTransactionId;
    }

    /**
     * A payment counts as a repeat only when all of these hold: a last transaction with last four
     * digits exists, its status is SUCCESSFUL, its amount equals the current rounded gross, the
     * current card number ends in those digits, and it is at most five minutes old. Card info must
     * be set once the earlier checks pass.
     */
    public boolean isDoubleTransaction(final LastTransaction lastTransaction) {

        if (lastTransaction == null || lastTransaction.getLast4Digits() == null)
            return false;

        if (lastTransaction.getStatus() != TransactionStatus.SUCCESSFUL.getCode())
            return false;

        if (!BigDecimalUtils.equals(calculateAmounts().grossAmount(), lastTransaction.getAmount()))
            return false;

        if (!getCardInfo().getCard().endsWith(lastTransaction.getLast4Digits()))
            return false;

        Calendar treshold = Calendar.getInstance();
        treshold.add(Calendar.MILLISECOND, -DOUBLE_TRANSACTION_THRESHOLD_MS);

        // A timestamp exactly at the threshold still counts, since only strictly earlier times are
        // rejected.
        return !lastTransaction.getTimeStamp().before(treshold.getTime());
    }

    /**
     * True only when the pad holds exactly one line and that line's product has NO_VAT_ID.
     */
    public boolean isOrderFromTerminalMode() {
        return mOrderPad.size() == 1 && mOrderPad.get(0).getProduct().getVatId() == NO_VAT_ID;
    }

    public void resetPassThroughParams() {
        setPassThroughParams(null);
    }

    /**
     * Clears the server ids and the saved transaction but keeps the lines, the tip and the card
     * data.
     */
    public void resetServerTransactionDetails() {

        mServerTransactionId = null;

        mTransactionCode = null;

        mTransaction = null;

        mTransactionUniqueId = null;
    }

    /**
     * Clears only payment state; the lines and tip stay, so a payment can be retried under a new
     * client id.
     */
    public void resetTransactionDetails() {
        mPaymentType = -1;
        clearCardAndCustomerData();
        resetClientUniqueTransactionId();
        resetPassThroughParams();
    }

    /**
     * Notifies twice: listeners of the inherited dispatcher, and subscribers on the CoreState bus.
     */
    public void sendOrderUpdateEvent() {
        sendEvent(new kcEventUpdate());
        CoreState.getBus().post(new OrderUpdatedEvent());
    }

    public void setCardInfo(CardReaderDevice.CardInfo cardInfo) {
        mCardInfo = cardInfo;
    }

    public void setCustomerPhone(String customerPhone) {
        mCustomerPhone = customerPhone;
    }

    public void setMerchantCode(String merchantCode) {
        mMerchantCode = merchantCode;
    }

    public void setPaymentType(int paymentType) {
        mPaymentType = paymentType;
    }

    public void setServerTransactionId(String serverTransactionId) {
        mServerTransactionId = serverTransactionId;
    }

    public void setSignature(JSONObject signature) {
        mSignature = signature;
    }

    public void setSkipSuccessScreen(final boolean skip) {
        mSkipSuccessScreen = skip;
    }

    public void setTipAmount(final BigDecimal amount) {
        // Sends an update only when the value really changes according to BigDecimalUtils.equals.
        if (!BigDecimalUtils.equals(mTipAmount, amount)) {
            mTipAmount = amount;
            sendOrderUpdateEvent();
            new StringBuilder("tip amount change: ").append(amount);
        }
    }

    public void setTransaction(final Transaction savedTransaction_pm) {

        mTransaction = savedTransaction_pm;
    }

    @Deprecated
    public void setTransactionCode(final String transactionCode_pm) {

        mTransactionCode = transactionCode_pm;
    }

    public void setTransactionId(final String transactionId_pm) {

        mTransactionUniqueId = transactionId_pm;
    }

    public void setTxGatewayTransactionId(String txGatewayTransactionId_pm) {
        mTxGatewayTransactionId = txGatewayTransactionId_pm;
    }

    public boolean skipSuccessScreen() {
        return mSkipSuccessScreen;
    }

    /**
     * Returns the line matching both the product id and the price index, or null for a null
     * product or no match.
     */
    private ProductOrderItem getOrderItem(final kcProduct product, final int priceIndex) {

        if (product == null) {
            return null;
        }

        for (ProductOrderItem item :
                mOrderPad) {

            if (item.equals(product, priceIndex)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Adds an item to the Order Pad. If the item is not already in the pad, it is added.
     * If the item is already there, its quantity is incremented.
     * A separate ProductOrderItem entry is created for each distinct price.
     *
     * @param item_pm       the Product to be added to the order pad
     * @param priceIndex_pm the index of the price desired for the Product
     * @param quantity      the quantity of the Product being added. May be a negative number.
     * @return true if the item was removed
     */
    public boolean addOrderItem(final kcProduct item_pm, final int priceIndex_pm, final int quantity) {
        // Custom items get the next lower id before the lookup.
        if (item_pm.isCustomItem())
            item_pm.setId(--mCustomItemId);

        boolean retBool = false;
        ProductOrderItem orderItem = getOrderItem(item_pm, priceIndex_pm);
        // For a negative quantity the result is clamped at 0, and at 0 the line is removed and
        // true returned; for example, quantity 2 plus -3 gives max(0, -1) = 0. A negative quantity
        // for a product not in the pad changes nothing, but an event is still sent.
        if (quantity < 0) {
            // Decreasing quantity
            if (orderItem != null) {
                int newQuantity = Math.max(0, orderItem.getQuantity() + quantity);
                if (newQuantity == 0) {
                    // Items in the order pad are matched by both Id and price
                    int i = mOrderPad.size();
                    // Scans from the end and stops after the first removal.
                    while (!retBool && --i >= 0)
                        if (mOrderPad.get(i).equals(item_pm, priceIndex_pm)) {
                            retBool = true;
                            mOrderPad.remove(i);
                        }
                } else {
                    orderItem.addQuantity(quantity);
                }
            }
        } else {
            // Increasing quantity
            if (orderItem == null) {
                // A quantity of 0 still creates a line with quantity 0, which both JSON builders
                // skip.
                orderItem = new ProductOrderItem(item_pm, priceIndex_pm);
                mOrderPad.add(orderItem);
            }
            orderItem.addQuantity(quantity);
        }

        // Notify listeners
        sendOrderUpdateEvent();

        return retBool;
    }

    /**
     * Returns the quantities of the indicated product in the order. Products are only
     * compared by Id and not by price index.
     *
     * @param product the product to count
     * @return the quantities of the indicated product in the order
     */
    public int getCount(kcProduct product) {
        // Sums over every price index of the product; for example, 2 at price 0 and 1 at price 1
        // give 3.
        int quantity = 0;
        for (ProductOrderItem orderItem :
                mOrderPad) {
            if (product.getId() == orderItem.getProduct().getId())
                quantity += orderItem.getQuantity();
        }
        return quantity;
    }

    /**
     * Event class in OrderModel, which is sent out
     * when OrderModel calls {@link OrderModel#sendOrderUpdateEvent()}
     */
    public static class kcEventUpdate extends kcModelEvent {
        /**
         * Carries no payload; the event type alone signals a change.
         */
        public kcEventUpdate() {
            super(null);
        }
    }

    /**
     * Use this class to see amount details. Calculate them fresh using
     * {@link OrderModel#calculateAmounts()}.
     */
    public static class kcAmountDetails {
        private final BigDecimal mGrossAmount;
        private final BigDecimal mSubTotalAmount;
        private final BigDecimal mTaxAmount;
        private final BigDecimal mTipAmount;

        public kcAmountDetails(final BigDecimal grossAmount, final BigDecimal netAmount,
                               final BigDecimal taxAmount, final BigDecimal tipAmount) {
            // Rounds to the decimal places of the local currency format.
            this(grossAmount, netAmount, taxAmount, tipAmount, LocalMoneyFormatUtils.getDecimalPlaces());
        }

        private kcAmountDetails(BigDecimal grossAmount, BigDecimal netAmount,
                                BigDecimal taxAmount, BigDecimal tipAmount, int precision) {

            // All four values are rounded once when the object is built, so the getters return
            // rounded figures.
            this.mGrossAmount = LocalMoneyFormatUtils.roundAmount(grossAmount, precision);
            this.mSubTotalAmount = LocalMoneyFormatUtils.roundAmount(netAmount, precision);
            this.mTaxAmount = LocalMoneyFormatUtils.roundAmount(taxAmount, precision);
            this.mTipAmount = LocalMoneyFormatUtils.roundAmount(tipAmount, precision);
        }

        public BigDecimal grossAmount() {
            return mGrossAmount;
        }

        public BigDecimal subTotalAmount() {
            return mSubTotalAmount;
        }

        public BigDecimal taxAmount() {
            return mTaxAmount;
        }

        public BigDecimal tipAmount() {
            return mTipAmount;
        }

        /**
         * Gross plus tip, both already rounded.
         */
        public BigDecimal totalAmount() {
            return grossAmount().add(tipAmount());
        }
    }

    /**
     * One order line: a product at one price index, with a quantity that starts at 0 and is raised
     * through addQuantity.
     */
    public static class ProductOrderItem {

        private final int mPriceIndex;
        private final kcProduct mProduct;
        private int mQuantity;

        public ProductOrderItem(final kcProduct product, final int priceIndex) {

            this.mProduct = product;
            this.mPriceIndex = priceIndex;
        }

        public void addQuantity(int quantity) {

            this.mQuantity += quantity;
        }

        /**
         * An overload, not Object.equals: it compares product ids, so two product objects with the
         * same id and price index count as one line.
         */
        public boolean equals(final kcProduct item, final int priceIndex) {

            return priceIndex == this.mPriceIndex && item.getId() == this.getProduct().getId();
        }

        public String getLabel() {
            return mProduct.getPriceLabelOnly(mPriceIndex);
        }

        BigDecimal getNetBalance() {

            // Line net is the unit net at this price index times the quantity; for example, 2.50
            // times 3 gives 7.50.
            return mProduct.getNetBalance(mPriceIndex).multiply(new BigDecimal(mQuantity));
        }

        public int getPriceId() {
            return mProduct.getPriceIdFrom(mPriceIndex);
        }

        public int getPriceIndex() {
            return mPriceIndex;
        }

        public kcProduct getProduct() {

            return mProduct;
        }

        public int getQuantity() {

            return mQuantity;
        }

    }

}
