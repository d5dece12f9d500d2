package com.quanenor.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.quanenor.terminal.activity.MainActivity;
import com.quanenor.terminal.activity.StartActivity;
import com.quanenor.terminal.service.ConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;
import driver.DriverServer;
import geo.GeoServer;

import app.media.SpeechEngine;
import app.task.ActionQueue;

/**
 * Runs the app as a driver would under Robolectric, the app's host here: the stand-in servers on
 * loopback, the settings that point at them, the launcher activity from the manifest, then the
 * main screen. Robolectric records started services and activities instead of starting them, so
 * this class starts what the app asked for.
 */
public class TerminalRun {

    public final DispatchServer dispatch;
    public final DriverServer drivers;
    public final Application app = RuntimeEnvironment.getApplication();
    public ConnectionService service;
    public MainActivity main;
    private ServiceController<ConnectionService> serviceController;
    private int shot;

    public TerminalRun(int dispatchPort, int wsPort, int driverPort, String licence, String pin) throws Exception {
        dispatch = DispatchServer.start(dispatchPort, wsPort, Paths.get("stubs/dispatch/data.txt"));
        drivers = DriverServer.start(driverPort, Paths.get("stubs/dispatch/data.txt"));
        drivers.dispatchAt(dispatch.port(), dispatch.wsPort());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_server_ip", "127.0.0.1")
                .putString("pref_key_server_ip_backup", "127.0.0.1")
                .putString("pref_key_port_number", Integer.toString(dispatch.port()))
                .putString("pref_key_licence", licence)
                .putString("pref_key_pin", pin)
                .putString("pref_key_driver_service_address", "http://127.0.0.1:" + drivers.port())
                .commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS);
    }

    /** The launcher activity until it opens the main screen. */
    public void start() throws Exception {
        hostService();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        idle();
        save(start.get(), "start");
        if (dialogShowing()) {
            // the location warning: OK opens the app's settings, and the driver comes back
            saveDialog("location-warning");
            confirmDialog();
            start.pause().resume();
        }
        Intent next = null;
        long end = System.currentTimeMillis() + 20000;
        while (next == null && System.currentTimeMillis() < end) {
            startRequestedService();
            idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) next = shadowOf(start.get()).getNextStartedActivity();
            if (next != null && (next.getComponent() == null || !MainActivity.class.getName().equals(next.getComponent().getClassName()))) next = null;
        }
        if (next == null) throw new IllegalStateException("the launcher did not open the main screen");
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        save(main, "main");
    }

    /**
     * Hosts ConnectionService: Robolectric neither creates a bound service nor runs a started one,
     * so the service is created here before anything binds, and gets onStartCommand when the app
     * starts it.
     */
    private void hostService() {
        Intent intent = new Intent(app, ConnectionService.class);
        serviceController = Robolectric.buildService(ConnectionService.class, intent).create();
        service = serviceController.get();
        ComponentName name = new ComponentName(app, ConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
    }

    private void startRequestedService() {
        if (shadowOf(app).getNextStartedService() != null) {
            serviceController.startCommand(0, 1);
        }
    }

    public boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Presses the right-hand (positive) button of the dialog on top. */
    public void confirmDialog() throws InterruptedException {
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        idle();
    }

    public void saveDialog(String name) throws Exception {
        save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
    }

    /** Lets the main looper run for 20 ms of its clock and of real time, so delayed posts come due. */
    public void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    public void click(Activity activity, int id) throws InterruptedException {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Saves what the screen shows as target/screens/NN-name.png. */
    public void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    private void save(View root, String name) throws Exception {
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shot, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void stop() {
        if (service != null) service.disconnect();
        dispatch.stop();
        drivers.stop();
    }

    private android.speech.tts.TextToSpeech answeredSpeech;

    /** A speech engine on the device (Robolectric's TextToSpeech stands in), with the app's language. */
    public void installSpeechEngine() {
        android.content.pm.ResolveInfo engine = new android.content.pm.ResolveInfo();
        engine.serviceInfo = new android.content.pm.ServiceInfo();
        engine.serviceInfo.packageName = "com.example.tts";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.TTS_SERVICE"), engine);
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("pl"));
    }

    /**
     * Plays the speech engine's part: the TextToSpeech the app made last hears that its engine is
     * bound (Robolectric's TextToSpeech never calls back by itself). True once the app can speak.
     */
    public boolean answerSpeechEngine() throws InterruptedException {
        return waitFor(() -> {
            android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != answeredSpeech) {
                answeredSpeech = tts;
                shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
            }
            return SpeechEngine.getInstance().isSpeakable();
        }, 5000);
    }

    /**
     * Starts the geocoder and routing stand-in (stubs/geo) on this loopback port (0: a free one) and points the app's
     * settings at it: the provider for search and reverse geocoding, and the host of every provider and of the router.
     */
    public static GeoServer startGeo(Application app, int port, String provider) throws Exception {
        GeoServer geo = GeoServer.start(port, Paths.get("stubs/geo/data.txt"));
        String host = "http://127.0.0.1:" + geo.port();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_geocoder_type", provider)
                .putString("pref_key_reverse_geocoder_type", provider)
                .putString("pref_key_geocoder_host", host)
                .putString("pref_key_here_places_host", host)
                .putString("pref_key_here_reverse_geocoder_host", host)
                .putString("pref_key_google_geocoder_host", host)
                .putString("pref_key_mapzen_host", host)
                .putString("pref_key_routing_host", host)
                .commit();
        return geo;
    }

    /** A GPS fix at this point, as the location manager hands it to the app. */
    public void moveTo(double latitude, double longitude) throws InterruptedException {
        android.location.LocationManager manager = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // a fix before the app's tracking listens is lost
        waitFor(() -> !shadowOf(manager).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty(), 10000);
        shadowOf(manager).simulateLocation(fix);
        idle();
    }

    /**
     * Runs the activity the main screen last started for a result (Robolectric only records it) and hands its result
     * back to the main screen once it finishes. Returns the request code, or -1 when none was started.
     */
    public int runStartedForResult() throws InterruptedException {
        Activity other = openStartedForResult();
        return other == null ? -1 : answerStartedForResult(other);
    }

    private org.robolectric.shadows.ShadowActivity.IntentForResult started;

    /** Runs the activity the main screen last started for a result; null when none was started. */
    public Activity openStartedForResult() throws InterruptedException {
        started = shadowOf(main).getNextStartedActivityForResult();
        if (started == null) return null;
        Activity other = Robolectric.buildActivity(classOf(started.intent.getComponent().getClassName()), started.intent).setup().get();
        idle();
        return other;
    }

    /** Waits up to 60 s for the activity to finish and hands its result back to the main screen; the request code. */
    public int answerStartedForResult(Activity other) throws InterruptedException {
        if (!waitFor(other::isFinishing, 60000)) throw new AssertionError(other.getClass().getSimpleName() + " did not finish");
        shadowOf(main).receiveResult(started.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        idle();
        return started.requestCode;
    }

    /**
     * Starts the card reader vendor's back-end stand-in (stubs/cardbackend) on a free loopback port, points the SDK's
     * host setting at it and fills the app's SumUp settings with its test merchant.
     */
    public cardbackend.CardBackendServer startCardBackend() throws Exception {
        cardbackend.CardBackendServer backend = cardbackend.CardBackendServer.start(0, Paths.get("stubs/cardbackend/data.txt"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_card_reader_host", "http://127.0.0.1:" + backend.port())
                .putString("pref_key_sumup_login", "driver17@example.com")
                .putString("pref_key_sumup_password", "secret")
                .putString("pref_key_sumup_app_affiliate_key", "affiliate-17")
                .commit();
        return backend;
    }

    /**
     * Plugs the simulated PIN+ reader (stubs/cardbackend) into the audio jack, where the SDK's audio modem (the libpd
     * stand-in) finds it.
     */
    public void plugCardReader(org.puredata.core.PdBase.Line reader) {
        ((android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        Intent pd = new Intent(app, org.puredata.android.service.PdService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(pd, new ComponentName(app, org.puredata.android.service.PdService.class),
                new org.puredata.android.service.PdService().onBind(pd));
        org.puredata.core.PdBase.setLine(reader);
    }

    /**
     * Answers the SDK's login screen that the main screen opened (SumUpAPI.openLoginActivity): the test merchant's
     * email and this password, when it asks. Returns the request code.
     */
    public int logInToCardReader(String password) throws InterruptedException {
        Activity login = openStartedForResult();
        if (!login.isFinishing()) {
            ((android.widget.EditText) login.findViewById(R.id.login_email)).setText("driver17@example.com");
            ((android.widget.EditText) login.findViewById(R.id.login_password)).setText(password);
            login.findViewById(R.id.login_button).performClick();
        }
        return answerStartedForResult(login);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The latest showing dialog of this kind (another may have come on top, e.g. an order offer). */
    public <T extends Dialog> T dialog(Class<T> type) {
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) found = type.cast(d);
        return found;
    }

    /** Types digits on the number keyboard of the dialog on top and sends them. */
    public void typeNumber(String digits) throws InterruptedException {
        typeNumber(ShadowDialog.getLatestDialog().getWindow().getDecorView(), digits);
    }

    /** Clears what the number keyboard under this view holds, types the digits and sends them. */
    public void typeNumber(View keyboard, String digits) throws InterruptedException {
        int[] keys = {R.id.numeric_keyboard_button0, R.id.numeric_keyboard_button1, R.id.numeric_keyboard_button2,
                R.id.numeric_keyboard_button3, R.id.numeric_keyboard_button4, R.id.numeric_keyboard_button5,
                R.id.numeric_keyboard_button6, R.id.numeric_keyboard_button7, R.id.numeric_keyboard_button8,
                R.id.numeric_keyboard_button9};
        for (int k = 0; k < 10; k++) keyboard.findViewById(R.id.numeric_keyboard_backspace).performClick();
        for (char c : digits.toCharArray()) keyboard.findViewById(keys[c - '0']).performClick();
        keyboard.findViewById(R.id.numeric_keyboard_buttonSend).performClick();
        idle();
    }

    /** Installs the cash-register stand-in (stubs/cashregister) as the app that answers the cash-register intents. */
    public void installCashRegister() throws Exception {
        ComponentName component = new ComponentName(app, cashregister.CashRegisterActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        android.content.IntentFilter filter = new android.content.IntentFilter(cashregister.CashRegisterActivity.CREATE_RECEIPT);
        filter.addAction(cashregister.CashRegisterActivity.CHECK_IF_PAID);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Runs the app that the main screen's last request for a result resolves to (the cash-register stand-in)
     * and hands its answer back; false when there was no such request.
     */
    public boolean answerActivityRequest() throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
            if (request == null) return false;
        } while (request.intent.getComponent() != null);   // the app's own screens
        android.content.pm.ResolveInfo target = app.getPackageManager().resolveActivity(request.intent, 0);
        if (target == null) return false;
        Intent intent = new Intent(request.intent).setClassName(target.activityInfo.packageName, target.activityInfo.name);
        Activity other = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).create().get();
        shadowOf(main).receiveResult(request.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        idle();
        return true;
    }
    /**
     * Plays the speech engine's part at a pause: Robolectric's TextToSpeech reports each spoken text done, but never
     * ends a silent pause, so while the app's speech queue is still busy the pause is reported done.
     */
    public void endSilence() {
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && ActionQueue.getInstance().hasPending() && shadowOf(tts).getUtteranceProgressListener() != null)
            shadowOf(tts).getUtteranceProgressListener().onDone("utteranceId");
    }

    /** What the app's speech engine has spoken. */
    public java.util.List<String> spoken() {
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? java.util.Collections.emptyList() : shadowOf(tts).getSpokenTextList();
    }
    /** The driver switches to another app: the main screen pauses, as the system pauses it. */
    public void leaveApp() throws InterruptedException {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "performPause");
        idle();
    }

    /** The driver comes back to the app: the main screen and its fragments resume. */
    public void backToApp() throws InterruptedException {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "back"));
        idle();
    }

    /** Runs the next start of this service the app asked for (Robolectric only records it); false when there was none. */
    public boolean runStartedService(Class<? extends android.app.Service> type) throws InterruptedException {
        Intent next;
        do {
            next = shadowOf(app).getNextStartedService();
        } while (next != null && !type.getName().equals(next.getComponent().getClassName()));
        if (next == null) return false;
        Robolectric.buildService(type, next).create().startCommand(0, 1);
        idle();
        return true;
    }
}
