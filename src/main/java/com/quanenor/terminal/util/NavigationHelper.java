/*
 * Starts turn-by-turn navigation from an activity. showOrderNavigation collects labelled
 * coordinates from an order into NavigationOption entries and hands them to showNavigationChooser.
 * The chooser's list dialog either asks the activity to navigate without a destination or calls
 * showWazeNavigation, which offers Waze when it is installed and otherwise uses
 * openGoogleNavigation. Before launching, both paths check that some activity resolves the intent
 * and notify the activity through TerminalCallbacks; if nothing resolves, they show an install
 * hint. A coordinate of 0 is treated as missing throughout, and sendTextMessages separately
 * forwards unread messages to the activity's connection.
 */
package com.quanenor.terminal.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.ListDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.database.Message;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.NavigationOption;
import com.quanenor.terminal.types.OrderAddressType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.types.ViaType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class NavigationHelper {

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY; a null activity
     * gives false.
     */
    public static boolean canHandleIntent(Activity activity, Intent intent) {
        if (activity == null) return false;

        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return (list.size() > 0);
    }

    /**
     * Appends a separator after every item, then cuts the last one off. For example, ["a","b"]
     * with ", " gives "a, b", and an empty list gives an empty string. A null item is appended as
     * "null".
     */
    public static String joinWithSeparator(String separator, List<String> list) {
        StringBuilder sb = new StringBuilder();
        if (list.isEmpty()) return sb.toString();
        for (String item : list) {
            sb.append(item);
            sb.append(separator);
        }

        return sb.substring(0, sb.length() - separator.length());
    }

    /**
     * lat and lng are unboxed in the comparisons, so null coordinates throw NullPointerException.
     * With Waze installed and both coordinates nonzero, a dialog offers Waze: OK opens a Waze link
     * and Cancel goes to Google navigation. Otherwise Google navigation opens at once.
     */
    public static void showWazeNavigation(final FragmentActivity activity, final Double lat, final Double lng) {
        if (activity == null) return;

        if (MyApplication.getInstance().hasWazeInstalled() && lat != 0 && lng != 0) {
            MessageDialog messageDialog = new MessageDialog(activity, activity.getString(R.string.navigate), activity.getString(R.string.use_waze));
            messageDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int which) {

                    Intent intentNavi;
                    try {
                        // navigate=yes asks Waze to start routing to the given latitude and
                        // longitude.
                        String url = "https://waze.com/ul?ll=" + lat + "," + lng + "&navigate=yes";
                        intentNavi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    } catch (ActivityNotFoundException ex) {
                        // If Waze is not installed, open it in Google Play:
                        intentNavi = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                    }
                    // The TerminalCallbacks cast throws ClassCastException when the activity does
                    // not implement it. The exception is caught, so the launch still goes ahead.
                    if (canHandleIntent(activity, intentNavi)) {
                        try {
                            ((TerminalCallbacks) activity).onStartExternalNavigation();
                        } catch (Exception e) {
                            // ignore
                        }
                        activity.startActivity(intentNavi);
                    } else {
                        MyApplication.getInstance().showSuccessRes(R.string.install_navigation);
                    }
                }
            });
            messageDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                        public void onClick(DialogInterface dialog, int which) {
                    openGoogleNavigation(activity, lat, lng);
                }
            });
            messageDialog.show();
        } else {
            openGoogleNavigation(activity, lat, lng);
        }
    }

    /**
     * Nonzero coordinates give a google.navigation intent, pinned to the Google Maps package from
     * Android R on. Otherwise a plain maps intent without a destination is used.
     */
    public static void openGoogleNavigation(FragmentActivity activity, Double lat, Double lng) {
        Intent intentNavi;
        if (lat != 0 && lng != 0) {
            intentNavi = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                intentNavi.setPackage("com.google.android.apps.maps");
            }
        } else {
            intentNavi = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps"));
        }

        if (canHandleIntent(activity, intentNavi)) {
            try {
                ((TerminalCallbacks) activity).onStartExternalNavigation();
            } catch (Exception e) {
                // ignore
            }
            activity.startActivity(intentNavi);
        } else {
            MyApplication.getInstance().showSuccessRes(R.string.install_navigation);
        }
    }

    /**
     * Each Message becomes a TextMessageType carrying the thread id as senderId, the content and
     * the date, and the whole list goes to the connection in one call. An empty list returns
     * early, and a null connection drops the messages. The activity must implement
     * TerminalCallbacks or the cast throws.
     */
    public static void sendTextMessages(FragmentActivity activity, ArrayList<Message> unreadMessages) {
        if (unreadMessages.size() == 0) return;

        ConnectionCallbacks connection = ((TerminalCallbacks)activity).getConnection();
        if (connection != null) {
            ArrayList<TextMessageType> messages = new ArrayList<>();
            for (Message message : unreadMessages) {
                TextMessageType newMessage = new TextMessageType();
                newMessage.senderId = message.getThreadId();
                newMessage.text = message.getContent();
                newMessage.date = message.getDate();
                messages.add(newMessage);
            }
            connection.setTextMessages(messages);
        }
    }

    public static void showNavigationChooser(final FragmentActivity activity, final ArrayList<NavigationOption> navigationOptions) {
        if (activity == null) return;

        // The list keys are positions in navigationOptions, so the dialog's position indexes
        // straight back into that list. LinkedHashMap keeps them in list order.
        LinkedHashMap<Integer, String> items = new LinkedHashMap<>();
        int idx = 0;
        for (NavigationOption navigation : navigationOptions) {
            items.put(idx, navigation.label);
            idx++;
        }

        ListDialog dialog = new ListDialog(activity, activity.getString(R.string.navigate),
                activity.getString(R.string.navigate_dialog_message), items);
        dialog.setListener((position, text) -> {
            NavigationOption obj = navigationOptions.get(position);
            // Without-destination entries reach the activity only if it implements
            // TerminalCallbacks. Other entries go to showWazeNavigation with their coordinates, so
            // an entry at 0,0 ends in the destination-less maps intent.
            if (obj.withoutDestination) {
                if (activity instanceof TerminalCallbacks) {
                    ((TerminalCallbacks) activity).startNavigationWithoutDestination(true);
                }
            } else {
                showWazeNavigation(activity, obj.latitude, obj.longitude);
            }
        });
        dialog.show();
    }

    /**
     * Options come from the vias when the order has any. Otherwise they come from the pickup, the
     * drop-off and each simple via, each kept only when both its coordinates are nonzero. States 3
     * and 4 add a without-destination entry, and a null order adds a plain turn-on-navigation
     * entry at 0,0. The chooser is shown even when the list ends up empty.
     */
    public static void showOrderNavigation(FragmentActivity activity, OrderType order, int state) {
        if (activity == null) return;

        ArrayList<NavigationOption> options = new ArrayList<>();


        if (order != null) {
            if (order.hasVias()) {
                // Vias skip the zero check, so a via at 0,0 still appears and leads to the
                // destination-less maps intent.
                for (ViaType via : order.vias) {
                    options.add(new NavigationOption(via.getName(), via.latitude, via.longitude, false));
                }
            } else {
                if (order.getFromLongitude() != 0 && order.getFromLatitude() != 0) {
                    options.add(new NavigationOption(activity.getString(R.string.navigate_source), order.getFromLatitude(), order.getFromLongitude(), false));
                }
                if (order.getToLongitude() != 0 && order.getToLatitude() != 0) {
                    options.add(new NavigationOption(activity.getString(R.string.navigate_destination), order.getToLatitude(), order.getToLongitude(), false));
                }

                for (OrderAddressType address : order.viaSimples) {
                    if (address.lat != 0 && address.lng != 0) {
                        options.add(new NavigationOption(address.getAddressLine(), address.lat, address.lng, false));
                    }
                }
            }
        }

        if (state == 3 || state == 4) {
            // don't show for other states

            options.add(new NavigationOption(activity.getString(R.string.navigate_without_destination), 0.0, 0.0, true));
        }

        if (order == null) {
            options.add(new NavigationOption(activity.getString(R.string.turn_on_navigation), 0.0, 0.0, false));
        }

        showNavigationChooser(activity, options);
    }
}
