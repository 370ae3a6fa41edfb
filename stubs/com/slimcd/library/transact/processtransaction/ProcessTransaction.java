/*
 * Stand-in for the SlimCD payment gateway, which can't be reached from here. It checks the request
 * the way a gateway would (a transaction type, an amount, and a card, track or earlier gate id) and
 * then declines every charge, unless a test's own call to setApproving(true) makes it approve.
 */
package com.slimcd.library.transact.processtransaction;

import java.util.Locale;

public class ProcessTransaction {
    private static boolean approving;
    private static int lastGateId = 100000;

    /** For tests only: the gateway approves charges from now on (or declines them again). */
    public static void setApproving(boolean approve) {
        approving = approve;
    }

    public static synchronized ProcessTransactionReply send(ProcessTransactionRequest request) {
        double amount;
        try {
            amount = Double.parseDouble(request.amount);
        } catch (RuntimeException e) {
            return new ProcessTransactionReply("Error", "Invalid amount", 0, "", "0.00");
        }
        boolean hasCard = request.trackdata != null || request.cardnumber != null || request.gateid > 0;
        if (request.transtype == null || !hasCard)
            return new ProcessTransactionReply("Error", "Missing transaction type or card data", 0, "", "0.00");
        if (!approving)
            return new ProcessTransactionReply("Error", "DECLINED", 0, "", "0.00");
        int gateId = request.gateid > 0 && !"SALE".equals(request.transtype) && !"AUTH".equals(request.transtype)
                ? request.gateid : ++lastGateId;
        // This is a made-up auth code taken from the gate id (100001 gives 907919); a real gateway
        // returns the issuer's code.
        String authCode = String.format(Locale.US, "%06d", (gateId * 7919) % 1000000);
        return new ProcessTransactionReply("Success", "APPROVED", gateId, authCode, String.format(Locale.US, "%.2f", amount));
    }
}
