/*
 * Builds and holds process-wide application state. init(context) runs the constructor, which
 * publishes itself as the singleton, opens a Toothpick scope from the core and app modules,
 * configures the image loader and picks an image folder. It then creates an Otto bus it subscribes
 * to, creates the checkout and payment controllers, registers configuration and memory callbacks,
 * and finally derives its URLs from the production environment. The static helpers all go through
 * Instance(), reading the selected reader type from the scoped UserModel and connection flags from
 * PreferencesManager, so they work only after init has run.
 */
package com.fenvevo.merchant;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.adyen.library.exceptions.AlreadyRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.fenvevo.android.logging.LogConfig;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.Reporting.HockeyUtil;
import com.fenvevo.merchant.controllers.CheckoutFlowController;
import com.fenvevo.merchant.controllers.PaymentController;
import com.fenvevo.merchant.helpers.VatRateHelper;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.util.EnvironmentUtil;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;

import toothpick.Scope;
import toothpick.Toothpick;

/**
 * This class should simply initialise whatever components need initialising, and keep global
 * application state.
 */
public class CoreState {
    /**
     * This class immutably describes an environment which the application can move to.
     */
    public static final class Environment {
        /**
         * All four values are fixed at construction; setUrls appends 'api/0.1/' and
         * 'reset_password' directly onto the API and dashboard URLs, so those need a trailing '/'
         * to form valid paths.
         */
        private final String mName;
        private final String mApiUrl;
        private final String mEmvUrl;
        private final String mDashboardUrl;

        public Environment(String name, String apiUrl, String emvUrl, String dashboardUrl) {
            this.mName = name;
            this.mApiUrl = apiUrl;
            this.mEmvUrl = emvUrl;
            this.mDashboardUrl = dashboardUrl;
        }

        /**
         * Returns the API URL of the environment.
         */
        public final String getApiUrl() {
            return mApiUrl;
        }

        /**
         * Returns the website URL of the environment.
         */
        public final String getDashboardUrl() {
            return mDashboardUrl;
        }

        /**
         * Returns the URL of the EMV environment.
         */
        public final String getEmvUrl() {
            return mEmvUrl;
        }

        /**
         * Returns the name of the environment.
         */
        public final String getName() {
            return mName;
        }
    }

    /**
     * Returned unchanged by getStaticUrl as the base for static content such as images.
     */
    private static final String STATIC_URL = "https://static.example/";

    private Context mContext;

    /**
     * These URL fields are filled only by setUrls at the end of the constructor, so they read as
     * null to any code that runs earlier in construction.
     */
    private String mApiBaseUrl;
    private String mApiTriangleUrl;
    private String mApiDashboardUrl;
    private String mApiTransactionGatewayUrl;
    private String mResetPasswordUrl;

    private PaymentController mPaymentController;

    private CheckoutFlowController mCheckoutFlowController;

    /**
     * Assigned at the start of every constructor run, so a second init replaces the first
     * instance; Instance() returns null before any init.
     */
    private static CoreState sInstance;

    /**
     * Set true by onTrimMemory at TRIM_MEMORY_UI_HIDDEN; only setAppInBackground sets it back to
     * false.
     */
    private boolean mAppInBackground;

    /**
     * Static and recreated on each construction, so getBus returns the bus of the latest instance.
     */
    private static Bus bus;

    /**
     * Absolute folder chosen in the constructor; after construction it ends with File.separator,
     * so callers can append a file name directly.
     */
    private static String sImagePathDirectory;

    private final Scope mScope;

    private String mEnvironmentName;

    /**
     * Created lazily on the first getUserPreferences call; every read in this class goes through
     * that method.
     */
    private PreferencesManager mUserPreferences = null;

    /**
     * Returns null until init has run, and the static accessors below dereference it without a
     * check.
     */
    public static CoreState Instance() {
        return sInstance;
    }

    /**
     * Reset the selected card terminal settings.
     */
    public static void clearCardTerminalSettings() {
        // Clears the GMX address and connection mode and the Air address; the Air connection mode
        // and the reader-model flags are left unchanged.
        Instance().getUserPreferences().setPinPlusGmxBtSmartAddress(null);
        Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.NOT_SET);
        Instance().getUserPreferences().setPinPlusAirBtSmartAddress(null);
    }

    /**
     * sInstance is assigned before anything else so that any code reached during construction that
     * calls Instance() gets this object instead of null.
     */
    public CoreState(Context context) {
        //set instance early, before initialization completes
        sInstance = this;
        LogConfig.setLogLevel("WARN");

        // Only the application context is stored, so the singleton does not hold on to the
        // component that passed it in; the modules built next receive this same context.
        mContext = context.getApplicationContext();
        mContext.getPackageName();

        getClass().getPackage().getName();

        // Must follow the context assignment because getGraphModules passes mContext into
        // ToothpickCoreModule.
        mScope = createGraph();
        mScope.toString();

        //initialise image loader
        initialiseImageLoader(mContext);

        // Prefers the external files folder when external storage is mounted, else the cache
        // folder; if that throws (for example a null external folder failing in getAbsolutePath)
        // it retries the cache folder, and as a last resort uses the bare package name as a
        // relative path.
        try {
            File imageDirectory = null;

            if (isSdPresent()) {
                imageDirectory = mContext.getExternalFilesDir(null);
            } else {
                imageDirectory = mContext.getCacheDir();
            }
            sImagePathDirectory = imageDirectory.getAbsolutePath();
        } catch (Exception e) {
            try {
                sImagePathDirectory = mContext.getCacheDir().getAbsolutePath();
            } catch (Exception e1) {
                sImagePathDirectory = mContext.getPackageName();
            }
        }

        // Registering this object subscribes logEvent and onReaderLibLogEvent to events posted on
        // the new bus.
        bus = new Bus();
        bus.register(this);
        // Added after the fallback chain so that whichever folder was chosen, getImagesFolder
        // returns it with a trailing separator.
        sImagePathDirectory += File.separator;

        new StringBuilder("sImagePathDirectory: ").append(sImagePathDirectory);

        sumUpInitialize();

        // Runs once now and again from onConfigurationChanged, so the VAT and time helpers pick up
        // locale changes.
        updateLocales();
        createControllers();


        new StringBuilder("     hockeyUpdates: ").append(isHockeyUpdates());
        new StringBuilder("hockeyCrashReports: ").append(isHockeyCrashReports());

        // The Adyen library is registered only when the stored preference marks an Adyen merchant;
        // a repeat registration, such as from a second init, raises AlreadyRegisteredException,
        // which is printed and ignored.
        boolean isAdyenReader = getUserPreferences().isAdyenMerchant();

        if (isAdyenReader) {
            try {
                LibraryReal.registerLib(mContext, "AdyenClient");
            } catch (AlreadyRegisteredException e) {
                e.printStackTrace();
            }
        }

        initComponentCallback();

        // Runs last, so the URL getters and getCurrentEnvironmentName return null during the steps
        // above.
        setUrls(EnvironmentUtil.getEnvironment("production"));
    }


    private void createControllers() {
        mCheckoutFlowController = new CheckoutFlowController();
        mPaymentController = new PaymentController();
    }

    public static String getApiBaseUrl() {
        return Instance().mApiBaseUrl;
    }

    public static String getApiTransactionGatewayUrl() {
        return Instance().mApiTransactionGatewayUrl;
    }

    public static String getApiTriangleUrl() {
        return Instance().mApiTriangleUrl;
    }

    public static Bus getBus() {
        return bus;
    }

    /**
     * Returns null with no reader selected, the stored GMX or Air mode for PinPlus readers, CABLE
     * for CHIPSIG, and throws IllegalStateException for any other type, such as MIURA_ADYEN_READER
     * or PAX_STONE_READER.
     */
    public static ConnectionMode getConnectionMode() {
        ReaderType readerType = getReaderType();
        if (readerType == null) {
            return null;
        }

        switch (readerType) {
            case PINPLUS_GMX:
                return CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode();
            case PINPLUS_AIR:
                return CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode();
            case CHIPSIG:
                return ConnectionMode.CABLE;
            default:
                throw new IllegalStateException("Unknown reader type " + readerType);
        }
    }

    public static String getCurrentEnvironmentName() {
        return Instance().mEnvironmentName;
    }

    public static String getImagesFolder() {
        return sImagePathDirectory;
    }

    /**
     * Resolves UserModel from the scope, where it is bound as a singleton, so every caller sees
     * the same selection; callers here treat null as no reader selected.
     */
    public static ReaderType getReaderType() {
        return CoreState.Instance().get(UserModel.class).getSelectedReaderType();
    }

    public static String getResetPasswordUrl() {
        return Instance().mResetPasswordUrl;
    }

    public static void  init(Context context) {
        new CoreState(context);
    }

    private void initComponentCallback() {
        final Context context = mContext;

        // The callback stays registered with the application context, and each construction
        // registers one more.
        context.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // Goes through Instance(), so locales are refreshed on whichever CoreState is
                // current, not necessarily the one that registered this callback.
                Instance().updateLocales();
            }

            @Override
            public void onLowMemory() {
            }

            @Override
            public void onTrimMemory(int level) {
                // Only TRIM_MEMORY_UI_HIDDEN, sent when the app's UI stops being visible, marks
                // the app as backgrounded; other trim levels change nothing.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    mAppInBackground = true;
                }
            }
        });
    }

    private static void initialiseImageLoader(Context context) {
        final ImageLoader instance = ImageLoader.getInstance();

        // ImageLoader is a process-wide singleton, so an earlier configuration wins and later
        // calls return here without touching it.
        if (instance.isInited()) {
            return;
        }

        // Images are cached both in memory and on disk, and these options become the default for
        // display requests that pass none of their own.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        final DisplayImageOptions options = optionsBuilder.build();

        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
        configBuilder.defaultDisplayImageOptions(options);
        final ImageLoaderConfiguration config = configBuilder.build();

        instance.init(config);
    }

    public static boolean areEnvironmentChangesAllowed() { return false; }

    /**
     * With the flavour fixed at 'sdkProd', isSDK is true, so this returns false.
     */
    public static boolean isApp() { return isSDK() == false; }

    public static boolean isBluetoothReaderSelected() {
        // True for PinPlus Air, for PinPlus GMX in BLUETOOTH_SMART mode, or for the Miura reader.
        return isPinPlusBluetoothReaderSelected() || isMiuraSelected();
    }

    public static boolean isChipSigReaderSelected() {
        return ReaderType.CHIPSIG.equals(getReaderType());
    }

    public static boolean isHockeyCrashReports() { return false; }

    public static boolean isHockeyUpdates() { return false; }

    public static boolean isMiuraReaderSelected() {
        ReaderType miuraReaderType = getReaderType();
        if (miuraReaderType == null) {
            return false;
        }
        return miuraReaderType == ReaderType.MIURA_ADYEN_READER;
    }

    public static boolean isMiuraSelected() {
        return ReaderType.MIURA_ADYEN_READER.equals(getReaderType());
    }

    /**
     * The PinLite preference counts only while the GMX is the selected reader; for any other type
     * the stored flag is ignored.
     */
    public static boolean isPinLite() {
        if (getReaderType() != ReaderType.PINPLUS_GMX) return false;
        return Instance().getUserPreferences().getPinPlusIsPinLiteReader();
    }

    public static boolean isPinPlusAirSelected() {
        return ReaderType.PINPLUS_AIR.equals(getReaderType());
    }

    public static boolean isPinPlusBluetoothReaderSelected() {
        // Air counts whatever its stored connection mode; GMX counts only in BLUETOOTH_SMART mode.
        return isPinPlusSelected() && (isPinPlusAirSelected() || isPinPlusGMXBtSmartSelected());
    }

    public static boolean isPinPlusGMXBtSmartSelected() {
        return isPinPlusGMXSelected() && Instance().getUserPreferences().getPinPlusGmxConnectionMode() == ConnectionMode.BLUETOOTH_SMART;
    }

    public static boolean isPinPlusGMXManchesterSelected() {
        // Needs the GMX in CABLE mode and the Manchester preference both set.
        return isPinPlusGmxAudioSelected() && Instance().getUserPreferences().getPinPlusUsesManchesterLib();
    }

    public static boolean isPinPlusGMXSelected() {
        return ReaderType.PINPLUS_GMX.equals(getReaderType());
    }

    public static boolean isPinPlusGmxAudioSelected() {
        return isPinPlusGMXSelected() && Instance().getUserPreferences().getPinPlusGmxConnectionMode() == ConnectionMode.CABLE;
    }

    public static boolean isPinPlusSelected() {
        ReaderType readerType = getReaderType();
        if (readerType == null) {
            return false;
        }
        switch (readerType) {
            case PINPLUS_GMX:
            case PINPLUS_AIR:
                return true;
            default:
                return false;
        }
    }

    public static boolean isPrintingEnabled() { return true; }

    public static boolean isProxyMode() { return false; }

    /**
     * 'sdkProd' contains 'sdk' ignoring case, so this returns true.
     */
    public static boolean isSDK() {
        String flavour = "sdkProd";

        return StringUtils.containsIgnoreCase(flavour, "sdk");
    }

    public static boolean isSdPresent() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    public static boolean isSdkApp() {
        String flavour = "sdkProd";

        // 'sdkProd' does not contain 'sdkapp', so this returns false.
        return StringUtils.containsIgnoreCase(flavour, "sdkapp");
    }

    public static boolean isStoneReaderSelected() {
        ReaderType stoneReaderType = getReaderType();
        if (stoneReaderType == null) {
            return false;
        }
        return stoneReaderType == ReaderType.PAX_STONE_READER;
    }


    /**
     * For Air the answer comes from its connection mode; for GMX it comes from either of two
     * reader-model flags, regardless of the GMX connection mode; any other type gives false.
     */
    public static boolean isWakeUpPinPlusBtSmartReader() {
        if (getReaderType() == ReaderType.PINPLUS_AIR) {
            return Instance().getUserPreferences().getPinPlusAirConnectionMode() == ConnectionMode.BLUETOOTH_SMART;
        } else if (getReaderType() == ReaderType.PINPLUS_GMX) {
            return Instance().getUserPreferences().getPinPlusIsWubleReader() || Instance().getUserPreferences().getPinPlusIsPinCSRReader();
        }
        return false;
    }

    public static void logout() {
        Utils.logout();
        Instance().getUserPreferences().setUserName(null);
    }


    /**
     * Derives every URL from one Environment: with an API URL ending in '/', the base becomes that
     * URL plus 'api/0.1/', the triangle URL is the API URL itself, the gateway URL is the EMV URL,
     * and the reset-password URL is the dashboard URL plus 'reset_password'.
     */
    private void setUrls(Environment environment) {
        String.format("Using environment: %s", environment);
        String env = environment.getApiUrl();
        String emv = environment.getEmvUrl();
        String dashboard = environment.getDashboardUrl();

        mEnvironmentName = environment.getName();
        mApiBaseUrl = env + "api/0.1/";
        mApiTriangleUrl = env;
        mApiTransactionGatewayUrl = emv;
        mResetPasswordUrl = dashboard + "reset_password";
        mApiDashboardUrl = dashboard;
    }

    private void sumUpInitialize() {
        OSUtils.initialize();
    }

    /**
     * Creates the toothpick scope structure
     */
    protected Scope createGraph() {
        // The scope is keyed by this instance, so each CoreState opens its own scope with both
        // modules installed.
        final Scope scope = Toothpick.openScope(this);

        scope.installModules(getGraphModules());

        return scope;
    }

    /**
     * Delegates to the scope, so binding rules such as singletonInScope in the modules decide
     * whether the same object comes back.
     */
    public <T> T get(Class<T> cls) {
        return mScope.getInstance(cls);
    }

    /**
     * Falls back to 'live' when nothing was saved under the key that setAdyenEnvironment writes.
     */
    public String getAdyenEnvironment() {
        String apiName = getUserPreferences().getString("adyen_environment_name", null);
        if (apiName == null) {
            apiName = "live";
        }
        return apiName;
    }

    public String getApiDashboardUrl() {
        return mApiDashboardUrl;
    }

    /**
     * Returns the shared checkout flow controller instance
     *
     * @see CheckoutFlowController
     */
    public CheckoutFlowController getCheckoutFlowController() {
        return mCheckoutFlowController;
    }

    public Context getContext() {
        return mContext;
    }

    public Scope getGraph() {
        return mScope;
    }

    protected toothpick.config.Module[] getGraphModules() {
        return new toothpick.config.Module[]{
                new ToothpickCoreModule(mContext),
                new ToothpickAppModule()
        };
    }

    /**
     * Every occurrence of the first literal in the package name is replaced; with includeVersion,
     * a package 'p' at version code 42 yields 'p (42)'.
     */
    public String getId(boolean includeVersion) {
        final String name = mContext.getPackageName().replace("kaching", "sumup");

        if (includeVersion) {
            return name + " (" + getVersionCode() + ")";
        } else {
            return name;
        }
    }

    /**
     * Returns the static content base url (images etc.)
     */
    public String getStaticUrl() {
        return STATIC_URL;
    }


    /**
     * Returns the shared payment controller instance
     *
     * @see com.fenvevo.merchant.controllers.PaymentController
     */
    public PaymentController getPaymentController() {
        return mPaymentController;
    }

    /**
     * Falls back to 'production' when nothing was saved under the key that setStoneEnvironment
     * writes.
     */
    public String getStoneEnvironment() {
        String environment = getUserPreferences().getString("stone_environment_name", null);
        if (environment == null) {
            environment = "production";
        }
        return environment;
    }

    public PreferencesManager getUserPreferences() {
        if (mUserPreferences == null) {
            mUserPreferences  =  new PreferencesManager();
        }
        return mUserPreferences;
    }

    /**
     * Returns Integer.MAX_VALUE when the package lookup fails, so a failed lookup never compares
     * lower than a real version code.
     */
    public int getVersionCode() {
        int v = Integer.MAX_VALUE;
        try {
            v = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return v;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public String getVersionText() {
        String result = "";

        try {
            result = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return result;
    }

    /**
     * Fills the object's injected members from this instance's scope.
     */
    public void inject(Object object) {
        Toothpick.inject(object, mScope);
    }

    public boolean isAppInBackground() {
        return mAppInBackground;
    }

    public boolean isDhlApp() {
        return false;
    }

    /**
     * Prefix match, so any environment name beginning with 'production' counts.
     */
    public boolean isProductionEnvironment() {
        return getCurrentEnvironmentName().startsWith("production");
    }

    /**
     * Subscribed to Object, so Otto hands every event posted on the bus to this method, including
     * each BackendLogEvent that onReaderLibLogEvent also receives.
     */
    @Subscribe
    public void logEvent(Object event) {
        String message = event.getClass().getSimpleName();
        message = String.format("%s event posted", message + ", details: " + event);
    }


    @Subscribe
    public void onReaderLibLogEvent(BackendLogEvent backendLogEvent) {
        new StringBuilder("onReaderLibLogEvent()").append(backendLogEvent);
        // Each reader-library log event becomes an rpcActionLog carrying only its message, posted
        // through the rpcManager singleton.
        rpcManager.Instance().postAction(new rpcActionLog(backendLogEvent.getMessage()));
    }

    public void setAdyenEnvironment(String apiName) {
        getUserPreferences().setKV("adyen_environment_name", apiName);
    }

    public void setAppInBackground(boolean appInBackground) {
        mAppInBackground = appInBackground;
    }

    /**
     * Always throws, matching areEnvironmentChangesAllowed returning false; the environment is set
     * only in the constructor.
     */
    public void setEnvironment(Environment environment) {
        throw new IllegalStateException("Environment changes not allowed");
    }

    public void setStoneEnvironment(String environmentName) {
        getUserPreferences().setKV("stone_environment_name", environmentName);
    }


    public void showHockeyAppUpdateNofiticationIfApplicable(Activity activity) {
        HockeyUtil.showHockeyAppUpdateNofiticationIfApplicable(activity);
    }

    /**
     * Called at startup and on every configuration change.
     */
    public void updateLocales() {
        VatRateHelper.configChanged();
        TimeUtils.configChanged();
    }
}
