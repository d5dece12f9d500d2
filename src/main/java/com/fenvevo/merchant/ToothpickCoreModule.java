/*
 * Configures the core dependency bindings that CoreState installs into its scope, capturing the
 * application context passed in. Context, the system LocationManager and ImageLoader are bound to
 * existing objects; OkHttpClient, ReaderLibManager, rpcManager and UserModel come from provider
 * instances; controllers and library managers bind to their own classes. Bindings marked
 * singletonInScope or providesSingletonInScope yield one shared object per scope, while the rest
 * are built or provided again on each injection.
 */
package com.fenvevo.merchant;

import android.content.Context;
import android.location.LocationManager;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.SSLPinningOkHttpClientFactory;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController;
import com.fenvevo.merchant.controllers.PinPlusSetupController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.location.LocationManagerImpl;

import com.nostra13.universalimageloader.core.ImageLoader;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.inject.Provider;

import toothpick.config.Module;

public class ToothpickCoreModule extends Module {

    private LocationManager getLocationManager(Context ctx) {
        return (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    ToothpickCoreModule(final Context context) {
        // Bound to the context handed in by CoreState, which is the application context.
        bind(Context.class).toInstance(context);

        // The provider returns null when the factory throws GeneralSecurityException or
        // IOException. Anything injected with OkHttpClient then receives null.
        bind(OkHttpClient.class).toProviderInstance(new Provider<OkHttpClient>() {
            @Override
            public OkHttpClient get() {
                // providesSingletonInScope below makes the scope reuse this provider's result
                // instead of calling the pinning factory for each injection.
                OkHttpClient client = null;

                try {
                    client = SSLPinningOkHttpClientFactory.get(context);
                } catch (GeneralSecurityException gse) {
                    gse.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

                return client;
            }
        }).providesSingletonInScope();

        // The system service is fetched once when the module is built; the app's own
        // LocationManager interface is a separate type, bound to a shared LocationManagerImpl.
        LocationManager locationManager = getLocationManager(context);
        bind(LocationManager.class).toInstance(locationManager);
        bind(com.fenvevo.merchant.location.LocationManager.class).to(LocationManagerImpl.class).singletonInScope();
        // Resolves to ImageLoader.getInstance(), the same object that CoreState.initialiseImageLoader configures.
        bind(ImageLoader.class).toProviderInstance(new Provider<ImageLoader>() {
            @Override
            public ImageLoader get() {
                return ImageLoader.getInstance();
            }
        }).providesSingletonInScope();
        // Binding a class to itself with singletonInScope gives one instance per scope, created by
        // Toothpick on first request.
        bind(EmvCardReaderController.class).to(EmvCardReaderController.class).singletonInScope();
        bind(rpcManager.class).toProviderInstance(new Provider<rpcManager>() {
            @Override
            public rpcManager get() {
                return null;
            }
        });

        // Without a scope modifier this provider runs on every injection; whether callers share
        // one object depends on ReaderLibManager.getInstance.
        bind(ReaderLibManager.class).toProviderInstance(new Provider<ReaderLibManager>() {
            @Override
            public ReaderLibManager get() {
                return ReaderLibManager.getInstance(context);
            }
        });
        // Built once per scope on first request, taking rpcManager.Instance() at that moment, so
        // rpcManager must be set up before UserModel is first injected or CoreState.getReaderType
        // is first called.
        bind(UserModel.class).toProviderInstance(new Provider<UserModel>() {
            @Override
            public UserModel get() {
                return new UserModel(rpcManager.Instance());
            }
        }).providesSingletonInScope();

        // These four controllers have no scope modifier, so each injection gets a new instance,
        // unlike the library managers below.
        bind(PinPlusSetupController.class).to(PinPlusSetupController.class);
        bind(PinPlusFirmwareUpdateController.class).to(PinPlusFirmwareUpdateController.class);
        bind(SpeedNegotiationController.class).to(SpeedNegotiationController.class);
        bind(DatecsFirmwareUpdateController.class).to(DatecsFirmwareUpdateController.class);
        bind(AdyenLibManager.class).to(AdyenLibManager.class).singletonInScope();
        bind(ReaderQualityIndicatorEventHandler.class).to(ReaderQualityIndicatorEventHandler.class).singletonInScope();
        bind(StoneLibManager.class).to(StoneLibManager.class).singletonInScope();
    }


}
