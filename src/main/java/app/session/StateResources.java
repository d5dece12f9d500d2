/*
 * Maps the state codes 0 to 7 (offline, standby, free, almost free, busy, almost busy, break and
 * post) to a localized name, a background drawable and a selector drawable. All three lookups use
 * the same code order. It also holds the numbers from which ConnectionManager's SocketWorker
 * builds its two RSA keys: one encrypts outgoing packets, and both go into the holder used to
 * decrypt incoming ones.
 */
package app.session;

import android.content.Context;

import com.quanenor.terminal.R;

import java.math.BigInteger;

public class StateResources {

    /**
     * Each known code is looked up through the given context. Any code outside 0 to 7 yields the
     * literal Unknown, which is not localized.
     */
    public static String getStateName(int status, Context context) {
        String result = "Unknown";
        switch (status) {
            case 0: {
                result = context.getString(com.quanenor.terminal.R.string.state_offline);
            } break;
            case 1: {
                result = context.getString(com.quanenor.terminal.R.string.state_standby);
            } break;
            case 2: {
                result = context.getString(com.quanenor.terminal.R.string.state_free);
            } break;
            case 3: {
                result = context.getString(com.quanenor.terminal.R.string.state_almostfree);
            } break;
            case 4: {
                result = context.getString(com.quanenor.terminal.R.string.state_busy);
            } break;
            case 5: {
                result = context.getString(com.quanenor.terminal.R.string.state_almostbusy);
            } break;
            case 6: {
                result = context.getString(com.quanenor.terminal.R.string.state_break);
            } break;
            case 7: {
                result = context.getString(com.quanenor.terminal.R.string.state_post);
            } break;

        }
        return result;
    }

    /**
     * Same code mapping as getStateName, returning the background drawable. Codes outside 0 to 7
     * return 0.
     */
    public static int getStateBackground(int status) {
        int result = 0;
        switch (status) {
            case 0: {
                result = R.drawable.state_offline_background;
            } break;
            case 1: {
                result = R.drawable.state_stand_by_background;
            } break;
            case 2: {
                result = R.drawable.state_free_background;
            } break;
            case 3: {
                result = R.drawable.state_almost_free_background;
            } break;
            case 4: {
                result = R.drawable.state_busy_background;
            } break;
            case 5: {
                result = R.drawable.state_almost_busy_background;
            } break;
            case 6: {
                result = R.drawable.state_break_background;
            } break;
            case 7: {
                result = R.drawable.state_post_background;
            } break;
        }
        return result;
    }

    /**
     * Same mapping again, returning the selector drawable. Unknown codes also return 0.
     */
    public static int getStateSelector(int status) {
        int result = 0;
        switch (status) {
            case 0: {
                result = R.drawable.state_offline_selector;
            } break;
            case 1: {
                result = R.drawable.state_stand_by_selector;
            } break;
            case 2: {
                result = R.drawable.state_free_selector;
            } break;
            case 3: {
                result = R.drawable.state_almost_free_selector;
            } break;
            case 4: {
                result = R.drawable.state_busy_selector;
            } break;
            case 5: {
                result = R.drawable.state_almost_busy_selector;
            } break;
            case 6: {
                result = R.drawable.state_break_selector;
            } break;
            case 7: {
                result = R.drawable.state_post_selector;
            } break;
        }
        return result;
    }

    /**
     * SocketWorker builds its cipher key from this modulus and exponent and uses that key for
     * every outgoing packet.
     */
    public static final BigInteger modulus       = new BigInteger("2655586961");
    public static final BigInteger publicExponent = new BigInteger("65537");
    /**
     * The second key reuses the same modulus with a different exponent. SocketWorker pairs it with
     * the first key in the RsaKeyHolder that decrypts incoming packets.
     */
    public static final BigInteger secondKeyModulus = modulus;
    public static final BigInteger secondKeyExponent = new BigInteger("2637531737");
}
