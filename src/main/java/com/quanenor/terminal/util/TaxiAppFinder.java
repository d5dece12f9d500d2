/*
 * Lists installed apps whose package names begin with one of a fixed set of prefixes. It scans the
 * installed applications once, keeps each match once and returns the names sorted.
 */
package com.quanenor.terminal.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.quanenor.terminal.app.MyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaxiAppFinder {

    /**
     * Returns the sorted package names of installed apps that start with one of the
     * known taxi app package prefixes.
     */
    public static List<String> findTaxiApps() {

        PackageManager pm = MyApplication.getInstance().getPackageManager();

        // One prefix extends another, so a package may match both of them. The contains check
        // below keeps it in the list only once.
        String[] taxiAppsPrefixes = new String[]{
                "pl.com.olikon.opst.droidterminal",
                "pl.com.olikon.opst.androidterminal",
                "pl.taxi123",
                "pl.taxi123.taksowkarz",
                "pl.microlab.radiotaxi"
        };

        List<String> installedTaxiApps = new ArrayList<>();

        // An exception while listing ends the scan quietly. The matches found up to that point are
        // still sorted and returned.
        try {
            for (ApplicationInfo appInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
                if (!installedTaxiApps.contains(appInfo.packageName)) {
                    if (startsWithAnyPrefix(appInfo.packageName, taxiAppsPrefixes)) {
                        installedTaxiApps.add(appInfo.packageName);
                    }
                }
            }
        } catch (Exception e) {
        }

        // Natural String order, which keeps the result stable from call to call.
        Collections.sort(installedTaxiApps);

        return installedTaxiApps;
    }

    /**
     * Case-sensitive, and returns as soon as one prefix matches.
     */
    private static boolean startsWithAnyPrefix(String pkgName, String[] prefixes) {
        for(String prefix : prefixes) {
            if(pkgName.startsWith(prefix)) return true;
        }
        return false;
    }
}
