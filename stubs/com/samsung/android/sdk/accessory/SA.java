/*
 * Stand-in for the Samsung Accessory SDK, which no registry here serves (see README): the
 * framework is there unless a test sets unsupportedType.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    /** The SsdkUnsupportedException type that initialize reports; -1 reports none. */
    public static int unsupportedType = -1;

    public void initialize(Context context) throws SsdkUnsupportedException {
        check();
    }

    public static void check() throws SsdkUnsupportedException {
        if (unsupportedType >= 0) {
            throw new SsdkUnsupportedException("Accessory framework unsupported", unsupportedType);
        }
    }
}
