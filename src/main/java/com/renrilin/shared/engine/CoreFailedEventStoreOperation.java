package com.renrilin.shared.engine;

/**
 * Represents an operation that failed on an item in a bulk event store request.
 */
public class CoreFailedEventStoreOperation {

    /**
     * The 0-based index of the item in the request that failed.
     */
    public final int itemIndex;

    /**
     * The exception thrown as a result of performing the associated operation.
     */
    public final SharedCoreException exception;

    /**
     * Constructor for failed operation.
     *
     * @param itemIndex Index of failed item.
     * @param exception Exception raised for the failed item.
     */
    public CoreFailedEventStoreOperation(final int itemIndex, final SharedCoreException exception) {
        // itemIndex matches the position of the item in the bulk request, counting from 0; neither
        // value is checked, so the exception may be null.
        this.itemIndex = itemIndex;
        this.exception = exception;
    }
}
