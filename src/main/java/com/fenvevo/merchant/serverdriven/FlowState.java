/*
 * Holds the state of a server-driven checkout flow and turns screen refs into UI. createScreens
 * parses a JSON response into an RpcResult and replaces the screen map, formatted order total,
 * readers, unmatched-reader notification, transaction messages, last transaction and payment
 * types. addScreens parses a later response and merges only its screens into that map. Both return
 * the ref of the screen to show next, which getScreen turns into a Fragment through
 * CheckoutFragmentFactory. Fixed screens are resolved separately through a static table shared by
 * all instances. createScreens must run before addScreens, getScreen or getScreenData, because
 * mScreens is only assigned there.
 */
package com.fenvevo.merchant.serverdriven;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.json.JsonHelper;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Notification;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.RpcResult;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragmentFactory;
import com.fenvevo.merchant.ui.Fragments.SignatureFragment;
import com.fenvevo.merchant.ui.Fragments.TerminalFragment;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlowState implements Serializable {

    /**
     * Filled once by the static block and shared by every FlowState; being static, it is not part
     * of the serialized state. ACTIVATION_SCREEN has no entry, so looking it up yields null.
     */
    private static Map<StaticScreen, StaticScreenEntry> mStaticScreens = new HashMap<>();

    static {
        // The two fragment-backed entries pass true as a second argument, while the activity
        // entries use the one-argument constructor.
        mStaticScreens.put(StaticScreen.CASH_PAYMENT_SCREEN, new StaticScreenEntry(TerminalFragment.class, true));
        mStaticScreens.put(StaticScreen.SIGNATURE_SCREEN, new StaticScreenEntry(SignatureFragment.class, true));
        mStaticScreens.put(StaticScreen.CHECKOUT_PREFERENCE_SCREEN, new StaticScreenEntry(PaymentSettingsActivity.class));
        mStaticScreens.put(StaticScreen.DASHBOARD, new StaticScreenEntry(DashboardActivity.class));
    }

    //Mapping between the screen ref and the screen data
    private Map<String, Screen> mScreens;
    //The string representation of the order total.
    private String mOrderTotal;
    //The readers connected to this account
    private List<Reader> mReaders;
    //Notification regarding an unmatched card reader
    private Notification mUnmatchedReaderNotification;
    //The messages that relate to transactions
    private Map<String, String> mTransactionMessages;

    /**
     * Replaced by createScreens from the parsed result; addScreens leaves it unchanged.
     */
    private LastTransaction mLastTransaction;
    //The ids of the payment types by name, such as "cash"
    private Map<String, Integer> mPaymentTypes;
    /**
     * Marked transient because the parser is not serialized; readObject creates a new one after
     * deserialization.
     */
    private transient JsonHelper mJsonHelper = JsonHelperFactory.getParser();

    /**
     * Converts the backend integer total to a double and formats it with the currency of the
     * current OrderModel instance, so the order's currency must be set before createScreens runs.
     */
    private String formatTotalAmount(Integer total) {
        return LocalMoneyFormatUtils.formatAmount(BackendMoneyFormatUtils.toDouble(total),
                OrderModel.Instance().getCurrency());
    }

    /**
     * Uses the explicit showScreen if present, otherwise the first screen's ref. For example, with
     * no showScreen and screens "a" then "b", the result is "a"; with neither, it is null.
     */
    private String getShowScreenName(RpcResult result) {
        String showScreen = result.getShowScreen();
        if (showScreen == null && result.getScreens() != null && !result.getScreens().isEmpty()) {
            showScreen = result.getScreens().get(0).getRef();
        }
        return showScreen;
    }

    /**
     * Upper-cases the ref with Locale.ROOT to match the enum constant names, so "signature_screen"
     * maps to SIGNATURE_SCREEN and its SignatureFragment entry. A null ref returns null. An
     * unknown name makes valueOf throw, which is logged as a warning and also yields null.
     */
    public static StaticScreenEntry getStaticScreenForRef(String ref) {
        StaticScreenEntry staticScreen = null;

        if (ref != null) {
            try {
                StaticScreen staticScreenType = StaticScreen.valueOf(ref.toUpperCase(Locale.ROOT));
                staticScreen = mStaticScreens.get(staticScreenType);
            } catch (IllegalArgumentException e) {
                Log.w(String.format("Unknown static screen type: %s", ref));
            }
        }
        return staticScreen;
    }

    /**
     * Field initializers do not run when a Serializable object is read back, so without this the
     * transient parser would stay null and the next addScreens or createScreens call would fail.
     */
    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        inputStream.defaultReadObject();
        mJsonHelper = JsonHelperFactory.getParser();
    }

    /**
     * On a parse failure this logs the error and returns null, leaving the map untouched. A screen
     * whose ref is already present replaces the stored one, and total, readers and other fields
     * are not updated.
     */
    public String addScreens(String response) {
        RpcResult result;
        try {
            result = mJsonHelper.parseResult(response);
        } catch (JsonParsingException e) {
            Log.e("Unable to parse a screen sorry! :( ", e);
            return null;
        }
        if (result.getScreens() != null) {
            for (Screen screen : result.getScreens()) {
                String.format("Registering new screen: %s", screen.getRef());
                mScreens.put(screen.getRef(), screen);
            }
        }
        String screenToShow = getShowScreenName(result);

        String.format("Screen to show is: %s", screenToShow);

        return screenToShow;
    }

    /**
     * A null or empty response throws before any field is touched. Otherwise every field is
     * overwritten rather than merged, so screens from an earlier flow are dropped.
     */
    public String createScreens(String response) throws JsonParsingException {
        if (TextUtils.isEmpty(response)) {
            Log.w("Not creating screens from empty/null JSON.");
            throw new JsonParsingException("Cannot create screens from empty json", null);
        }
        RpcResult flow = mJsonHelper.parseResult(response);
        mScreens = flow.getScreenMap();
        mOrderTotal = formatTotalAmount(flow.getTotal());
        mReaders = flow.getReaders();
        mUnmatchedReaderNotification = flow.getNotificationUnmatchedReader();
        mTransactionMessages = flow.getEmvErrors();
        mLastTransaction = flow.getLastTransaction();
        mPaymentTypes = flow.getPaymentTypes();
        String result = getShowScreenName(flow);
        String.format("Added screens: %s, next screen to show is: %s", mScreens.keySet(), result);
        return result;
    }

    public LastTransaction getLastTransaction() {
        return mLastTransaction;
    }

    public String getOrderTotal() {
        return mOrderTotal;
    }

    public Map<String, Integer> getPaymentTypes() {
        return mPaymentTypes;
    }

    public List<Reader> getReaders() {
        return mReaders;
    }

    /**
     * Returns null for a null ref or one not in the map. This FlowState is passed to the factory
     * along with the screen data.
     */
    public Fragment getScreen(String ref) {
        Fragment screen = null;
        if (ref != null && mScreens.containsKey(ref)) {
            screen = CheckoutFragmentFactory.createScreenFragment(mScreens.get(ref), this);
        }
        return screen;
    }

    /**
     * Unlike getScreen, there is no null check on ref here; an unknown ref returns whatever the
     * map gives for a missing key.
     */
    public Screen getScreenData(String ref) {
        return mScreens.get(ref);
    }

    public Map<String, String> getTransactionMessages() {
        return mTransactionMessages;
    }

    public Notification getUnmatchedReaderNotification() {
        return mUnmatchedReaderNotification;
    }

    /**
     * The fixed screens resolvable through getStaticScreenForRef.
     */
    public enum StaticScreen {
        CASH_PAYMENT_SCREEN, ACTIVATION_SCREEN, SIGNATURE_SCREEN, CHECKOUT_PREFERENCE_SCREEN, DASHBOARD;

        /**
         * Lower-cases the constant name, so SIGNATURE_SCREEN prints as "signature_screen", which
         * getStaticScreenForRef maps back by upper-casing.
         */
        @Override
        public final String toString() {
            return this.name().toLowerCase();
        }
    }
}
