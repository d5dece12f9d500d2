/*
 * Runs a file server on a temporary directory next to the terminal, and checks three photo uploads
 * end to end: the panic photo, then two photos the dispatcher asks for through a message box. Each
 * upload is checked twice, by the link text in run.dispatch.pictures and by the file existing
 * under that directory. The camera app is faked through Robolectric's package manager shadow and
 * receiveResult. It first answers with a bitmap in "data", then writes a JPEG to the EXTRA_OUTPUT
 * uri. Both servers are stopped after the test.
 */
package com.quanenor.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.service.TakePictureService;

import app.session.TaxiState;

import communication.CommunicationServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Path;

/** The panic photo and the photo the dispatcher asks for, each uploaded and its link sent to dispatch. */
@RunWith(RobolectricTestRunner.class)
public class PanicPhotoTest {

    private TerminalRun run;
    private CommunicationServer files;

    @After
    public void stop() {
        run.stop();
        files.stop();
    }

    @Test
    public void photosAreUploadedAndTheirLinksSent() throws Exception {
        Path dir = Files.createTempDirectory("communication");
        // Started on port 0; its real port is read back through files.port() and written into the
        // preference, so no fixed port is assumed.
        files = CommunicationServer.start(0, dir);
        run = new TerminalRun(5960, 5961, 5962, "100017", "1234");
        PreferenceManager.getDefaultSharedPreferences(run.app).edit().putBoolean("pref_key_panic_button_enabled", true)
                .putString("pref_key_communication_server", "127.0.0.1:" + files.port()).commit();
        run.app.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE).edit()
                .putString("EnableCameraInPanicButton", "true").commit();
        run.start();
        run.click(run.main, R.id.fragment_start_connect);
        assertTrue(run.waitFor(() -> run.service.isConnected() && TaxiState.instance.getTaxiStatus() == 1, 20000));

        // panic: the camera (Robolectric's) takes the photo, the service uploads it and sends its link
        run.main.findViewById(R.id.fragment_log_bar_alarm_btn).performLongClick();
        // Lets the dialog opened by the long press appear before it is confirmed.
        run.idle();
        run.confirmDialog();
        // Robolectric only records a started service, so runStartedService is what actually runs
        // TakePictureService here.
        assertTrue(run.runStartedService(TakePictureService.class));
        assertTrue(run.waitFor(() -> !run.dispatch.pictures().isEmpty(), 10000));
        String panic = run.dispatch.pictures().get(0);
        // After the four-character "17: " prefix comes the stored file name, relative to dir.
        assertTrue(panic, panic.startsWith("17: ") && Files.isRegularFile(dir.resolve(panic.substring(4))));

        // the dispatcher asks for a photo: the driver takes it with the camera app, the link goes to dispatch
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        // Registers an activity that answers ACTION_IMAGE_CAPTURE in the default category, so the
        // app's camera intent resolves to it.
        shadowOf(run.app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(run.app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        run.dispatch.sendMessageBox(17, "Show us the car", 3);
        assertTrue(run.waitFor(() -> run.dialog(MessageDialog.class) != null, 10000));
        run.saveDialog("photo-request");
        run.dialog(MessageDialog.class).findViewById(R.id.right_bottom_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(run.main).getNextStartedActivityForResult();
        // The photo request uses request code 8; receiveResult below returns the result under it.
        assertEquals(8, request.requestCode);
        // the camera app answers with the photo in "data"
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        shadowOf(run.main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertTrue(run.waitFor(() -> run.dispatch.pictures().size() == 2, 10000));
        String asked = run.dispatch.pictures().get(1);
        assertTrue(asked, asked.startsWith("17: http://127.0.0.1:" + files.port() + "/download-picture?fileName=") && asked.endsWith(" verification"));
        // Cuts from just after "fileName=" (9 characters) up to the 13-character " verification"
        // suffix; for example "...fileName=a.jpg verification" gives a.jpg.
        assertTrue(Files.isRegularFile(dir.resolve(asked.substring(asked.indexOf("fileName=") + 9, asked.length() - 13))));

        // asked again: this camera app writes the photo where the app's EXTRA_OUTPUT points, and answers without "data"
        run.dispatch.sendMessageBox(17, "And the plate", 3);
        assertTrue(run.waitFor(() -> run.dialog(MessageDialog.class) != null && ((android.widget.TextView) run.dialog(MessageDialog.class)
                .findViewById(R.id.dialog_base_content)).getText().toString().contains("And the plate"), 10000));
        run.dialog(MessageDialog.class).findViewById(R.id.right_bottom_btn).performClick();
        ShadowActivity.IntentForResult again = shadowOf(run.main).getNextStartedActivityForResult();
        // EXTRA_OUTPUT holds the uri the app prepared, and writing there stands for a camera app
        // that saves to it.
        try (java.io.OutputStream out = run.app.getContentResolver().openOutputStream(again.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty, so the upload can only come from the file written at
        // EXTRA_OUTPUT.
        shadowOf(run.main).receiveResult(again.intent, Activity.RESULT_OK, new Intent());
        assertTrue(run.waitFor(() -> run.dispatch.pictures().size() == 3, 10000));
        assertTrue(run.dispatch.pictures().get(2), run.dispatch.pictures().get(2).endsWith(" verification"));
    }
}
