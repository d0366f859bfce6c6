/*
 * Retrofit interface for the subscription check: it POSTs the XML as the form field data to a full
 * URL given per call and parses the reply into the validation response.
 */
package de.seltatec.android.store;

import de.seltatec.android.store.reponse.DefaultValidateSubscriptionsResponse;

import retrofit2.Call;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface DefaultStoreProviderService {

    @POST
    @FormUrlEncoded
    Call<DefaultValidateSubscriptionsResponse> validateSubscriptions(
            @Url String url,
            @Field("data") String postData);

}
