package cashregister;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quanenor.common.Receipt;

/**
 * Stand-in for the cash-register app, the separate program the terminal reaches by intents.
 * CREATE_RECEIPT answers with the receipt built from the request; CHECK_IF_PAID answers unpaid
 * (result 1) unless a test has set {@link #paid}.
 */
public class CashRegisterActivity extends Activity {

    public static final String CREATE_RECEIPT = "com.quanenor.cashregister.CREATE_RECEIPT";
    public static final String CHECK_IF_PAID = "com.quanenor.cashregister.CHECK_IF_PAID";

    /** Whether the terminal's cash-register subscription is paid. */
    public static boolean paid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (CREATE_RECEIPT.equals(request.getAction())) {
            Receipt receipt = request.getParcelableExtra("receipt");
            setResult(RESULT_OK, new Intent().putExtra("receipt", receipt));
        } else if (CHECK_IF_PAID.equals(request.getAction())) {
            if (paid) setResult(RESULT_OK);
            else setResult(1, new Intent().putExtra("errorKey", "error_not_paid").putExtra("errorMessage", "The cash register is not paid"));
        }
        finish();
    }
}
