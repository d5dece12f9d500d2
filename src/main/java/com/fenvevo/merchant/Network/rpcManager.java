package com.fenvevo.merchant.Network;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The JSON-RPC client of the SDK. postAction sends an rpcAction as a JSON-RPC request over HTTP (the
 * certificate-pinning OkHttp client bound in CoreState's scope); the reply becomes the action's rpcEvent, which
 * is delivered on the main thread: first to the listeners registered for its class (addListener), then to the
 * request's handler. A request that gets no reply is delivered as an error event with isIOError().
 */
public class rpcManager extends EventDispatcher<rpcEvent> {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * JSON-RPC's "internal error" code, for a reply that is no JSON-RPC response.
     */
    private static final int ERROR_CODE_INVALID_REPLY = -32603;

    private static rpcManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger mNextRequestId = new AtomicInteger(1);
    /**
     * The handlers of the requests still waiting for their reply, by request id.
     */
    private final Map<Integer, RpcEventProgressHelper.RpcEventHandler> mResponseHandlers = new ConcurrentHashMap<>();

    private OkHttpClient mClient;

    public static synchronized rpcManager Instance() {
        if (sInstance == null) {
            sInstance = new rpcManager();
        }
        return sInstance;
    }

    private synchronized OkHttpClient getClient() {
        if (mClient == null) {
            mClient = CoreState.Instance().get(OkHttpClient.class);
        }
        return mClient;
    }

    /**
     * Sends the action; its reply goes to the listeners only.
     */
    public void postAction(rpcAction action) {
        postAction(action, true, null, null);
    }

    /**
     * Sends the action.
     *
     * @param toListeners whether the reply also goes to the listeners registered for its event class (before the
     *                    handler); the checkout flow's reply, for one, is for its handler alone
     * @param progress    a dialog shown while the request runs, dismissed when the reply arrives; may be null
     * @param handler     receives the reply; may be null
     */
    public void postAction(final rpcAction action, final boolean toListeners, final Dialog progress,
                           final RpcEventProgressHelper.RpcEventHandler handler) {
        final int id = mNextRequestId.getAndIncrement();
        if (handler != null) {
            mResponseHandlers.put(id, handler);
        }

        final OkHttpClient client = getClient();
        if (client == null) {
            deliver(id, ioError(action, "No HTTP client"), toListeners, progress);
            return;
        }

        final Request.Builder request = new Request.Builder()
                .url(action.getUrl())
                .post(RequestBody.create(JSON, action.toJson(id).toString()));
        final String accessToken = CoreState.Instance().get(UserModel.class).getAccessToken();
        if (accessToken != null) {
            request.header("Authorization", "Bearer " + accessToken);
        }

        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(id, ioError(action, String.valueOf(e.getMessage())), toListeners, progress);
            }

            @Override
            public void onResponse(Call call, Response response) {
                rpcEvent event;
                try {
                    final String body = response.body() != null ? response.body().string() : "";
                    event = action.createEvent(parseReply(body, response.code()));
                } catch (IOException e) {
                    event = ioError(action, String.valueOf(e.getMessage()));
                } finally {
                    response.close();
                }
                deliver(id, event, toListeners, progress);
            }
        });
    }

    /**
     * The reply as a JSON-RPC response; a body that is none becomes an error response with the HTTP status.
     */
    private static JSONObject parseReply(String body, int httpCode) {
        try {
            final JSONObject reply = new JSONObject(body);
            if (reply.has("result") || reply.has("error")) {
                return reply;
            }
        } catch (JSONException e) {
            // not JSON: answered below
        }
        return errorReply(ERROR_CODE_INVALID_REPLY, "Invalid reply from server (HTTP " + httpCode + ")");
    }

    private static JSONObject errorReply(int code, String message) {
        final JSONObject error = new JSONObject();
        final JSONObject reply = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
            reply.put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private static rpcEvent ioError(rpcAction action, String message) {
        final rpcEvent event = action.createEvent(errorReply(0, message));
        event.setIOError(true);
        return event;
    }

    private void deliver(final int id, final rpcEvent event, final boolean toListeners, final Dialog progress) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (toListeners) {
                    sendEvent(event);
                }
                final RpcEventProgressHelper.RpcEventHandler handler = mResponseHandlers.remove(id);
                if (handler != null) {
                    handler.onRpcEvent(event);
                }
            }
        });
    }

    /**
     * Forgets the handlers of the requests still running: their replies will reach no handler (listeners still
     * get them).
     */
    public void clearResponseListeners() {
        mResponseHandlers.clear();
    }
}
