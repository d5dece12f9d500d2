/*
 * Maps string tags to new instances of the app's fragment classes and applies them to a
 * caller-supplied FragmentTransaction. addFragment looks a tag up in the FragmentManager first and
 * only builds a fragment through createFragment when none is attached, so repeated calls with one
 * tag never stack duplicates. removeFragments detaches whatever fragments are found for a list of
 * tags. No method here commits the transaction, so the caller must begin it, batch any adds and
 * removes, and commit it afterwards for any change to reach the screen.
 */
package com.quanenor.terminal.activity.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

/**
 * Stateless helper whose static methods share no fields; the only state they consult is what the
 * FragmentManager already holds under each tag.
 */
public class FragmentHelper {

    /**
     * Puts the fragment named by tag into containerId through ft.replace, which removes whatever
     * that container currently shows, so each container shows at most the one fragment added this
     * way per transaction.
     */
    public static void addFragment(
            FragmentManager fm, FragmentTransaction ft, int containerId, String tag)
    {
        // A fragment already registered under this tag means the screen is set up, so returning
        // early keeps a second instance of the same fragment from being created.
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            return;
        }

        // Unknown tags yield null from createFragment, and the transaction is then left untouched
        // rather than failing.
        fragment = createFragment(tag);
        if (fragment != null) {
            ft.replace(containerId, fragment, tag);
        }
    }

    /**
     * Returns a fresh, unattached fragment for a known tag or null for any other string. A null
     * tag throws NullPointerException at the first equals call. Several tags do not match their
     * class names, for example "StockListSimpleFrag" gives StockListFragment and "MenuRightFrag"
     * gives OrderMenuFragment, so callers must use these exact strings.
     */
    public static Fragment createFragment(String tag) {
        Fragment fragment = null;

        // Every comparison runs even after a match, and a later match would overwrite an earlier
        // one; since all tags listed are distinct, at most one branch assigns.
        if (tag.equals("InfoLogListFrag")) {
            fragment = new InfoLogFragment();
        }

        if (tag.equals("InfoLogViewFrag")) {
            fragment = new InfoLogViewFragment();
        }

        if (tag.equals("InfoLogDetailsFrag")) {
            fragment = new InfoLogDetailsFragment();
        }

        if (tag.equals("StateFrag")) {
            fragment = new StateFragment();
        }

        if (tag.equals("StatusBarFrag")) {
            fragment = new StatusBarFragment();
        }

        if (tag.equals("MessageThreadListFrag")) {
            fragment = new MessageThreadListFragment();
        }

        if (tag.equals("MessageListFrag")) {
            fragment = new MessageListFragment();
        }

        if (tag.equals("MessageViewFrag")) {
            fragment = new MessageViewFragment();
        }

        if (tag.equals("HomeFrag")) {
            fragment = new HomeFragment();
        }

        if (tag.equals("StockListSimpleFrag")) {
            fragment = new StockListFragment();
        }

        if (tag.equals("DashboardViewFrag")) {
            fragment = new DashboardViewFragment();
        }

        if (tag.equals("DashboardListFrag")) {
            fragment = new DashboardListFragment();
        }

        if (tag.equals("DashboardDetailsFrag")) {
            fragment = new DashboardDetailsFragment();
        }

        if (tag.equals("TermViewFrag")) {
            fragment = new TermViewFragment();
        }

        if (tag.equals("TermListFrag")) {
            fragment = new TermListFragment();
        }

        if (tag.equals("TermDetailsFrag")) {
                fragment = new TermDetailsFragment();
        }

        if (tag.equals("AreaViewFrag")) {
            fragment = new AreaViewFragment();
        }

        if (tag.equals("AreaListFrag")) {
            fragment = new AreaListFragment();
        }

        if (tag.equals("AreaDetailsFrag")) {
            fragment = new AreaDetailsFragment();
        }
        if (tag.equals("AreaDetailsSimpleFrag")) {
            fragment = new AreaDetailsSimpleFragment();
        }

        if (tag.equals("HistoryViewFrag")) {
            fragment = new OrderHistoryViewFragment();
        }

        if (tag.equals("HistoryListFrag")) {
            fragment = new OrderHistoryListFragment();
        }

        if (tag.equals("OrderHistoryDetailsFrag")) {
            fragment = new OrderHistoryDetailsFragment();
        }

        if (tag.equals("LastListFrag")) {
            fragment = new LastOrdersFragment();
        }

        if (tag.equals("PreferencesFrag")) {
            fragment = new PreferencesFragment();
        }

        if (tag.equals("MyOrderFrag")) {
            fragment = new MyOrderFragment();
        }

        if (tag.equals("MyOrderSimpleFrag")) {
            fragment = new OrderSummaryFragment();
        }

        if (tag.equals("MyOrderReservationFrag")) {
            fragment = new OrderReservationFragment();
        }

        if (tag.equals("PaymentFrag")) {
            fragment = new PaymentFragment();
        }

        if (tag.equals("PaymentHistoryFrag")) {
            fragment = new PaymentHistoryFragment();
        }

        if (tag.equals("CardPaymentHistoryFt")) {
            fragment = new CardPaymentHistoryFragment();
        }

        if (tag.equals("PaymentButtonsFrag")) {
            fragment = new PaymentButtonsFragment();
        }

        if (tag.equals("MenuLeftFrag")) {
            fragment = new LeftMenuFragment();
        }

        if (tag.equals("MenuRightFrag")) {
            fragment = new OrderMenuFragment();
        }

        if (tag.equals("TaximeterFrag")) {
            fragment = new TaximeterFragment();
        }

        if (tag.equals("StartFrag")) {
            fragment = new StartFragment();
        }

        if (tag.equals("ShiftListFrag")) {
            fragment = new ShiftListFragment();
        }

        if (tag.equals("MyReservationSimpleFrag")) {
            fragment = new MyReservationFragment();
        }

        if (tag.equals("StateBarFrag")) {
            fragment = new StateBarFragment();
        }

        if (tag.equals("AreaSummarySimpleFrag")) {
            fragment = new AreaSummaryFragment();
        }

        if (tag.equals("PaymentByCardFrag")) {
            fragment = new PaymentByCardFragment();
        }

        if (tag.equals("LogBarFrag")) {
            fragment = new LogBarFragment();
        }

        if (tag.equals("HomeSimpleFrag")) {
            fragment = new HomeSimpleFragment();
        }

        if (tag.equals("MyPreferencesFrag")) {
            fragment = new MyPreferencesFragment();
        }

        if (tag.equals("PaymentBySumupFrag")) {
            fragment = new PaymentBySumUpFragment();
        }

        if (tag.equals("SumupPaymentHistoryFrag")) {
            fragment = new SumUpPaymentHistoryFragment();
        }

        if (tag.equals("BlockedTaxiListFrag")) {
            fragment = new BlockedTaxiListFragment();
        }

        if (tag.equals("InstructionViewFrag")) {
            fragment = new InstructionFragment();
        }

        if (tag.equals("QuestionnairesListFrag")) {
            fragment = new QuestionnairesFragment();
        }

        if (tag.equals("InstructionListFrag")) {
            fragment = new InstructionListFragment();
        }

        if (tag.equals("InstructionDetailsFrag")) {
            fragment = new InstructionDetailsFragment();
        }

        if (tag.equals("TaxiBalanceFrag")) {
            fragment = new TaxiBalanceFragment();
        }

        if (tag.equals("BillFrag")) {
            fragment = new BillFragment();
        }

        if (tag.equals("BillHistoryFragment")) {
            fragment = new BillHistoryFragment();
        }

        if (tag.equals("DriverStatementHistFrag")) {
            fragment = new DriverStatementHistoryFragment();
        }

        // Any tag not listed above, including one differing only in case, reaches here with
        // fragment still null, and that null is the result.
        if (fragment == null) {
            String logMessage = "Unknown fragment tag:" + tag;
        }
        return fragment;
    }

    /**
     * Queues removal of each tagged fragment on ft; tags with no registered fragment, and
     * duplicate tags, are passed over without error because each lookup is made against state the
     * uncommitted transaction has not changed yet.
     */
    public static void removeFragments(FragmentManager fm, FragmentTransaction ft, List<String> tags) {
        for (String tag : tags) {
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment == null) {
                continue;
            }
            ft.remove(fragment);
        }
    }
}
