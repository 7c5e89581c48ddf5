/*
 * Combines the public and presentation APIs into one internal manager type.
 */
package com.lorrafen.crosspromo

internal interface CrossPromoManager : CrossPromoPublicApi, CrossPromoPresentationApi
