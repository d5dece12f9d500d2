/*
 * Uploads a list of route points for one id on a background thread; nothing is returned to the
 * caller, and a failure only builds an error text.
 */
package api.task;

import android.os.AsyncTask;

import com.quanenor.terminal.types.GeoPoint;

import java.util.List;

public class SendRouteTask extends AsyncTask<Void, Void, Void> {

    private final long orderId;
    private final List<GeoPoint> routePoints;

    public SendRouteTask(long orderId, List<GeoPoint> routePoints) {
        this.orderId = orderId;
        this.routePoints = routePoints;
    }

    @Override
    protected Void doInBackground(Void... params) {
        VoucherApi.SendRouteResult result = new VoucherApi().sendRoute(orderId, routePoints);

        // A null result or any code other than -1 is a failure, e.g. a null result gives "send
        // route failed - null"; there is no retry.
        if (result == null || result.errorCode != -1) {
            final String errorCode = result == null ? "null" : String.valueOf(result.errorCode);
            final String errorMsg = "send route failed - " + errorCode;
            if (errorMsg != null) {
                final String logMessage = "error " + errorCode;
            }
        }

        return null;
    }
}
