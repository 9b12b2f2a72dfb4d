package com.melvirex.dragonoverseer.billing;

/**
 * One purchase as the store reports it. purchaseTime is in ms since 1970; purchaseToken is what
 * the game server needs to verify the purchase.
 */
public class PurchaseInfo {
    public final String productId;
    public final String orderId;
    public final long purchaseTime;
    public final String purchaseToken;

    PurchaseInfo(String productId, String orderId, long purchaseTime, String purchaseToken) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }
}
