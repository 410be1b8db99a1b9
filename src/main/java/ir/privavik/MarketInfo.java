package ir.privavik;

/**
 * The app stores that sell in-app products: their package names and the actions that bind their
 * in-app billing services, by the same index (0 Bazaar, 1 Google Play, 2 Myket, 3 Jhoobin, the
 * Irancell store).
 */
public final class MarketInfo {
    /**
     * packageNames and bindActions go together by index. An entry added to one needs its partner
     * at the same index in the other.
     */
    public static final String[] packageNames = {
            "com.farsitel.bazaar", "com.android.vending", "ir.mservices.market", "net.jhoobin.jhub"};
    public static final String[] bindActions = {
            "ir.cafebazaar.pardakht.InAppBillingService.BIND", "com.android.vending.billing.InAppBillingService.BIND",
            "ir.mservices.market.InAppBillingService.BIND", "net.jhoobin.jhub.InAppBillingService.BIND"};
}
