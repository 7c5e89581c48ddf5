/*
 * Verification outcome: the server answered valid or invalid, or no usable reply arrived.
 */
package com.lorrafen.ads.purchase;

public enum PurchaseState {
    VALID,
    INVALID,
    FAILED
}
