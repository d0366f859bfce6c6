/*
 * One stored basket line that links a product to a number of units.
 */
package de.seltatec.android.domain.basket;

import io.realm.RealmObject;

public class InternalBasketPosition extends RealmObject {

    /**
     * A new position holds one unit of its product.
     */
    private int amount = 1;
    private Product product;

    public int getAmount() {
        return amount;
    }

    public Product getProduct() {
        return product;
    }

    /**
     * The value is stored as given, with no range check.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
