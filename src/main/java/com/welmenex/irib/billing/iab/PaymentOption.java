package com.welmenex.irib.billing.iab;

/**
 * One payment choice. Its type selects the icon shown in PaymentOptionAdapter.
 */
public final class PaymentOption {
    public enum PaymentType {
        BANK, GOOGLE, BAZAAR, IRANCELL, MYKET, TCI
    }

    public PaymentType type;
    public String title;
    public String description;
}
