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

import d.d.a.b.d_2;

import h.w;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.inject.a;

import toothpick.j.b;

public class ToothpickCoreModule extends b {

    private LocationManager getLocationManager(Context ctx) {
        return (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * CoreState passes its application context, so the Context binding is the application context.
     */
    ToothpickCoreModule(final Context context) {
        bind(Context.class).n(context);

        // The provider returns null when the factory throws GeneralSecurityException or
        // IOException. Anything injected with w then receives null.
        bind(w.class).o(new a<w>() {
            @Override
            public w get() {
                w client = null;

                try {
                    client = SSLPinningOkHttpClientFactory.get(context);
                } catch (GeneralSecurityException gse) {
                    gse.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

                return client;
            }
        }).a();

        // The system service is looked up once, when the module is built, and bound as a fixed
        // instance.
        LocationManager locationManager = getLocationManager(context);
        bind(LocationManager.class).n(locationManager);
        bind(com.fenvevo.merchant.location.LocationManager.class).m(LocationManagerImpl.class).a();
        // Resolves to d_2.f(), the same object that CoreState.initialiseImageLoader configures.
        bind(d_2.class).o(new a<d_2>() {
            @Override
            public d_2 get() {
                return d_2.f();
            }
        }).a();
        bind(EmvCardReaderController.class).m(EmvCardReaderController.class).a();
        // An injected rpcManager is always null. The UserModel provider below obtains it through
        // rpcManager.Instance() instead.
        bind(rpcManager.class).o(new a<rpcManager>() {
            @Override
            public rpcManager get() {
                return null;
            }
        });

        // Each resolution calls ReaderLibManager.getInstance(context).
        bind(ReaderLibManager.class).o(new a<ReaderLibManager>() {
            @Override
            public ReaderLibManager get() {
                return ReaderLibManager.getInstance(context);
            }
        });
        bind(UserModel.class).o(new a<UserModel>() {
            @Override
            public UserModel get() {
                // rpcManager.Instance() must be usable before UserModel is first resolved.
                // CoreState.getReaderType() triggers that resolution.
                return new UserModel(rpcManager.Instance());
            }
        }).a();

        bind(PinPlusSetupController.class).m(PinPlusSetupController.class);
        bind(PinPlusFirmwareUpdateController.class).m(PinPlusFirmwareUpdateController.class);
        bind(SpeedNegotiationController.class).m(SpeedNegotiationController.class);
        bind(DatecsFirmwareUpdateController.class).m(DatecsFirmwareUpdateController.class);
        bind(AdyenLibManager.class).m(AdyenLibManager.class).a();
        bind(ReaderQualityIndicatorEventHandler.class).m(ReaderQualityIndicatorEventHandler.class).a();
        bind(StoneLibManager.class).m(StoneLibManager.class).a();
    }


}
