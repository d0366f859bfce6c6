package de.seltatec.android.core.search.books;

import android.content.Context;
import android.util.Log;

import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;

import java.text.SimpleDateFormat;

import o6.f_2;
import o6.g_2;

import t9.b_2;
import t9.d_2;
import t9.x_2;
import t9.y_2;

import u9.a_2;

/**
 * Fetches one server page per doSearch call. Callbacks go straight to the listener without posting
 * to another thread.
 */
public class BookSearchOnline extends Search {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
    private int page = 0;
    private int pageSize = 3;
    private final Context context;

    public BookSearchOnline(Context context) {
        this.context = context;
    }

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
        // Set to -1 so the first doSearch requests page 0.
        page = -1;
    }

    @Override
    public void cancel() {
        // Only sets the flag and does not stop a running request. finishSearch resets once the
        // request ends.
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

        // Response dates are read with the yyyyMMdd pattern set here.
        f_2 gson = new g_2()
                .c("yyyyMMdd")
                .b();

        y_2 retrofit = new y_2.b_2()
                .c("https://api.backend.example")
                .a(a_2.g(gson))
                .d();

        BookSearchOnlineService service = retrofit.b(BookSearchOnlineService.class);

        // The app's package name serves as appId.
        b_2<BookSearchOnlineResult> call = service.search(
                context.getPackageName(),
                query,
                page,
                pageSize
        );

        call.O(new d_2<BookSearchOnlineResult>() {
            @Override
            public void a(b_2<BookSearchOnlineResult> call, x_2<BookSearchOnlineResult> response) {
                // An unsuccessful response sets cancelled, so finishSearch clears results and
                // query.
                if (response.d()) {
                    BookSearchOnlineResult b = response.a();
                    // Taken from the server rather than derived from the page contents.
                    hasMore = b.hasMoreResults;
                    for (BookSearchOnlineResult.BookSearchOnlineResultEntry i : b.results) {
                        // Every returned book gets an entry in section 0 plus its own PDF section,
                        // even when it has no text passages. Only the first PDF section is titled.
                        if (result.getSections().size() == 0) {
                            SearchResultSection section = new SearchResultSection();
                            section.setType(SearchResultSection.ResultSectionType.BOOKS);
                            section.setTitle("Neueste Ausgaben");
                            result.getSections().add(section);
                        }

                        SearchResultEntry e = new SearchResultEntry();
                        e.setTitle(i.title);
                        e.setSubtitle(dateFormat.format(i.validFrom));
                        e.setImage(i.image);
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
                            // The server's pageIndex is 0-based, so 4 is shown as "5".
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
                    cancelled = true;
                }

                finishSearch();
            }

            @Override
            public void b(b_2<BookSearchOnlineResult> call, Throwable t) {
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
        // resetSearch clears query, so query is set after it.
        resetSearch();
        this.query = query;
        doSearch();
    }

    @Override
    public void onInputChanged(String newInput) {
        // nothing to do
    }
}
