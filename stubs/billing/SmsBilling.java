package billing;

/**
 * STAND-IN for the phone's SMS billing service. The real billing service is outside the game
 * (the operator's SMS charging) and is not rebuilt here. This stand-in charges nothing and always
 * answers UNPAID. Only a test may call {@link #answerPaidForTest(boolean)} to make it answer paid.
 */
public final class SmsBilling {
    private static boolean paid = false;

    private SmsBilling() {
    }

    /** Asks billing to charge the product code; true only for a paid answer. */
    public static boolean pay(String productCode) {
        return paid;
    }

    /** The service's message for its answer. */
    public static String getMessage() {
        return paid ? "计费成功" : "计费未成功,未扣费,购买没有完成";
    }

    /** For tests only: makes the stand-in answer paid (true) or unpaid (false). */
    public static void answerPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }
}
