/*
 * Receives the server's verification result for a purchase as a PurchaseState.
 */
package com.lorrafen.ads.purchase;

public interface PurchaseListener {
    void onPurchaseVerified(PurchaseState state);
}
