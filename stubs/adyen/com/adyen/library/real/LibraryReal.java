/*
 * Stand-in for the Adyen POS library's entry point (the library and its payment terminals can't be
 * had here). registerLib records that this process registered the library under a name; a second
 * registration in the same process throws AlreadyRegisteredException, as CoreState expects.
 */
package com.adyen.library.real;

import android.content.Context;

import com.adyen.library.exceptions.AlreadyRegisteredException;

public final class LibraryReal {

    private static String sRegisteredName;

    private LibraryReal() {
    }

    public static synchronized void registerLib(Context context, String name) throws AlreadyRegisteredException {
        if (sRegisteredName != null) {
            throw new AlreadyRegisteredException("Library already registered as " + sRegisteredName);
        }
        sRegisteredName = name;
    }
}
