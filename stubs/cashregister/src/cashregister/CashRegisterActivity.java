package cashregister;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quanenor.common.Receipt;

/**
 * Stand-in for the cash-register app, the separate program the terminal reaches by intents.
 * CREATE_RECEIPT issues the request's receipt: its number (counted from 1, in its id and its data)
 * and the address of its PDF, made from the taxi number and that number; CHECK_IF_PAID answers unpaid
 * (result 1) unless a test has set {@link #paid}.
 */
public class CashRegisterActivity extends Activity {

    public static final String CREATE_RECEIPT = "com.quanenor.cashregister.CREATE_RECEIPT";
    public static final String CHECK_IF_PAID = "com.quanenor.cashregister.CHECK_IF_PAID";

    /** Whether the terminal's cash-register subscription is paid. */
    public static boolean paid = false;

    private static long issued = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (CREATE_RECEIPT.equals(request.getAction())) {
            Receipt receipt = request.getParcelableExtra("receipt");
            set(receipt, "receiptId", ++issued);
            set(receipt.getReceiptData(), "receiptNumber", String.valueOf(issued));
            set(receipt, "pdfUrl", "https://cashregister.example.com/receipts/" + receipt.getReceiptData().getTaxiNumber() + "-" + issued + ".pdf");
            setResult(RESULT_OK, new Intent().putExtra("receipt", receipt));
        } else if (CHECK_IF_PAID.equals(request.getAction())) {
            if (paid) setResult(RESULT_OK);
            else setResult(1, new Intent().putExtra("errorKey", "error_not_paid").putExtra("errorMessage", "The cash register is not paid"));
        }
        finish();
    }

    /** The receipt classes have no setters for what the register issues. */
    private static void set(Object target, String field, Object value) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
