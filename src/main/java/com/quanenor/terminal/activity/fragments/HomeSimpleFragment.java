/*
 * Runs a terminal home screen with three panels (home, current order and reservation); switchMenu
 * shows one and stores the choice as TaxiState's state code, which refreshMenu reads back on later
 * refreshes. onResume opens two message stores, registers a private broadcast receiver, refreshes
 * every panel and starts a blink timer, and onPause undoes each step, so the two must stay paired.
 * Broadcasts and update methods set indicator flags that the timer reads every 500 ms to flash
 * three buttons. The "more" buttons rebuild their menus from TerminalSettings and TaxiState on
 * each tap, and most actions go to the host activity through TerminalCallbacks.
 */
package com.quanenor.terminal.activity.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.MapActivityAllTaxis;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.ActionMenuDialog;
import com.quanenor.terminal.activity.dialogs.AudioMessageDialog;
import com.quanenor.terminal.activity.dialogs.TaxiSearchDialog;
import com.quanenor.terminal.activity.others.ActionCallback;
import com.quanenor.terminal.activity.others.DialogItem;
import com.quanenor.terminal.activity.others.LinearButton;
import com.quanenor.terminal.activity.others.OrderDetails;
import com.quanenor.terminal.activity.others.ReservationButtons;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.database.SmsMessageDao;
import com.quanenor.terminal.database.TextMessageDao;
import com.quanenor.terminal.types.OrderDraft;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ActivityHelper;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.ConnectivityChecks;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.NavigationHelper;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.ViaActionsFactory;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class HomeSimpleFragment extends Fragment {

    /**
     * Drives the button blinking. startBlinking creates it from onResume, and stopBlinking cancels
     * and nulls it from onPause. The field holds only one timer, so a second startBlinking with no
     * stop in between would leave the first timer running with no reference to it.
     */
    private Timer blinkTimer;

    /**
     * Host activity cast to TerminalCallbacks in onCreate. Nearly every button and menu item
     * forwards its action here, so the host must implement that interface or onCreate throws
     * ClassCastException.
     */
    private TerminalCallbacks mainActivity;

    private View homeButton;
    private Button orderButton;
    private Button reservationButton;
    private View areasButton;
    private View stockButton;
    private View termOrdersButton;
    private View messageButton;
    private View moreButton;
    /**
     * Containers for the three panels; switchMenu makes exactly one of them visible for modes 1, 2
     * and 3.
     */
    private View homeContainer;
    private View orderContainer;
    private View reservationContainer;
    private View footerButtons;
    private View orderMoreButton;
    /**
     * Front buttons of the order panel. updateOrderDetails sets their visibility and
     * updateOrderFlowDividers then reads it to place the dividers.
     */
    private LinearButton cancelOrderButton;
    private LinearButton badOrderButton;
    private LinearButton transferButton;
    private LinearButton noCustomerButton;
    private LinearButton bellButton;
    private ActionCallback orderFlowButton;
    private View reservationCancelButton;
    private View reservationCustomerInCarButton;
    private View reservationTravelTimeButton, reservationCloseOkButton;
    /**
     * Dividers between order-panel buttons, set only in updateOrderFlowDividers. orderFlowDivider3
     * is null in layouts that lack it, and its presence switches the rules used for the three
     * button dividers.
     */
    private View orderFlowDivider1;
    private View orderFlowDivider2;
    private View orderFlowDivider3;
    private View orderButtonsDivider1;
    private View orderButtonsDivider2;
    private View orderButtonsDivider3;

    /**
     * Non-null only between onResume and onPause. HomeStateReceiver drops any broadcast that
     * arrives after onPause has set this back to null.
     */
    private HomeStateReceiver stateReceiver = null;
    /**
     * Indicator flags written by the update*Indicator methods and read by the blink timer's
     * UI-thread runnable, which paints a highlight only while the matching flag is true.
     */
    private boolean hasUnreadMessages = false;
    private boolean hasTermOrders = false;
    private boolean hasNewStockOrders = false;
    /**
     * Flipped on every blink tick. A button shows the highlight only on ticks where this is true,
     * so with a 500 ms period each highlight lasts 500 ms and comes back every second. It is never
     * reset, so the phase carries over from one pause and resume to the next.
     */
    private boolean blinkState = false;

    private OrderDetails orderDetailsView;
    private OrderDetails reservationDetailsView;
    /**
     * Hidden widget that supplies the current reservation and reports changes through its
     * listener; refreshReservation asks it to refresh.
     */
    private ReservationButtons reservationButtons;
    /**
     * Created on first resume, opened on every resume and flushed on pause. countUnread on these
     * drives the message indicator and the dashboard check, so both stores must be open before
     * those run.
     */
    private SmsMessageDao messageStore;
    private TextMessageDao statusStore;
    /**
     * Built in onCreate; the reservation listener uses it to announce that the current reservation
     * changed.
     */
    private TerminalBroadcaster helper;

    /**
     * Builds the home "more" dialog items fresh on every tap, so a changed setting shows the next
     * time the dialog opens. Items appear in the order they are added. At status 0 the whole first
     * block is skipped, which leaves only the entries after it, and each of those still has its
     * own check.
     */
    private ArrayList<DialogItem> buildHomeMenuItems(final int taxiStatus) {
        ArrayList<DialogItem> homeMenuItems = new ArrayList<>();

        // This preferences file is read only for the ShowOrderTaxiButton entry near the end of the
        // method.
        final SharedPreferences settings = getActivity().getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

        // Every item in this block is left out when the taxi status is 0. Inside it, only
        // dashboard, navigate and orders history are added without a setting check.
        if (taxiStatus != 0) {
            if (TerminalSettings.isLastOrdersButtonShown()) {
                homeMenuItems.add(new DialogItem(getString(R.string.last), getResources().getDrawable(R.drawable.ic_item_last_orders), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showLastOrders();

                    }
                }, 1));
            }
            if (TerminalSettings.hasAreaPauseTime()) {
                // Area pause goes through the activity's connection callbacks, casting
                // getActivity() again when the item is picked instead of using the cached
                // mainActivity.
                homeMenuItems.add(new DialogItem(getString(R.string.areapause), getResources().getDrawable(R.drawable.ic_item_pause), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        ((TerminalCallbacks) getActivity()).getConnectionCallbacks().requestAreaPause();
                    }
                }, 1));
            }
            if (TerminalSettings.isShiftsUsed()) {
                homeMenuItems.add(new DialogItem(getString(R.string.shifts), getResources().getDrawable(R.drawable.ic_item_shifts), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showShifts();
                    }
                }, 1));
            }
            if (TerminalSettings.isLogInButtonShownForState()) {
                homeMenuItems.add(new DialogItem(getString(R.string.logs), getResources().getDrawable(R.drawable.ic_item_logs), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showLogs();
                    }
                }, 1));
            }
            DialogItem DBItem = new DialogItem(getString(R.string.dashboard), getResources().getDrawable(R.drawable.ic_item_dashboard), new DialogItem.ItemListener() {
                @Override
                public void onSelected() {
                    mainActivity.showDashboard();
                }
            }, 1);
            homeMenuItems.add(DBItem);
            if (TerminalSettings.isInstructionsShown()) {
                homeMenuItems.add(new DialogItem(getString(R.string.instructions), getResources().getDrawable(R.drawable.ic_item_quide), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showInstructions();

                    }
                }, 1));
            }

            if (TerminalSettings.isQuestionnaireShown()) {
                // The label switches between two strings depending on
                // AppPreferences.showsRegulations(), while the action stays the same.
                homeMenuItems.add(new DialogItem(getString(AppPreferences.showsRegulations() ? R.string.questionnaires_regulations : R.string.questionnaires),
                        getResources().getDrawable(R.drawable.ic_item_questionnaire), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showQuestionnaires();
                    }
                }, 1));
            }
            homeMenuItems.add(new DialogItem(getString(R.string.navigate), getResources().getDrawable(R.drawable.ic_item_navigate), new DialogItem.ItemListener() {
                @Override
                public void onSelected() {
                    // Navigation reads the active order and the taxi status from TaxiState when
                    // the item is picked, not the status the menu was built with.
                    NavigationHelper.showOrderNavigation(getActivity(), TaxiState.instance.getActiveOrder(), TaxiState.instance.getTaxiStatus());
                }
            }, 1));
            homeMenuItems.add(new DialogItem(getString(R.string.orders), getResources().getDrawable(R.drawable.ic_item_history_order), new DialogItem.ItemListener() {
                @Override
                public void onSelected() {
                    mainActivity.showOrdersHistory();
                }
            }, 1));
            if (TerminalSettings.isVoucherShown()) {
                homeMenuItems.add(new DialogItem(getString(R.string.vouchers), getResources().getDrawable(R.drawable.ic_item_history_voucher), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showVouchersHistory();
                    }
                }, 1));
            }
            if (TerminalSettings.isBillHistoryEnabled()) {
                homeMenuItems.add(new DialogItem(getString(R.string.bills), getResources().getDrawable(R.drawable.ic_item_history_voucher), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showBillsHistory();
                    }
                }, 1));
            }
            if (TerminalSettings.isDriverSettlementHistoryEnabled()) {
                homeMenuItems.add(new DialogItem(getString(R.string.driver_statements), getResources().getDrawable(R.drawable.ic_item_history_voucher), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showDriverStatements();
                    }
                }, 1));
            }
            if (TerminalSettings.isCreditCardPaymentShown()) {
                homeMenuItems.add(new DialogItem(getString(R.string.cards), getResources().getDrawable(R.drawable.ic_item_history_card_payment), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showCardPaymentsHistory();
                    }
                }, 1));
            }


            // The SumUp history check on ConnectivityChecks runs when the item is picked, not when
            // the menu is built. Without the required settings it shows a warning message instead.
            if (TerminalSettings.isSumUpPaymentVisible()) {
                homeMenuItems.add(new DialogItem(getString(R.string.sumup), getResources().getDrawable(R.drawable.ic_item_history_sumup), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        if (ConnectivityChecks.hasRequiredSettings()) {
                            mainActivity.showSumUpHistory();
                        } else {
                            mainActivity.showMessage(getString(R.string.sumup_payment_no_settings_warning), true);
                        }
                    }
                }, 1));
            }

            if (TerminalSettings.isTaxiOrDriverBalanceShown()) {
                homeMenuItems.add(new DialogItem(getString(R.string.balance), getResources().getDrawable(R.drawable.ic_item_money), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showBalance();
                    }
                }, 1));
            }

            if (TerminalSettings.isBlockedTaxiListEnabled()) {
                homeMenuItems.add(new DialogItem(getString(R.string.blocked_taxi), getResources().getDrawable(R.drawable.ic_item_blocked_taxi), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showBlockedTaxi();
                    }
                }, 1));
            }

            if (TerminalSettings.hasInvoiceFormLink()) {
                homeMenuItems.add(new DialogItem(getString(R.string.invoice), getResources().getDrawable(R.drawable.ic_item_logs), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showInvoice();
                    }
                }, 1));
            }

            if (TerminalSettings.hasLawyerLink()) {
                homeMenuItems.add(new DialogItem(getString(R.string.lawyer), getResources().getDrawable(R.drawable.ic_item_lawyer), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showLawyer();
                    }
                }, 1));
            }

            if (TerminalSettings.isCheckPriceShown()) {
                homeMenuItems.add(new DialogItem(getString(R.string.check_price), getResources().getDrawable(R.drawable.ic_order_bill), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showCheckPrice();

                    }
                }, 1));
            }
        }
        // Turn-off is the only item that depends on a context together with the status passed in.
        // It is added whenever isOffButtonHiddenWhenOnOrder returns false, including at status 0.
        if (!TerminalSettings.isOffButtonHiddenWhenOnOrder(getContext(), taxiStatus)) {
            DialogItem item = new DialogItem(getString(R.string.turn_off), getResources().getDrawable(R.drawable.ic_item_close), new DialogItem.ItemListener() {
                @Override
                public void onSelected() {
                    mainActivity.turnOff();
                }
            }, 1);
            item.setBackgroundColor(getResources().getColor(R.color.r));
            homeMenuItems.add(item);
        }
        // Switch calls switchTerminal through a fresh cast of getActivity() rather than the cached
        // mainActivity.
        if (AppPreferences.isSwitchEnabled()) {
            DialogItem item = new DialogItem(getString(R.string.switch_button), getResources().getDrawable(R.drawable.ic_item_switch), new DialogItem.ItemListener() {
                @Override
                public void onSelected() {
                    ((TerminalCallbacks) getActivity()).switchTerminal();
                }
            }, 1);
            item.setBackgroundColor(getResources().getColor(R.color.r));
            homeMenuItems.add(item);
        }

        // Driver preferences are added only at status 1, the same value the standby button sends
        // through changeTaxiStatus.
        if (taxiStatus == 1) {
            DialogItem item = new DialogItem(getString(R.string.my_preferences), getResources().getDrawable(R.drawable.ic_item_driver_preferences), new DialogItem.ItemListener() {
                @Override
                public void onSelected() {
                    mainActivity.showDriverPreferences();
                }
            }, 1);
            item.setBackgroundColor(getResources().getColor(R.color.g));
            homeMenuItems.add(item);
        }
        if (TerminalSettings.hasCashRegisterAdvertisement()) {
            DialogItem item = new DialogItem(getString(R.string.cash_register_advertise_button), getResources().getDrawable(R.drawable.ic_settings_bill), new DialogItem.ItemListener() {
                @Override
                public void onSelected() {
                    mainActivity.showCashRegisterAdvertisement();
                }
            }, 2);
            item.setBackgroundColor(getResources().getColor(R.color.n));
            homeMenuItems.add(item);
        }

        homeMenuItems.add(new DialogItem(getString(R.string.settings), getResources().getDrawable(R.drawable.ic_item_settings), new DialogItem.ItemListener() {
            @Override
            public void onSelected() {
                mainActivity.showSettings();
            }
        }, 1));

        // The flag is stored as a string, so only the exact text "true" adds the item; a missing
        // key reads as "false".
        if (settings.getString("ShowOrderTaxiButton", "false").equals("true"))
            homeMenuItems.add(new DialogItem(getString(R.string.order_taxi), getResources().getDrawable(R.drawable.ic_item_order_taxi), new DialogItem.ItemListener() {
                @Override
                public void onSelected() {
                    mainActivity.showOrderTaxi();
                }
            }, 1));
        // Help is added only when the default locale's ISO3 country code is POL. On other locales
        // the list ends with settings or order-taxi.
        String countryCode = Locale.getDefault().getISO3Country();

        if (countryCode.equals("POL")) {
            homeMenuItems.add(new DialogItem(getString(R.string.help), getResources().getDrawable(R.drawable.ic_item_help), new DialogItem.ItemListener() {
                @Override
                public void onSelected() {
                    // Help hands a fixed page address to whichever app handles ACTION_VIEW.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://help.example/instrukcja_terminal"));
                    startActivity(i);
                }
            }, 1));
        }
        return homeMenuItems;

    }

    /**
     * Builds the current-order "more" dialog items on each tap. Only statuses 3 and 4, the values
     * the almost-free and busy buttons send, produce any items; any other status returns an empty
     * list. Order-specific items need a non-null active order. Taximeter, payment, bill and
     * cash-register items depend on the status and their settings alone.
     */
    private ArrayList<DialogItem> buildOrderMenuItems(final int taxiStatus) {
        ArrayList<DialogItem> orderMenuItems = new ArrayList<>();

        if (taxiStatus == 4 || taxiStatus == 3) {
            // Captured once. The lambdas below that close over it see this snapshot, while several
            // listeners read TaxiState.getActiveOrder() again when they are picked.
            final OrderType order = TaxiState.instance.getActiveOrder();
            if (order != null) {
                // The map and navigate items exist only on API levels above 8.
                if (Build.VERSION.SDK_INT > 8) {
                    orderMenuItems.add(new DialogItem(getString(R.string.show_on_map), getResources().getDrawable(R.drawable.ic_order_show_on_map), new DialogItem.ItemListener() {
                        @Override
                        public void onSelected() {
                            mainActivity.showOrderOnMap();
                        }
                    }));
                    if (TerminalSettings.isOrderOptionsGotoShown()) {
                        // Navigate uses the captured order and the status the menu was built with,
                        // and navigateToOrder then picks the route.
                        orderMenuItems.add(new DialogItem(getString(R.string.navigate), getResources().getDrawable(R.drawable.ic_item_simple_navigate), () ->
                            navigateToOrder(order, taxiStatus)
                        ));
                    }
                }
                if (TerminalSettings.isOrderOptionsTravelTimeShown()) {
                    orderMenuItems.add(new DialogItem(getString(R.string.travel_time), getResources().getDrawable(R.drawable.ic_order_travel_time), new DialogItem.ItemListener() {
                        @Override
                        public void onSelected() {
                            // Travel time reads the active order again when picked instead of
                            // using the captured order.
                            mainActivity.showTravelTime(TaxiState.instance.getActiveOrder().orderId);
                        }
                    }));
                }
                if (TerminalSettings.isOrderOptionsWrongAddressShown()) {
                    orderMenuItems.add(new DialogItem(getString(R.string.wrong_address), getResources().getDrawable(R.drawable.ic_order_wrong_address), new DialogItem.ItemListener() {
                        @Override
                        public void onSelected() {
                            mainActivity.reportWrongAddress();
                        }
                    }));
                }
                if (TerminalSettings.isOrderOptionsBellShown()) {
                    DialogItem bellOrder = new DialogItem(AppPreferences.getBellText(), getResources().getDrawable(R.drawable.ic_order_bell), new DialogItem.ItemListener() {
                        @Override
                        public void onSelected() {
                            mainActivity.ringBell();
                        }
                    });
                    // When the order's notification field equals 2, the bell item gets the success
                    // colour. The no-customer item below uses the same test.
                    if (order.notification == 2) bellOrder.setBackgroundColor(getResources().getColor(R.color.success));
                    orderMenuItems.add(bellOrder);
                }
                if (TerminalSettings.isOrderOptionsCustomerInCarShown()) {
                    orderMenuItems.add(new DialogItem(getString(R.string.customer_in_car), getResources().getDrawable(R.drawable.ic_order_customer_in_car), new DialogItem.ItemListener() {
                        @Override
                        public void onSelected() {
                            // Passes null as the order id, whereas the reservation panel's
                            // customer-in-car button passes the current reservation's orderId.
                            mainActivity.customerInCar(null);
                        }
                    }));
                }

                if (TerminalSettings.isOrderOptionsNoCustomerShown()) {
                    DialogItem noCustomerItem = new DialogItem(getString(R.string.no_customer), getResources().getDrawable(R.drawable.ic_order_no_customer), new DialogItem.ItemListener() {
                        @Override
                        public void onSelected() {
                            mainActivity.reportNoCustomer();
                        }
                    });
                    if (order.notification == 2)
                        noCustomerItem.setBackgroundColor(getResources().getColor(R.color.success));
                    orderMenuItems.add(noCustomerItem);
                }
            }

            if (TerminalSettings.isTaximeterUsed()) {
                orderMenuItems.add(new DialogItem(getString(R.string.taximeter), getResources().getDrawable(R.drawable.ic_order_taximeter), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showTaximeter();
                    }
                }));
            }

            if (TerminalSettings.isDestinationAreaIdButtonVisible()) {
                orderMenuItems.add(new DialogItem(getString(R.string.target), getResources().getDrawable(R.drawable.ic_order_dest_area), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showDestinationArea();
                    }
                }));
            }

            if (TerminalSettings.isEnterDestinationAddressButtonEnabled()) {
                orderMenuItems.add(new DialogItem(getString(R.string.destination_address), getResources().getDrawable(R.drawable.ic_item_dest_address), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showDestinationAddress(false);
                    }
                }));
            }

            if (TerminalSettings.isOrderOptionsTimeToFreeShown()) {
                orderMenuItems.add(new DialogItem(getString(R.string.time_to_free), getResources().getDrawable(R.drawable.ic_order_time_to_free), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showTimeToFree();
                    }
                }));
            }

            if (TerminalSettings.isCurrentOrderPriceOptionShown()){
                orderMenuItems.add(new DialogItem(getString(R.string.price_for_order), getResources().getDrawable(R.drawable.ic_order_price), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {

                        // Price opens the cash-register price view when the cash register is
                        // shown, and otherwise calls showPriceForOrder with argument 0.
                        if (TerminalSettings.isCashRegisterShown()) mainActivity.showPriceForCashRegister();
                        else mainActivity.showPriceForOrder(0);
                    }
                }));
            }
            if (TerminalSettings.isDiscountShown()) {
                orderMenuItems.add(new DialogItem(getString(R.string.discount), getResources().getDrawable(R.drawable.ic_order_discount), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showDiscount();
                    }
                }));
            }

            if (TerminalSettings.isVoucherShown()) {
                orderMenuItems.add(new DialogItem(getString(R.string.voucher_payment), getResources().getDrawable(R.drawable.ic_order_voucher), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showVoucherPayment();
                    }
                }, 1));
            }
            if (TerminalSettings.isCreditCardPaymentShownForCurrent()) {
                orderMenuItems.add(new DialogItem(getString(R.string.credit_card_payment), getResources().getDrawable(R.drawable.ic_order_card), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showCardPayment();
                    }
                }));
            }
            if (TerminalSettings.isSumUpPaymentShown()) {
                orderMenuItems.add(new DialogItem(getString(R.string.sumup_payment), getResources().getDrawable(R.drawable.ic_order_sumup), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        // TaxiState's start fare is set before showSumUpPayment runs. It becomes
                        // the price before discount when prefilling is on and 0.0 otherwise. If
                        // the settings are missing, a warning is shown and the fare is left
                        // unchanged.
                        if (ConnectivityChecks.hasRequiredSettings()) {
                            if (AppPreferences.isSumUpAmountPrefilled()) {
                                TaxiState.instance.setStartFare(TaxiState.instance.getPriceBeforeDiscount());
                            } else {
                                TaxiState.instance.setStartFare(0.0);
                            }
                            mainActivity.showSumUpPayment();
                        } else {
                            mainActivity.showMessage(getString(R.string.sumup_payment_no_settings_warning), true);
                        }
                    }
                }));
            }

            if (AppPreferences.isSawaPaymentEnabled()) {
                orderMenuItems.add(new DialogItem(getString(R.string.sawa_payment), getResources().getDrawable(R.drawable.ic_order_payment), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showSawaPayment();
                    }
                }));
            }

            // The call item needs either an active order or permission to call without one, and a
            // non-empty intercom number. With no order and no permission it is never added.
            if ((order != null || TerminalSettings.isCallWithoutOrderAllowed()) && !TerminalSettings.getIntercomPhoneNumber().equals("")) {
                orderMenuItems.add(new DialogItem(getString(R.string.call_to_customer), getResources().getDrawable(R.drawable.ic_call), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        // In both dialling branches the number comes from
                        // TerminalSettings.getIntercomPhoneNumber(). order.phoneNumber only
                        // decides whether the no-number message can appear.
                        if (order == null || order.phoneNumber.equals("")) {
                            if (TerminalSettings.isCallWithoutOrderAllowed()) {
                                MyApplication.getInstance().callPhoneNumber(TerminalSettings.getIntercomPhoneNumber(), false);
                            } else {
                                mainActivity.showMessage(getString( R.string.no_customer_phone_number), true);
                            }
                        } else {
                            MyApplication.getInstance().callPhoneNumber(TerminalSettings.getIntercomPhoneNumber(), false);
                        }
                    }
                }));
            }

            if (TerminalSettings.isBillShownForCurrentOrder()) {
                orderMenuItems.add(new DialogItem(getString(R.string.bill), getResources().getDrawable(R.drawable.ic_order_bill), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        // The bill item copies the active order into a draft and overwrites the
                        // draft's price and distance from the taximeter summary. It stores the
                        // draft through setGeoArea before showBill opens. buildTaximeterSummary is
                        // called once for each field, and the distance is narrowed to int by the
                        // cast.
                        OrderDraft draft = new OrderDraft(TaxiState.instance.getActiveOrder());
                        draft.price = TaxiState.instance.buildTaximeterSummary().price;
                        draft.distance = (int) TaxiState.instance.buildTaximeterSummary().getDistanceInMeters();
                        TaxiState.instance.setGeoArea(draft);

                        mainActivity.showBill();
                    }
                }));
            }
            if (TerminalSettings.isCashRegisterShown()) {
                orderMenuItems.add(new DialogItem(getString(R.string.cash_register), getResources().getDrawable(R.drawable.ic_order_receipt), new DialogItem.ItemListener() {
                    @Override
                    public void onSelected() {
                        mainActivity.showCashRegister();
                    }
                }, 1));
            }
            // Bad order, cancel and transfer come last and need an order. Each routes through one
            // of the small private wrappers below the navigation method.
            if (order != null) {
                if (TerminalSettings.isOrderOptionsBadOrderShown()) {
                    DialogItem badOrderBtn = new DialogItem(getString(R.string.bad_order), getResources().getDrawable(R.drawable.ic_order_mine), () -> reportBadOrder());
                    badOrderBtn.setBackgroundColor(getResources().getColor(R.color.r));
                    orderMenuItems.add(badOrderBtn);
                }

                if (TerminalSettings.isOrderOptionsCancelShown()) {
                    orderMenuItems.add(new DialogItem(getString(R.string.cancel_order), getResources().getDrawable(R.drawable.ic_order_cancel), () ->
                        cancelOrder()
                    ));
                }
                if (TerminalSettings.isOrderOptionsTransferShown()) {
                    DialogItem transferBtn = new DialogItem(getString(R.string.transfer_order), getResources().getDrawable(R.drawable.ic_item_switch), () ->
                        transferOrder()
                    );
                    transferBtn.setBackgroundColor(getResources().getColor(R.color.brown));
                    orderMenuItems.add(transferBtn);
                }
            }
        }

        return orderMenuItems;
    }

    /**
     * Chooses how to navigate to an order. An order with vias goes straight to the full
     * navigation, which uses TaxiState's active order rather than the argument. Otherwise both
     * pickup coordinates must be non-zero, and a destination with either coordinate at 0 counts as
     * missing. Example: pickup at 52.2, 21.0 with destination latitude 0 and the preference on
     * sends Waze to 52.2, 21.0; with the preference off it uses showOrderNavigation. A pickup
     * coordinate of exactly 0 shows the error toast.
     */
    private void navigateToOrder(OrderType order, int taxiStatus) {

        if (order.hasVias()) {
            NavigationHelper.showOrderNavigation(getActivity(), TaxiState.instance.getActiveOrder(), taxiStatus);
        } else if (order.getFromLongitude() != 0 && order.getFromLatitude() != 0) {
            if ((order.getToLatitude() == 0 || order.getToLongitude() == 0) && AppPreferences.navigateToPickupWhenNoDestination()) {
                NavigationHelper.showWazeNavigation(getActivity(), order.getFromLatitude(), order.getFromLongitude());
            } else{
                NavigationHelper.showOrderNavigation(getActivity(), order, taxiStatus);
            }
        } else {
            MyApplication.getInstance().showToast(R.string.navigate_error);
        }
    }

    private void reportBadOrder(){
        mainActivity.reportBadOrder();
    }
    private void cancelOrder(){
        mainActivity.cancelOrder();
    }
    private void transferOrder(){
        mainActivity.transferOrder();
    }

    /**
     * The reservation helpers read the current reservation from reservationButtons when clicked
     * and pass its orderId to the activity. Each one expects a reservation to be present at that
     * moment.
     */
    private void showReservationTravelTime() {
        mainActivity.showTravelTime(reservationButtons.getCurrentOrderReservation().orderId);
    }

    private void onReservationCancelClick(View v) {
        mainActivity.cancelReservation(reservationButtons.getCurrentOrderReservation().orderId);
    }

    private void reservationCustomerInCar(View v) {
        mainActivity.customerInCar(reservationButtons.getCurrentOrderReservation().orderId);
    }

    private void reservationTravelTime(View v) {
        mainActivity.showTravelTime(reservationButtons.getCurrentOrderReservation().orderId);
    }

    private void closeReservation(View v){
        mainActivity.closeReservation(reservationButtons.getCurrentOrderReservation().orderId);
    }

    /**
     * Schedules a task every 500 ms after a 500 ms delay on the Timer's own thread. Each tick
     * posts the painting to the UI thread. getActivity is checked on both threads because the
     * fragment can detach between the tick and the moment the posted runnable runs.
     */
    private void startBlinking() {
        blinkTimer = new Timer();
        blinkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        // Stock is highlighted on an on-tick only when there are new stock orders
                        // and either stock blinking is enabled or the taxi is waiting for payment
                        // with blinking-while-waiting enabled. Every other tick restores the
                        // normal selector, so clearing a flag stops that blink within one tick.
                        if (blinkState && hasNewStockOrders && (TerminalSettings.isStockButtonBlinkingEnabled() || (TaxiState.instance.isWaitingPayment() && TerminalSettings.isStockBlinkingWhileWaitingPaymentEnabled()))) {
                            stockButton.setBackgroundResource(R.drawable.background_c_selector);
                        } else {
                            stockButton.setBackgroundResource(R.drawable.button_selector);
                        }
                        // Term orders blink only when their own setting allows it; unread messages
                        // blink whatever the settings are.
                        if (hasTermOrders && TerminalSettings.isTermButtonBlinkingEnabled() && blinkState) {
                            termOrdersButton.setBackgroundResource(R.drawable.background_c_selector);
                        } else {
                            termOrdersButton.setBackgroundResource(R.drawable.button_selector);
                        }
                        if (hasUnreadMessages && blinkState) {
                            messageButton.setBackgroundResource(R.drawable.background_c_selector);
                        } else {
                            messageButton.setBackgroundResource(R.drawable.button_selector);
                        }
                        blinkState = !blinkState;
                    }
                });
            }
        }, 500, 500);
    }

    /**
     * Does nothing when no timer exists. Nulling the field lets the next startBlinking create a
     * fresh timer.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
    }

    /**
     * Shows only the panel for mode 1 (home), 2 (order) or 3 (reservation) and disables that
     * panel's tab button so it can't be selected again; the other tabs stay enabled. The mode is
     * stored as TaxiState's state code, which refreshMenu prefers over the taxi status later on.
     * Any other value hides all three containers and enables all three tabs.
     */
    private void switchMenu(int newMode) {
        String logMessage = "switchMenu " + newMode;
        homeButton.setEnabled(newMode != 1);
        orderButton.setEnabled(newMode != 2);
        reservationButton.setEnabled(newMode != 3);
        homeContainer.setVisibility(newMode == 1 ? View.VISIBLE : View.GONE);
        orderContainer.setVisibility(newMode == 2 ? View.VISIBLE : View.GONE);
        reservationContainer.setVisibility(newMode == 3 ? View.VISIBLE : View.GONE);
        TaxiState.instance.setStateCode(newMode);
    }

    /**
     * Home buttons bound in onCreateView. updateButtonVisibility shows or hides each one and
     * counts the visible ones to decide which filler containers appear.
     */
    private View standButton;
    private View stateFreeButton;
    private View stateBusyButton;
    private View stateAlmostFreeButton;
    private View statePostButton;
    private View stateStandbyButton;
    private View stateBreakButton;
    //pomocnicze przyciski
    private View emptyRight1Container;
    private View emptyRight2Container;
    private View emptyRight3Container;
    private View emptyLeft1LandContainer;
    private View emptyLeft2LandContainer;
    private View emptyRight1LandContainer;
    private View emptyRight2LandContainer;
    //guziki na zmiane widocznosc
    private View emptyLeft1StockContainer;
    private View emptyLeft1AreasContainer;


    /**
     * Decides which home buttons show and fills the freed slots with empty containers so the grid
     * keeps its shape. Stock and areas each swap places with their own filler. btnCount totals all
     * seven state and stand buttons for the portrait filler column.
     */
    private void updateButtonVisibility(int taxiStatus) {

        if (TerminalSettings.isStockInTerminalDisabled()) {
            stockButton.setVisibility(View.GONE);
            emptyLeft1StockContainer.setVisibility(View.VISIBLE);

        } else {
            stockButton.setVisibility(View.VISIBLE);
            emptyLeft1StockContainer.setVisibility(View.GONE);
        }
        // Areas stays visible while the map-switch option is on, even when areas are disabled,
        // because the button then opens the map.
        if (TerminalSettings.isAreasInTerminalDisabled() && !TerminalSettings.isAreaToMapButtonSwitchEnabled()) {
            areasButton.setVisibility(View.GONE);
            emptyLeft1AreasContainer.setVisibility(View.VISIBLE);
        } else {
            areasButton.setVisibility(View.VISIBLE);
            emptyLeft1AreasContainer.setVisibility(View.GONE);
        }
        int btnCount = 0;

        // The stand button counts toward btnCount only; the landscape counters ignore it. When the
        // portrait fillers are absent from the inflated layout, a hidden stand button becomes
        // INVISIBLE and keeps its slot. When they are present it becomes GONE and the fillers take
        // its place.
        if (TerminalSettings.isManualStandLoginEnabled(getActivity(), taxiStatus)) {
            btnCount++;
            if (emptyRight1Container != null) {
                standButton.setVisibility(View.VISIBLE);
            } else {
                standButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyRight1Container!= null) {
                standButton.setVisibility(View.GONE);
            } else {
                standButton.setVisibility(View.INVISIBLE);
            }
        }

        // landscape layout: left column counts free, busy and post, right column the rest
        int btnCount2 = 0;
        int landRightCount = 0;

        if (TerminalSettings.isFreeButtonVisibleForState(getActivity(), taxiStatus)) {
            btnCount++;
            stateFreeButton.setVisibility(View.VISIBLE);
            btnCount2++;
        } else {
            stateFreeButton.setVisibility(View.GONE);
        }

        if (TerminalSettings.isBusyButtonVisibleInAlmostFree(getActivity(), taxiStatus)) {
            btnCount++;
            stateBusyButton.setVisibility(View.VISIBLE);
            btnCount2++;
        } else {
            stateBusyButton.setVisibility(View.GONE);
        }

        if (TerminalSettings.isAlmostFreeButtonVisible(getActivity(), taxiStatus)) {
            btnCount++;
            stateAlmostFreeButton.setVisibility(View.VISIBLE);
            landRightCount++;
        } else {
            stateAlmostFreeButton.setVisibility(View.GONE);
        }

        if (TerminalSettings.isPostButtonVisible(getActivity(), taxiStatus)) {
            btnCount++;
            statePostButton.setVisibility(View.VISIBLE);
            btnCount2++;
        } else {
            statePostButton.setVisibility(View.GONE);
        }

        if (TerminalSettings.isStandByButtonVisible(getActivity(), taxiStatus)) {
            btnCount++;
            stateStandbyButton.setVisibility(View.VISIBLE);
            landRightCount++;
        } else {
            stateStandbyButton.setVisibility(View.GONE);
        }

        if (TerminalSettings.isBreakButtonVisible(taxiStatus)) {
            btnCount++;
            stateBreakButton.setVisibility(View.VISIBLE);
            landRightCount++;
        } else {
            stateBreakButton.setVisibility(View.GONE);
        }
        // fill the empty slots when fewer state buttons are shown
        if (emptyRight1Container != null) {
            // Each filler shows while fewer buttons than its threshold are visible. With 3
            // visible, btnCount < 5 and < 4 hold, so fillers 1 and 2 show and filler 3 hides. With
            // 5 or more visible, all three hide. The null checks let the same code run on layouts
            // that lack either set of fillers.
            emptyRight1Container.setVisibility(btnCount < 5 ? View.VISIBLE : View.GONE);
            emptyRight2Container.setVisibility(btnCount < 4 ? View.VISIBLE : View.GONE);
            emptyRight3Container.setVisibility(btnCount < 3 ? View.VISIBLE : View.GONE);
        }
        if (emptyLeft1LandContainer != null) {
            // The landscape fillers use the same kind of thresholds for each column. With only
            // free visible, btnCount2 = 1 and both left fillers show. With almost-free, standby
            // and break all visible, landRightCount = 3 and both right fillers hide.
            emptyLeft1LandContainer.setVisibility(btnCount2 < 3 ? View.VISIBLE : View.GONE);
            emptyLeft2LandContainer.setVisibility(btnCount2 < 2 ? View.VISIBLE : View.GONE);
            emptyRight1LandContainer.setVisibility(landRightCount < 3 ? View.VISIBLE : View.GONE);
            emptyRight2LandContainer.setVisibility(landRightCount < 2 ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshDashboard() {
        if (statusStore.countUnread() <= 0) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Shows the order tab only at status 3 or 4; at any other status it returns early and leaves
     * the front buttons as they were last set. At status 3 or 4 the details view gets the active
     * order, which may be null. A null order hides all five front buttons, and otherwise each
     * follows its on-front setting. The dividers are recomputed afterwards because they read the
     * visibility set here.
     */
    private void updateOrderDetails(int taxiStatus) {
        boolean visible = ((taxiStatus == 4) || (taxiStatus == 3));

        orderButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }
        OrderType order = TaxiState.instance.getActiveOrder();
        orderDetailsView.setOrder(order);
        orderDetailsView.startBlinking();

        if (order == null) {
            badOrderButton.setVisibility(View.GONE);
            cancelOrderButton.setVisibility(View.GONE);
            transferButton.setVisibility(View.GONE);
            noCustomerButton.setVisibility(View.GONE);
            bellButton.setVisibility(View.GONE);

        } else {
            noCustomerButton.setVisibility(TerminalSettings.isOrderOptionsNoCustomerOnFrontShown() ? View.VISIBLE : View.GONE);
            badOrderButton.setVisibility(TerminalSettings.isOrderOptionsBadOrderOnFrontShown() ? View.VISIBLE : View.GONE);
            bellButton.setVisibility(TerminalSettings.isOrderOptionsBellOnFrontShown() ? View.VISIBLE : View.GONE);
            cancelOrderButton.setVisibility(TerminalSettings.isOrderOptionsCancelOnFrontShown() ? View.VISIBLE : View.GONE);
            transferButton.setVisibility(TerminalSettings.isOrderTransferOnFrontShown() ? View.VISIBLE : View.GONE);

        }
        updateOrderFlowDividers();
        updateBellText();

    }

    private void updateBellText() {

        bellButton.setText(AppPreferences.getBellText());

    }

    /**
     * Places the dividers so they appear only between visible buttons. In the flow row the rule
     * reduces to two cases. Divider 1 shows when the flow button is shown and no-customer or
     * bad-order is visible. Divider 2 shows when both no-customer and bad-order are visible.
     * Example: flow hidden with both visible gives divider 2 alone.
     */
    private void updateOrderFlowDividers() {
        boolean show = !TerminalSettings.isOrderFlowButtonHidden();

        boolean show1 = noCustomerButton.getVisibility() == View.VISIBLE;
        boolean show2 = badOrderButton.getVisibility() == View.VISIBLE;
        if (show && show1 && show2) {
            orderFlowDivider1.setVisibility(View.VISIBLE);
            orderFlowDivider2.setVisibility(View.VISIBLE);
        } else if (show && (show1 || show2)) {
            orderFlowDivider1.setVisibility(View.VISIBLE);
            orderFlowDivider2.setVisibility(View.GONE);
        } else if (show1 && show2) {
            orderFlowDivider1.setVisibility(View.GONE);
            orderFlowDivider2.setVisibility(View.VISIBLE);
        } else {
            orderFlowDivider1.setVisibility(View.GONE);
            orderFlowDivider2.setVisibility(View.GONE);
        }

        // Reads the action row as more (a), bell (b), cancel (c) and transfer (d). Without
        // orderFlowDivider3 the checks treat the order as a, b, c, d; with it, as b, c, d, a.
        // Either way a divider shows after a visible button only if a later one is visible.
        // Example: in the second order, with only bell and more visible, only divider 1 shows.
        boolean a = orderMoreButton.getVisibility() == View.VISIBLE;
        boolean b = bellButton.getVisibility() == View.VISIBLE;
        boolean c = cancelOrderButton.getVisibility() == View.VISIBLE;
        boolean d = transferButton.getVisibility() == View.VISIBLE;
        if (orderFlowDivider3 == null) {
            if (a && (b || d || c)) orderButtonsDivider1.setVisibility(View.VISIBLE);
            else orderButtonsDivider1.setVisibility(View.GONE);

            if (b && (c || d)) orderButtonsDivider2.setVisibility(View.VISIBLE);
            else orderButtonsDivider2.setVisibility(View.GONE);

            if (c && d) orderButtonsDivider3.setVisibility(View.VISIBLE);
            else orderButtonsDivider3.setVisibility(View.GONE);
        } else {
            if (b && (c || d || a)) orderButtonsDivider1.setVisibility(View.VISIBLE);
            else orderButtonsDivider1.setVisibility(View.GONE);

            if (c && (d || a)) orderButtonsDivider2.setVisibility(View.VISIBLE);
            else orderButtonsDivider2.setVisibility(View.GONE);

            if (d && a) orderButtonsDivider3.setVisibility(View.VISIBLE);
            else orderButtonsDivider3.setVisibility(View.GONE);
        }

        // Divider 3 separates the flow group from the action row. It shows only when at least one
        // button of each group is visible, and it exists only in layouts that include it.
        boolean hasTransferOrCancelButton = c || d || a || b;

        if (orderFlowDivider3 != null) {
            if((show || show1 || show2) && hasTransferOrCancelButton) orderFlowDivider3.setVisibility(View.VISIBLE);
            else orderFlowDivider3.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the reservation widget before the buttons, so their visibility checks read its
     * refreshed current reservation.
     */
    private void refreshReservation() {
        reservationButtons.refresh();
        updateReservationButtons();
    }

    /**
     * Customer-in-car and travel-time both need reservation actions enabled, a current reservation
     * and customerInCar false. They then split on whether lastSync is a valid date, so at most one
     * of the two shows. The close button follows the enable flag alone.
     */
    private void updateReservationButtons() {
        reservationCustomerInCarButton.setVisibility(AppPreferences.isReservationActionsEnabled() && reservationButtons.getCurrentOrderReservation() != null && !reservationButtons.getCurrentOrderReservation().customerInCar &&
                DateUtils.isValidDate(reservationButtons.getCurrentOrderReservation().lastSync) ? View.VISIBLE : View.GONE);
        reservationTravelTimeButton.setVisibility(AppPreferences.isReservationActionsEnabled() && reservationButtons.getCurrentOrderReservation() != null && !reservationButtons.getCurrentOrderReservation().customerInCar &&
                !DateUtils.isValidDate(reservationButtons.getCurrentOrderReservation().lastSync) ? View.VISIBLE : View.GONE);
        reservationCloseOkButton.setVisibility(!AppPreferences.isReservationActionsEnabled() ? View.GONE : View.VISIBLE);
    }

    private void updateTermIndicator() {
        TerminalSettings.isStockButtonBlinkingEnabled();
    }

    private void updateTermOrdersState() {
        boolean visible = TerminalSettings.isTermReservedOrdersEnabled();
    }

    /**
     * Needs messageStore to be open. Any unread count sets the flag and leaves the painting to the
     * blink timer. Zero clears the flag and restores the normal background right away on the UI
     * thread instead of waiting for the next tick.
     */
    private void updateMessageIndicator() {
        if (messageStore.countUnread() > 0) {
            if (!hasUnreadMessages) {
                hasUnreadMessages = true;
            }
        } else {
            hasUnreadMessages = false;
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageButton.setBackgroundResource(R.drawable.button_selector);
                }
            });
        }
    }

    /**
     * Uses TaxiState.isRegistered() as the new-stock flag. When it is false, the stock background
     * is reset at once, as for messages.
     */
    private void updateStockIndicator() {
        if (TaxiState.instance.isRegistered()) {
            hasNewStockOrders = true;
        } else {
            hasNewStockOrders = false;
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stockButton.setBackgroundResource(R.drawable.button_selector);
                }
            });
        }
    }

    /**
     * Computes hasTermOrders from the ignored order ids. With none ignored the result is false.
     * With the always-indicated setting it is true. Otherwise it is true only if some ignored id
     * is missing from the active order ids, compared through List.contains. Example: ignored [A,
     * B] and active [A] gives true through B; ignored [A] and active [A, C] gives false.
     */
    private void updateTermOrdersIndicator() {
        TaxiState state = TaxiState.instance;
        List<OrderIDType> ignoredIds = state.getIgnoredOrderIds();
        if (ignoredIds.size() <= 0) {
            hasTermOrders = false;
        } else if (TerminalSettings.isTermOrdersAlwaysIndicated()) {
            hasTermOrders = true;
        } else {
            hasTermOrders = false;
            List<OrderIDType> ids = state.getActiveOrderIds();
            for (OrderIDType id : ignoredIds) {
                if (!ids.contains(id)) {
                    hasTermOrders = true;
                    break;
                }
            }
        }
        if (!hasTermOrders) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    termOrdersButton.setBackgroundResource(R.drawable.button_selector);
                }
            });
        }
    }

    /**
     * Updates button visibility, order details and the reservation first, then picks the panel. A
     * non-zero stored state code wins; otherwise status 3 or 4 opens the order panel and anything
     * else opens home. Because switchMenu stores a non-zero code, a panel once chosen stays
     * selected across refreshes until something switches it.
     */
    private void refreshMenu(int taxiStatus) {
        updateButtonVisibility(taxiStatus);
        updateOrderDetails(taxiStatus);
        refreshReservation();

        boolean hasActiveOrder = (taxiStatus == 4) || (taxiStatus == 3);
        TaxiState state = TaxiState.instance;
        String logMessage = "updateView menu " + state.getStateCode();
        if (state.getStateCode() != 0) {
            switchMenu(state.getStateCode());
        } else if (hasActiveOrder) {
            switchMenu(2);
        } else {
            switchMenu(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must implement TerminalCallbacks, or this cast fails.
        mainActivity = (TerminalCallbacks) getActivity();
        helper = new TerminalBroadcaster(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Binds every view once per view creation. The update methods assume these fields are
        // non-null, apart from the filler containers and orderFlowDivider3, which some layouts
        // lack. None of those methods may run before this returns.
        View rootView = inflater.inflate(R.layout.fragment_home_simple, container, false);
        homeContainer = rootView.findViewById(R.id.fragment_home_simple_menu_home_container);
        orderContainer = rootView.findViewById(R.id.fragment_home_simple_menu_order_container);
        reservationContainer = rootView.findViewById(R.id.fragment_home_simple_menu_order_reservation_container);
        orderDetailsView = (OrderDetails) rootView.findViewById(R.id.fragment_home_simple_menu_order_order_details);
        orderDetailsView.setBackgroundColor(getActivity().getResources().getColor(R.color.c));
        orderDetailsView.setOnTaximeterClickListener(new OrderDetails.TaximeterClickListener() {
            @Override
            public void onTaximeterClick() {
                mainActivity.showTaximeter();
            }
        });

        orderDetailsView.setOnVoucherClickListener(new OrderDetails.VoucherClickListener() {
            @Override
            public void onVoucherClick() {
                // A voucher click sets TaxiState's reservation flag to true before voucher payment
                // opens.
                TaxiState.instance.setReservation(true);
                mainActivity.showVoucherPayment();

            }
        });

        orderDetailsView.setOnBillClickListener(new OrderDetails.BillClickListener() {
            @Override
            public void onBillClick() {
                // A bill from the details view uses the active order's own values, unlike the
                // menu's bill item, which overwrites price and distance from the taximeter.
                TaxiState.instance.setGeoArea(new OrderDraft(TaxiState.instance.getActiveOrder()));
                mainActivity.showBill();
            }
        });

        orderDetailsView.setOnCardPaymentClickListener(new OrderDetails.CardPaymentClickListener() {
            @Override
            public void onCardPaymentClick() {
                mainActivity.showCardPayment();
            }
        });

        orderDetailsView.setOnToFreeTimeClickListener(new OrderDetails.ToFreeTimeClickListener() {
            @Override
            public void onToFreeTimeClick() {
                // Opens time-to-free when TaxiState has a last order, and otherwise travel time
                // for the active order.
                if (TaxiState.instance.getLastOrder() != null) mainActivity.showTimeToFree();
                else {
                    mainActivity.showTravelTime(TaxiState.instance.getActiveOrder().orderId);
                }
            }
        });

        orderDetailsView.setOrderDetailsViaListener(ViaActionsFactory.createViaActions(getActivity()));

        reservationDetailsView = (OrderDetails) rootView.findViewById(R.id.fragment_home_simple_menu_order_reservation_order_reservation_details);
        reservationDetailsView.setBackgroundColor(getActivity().getResources().getColor(R.color.c));

        orderFlowButton = (ActionCallback) rootView.findViewById(R.id.fragment_home_simple_menu_order_order_flow_btn);
        reservationButtons = (ReservationButtons) rootView.findViewById(R.id.fragment_home_simple_menu_order_reservation_buttons);
        reservationButtons.setOnOrderReservationChangeListener(new ReservationButtons.OnOrderReservationChangeListener() {
            // Runs whenever the widget's current reservation changes. The reservation becomes
            // TaxiState's last order, a broadcast announces the change, and the details view and
            // buttons follow. If the reservation panel is open and the reservation is gone, the
            // panel falls back to order or home depending on the taxi status.
            @Override
            public void onOrderChanged(OrderType order) {
                String logMessage = "onOrderReservationChange = " + (order != null ? order.getFromStatus() : "null");

                TaxiState.instance.setLastOrder(order);
                helper.notifyCurrentOrderReservationChanged();
                reservationDetailsView.setOrder(order);
                updateReservationButtons();
                reservationButton.setVisibility(order == null ? View.GONE : View.VISIBLE);
                if (TaxiState.instance.getStateCode() == 3 && order == null) {
                    int taxiStatus = TaxiState.instance.getTaxiStatus();
                    boolean hasActiveOrder = (taxiStatus == 4) || (taxiStatus == 3);
                    switchMenu(hasActiveOrder ? 2 : 1);
                }
            }
        });
        // The widget itself stays hidden; it still supplies the current reservation and the change
        // callbacks.
        reservationButtons.setVisibility(View.GONE);

        reservationDetailsView.setOnToFreeTimeClickListener(() -> showReservationTravelTime());

        footerButtons = rootView.findViewById(R.id.fragment_home_simple_footer_buttons);
        homeButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_btn);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                switchMenu(1);
            }
        });
        orderButton = (Button) rootView.findViewById(R.id.fragment_home_simple_menu_order_btn);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TaxiState state = TaxiState.instance;
                // The order tab opens only at status 3 or 4 and shows a toast otherwise. Opening
                // it restarts the details blinking.
                if (state.getTaxiStatus() != 4 && state.getTaxiStatus() != 3) {
                    MyApplication.getInstance().showToast(getString(R.string.option_avalaible_in_course));
                } else {
                    switchMenu(2);
                    orderDetailsView.startBlinking();
                }
            }
        });
        reservationButton = (Button) rootView.findViewById(R.id.fragment_home_simple_menu_order_reservation_btn);
        reservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxiState state = TaxiState.instance;
                // The reservation tab also needs a current reservation, and shows the same toast
                // when either check fails.
                if ((state.getTaxiStatus() != 4 && state.getTaxiStatus() != 3) ||
                        reservationButtons.getCurrentOrderReservation() == null) {
                    MyApplication.getInstance().showToast(getString(R.string.option_avalaible_in_course));
                } else {
                    switchMenu(3);
                }
            }
        });
        areasButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_areas_btn);
        // The area/map choice is read only here, so a change to that setting takes effect only
        // when the view is created again.
        if (!TerminalSettings.isAreaToMapButtonSwitchEnabled()) {
            areasButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mainActivity.showAreas();
                }
            });
            areasButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press opens the full areas screen when TaxiState has no short areas,
                    // and otherwise a cancelable TaxiSearchDialog. Returning true consumes the
                    // press so no click follows.
                    if (TaxiState.instance.getShortAreas().size() == 0) {
                        mainActivity.showAreas();
                    } else {
                        Dialog areas = new TaxiSearchDialog(getActivity());
                        areas.setCancelable(true);
                        areas.show();
                    }
                    return true;
                }
            });
        } else {
            TextView tv = (TextView) rootView.findViewById(R.id.fragment_home_simple_menu_home_areas_btn_text);
            tv.setText(R.string.map);
            areasButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In map mode the button is relabelled and starts MapActivityAllTaxis on API
                    // levels above 8; older levels get a toast.
                    if (Build.VERSION.SDK_INT > 8) {
                        Intent i = new Intent(getActivity(), MapActivityAllTaxis.class);
                        startActivity(i);
                    } else {
                        MyApplication.getInstance().showToast(R.string.function_unavailable_os_too_old);
                    }
                }
            });
        }
        stockButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_stock_btn);
        stockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mainActivity.showStock();
            }
        });
        termOrdersButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_term_orders_btn);
        termOrdersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Term orders open when either the term-orders button or reserved term orders is
                // enabled; with both off a toast is shown.
                if (!TerminalSettings.isTermOrdersButtonShown() && !TerminalSettings.isTermReservedOrdersEnabled()) {
                    MyApplication.getInstance().showToast(getString(R.string.toast_no_term));
                } else {
                    mainActivity.showTermOrders();
                }
            }
        });
        messageButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_message_btn);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mainActivity.showMessages();
            }
        });

        // The audio long press is attached only if the setting is on when the view is created.
        if (TerminalSettings.isAudioCommunicationDialogShown()) {
            messageButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final AudioMessageDialog audioMessageDialog = new AudioMessageDialog(getActivity());
                    audioMessageDialog.setListener(new AudioMessageDialog.AudioMessageCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {
                            // On failure an error toast is shown and the dialog is dismissed,
                            // which also runs the dismiss listener below.
                            MyApplication.getInstance().showErrorToast(getString(R.string.audio_message_error_try_again));
                            audioMessageDialog.dismiss();
                        }
                    });
                    audioMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing attaches the record callback again and releases the
                            // orientation lock that is set right after show(), so rotation stays
                            // blocked only while the dialog is open.
                            audioMessageDialog.attachRecordCallback();
                            ActivityHelper.setOrientationLock(getActivity(), false);
                        }
                    });
                    audioMessageDialog.show();
                    ActivityHelper.setOrientationLock(getActivity(), true);
                    return true;
                }
            });
        }

        moreButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_more_btn);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viw) {
                new ActionMenuDialog(getActivity(), buildHomeMenuItems(TaxiState.instance.getTaxiStatus())).show();
            }
        });

        standButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_stand_btn);
        standButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showStands();
            }
        });
        stateFreeButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_state_free_btn);
        stateFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the six state buttons sends a fixed status with true as the second
                // argument: free 2, busy 4, almost free 3, post 7, standby 1, break 6.
                mainActivity.changeTaxiStatus(2, true);

            }
        });
        stateBusyButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_state_busy_btn);
        stateBusyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.changeTaxiStatus(4, true);
            }
        });
        stateAlmostFreeButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_state_almost_free_btn);
        stateAlmostFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.changeTaxiStatus(3, true);
            }
        });
        statePostButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_state_post_btn);
        statePostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.changeTaxiStatus(7, true);
            }
        });
        stateStandbyButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_state_standby_btn);
        stateStandbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.changeTaxiStatus(1, true);
            }
        });
        stateBreakButton = rootView.findViewById(R.id.fragment_home_simple_menu_home_state_break_btn);
        stateBreakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.changeTaxiStatus(6, true);
            }
        });

        emptyLeft1StockContainer = rootView.findViewById(R.id.fragment_home_simple_menu_home_empty_1_left_container_for_stock);
        emptyLeft1AreasContainer = rootView.findViewById(R.id.fragment_home_simple_menu_home_empty_1_left_container_for_areas);

        emptyRight1Container = rootView.findViewById(R.id.fragment_home_simple_menu_home_empty_1_right_container);
        emptyRight2Container = rootView.findViewById(R.id.fragment_home_simple_menu_home_empty_2_right_container);
        emptyRight3Container = rootView.findViewById(R.id.fragment_home_simple_menu_home_empty_3_right_container);

        emptyLeft1LandContainer = rootView.findViewById(R.id.fragment_home_simple_menu_home_empty_1_left_container_land);
        emptyLeft2LandContainer = rootView.findViewById(R.id.fragment_home_simple_menu_home_empty_2_left_container_land);
        emptyRight1LandContainer = rootView.findViewById(R.id.fragment_home_simple_menu_home_empty_1_right_container_land);
        emptyRight2LandContainer = rootView.findViewById(R.id.fragment_home_simple_menu_home_empty_2_right_container_land);


        orderMoreButton = rootView.findViewById(R.id.fragment_home_simple_menu_order_more_btn);
        orderMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viw) {
                // The order menu is built for the status at tap time; at any status other than 3
                // or 4 the dialog opens empty.
                new ActionMenuDialog(getActivity(), buildOrderMenuItems(TaxiState.instance.getTaxiStatus())).show();
            }
        });
        cancelOrderButton = (LinearButton) rootView.findViewById(R.id.fragment_home_simple_menu_cancel_order_btn);

        cancelOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.cancelOrder();
            }
        });

        badOrderButton = (LinearButton) rootView.findViewById(R.id.fragment_home_simple_menu_order_bad_order);
        badOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.reportBadOrder();
            }
        });
        transferButton = (LinearButton) rootView.findViewById(R.id.fragment_home_simple_menu_order_transfer);
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.transferOrder();
            }
        });
        noCustomerButton = (LinearButton) rootView.findViewById(R.id.fragment_home_simple_menu_no_customer_btn);
        noCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.reportNoCustomer();
            }
        });
        bellButton = (LinearButton) rootView.findViewById(R.id.fragment_home_simple_menu_bell_btn);

        bellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.ringBell();
            }
        });
        orderFlowDivider1 = rootView.findViewById(R.id.fragment_home_simple_menu_order_order_flow_divider1);
        orderFlowDivider2 = rootView.findViewById(R.id.fragment_home_simple_menu_order_order_flow_divider2);
        orderFlowDivider3 = rootView.findViewById(R.id.fragment_home_simple_menu_order_order_flow_divider3);
        orderButtonsDivider1 = rootView.findViewById(R.id.fragment_home_simple_menu_order_buttons_divider1);
        orderButtonsDivider2 = rootView.findViewById(R.id.fragment_home_simple_menu_order_buttons_divider2);
        orderButtonsDivider3 = rootView.findViewById(R.id.fragment_home_simple_menu_order_buttons_divider3);
        reservationCancelButton = rootView.findViewById(R.id.fragment_home_simple_menu_order_reservation_cancel_btn);
        // The reservation buttons forward to the private helpers, which read the current
        // reservation at click time.
        reservationCancelButton.setOnClickListener(v -> onReservationCancelClick(v));
        reservationCustomerInCarButton = rootView.findViewById(R.id.fragment_home_simple_menu_order_reservation_customer_in_car_btn);
        reservationCustomerInCarButton.setOnClickListener(v -> reservationCustomerInCar(v));
        reservationTravelTimeButton = rootView.findViewById(R.id.fragment_home_simple_menu_order_reservation_travel_time_btn);
        reservationTravelTimeButton.setOnClickListener(v -> reservationTravelTime(v));

        reservationCloseOkButton = rootView.findViewById(R.id.fragment_home_simple_menu_order_reservation_close_ok_btn);
        reservationCloseOkButton.setOnClickListener(v -> closeReservation(v));

        return rootView;
    }


    /**
     * Stops the details view's periodic time-to-free (and pickup-time) updates through clearDetails.
     * The view may be null if it was never created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (orderDetailsView != null) {
            orderDetailsView.clearDetails();
        }
    }

    /**
     * Flushes both stores, unregisters and nulls the receiver, clears TaxiState's busy flag and
     * stops the blinking. The receiver registered in onResume must still be in place, because
     * unregistering one that was never registered throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        messageStore.flush();
        statusStore.flush();
        getActivity().unregisterReceiver(stateReceiver);
        stateReceiver = null;
        TaxiState.instance.setBusy(false);
        stopBlinking();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stores are created on the first resume only and opened on every resume, pairing with
        // the flushes in onPause.
        if (messageStore == null) {
            messageStore = new SmsMessageDao(getActivity());
        }
        if (statusStore == null) {
            statusStore = new TextMessageDao(getActivity());
        }
        messageStore.open();
        statusStore.open();

        // A new receiver object is made on every resume and registered once for each of 19
        // actions. A single unregisterReceiver in onPause removes it from all of them.
        stateReceiver = new HomeStateReceiver();
        registerStateReceiver("com.quanenor.terminal.TERMINAL_STATE_CHANGED");
        registerStateReceiver("com.quanenor.terminal.SET_CURRENT_FRAGMENT");
        registerStateReceiver("com.quanenor.terminal.AREA_ID_CHANGED");
        registerStateReceiver("com.quanenor.terminal.VIEW_PAGER_CENTER_CURRENT_FRAGMENT");
        registerStateReceiver("com.quanenor.terminal.ORDER_CHANGED");
        registerStateReceiver("com.quanenor.terminal.ORDER_DATA_MODIFIED");
        registerStateReceiver("com.quanenor.terminal.ORDER_RESERVATION_CHANGED");
        registerStateReceiver("com.quanenor.ORDER_FLOW_CURRENT_STEP");
        registerStateReceiver("com.quanenor.terminal.TAXIMETER_DATA_CHANGED");
        registerStateReceiver("com.quanenor.terminal.GPS_LOCATION_CHANGED");
        registerStateReceiver("com.quanenor.terminal.NEW_ORDERS_ON_STOCK_INDICATOR_STATE_CHANGED");
        registerStateReceiver("com.quanenor.terminal.TERM_ORDERS_IDS_CHANGED");
        registerStateReceiver("com.quanenor.terminal.TERM_ORDERS_SEEN");
        registerStateReceiver("com.quanenor.terminal.MESSAGES_READ");
        registerStateReceiver("com.quanenor.terminal.NEW_MESSAGES_RECEIVED");
        registerStateReceiver("com.quanenor.terminal.DASHBOARD_CHANGED");
        registerStateReceiver("com.quanenor.terminal.DASHBOARD_SELECTED");
        registerStateReceiver("com.quanenor.terminal.DASHBOARD_MESSAGES_RECEIVED");
        registerStateReceiver("com.quanenor.terminal.DISCOUNT_CHANGED");

        // After registration the screen is refreshed from TaxiState so it matches any changes made
        // while paused. updateOrderDetails and refreshReservation run again even though
        // refreshMenu has already run them. Blinking starts last, once the flags are set.
        TaxiState state = TaxiState.instance;
        refreshMenu(state.getTaxiStatus());
        orderFlowButton.onDismiss();
        updateTermOrdersIndicator();
        updateStockIndicator();
        updateMessageIndicator();
        refreshDashboard();
        updateTermOrdersState();
        updateTermIndicator();
        updateOrderDetails(state.getTaxiStatus());
        refreshReservation();
        startBlinking();
    }

    private void registerStateReceiver(String action) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Each call adds one more
        // filter for the same receiver object.
        ContextCompat.registerReceiver(getActivity(), stateReceiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Runs on the main thread and tests the action against every case in turn, so one intent can
     * run several blocks. TERMINAL_STATE_CHANGED, for example, refreshes the menu and later runs
     * the term-state updates.
     */
    private class HomeStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String logMessage = "onReceive " + intent.getAction();
            // Ignores any broadcast delivered after onPause has nulled the field.
            if (stateReceiver == null) return;
            if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {
                // The sender must include the "state" extra, because getExtras() is read with no
                // fallback.
                refreshMenu(intent.getExtras().getInt("state"));
                orderFlowButton.onDismiss();
            }
            if (intent.getAction().equals("com.quanenor.ORDER_FLOW_CURRENT_STEP")) {
                orderFlowButton.onDismiss();
            }
            if (intent.getAction().equals("com.quanenor.terminal.TAXIMETER_DATA_CHANGED")) {
                TaxiState state = TaxiState.instance;
                // Taximeter and GPS updates touch the details view only at status 3 or 4.
                if (state.getTaxiStatus() == 4 || state.getTaxiStatus() == 3) {
                    orderDetailsView.updateTaximeter();
                }
            }
            if (intent.getAction().equals("com.quanenor.terminal.GPS_LOCATION_CHANGED")) {
                TaxiState state = TaxiState.instance;
                if (state.getTaxiStatus() == 4 || state.getTaxiStatus() == 3) {
                    orderDetailsView.updateDistance();
                }
            }
            // && binds tighter than ||, so ORDER_CHANGED always matches here, while
            // ORDER_DATA_MODIFIED matches only when isReserved is false or absent. The next block
            // treats an absent isReserved as true. A modification broadcast without the extra
            // therefore refreshes the menu twice and still confirms the flow button.
            if (intent.getAction().equals("com.quanenor.terminal.ORDER_CHANGED") ||
                    intent.getAction().equals("com.quanenor.terminal.ORDER_DATA_MODIFIED") && !intent.getBooleanExtra("isReserved", false)) {
                refreshMenu(TaxiState.instance.getTaxiStatus());
                orderFlowButton.onConfirm();
            }
            if (intent.getAction().equals("com.quanenor.terminal.ORDER_RESERVATION_CHANGED") ||
                    intent.getAction().equals("com.quanenor.terminal.ORDER_DATA_MODIFIED") && intent.getBooleanExtra("isReserved", true)) {
                refreshMenu(TaxiState.instance.getTaxiStatus());
            }
            if (intent.getAction().equals("com.quanenor.terminal.NEW_ORDERS_ON_STOCK_INDICATOR_STATE_CHANGED")) {
                updateStockIndicator();
            }
            if (intent.getAction().equals("com.quanenor.terminal.TERM_ORDERS_IDS_CHANGED") ||
                    intent.getAction().equals("com.quanenor.terminal.TERM_ORDERS_SEEN")) {
                updateTermOrdersIndicator();
            }
            if (intent.getAction().equals("com.quanenor.terminal.MESSAGES_READ") ||
                    intent.getAction().equals("com.quanenor.terminal.NEW_MESSAGES_RECEIVED")) {
                updateMessageIndicator();
            }
            // Dashboard changes go to the host's dashboard through a fresh cast of getActivity().
            if (intent.getAction().equals("com.quanenor.terminal.DASHBOARD_CHANGED")) {
                ((TerminalCallbacks) getActivity()).getDashboard().refresh();
            }
            if (intent.getAction().equals("com.quanenor.terminal.DASHBOARD_SELECTED") ||
                    intent.getAction().equals("com.quanenor.terminal.DASHBOARD_MESSAGES_RECEIVED")) {
                refreshDashboard();
            }
            if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {
                updateTermOrdersState();
                updateTermIndicator();
            }
            if (intent.getAction().equals("com.quanenor.terminal.AREA_ID_CHANGED")) {
                updateTermIndicator();
            }
            // A discount change updates only the details view.
            if (intent.getAction().equals("com.quanenor.terminal.DISCOUNT_CHANGED")) {
                orderDetailsView.updateDiscount();
            }
        }
    }

}
