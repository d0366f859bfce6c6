package de.seltatec.android.core.search.products;

import android.app.Activity;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProviderInternal;
import de.seltatec.android.basket.ProductSearchOnlineResult;
import de.seltatec.android.basket.ProductSearchOnlineService;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Text search in the product backend. The server answers a query with all its products at once;
 * they are handed out pageSize at a time, one page per doSearch call, as one PRODUCTS section.
 */
public class ProductSearchOnline extends Search {
    private final Activity activity;
    private final ProductSearchOnlineService service;
    private int pageSize;
    /**
     * All products found for query; null until the server has answered.
     */
    private List<ProductSearchOnlineResult.ProductSearchOnlineResultEntry> products;
    private Call<ProductSearchOnlineResult> call;

    public ProductSearchOnline(Activity activity, String language) {
        this.activity = activity;
        this.language = language;
        // The endpoint has no language parameter, so the current language goes in the
        // Accept-Language header of every request.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Accept-Language", this.language).build()))
                .build();
        service = new Retrofit.Builder()
                .baseUrl(((SeltatecAndroidApplication) activity.getApplication()).configuration.optString("UrlProductSearch", "https://search.backend.example"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ProductSearchOnlineService.class);
    }

    @Override
    public void start(String query, int pageSize) {
        cancel();
        this.pageSize = pageSize;
        this.query = query;
        products = null;
        result.getSections().clear();
        doSearch();
    }

    @Override
    public void doSearch() {
        searching = true;
        cancelled = false;

        if (listener != null) {
            listener.onSearchStarted();
        }

        if (products != null) {
            showNextPage();
            finishSearch();
            return;
        }

        // The app's package name fills the appId path segment.
        call = service.searchText(activity.getPackageName(), query);
        call.enqueue(new Callback<ProductSearchOnlineResult>() {
            @Override
            public void onResponse(Call<ProductSearchOnlineResult> c, Response<ProductSearchOnlineResult> response) {
                // An answer to a request replaced by a newer search is dropped.
                if (c != call) {
                    return;
                }
                if (response.isSuccessful()) {
                    products = response.body().products;
                    showNextPage();
                } else {
                    Log.e("SELTATEC", "unknown error during product search");
                    cancelled = true;
                }
                finishSearch();
            }

            @Override
            public void onFailure(Call<ProductSearchOnlineResult> c, Throwable t) {
                if (c != call) {
                    return;
                }
                Log.e("SELTATEC", "error during product search" + t.getLocalizedMessage(), t);
                cancelled = true;
                finishSearch();
            }
        });
    }

    /**
     * Adds the next pageSize products as entries whose data is the Product.
     */
    private void showNextPage() {
        int shown = result.getSections().isEmpty() ? 0 : result.getSections().get(0).getEntries().size();
        for (ProductSearchOnlineResult.ProductSearchOnlineResultEntry found : products.subList(shown, Math.min(shown + pageSize, products.size()))) {
            if (result.getSections().isEmpty()) {
                SearchResultSection section = new SearchResultSection();
                section.setType(SearchResultSection.ResultSectionType.PRODUCTS);
                result.getSections().add(section);
            }

            SearchResultEntry entry = new SearchResultEntry();
            entry.setTitle(found.title);
            entry.setSubtitle(found.articleNumber);
            entry.setImageUrl(found.image);
            entry.setData(BasketProviderInternal.toProduct(found));
            result.getSections().get(0).getEntries().add(entry);
        }
        hasMore = shown + pageSize < products.size();

        if (listener != null) {
            listener.onResultsChanged();
        }
    }

    /**
     * A cancelled or failed search ends with no results.
     */
    private void finishSearch() {
        searching = false;

        if (cancelled) {
            products = null;
            result.getSections().clear();
            hasMore = false;
        }

        if (listener != null) {
            listener.onSearchFinished(cancelled);
        }
        cancelled = false;
    }

    /**
     * Stops the running request; the search then finishes cancelled.
     */
    @Override
    public void cancel() {
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void onInputChanged(String newInput) {
        // a running search for another text is stopped
        if (searching && !newInput.equals(query)) {
            cancel();
        }
    }
}
