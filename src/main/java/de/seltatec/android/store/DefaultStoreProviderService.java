package de.seltatec.android.store;

import de.seltatec.android.store.reponse.DefaultValidateSubscriptionsResponse;

import t9.b_2;

import x9.c_2;
import x9.e_2;
import x9.o_2;
import x9.y_2;

public interface DefaultStoreProviderService {

    /**
     * Called by DefaultStoreProvider.validateSubscription with the full request URL and the
     * subscription XML.
     */
    @o_2
    @e_2
    b_2<DefaultValidateSubscriptionsResponse> validateSubscriptions(
            @y_2 String url,
            @c_2("data") String postData);

}
