/*
 * Checks two ways a voucher reaches the payment screen: the data received with order 5002, and a
 * QR code scanned through VoucherScannerActivity. The scan is simulated step by step. The scanner
 * is built from the intent the scan button started for result, and its camera is read by
 * reflection. A generated NV21 frame is pushed through the shadow camera's preview callback, and
 * the scanner's result is handed back to the main activity. `company` reports the shown company
 * name, which must change to the scanned voucher's.
 */
package com.quanenor.terminal.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quanenor.terminal.R;
import com.quanenor.terminal.TerminalRun;
import com.quanenor.terminal.activity.VoucherScannerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import payments.PaymentsServer;

/** Scanning a voucher's QR code (request 2) verifies it, against the stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class VoucherScanTest {

    private TerminalRun run;
    private PaymentsServer payments;

    @After
    public void stop() {
        if (run != null) run.stop();
        if (payments != null) payments.stop();
    }

    /** A camera preview frame (NV21) showing the text as a QR code. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // Encoded as a height-by-height square so it fits the frame's rows; the loop draws it only
        // where x falls inside the matrix.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        // NV21 is a full luminance plane of width*height bytes followed by interleaved chroma at a
        // quarter of the resolution. A 640 by 480 frame, for example, needs 307200 + 153600 =
        // 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 makes the chroma neutral; the luminance bytes are all overwritten below.
        Arrays.fill(nv21, (byte) 128);
        // Only the luminance plane is drawn: dark modules become 0 and everything else 255, so
        // columns right of the code stay white.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                nv21[y * width + x] = x < qr.getWidth() && qr.get(x, y) ? 0 : (byte) 255;
        return nv21;
    }

    @Test
    public void aScannedVoucherQrCodeIsVerified() throws Exception {
        run = PaymentRuns.run();
        payments = PaymentRuns.startPayments(run);
        PaymentRuns.signIn(run);
        FragmentManager fm = run.main.getSupportFragmentManager();

        // order 5002 carries a voucher's QR code: the payment screen verifies that voucher by it
        PaymentRuns.takeOrder(run, 5002);
        run.main.showPaymentButtonsFragment();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentButtonsFrag") != null, 5000));
        PaymentRuns.screen(fm, "PaymentButtonsFrag").findViewById(R.id.fragment_payment_buttons_use_received_data).performClick();
        assertTrue(run.waitFor(() -> company(fm).equals("Beta Consulting"), 10000));

        run.main.showPaymentButtonsFragment();
        assertTrue(run.waitFor(() -> PaymentRuns.screen(fm, "PaymentButtonsFrag") != null, 5000));
        PaymentRuns.screen(fm, "PaymentButtonsFrag").findViewById(R.id.fragment_payment_buttons_scan).performClick();
        // Takes the activity the scan button started for result from the main activity's shadow;
        // its request code must be 2.
        ShadowActivity.IntentForResult started = shadowOf(run.main).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);

        // the camera sees the voucher's QR code (a voucher QR carries {"type":"voucher","id":"<16 digits>"})
        VoucherScannerActivity scanner = Robolectric.buildActivity(VoucherScannerActivity.class, started.intent).setup().get();
        // Idling after the click lets the scan start before the camera field is read.
        scanner.findViewById(R.id.activity_configuration_scanner_scan).performClick();
        run.idle();
        // The camera is a private field of the scanner, reached by reflection.
        java.lang.reflect.Field f = VoucherScannerActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scanner);
        // The frame is built at the camera's own preview size so its buffer matches what the
        // preview callback reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame("{\"type\":\"voucher\",\"id\":\"1000000000012345\"}", size.width, size.height));
        run.idle();
        // A decoded frame must finish the scanner.
        assertTrue(scanner.isFinishing());
        // The scanner was built on its own, so its result code and intent are handed to the main
        // activity by hand against the original intent.
        shadowOf(run.main).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        // The company shown must switch from the order's voucher to the scanned one.
        assertTrue(run.waitFor(() -> company(fm).equals("Acme Logistics"), 10000));
    }

    /**
     * Returns "" when no payment screen is shown, so the wait lambdas can call `equals` without a
     * null check.
     */
    private static String company(FragmentManager fm) {
        return PaymentRuns.screen(fm, "PaymentFrag") == null ? ""
                : ((TextView) PaymentRuns.screen(fm, "PaymentFrag").findViewById(R.id.activity_payment_company)).getText().toString();
    }
}
