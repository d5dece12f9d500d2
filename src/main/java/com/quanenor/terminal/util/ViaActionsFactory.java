/*
 * Builds the listener that OrderDetailsVia calls for user actions on an order's via points and
 * passengers. Most handlers open a dialog through the host activity's TerminalCallbacks. From the
 * dialog result they build a new ViaType or ViaPassengerType and send it through
 * callbacks.getConnection(), skipping the send when the connection is null. Per-via wait timers
 * are kept in TaxiState, where handlers start or stop them.
 */
package com.quanenor.terminal.util;

import android.location.Location;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.ViaFinishDialog;
import com.quanenor.terminal.activity.dialogs.ViaPassengerDialog;
import com.quanenor.terminal.activity.dialogs.ViaStartEndDialog;
import com.quanenor.terminal.activity.others.OrderDetailsVia;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.service.ViaWaitTimer;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.ViaPassengerType;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.geocoder.model.Address;

import app.session.TaxiState;

import java.util.Date;
import java.util.Random;

public class ViaActionsFactory {

    /**
     * The activity must implement TerminalCallbacks, or this cast throws ClassCastException.
     */
    public static OrderDetailsVia.ViaActionListener createViaActions(final androidx.fragment.app.FragmentActivity activity) {
        if (activity == null) {
            return null;
        }

        final TerminalCallbacks callbacks = (TerminalCallbacks) activity;

        return new OrderDetailsVia.ViaActionListener() {
            @Override
            public void onViaSelected(final OrderType order, final ViaType via) {
                // A limit of 0 or less turns off the distance check entirely.
                double limit = AppPreferences.getViaFinishMaxDistanceLimit();

                if (limit > 0) {
                    TaxiState state = TaxiState.instance;
                    Location current = state.getLocation();

                    Location target = new Location("via");
                    target.setLatitude(via.latitude);
                    target.setLongitude(via.longitude);

                    // distance in kilometres
                    double distance = current.distanceTo(target) / 1000.0F;
                    if (distance > limit) {
                        String msg = "Znajdujesz się w odległości: %,.2f  km, limit to: %,.2f km";
                        // The %,.2f pattern prints both numbers with grouping separators and two
                        // decimals.
                        msg = String.format(msg, distance, limit);
                        callbacks.showMessage(msg, true);
                        return;
                    }
                }

                callbacks.showViaFinishDialog(via, new ViaFinishDialog.ViaFinishListener() {
                    @Override
                    public void onFinished(double target, Date date, int bags) {
                        ViaType updatedVia = new ViaType(via);
                        updatedVia.targetLongitude = target;
                        updatedVia.plannedDate = date;
                        updatedVia.luggageCount = bags;

                        ConnectionCallbacks connection = callbacks.getConnection();
                        if (connection != null) {
                            connection.onVia(order.orderId, updatedVia);

                            ViaWaitTimer viaWaitTimer = TaxiState.instance.findViaState(via);
                            if (viaWaitTimer != null) {
                                viaWaitTimer.stop();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }

            @Override
            public void onPassengersClick(final OrderType order) {
                // Passes this same listener along, so the via list view reuses these handlers.
                callbacks.showOrderVias(order, this);
            }

            @Override
            public void onViaStatusChanged(ViaType via) {
                // Each via has at most one wait timer. A second request shows an error instead of
                // starting another.
                TaxiState state = TaxiState.instance;
                ViaWaitTimer viaWaitTimer = state.findViaState(via);

                if (viaWaitTimer != null) {
                    MyApplication.getInstance().showErrorRes(R.string.wait_counter_is_already_on);
                } else {
                    state.addViaState(via, AppPreferences.getViaWaitingTimeDistanceLimit());
                    MyApplication.getInstance().showSuccessRes(R.string.wait_counter_activated);
                }
            }

            @Override
            public void onStartClick(final OrderType order) {
                ViaStartEndDialog.ViaListener listener = new ViaStartEndDialog.ViaListener() {
                    @Override
                    public void onViaChosen(Address address, Date date, double distance) {
                        ViaType via = new ViaType();
                        // Kind 1 is used for departures and kind 2 for destinations. onViaChanged
                        // relies on this to pick the dialog mode.
                        via.kind = 1;
                        via.name = address.toString();
                        via.latitude = address.latitude;
                        via.longitude = address.longitude;
                        via.departureDate = date;
                        via.plannedDate = date;

                        ConnectionCallbacks connection = callbacks.getConnection();
                        if (connection != null) {
                            connection.onVia(order.orderId, via);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                };

                // The dialog is prefilled with only the origin's name as the street, or with null
                // when the order has no origin.
                ViaType via = order.getOriginVia();
                Address addressType = null;
                if (via != null) {
                    addressType = new Address();
                    addressType.street = via.name;
                }

                // Mode 0 is for the start address and mode 1 for the finish address. onViaChanged
                // picks between them by the via's kind.
                callbacks.showViaAddressDialog(addressType, null, 0, listener);
            }

            @Override
            public void onLocationReported(double latitude, double longitude) {
                // Opens navigation to the reported coordinates through NavigationHelper.
                NavigationHelper.showWazeNavigation(activity, latitude, longitude);
            }

            @Override
            public void onPassengerAction(final OrderType order, final ViaPassengerType passenger) {
                // Mode 0 of the passenger dialog sets the pick-up place and time.
                // onPassengerRemoved uses mode 1 for the drop-off.
                callbacks.showViaPassengerDialog(passenger, 0, new ViaPassengerDialog.ViaPassengerListener() {
                    @Override
                    public void onSave(int kind, ViaType via, Date date) {
                        ViaPassengerType updatedPassenger = new ViaPassengerType(passenger);
                        updatedPassenger.startPlaceId = via.id;
                        updatedPassenger.startTime = date;

                        ConnectionCallbacks connection = callbacks.getConnection();
                        if (connection != null) {
                            connection.onPassengerChange(order.orderId, updatedPassenger);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

            @Override
            public void onPassengerSelected(ViaPassengerType passenger) {
                MyApplication.getInstance().dialPhone(passenger.phone, false);
            }

            @Override
            public void onFinishClick(final OrderType order) {
                ViaStartEndDialog.ViaListener listener = new ViaStartEndDialog.ViaListener() {
                    @Override
                    public void onViaChosen(Address address, Date date, double distance) {
                        ViaType via = new ViaType();
                        // Kind 2 marks a destination, matching the kind 1 set for a start via.
                        via.kind = 2;
                        via.name = address.toString();
                        via.latitude = address.latitude;
                        via.longitude = address.longitude;
                        via.departureDate = date;
                        via.plannedDate = date;

                        // A negative distance from the dialog leaves targetLongitude as the new
                        // ViaType has it.
                        if (distance >= 0) {
                            via.targetLongitude = distance;
                        }

                        ConnectionCallbacks connection = callbacks.getConnection();
                        if (connection != null) {
                            connection.onVia(order.orderId, via);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                };

                ViaType via = order.getDestinationVia();
                Address addressType = null;
                if (via != null) {
                    addressType = new Address();
                    addressType.street = via.name;
                }

                callbacks.showViaAddressDialog(addressType, null, 1, listener);
            }

            @Override
            public void onPassengerRemoved(final OrderType order, final ViaPassengerType passenger) {
                callbacks.showViaPassengerDialog(passenger, 1, new ViaPassengerDialog.ViaPassengerListener() {
                    @Override
                    public void onSave(int kind, ViaType via, Date date) {
                        ViaPassengerType updatedPassenger = new ViaPassengerType(passenger);
                        updatedPassenger.endPlaceId = via.id;
                        updatedPassenger.endTime = date;
                        // nextInt() % 9000 lies between -8999 and 8999, so after abs and + 1000
                        // the note is a four-digit number from 1000 to 9999. For example, -1234567
                        // % 9000 = -1567, which gives 2567.
                        updatedPassenger.note = Integer.toString(Math.abs((new Random().nextInt() % 9000)) + 1000);

                        ConnectionCallbacks connection = callbacks.getConnection();
                        if (connection != null) {
                            connection.onPassengerChange(order.orderId, updatedPassenger);
                        }

                    }

                    @Override
                    public void onCancel() {

                    }
                });

            }

            @Override
            public void onViaChanged(final OrderType order, final ViaType via) {
                ViaStartEndDialog.ViaListener listener = new ViaStartEndDialog.ViaListener() {
                    @Override
                    public void onViaChosen(Address address, Date date, double distance) {
                        ViaType updatedVia = new ViaType(via);
                        updatedVia.name = address.toString();
                        updatedVia.latitude = address.latitude;
                        updatedVia.longitude = address.longitude;
                        updatedVia.departureDate = date;
                        updatedVia.plannedDate = date;
                        // Only a destination via (kind 2) takes the distance, as in onFinishClick.
                        if (via.kind == 2 && distance >= 0) {
                            updatedVia.targetLongitude = distance;
                        }

                        ConnectionCallbacks connection = callbacks.getConnection();
                        if (connection != null) {
                            connection.onVia(order.orderId, updatedVia);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                };

                // Unlike the start and finish handlers, this one always prefills the address and
                // also passes the via being edited to the dialog.
                Address addressType = new Address();
                addressType.street = via.name;

                // Kind 1 opens the start mode, and any other kind opens the finish mode.
                callbacks.showViaAddressDialog(addressType, via,
                        via.kind == 1 ? 0 : 1,
                        listener);

            }
        };
    }

}
