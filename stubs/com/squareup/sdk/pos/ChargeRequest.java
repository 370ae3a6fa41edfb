/* Stand-in for Square's Point of Sale SDK charge request (see PosSdk). */
package com.squareup.sdk.pos;

import java.util.concurrent.TimeUnit;

public final class ChargeRequest {
    public enum TenderType { CARD, CASH, OTHER }

    public enum ErrorCode { TRANSACTION_ALREADY_IN_PROGRESS, TRANSACTION_CANCELED, UNEXPECTED }

    public static final class Success {
        public final String clientTransactionId;

        Success(String clientTransactionId) {
            this.clientTransactionId = clientTransactionId;
        }
    }

    public static final class Error {
        public final ErrorCode code;
        public final String debugDescription;

        Error(ErrorCode code, String debugDescription) {
            this.code = code;
            this.debugDescription = debugDescription;
        }
    }

    final int totalAmount;
    final CurrencyCode currencyCode;
    final String requestMetadata;
    final String note;

    private ChargeRequest(Builder builder) {
        totalAmount = builder.totalAmount;
        currencyCode = builder.currencyCode;
        requestMetadata = builder.requestMetadata;
        note = builder.note;
    }

    public static final class Builder {
        private final int totalAmount;
        private final CurrencyCode currencyCode;
        private String requestMetadata;
        private String note;

        public Builder(int totalAmount, CurrencyCode currencyCode) {
            this.totalAmount = totalAmount;
            this.currencyCode = currencyCode;
        }

        public Builder requestMetadata(String requestMetadata) {
            this.requestMetadata = requestMetadata;
            return this;
        }

        /**
         * Ignores the timeout, unlike Square's SDK, where Point of Sale then returns to the app by
         * itself after the charge.
         */
        public Builder autoReturn(long timeout, TimeUnit unit) {
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        /**
         * Drops the tender types, whereas Square's SDK limits the offered tenders to them.
         */
        public Builder restrictTendersTo(TenderType... tenderTypes) {
            return this;
        }

        public ChargeRequest build() {
            return new ChargeRequest(this);
        }
    }
}
