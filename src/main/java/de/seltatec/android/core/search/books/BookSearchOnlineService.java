/*
 * Retrofit request for the edition search: a GET with the app id in the path and search term, page
 * and page size as query parameters.
 */
package de.seltatec.android.core.search.books;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BookSearchOnlineService {
    @GET("backend/app/{appId}/search/editions")
    Call<BookSearchOnlineResult> search(
        @Path("appId") String appId,
        @Query("searchterm") String searchTerm,
        @Query("page") int page,
        @Query("pageSize") int pageSize
    );
}
