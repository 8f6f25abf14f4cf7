package billing;

/**
 * Stand-in for the store's billing service, which is not part of the app and is not rebuilt
 * here. Every purchase answers unpaid; only a test's own call to setPaidForTest changes that.
 */
public class BillingStandIn {
    private static boolean paid;

    // true when the store says the product is paid for
    public static boolean purchase(String productId) {
        return paid;
    }

    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
