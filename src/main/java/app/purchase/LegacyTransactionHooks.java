package app.purchase;

/**
 * Hooks marking the start and end of a transaction.
 */
@Deprecated
public interface LegacyTransactionHooks {
    /**
     * Marks the transaction start point.
     */
    void begin();
    /**
     * Marks the transaction end point.
     */
    void end();
}
