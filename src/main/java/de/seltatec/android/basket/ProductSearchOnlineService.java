/*
 * Retrofit definition of the text product search: a GET with the app id in the path and the search
 * term as a query parameter.
 */
package de.seltatec.android.basket;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ProductSearchOnlineService {

    @GET("backend/app/{appId}/productsearch/text")
    Call<ProductSearchOnlineResult> searchText(@Path("appId") String appId, @Query("searchTerm") String searchTerm);

}
