/*
 * Two separate flows share this class. getFirmwareUpdateInfo posts an RPC to the endpoint resolved
 * for the reader firmware api, parses the JSON answer into FirmwareInfo and reports found or not
 * found. startFirmwareDownload runs a Download on a new thread that fetches each file and then its
 * signature over OkHttp, keeping the pairs in list order, and hands the outcome back through a
 * main-looper Handler. mDownload holds the one download whose result is still wanted. Cancelling
 * it sets a flag and aborts its current call, and the posted result checks that flag, so a
 * replaced or cancelled download never reaches its callback.
 */
package com.fenvevo.merchant.controllers;

import android.os.Handler;
import android.os.Looper;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.Models.FirmwareFile;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the reader firmware service whether a reader has a firmware update, and downloads the
 * update's files with their signatures. Results come on the main thread.
 */
public class FirmwareDownloadController {

    public interface OnFirmwareInfoResult {
        void onFirmwareUpdateFound(FirmwareInfo info);

        void onNoFirmwareUpdateFound();
    }

    public interface OnFirmwareDownloadResult {
        void onFirmwareDownloadFailed();

        void onFirmwareDownloadSucceeded(List<FirmwareBytes> firmwareBytesList);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The download whose result is still wanted, or null when none runs. It is cleared when its
     * result is delivered or by cancelFirmwareDownload, so a later cancel leaves a finished
     * download alone.
     */
    private Download mDownload;

    /**
     * An update is found when the service names at least one file. An error or an unreadable
     * answer counts as no update.
     */
    public void getFirmwareUpdateInfo(final OnFirmwareInfoResult callback, CardReaderDeviceInfo deviceInfo) {
        final rpcAction action = new rpcActionGetFirmwareUpdateInfo(deviceInfo);
        EndpointResolver.setActionUrlForDirective(action, Directive.createForApiCall(Directive.Api.TXGW_READER_FW, null));
        rpcManager.Instance().postAction(action, false, null, new RpcEventProgressHelper.RpcEventHandler() {
            @Override
            public void onRpcEvent(rpcEvent event) {
                // Stays null on an RPC error, on a null result string or on a parse failure, and
                // all three fall through to onNoFirmwareUpdateFound.
                FirmwareInfo info = null;
                if (event.isError()) {
                    Log.e("Firmware update info not received: " + event.getPrintableErrorMessage());
                } else if (event.getResultString() != null) {
                    try {
                        info = JsonHelperFactory.getParser().parse(event.getResultString(), FirmwareInfo.class);
                    } catch (JsonParsingException e) {
                        Log.e("Cannot read firmware update info", e);
                    }
                }
                if (info != null && info.getFirmwareFiles() != null && !info.getFirmwareFiles().isEmpty()) {
                    callback.onFirmwareUpdateFound(info);
                } else {
                    callback.onNoFirmwareUpdateFound();
                }
            }
        });
    }

    /**
     * Downloads each file and its signature in turn, on a background thread. One failed download
     * fails the whole. A running download is cancelled first.
     */
    public void startFirmwareDownload(final OnFirmwareDownloadResult callback, final List<FirmwareFile> firmwareFiles) {
        // Cancelling sets the previous Download's flag, so its pending result runnable returns
        // early and only this new download reports.
        cancelFirmwareDownload();
        // If CoreState has no client, the first fetch throws and the download reports failure.
        final Download download = new Download(CoreState.Instance().get(OkHttpClient.class));
        mDownload = download;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<FirmwareBytes> firmwareBytesList = new ArrayList<>();
                boolean succeeded;
                try {
                    // An empty file list makes no request and reports success with an empty list.
                    for (FirmwareFile firmwareFile : firmwareFiles) {
                        // The firmware is fetched before its signature, because arguments are
                        // evaluated left to right. Any IOException, including the one thrown after
                        // a cancel, ends the loop, and the partial list is never handed on.
                        firmwareBytesList.add(new FirmwareBytes(download.fetch(firmwareFile.getFirmwareUrl()),
                                download.fetch(firmwareFile.getSignatureUrl())));
                    }
                    succeeded = true;
                } catch (IOException e) {
                    Log.e("Firmware download failed", e);
                    succeeded = false;
                }
                // Copied into a final local because the anonymous Runnable can capture only
                // effectively final variables, and succeeded is assigned in both the try and the
                // catch.
                final boolean result = succeeded;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread after the work has ended, so a cancel that
                        // arrives after the fetches finished still suppresses the callback.
                        // mDownload is then left to whichever download replaced this one.
                        if (download.isCancelled()) {
                            return;
                        }
                        mDownload = null;
                        if (result) {
                            callback.onFirmwareDownloadSucceeded(firmwareBytesList);
                        } else {
                            callback.onFirmwareDownloadFailed();
                        }
                    }
                });
            }
        }, "FirmwareDownload").start();
    }

    /**
     * Stops a running download; its callback is not called.
     */
    public void cancelFirmwareDownload() {
        if (mDownload != null) {
            mDownload.cancel();
            mDownload = null;
        }
    }

    private static class Download {
        private final OkHttpClient mClient;
        /**
         * Both fields are volatile because cancel and isCancelled run on a different thread from
         * fetch.
         */
        private volatile boolean mCancelled;
        private volatile Call mCall;

        Download(OkHttpClient client) {
            mClient = client;
        }

        byte[] fetch(String url) throws IOException {
            if (mClient == null) {
                throw new IOException("No HTTP client");
            }
            // A cancel between two files stops the loop at the next fetch, before any request is
            // made.
            if (mCancelled) {
                throw new IOException("Cancelled");
            }
            // The call is stored before execute, so cancel on another thread can abort the
            // blocking request; OkHttp then makes execute throw an IOException.
            mCall = mClient.newCall(new Request.Builder().url(url).build());
            // The try-with-resources closes the response and its body whether bytes() returns or a
            // code outside 200 to 299 throws.
            try (Response response = mCall.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                return response.body().bytes();
            }
        }

        void cancel() {
            mCancelled = true;
            final Call call = mCall;
            if (call != null) {
                call.cancel();
            }
        }

        boolean isCancelled() {
            return mCancelled;
        }
    }
}
