/*
 * Stand-in for the Samsung Accessory SDK, which no registry here serves (see README): the device
 * that a peer agent runs on.
 */
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
    private final String productId;

    SAPeerAccessory(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
