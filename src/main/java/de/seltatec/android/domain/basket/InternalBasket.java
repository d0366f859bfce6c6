/*
 * A stored basket that keeps an ordered list of positions, each pairing a product with an amount.
 */
package de.seltatec.android.domain.basket;

import io.realm.RealmList;
import io.realm.RealmObject;

public class InternalBasket extends RealmObject {

    private RealmList<InternalBasketPosition> positions = new RealmList<>();

    public RealmList<InternalBasketPosition> getPositions() {
        return positions;
    }
}
