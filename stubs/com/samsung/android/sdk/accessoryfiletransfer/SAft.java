/*
 * Stand-in for the Samsung Accessory SDK, which no registry here serves (see README): the file
 * transfer framework answers as SA does.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;

public class SAft {
    public void initialize(Context context) throws SsdkUnsupportedException {
        SA.check();
    }
}
