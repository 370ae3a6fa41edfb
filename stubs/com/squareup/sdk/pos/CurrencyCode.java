/* Stand-in for Square's Point of Sale SDK currency codes (see PosSdk). */
package com.squareup.sdk.pos;

/**
 * The SDK's CurrencyCode lists many currencies; this stub has only USD.
 */
public enum CurrencyCode { USD }
