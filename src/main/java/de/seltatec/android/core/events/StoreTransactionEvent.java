package de.seltatec.android.core.events;

/**
 * Posted on the event bus by the store provider about a purchase or subscription check.
 */
public class StoreTransactionEvent {

    private StoreEventType eventType;
    /**
     * The book the transaction is about.
     */
    private String productId;
    /**
     * Text for the user; set for errors.
     */
    private String message;

    public StoreEventType getEventType() {
        return eventType;
    }

    public String getProductId() {
        return productId;
    }

    public String getMessage() {
        return message;
    }

    public void setEventType(StoreEventType eventType) {
        this.eventType = eventType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public enum StoreEventType {
        PURCHASE_SINGLE_ISSUE_INITIATED,
        PURCHASE_SINGLE_ISSUE_SUCCESS,
        PURCHASE_SUBSCRIPTION_SUCCESS,
        PURCHASE_SUBSCRIPTION_ERROR
    }
}
