/*
 * Searches books through an HTTP endpoint and turns each response page into result sections. start
 * resets state and calls doSearch, which builds a Retrofit client from the configured base URL and
 * enqueues one request for the next page. The callback adds one entry in section 0 and one PDF
 * section of text passages for each returned book, takes hasMore from the response and calls
 * finishSearch. A failed or unsuccessful request sets cancelled, so finishSearch clears query and
 * results.
 */
package de.seltatec.android.core.search.books;

import android.content.Context;
import android.util.Log;

import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;

import java.text.SimpleDateFormat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

public class BookSearchOnline extends Search {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
    /**
     * Zero-based page requested from the server; resetSearch sets it to -1, so the first doSearch
     * asks for page 0.
     */
    private int page = 0;
    private int pageSize = 3;
    private final Context context;

    public BookSearchOnline(Context context) {
        this.context = context;
    }

    /**
     * Runs once per request, inside the callback. When cancelled was set by an error or by
     * cancel(), the query and all results are cleared before the listener hears that the search
     * ended.
     */
    private void finishSearch() {
        searching = false;

        if (cancelled) {
            resetSearch();
        }

        cancelled = false;

        if (listener != null) {
            listener.onSearchFinished(false);
        }
    }

    private void resetSearch() {
        query = "";
        result.getSections().clear();
        hasMore = true;
        page = -1;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void doSearch() {
        searching = true;
        cancelled = false;
        page++;

        if (listener != null) {
            listener.onSearchStarted();
        }

        // validFrom arrives as yyyyMMdd digits.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyyMMdd")
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(((de.seltatec.android.SeltatecAndroidApplication) context.getApplicationContext()).configuration.optString("UrlBookSearch", "https://api.backend.example"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        BookSearchOnlineService service = retrofit.create(BookSearchOnlineService.class);

        Call<BookSearchOnlineResult> call = service.search(
                context.getPackageName(),
                query,
                page,
                pageSize
        );

        call.enqueue(new Callback<BookSearchOnlineResult>() {
            @Override
            public void onResponse(Call<BookSearchOnlineResult> call, Response<BookSearchOnlineResult> response) {
                if (response.isSuccessful()) {
                    BookSearchOnlineResult b = response.body();
                    hasMore = b.hasMoreResults;
                    // Each returned book gets an entry in section 0 and its own PDF section, even
                    // when it has no text passages.
                    for (BookSearchOnlineResult.BookSearchOnlineResultEntry i : b.results) {
                        if (result.getSections().size() == 0) {
                            SearchResultSection section = new SearchResultSection();
                            section.setType(SearchResultSection.ResultSectionType.BOOKS);
                            section.setTitle("Neueste Ausgaben");
                            result.getSections().add(section);
                        }

                        SearchResultEntry e = new SearchResultEntry();
                        e.setTitle(i.title);
                        e.setSubtitle(dateFormat.format(i.validFrom));
                        e.setImageUrl(i.image);
                        e.setBookId(i.customId);
                        result.getSections().get(0).getEntries().add(e);

                        String title = null;
                        if (result.getSections().size() == 1) {
                            title = "Inhalte";
                        }

                        SearchResultSection tmpSection = new SearchResultSection();
                        tmpSection.setType(SearchResultSection.ResultSectionType.PDF);
                        tmpSection.setTitle(title);
                        tmpSection.setBookTitle(i.title);

                        result.getSections().add(tmpSection);

                        for (BookSearchOnlineResult.BookSearchOnlineResultTextPassage tp : i.textPassages) {
                            SearchResultEntry e1 = new SearchResultEntry();
                            e1.setTitle(tp.extract);
                            // pageIndex is zero-based in the response, so one is added for
                            // display; e.g. 0 shows as page 1.
                            e1.setSubtitle(Integer.toString(tp.pageIndex + 1));
                            e1.setBookId(i.customId);
                            result.getSections().get(result.getSections().size() - 1).getEntries().add(e1);
                        }
                    }

                    if (listener != null) {
                        listener.onResultsChanged();
                    }
                } else {
                    Log.e("READER", "------> unknown error during search");
                    // An unsuccessful status is handled like a cancel.
                    cancelled = true;
                }

                finishSearch();
            }

            @Override
            public void onFailure(Call<BookSearchOnlineResult> call, Throwable t) {
                Log.e("READER", "------> error during search" + t.getLocalizedMessage(), t);
                cancelled = true;
                finishSearch();
            }
        });
    }

    @Override
    public void start(String query, int pageSize) {
        this.pageSize = pageSize;
        searching = true;
        // resetSearch clears query, so the new query must be set after it.
        resetSearch();
        this.query = query;
        doSearch();
    }

    @Override
    public void onInputChanged(String newInput) {
        // nothing to do
    }
}
