/*
 * Holds the answer to a subscription check: a success flag and, per book id, whether access is
 * granted. Gson fills the public fields by their names, so renaming a field breaks the mapping.
 */
package de.seltatec.android.store.reponse;

import java.util.List;

/**
 * Gson mapping of the subscription validation answer, e.g.
 * {"success":true,"validationList":{"validations":[{"id":"book1","access":true}]}}.
 */
public class DefaultValidateSubscriptionsResponse {

    public boolean success;
    public DefaultSubscriptionValidationList validationList;

    public static class DefaultSubscriptionValidationList {

        public List<DefaultSubscriptionValidation> validations;

        public static class DefaultSubscriptionValidation {

            /**
             * The book id.
             */
            public String id;
            /**
             * A missing "access" leaves this false, the primitive default.
             */
            public boolean access;
        }
    }
}
