/*
 * Searches the text of the downloaded PDF pages of locally installed books on a background thread
 * and groups the hits into result sections. start resets state, loads book data from Realm and
 * then runs doSearch on a single-thread executor. Each doSearch call searches the next group of
 * pageSize books, and reads each book's pages through Pdfium until it has maxResults hits or a
 * page file is missing. Hits go into the shared result object, and listener callbacks are posted
 * to the main thread through the handler. Cancellation is checked between pages and between books.
 */
package de.seltatec.android.core.search.books;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class BookSearchOffline extends Search {
    /**
     * Formats validFrom as the book entry's subtitle: day, full month name and year in the default
     * locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
    /**
     * Created in start on the main looper, so that callbacks posted from the search thread run on
     * the main thread.
     */
    private Handler handler;
    private PdfiumCore pdfium;
    /**
     * Counts doSearch calls since the last reset; resetSearch sets it to -1, so the first doSearch
     * raises it to 0.
     */
    private int groupCounter = 0;
    private int pageSize = 3;
    /**
     * Index of the next book to search; it carries over between doSearch calls, so each call
     * continues where the previous one stopped.
     */
    private int bookIndex = 0;
    /**
     * Maximum number of hits collected per book.
     */
    private int maxResults = 5;
    private int currentGroup = 0;
    /**
     * Zero-based page position within the current book; the file name uses pageIndex + 1.
     */
    private int pageIndex = 0;
    private List<BookInfo> books = new ArrayList<>();
    private final Activity activity;

    public BookSearchOffline(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps books whose installation state lies strictly between DOWNLOADED and DELETED, newest
     * validFrom first. The Realm instance is closed after the copy, so only plain values in
     * BookInfo remain in use.
     */
    private void loadBooks() {
        books.clear();

        Realm realm = Realm.getDefaultInstance();
        RealmResults<Book> localBooks = realm.where(Book.class)
                .greaterThan("installationState", Book.InstallationState.DOWNLOADED.getValue())
                .and()
                .lessThan("installationState", Book.InstallationState.DELETED.getValue())
                .sort("validFrom", Sort.DESCENDING).findAll();

        for (Book b : localBooks) {
            BookInfo i = new BookInfo(
                    b.getId(),
                    b.getCoverSmall(),
                    b.getTitle(),
                    dateFormat.format(b.getValidFrom())
            );
            books.add(i);
        }
        realm.close();
    }

    /**
     * Collects up to maxResults hits from one book. Pages are read from files named seite_N.pdf,
     * counted from 1, in the book's downloads folder. The first hit adds the book to section 0 and
     * opens a PDF section, so all later hits of this book land in that last section.
     */
    private void searchBook(BookInfo i) {
        pageIndex = 0;

        if (pdfium == null) {
            pdfium = new PdfiumCore(activity);
        }

        String path = ((SeltatecAndroidApplication) activity.getApplication()).downloadDirectory + File.separator + i.id;
        int resultCount = 0;
        boolean hasMorePages = true;

        // Cancel is checked only between pages; a page that is already being searched finishes its
        // hit loop first.
        while (!cancelled && hasMorePages && resultCount < maxResults) {
            int page = pageIndex + 1;

            String fileName = path + File.separator + "downloads" + File.separator + "seite_" + page + ".pdf";
            File file = new File(fileName);
            if (file.exists()) {
                PdfDocument pdf = null;
                try {
                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(fileName), ParcelFileDescriptor.MODE_READ_ONLY);
                    pdf = pdfium.newDocument(fd);
                    // Each page file holds a single page, so page 0 is the only page opened and
                    // searched.
                    pdfium.openPage(pdf, 0);

                    for (String resultOnPage : pdfium.searchPage(pdf, 0, query, 600, 800)) {
                        // each hit starts with four comma-separated values; the text follows them
                        String[] parts = StringUtils.split(resultOnPage, ",");
                        // The prefix is rebuilt and cut off rather than the text taken from split,
                        // which would break text containing commas; e.g. "1,2,3,4, some text"
                        // becomes "some text".
                        String charInfo = parts[0] + "," + parts[1] + "," + parts[2] + "," + parts[3];
                        String text = StringUtils.substringAfter(resultOnPage, charInfo + ",").trim();
                        // Line breaks become spaces and normalizeSpace collapses runs of
                        // whitespace, so each hit shows as one line.
                        text = text.replaceAll("\\r\\n|\\r|\\n", " ");
                        text = StringUtils.normalizeSpace(text);

                        // The first hit of the whole search creates section 0, which then holds
                        // one entry per book that has hits.
                        if (result.getSections().size() == 0) {
                            SearchResultSection section = new SearchResultSection();
                            section.setType(SearchResultSection.ResultSectionType.BOOKS);
                            section.setTitle("Neueste Ausgaben");
                            result.getSections().add(section);
                        }

                        SearchResultEntry e = new SearchResultEntry();
                        e.setTitle(text);
                        e.setSubtitle(Integer.toString(page));
                        e.setBookId(i.id);

                        if (resultCount == 0) {
                            SearchResultEntry e1 = new SearchResultEntry();
                            e1.setTitle(i.title);
                            e1.setSubtitle(i.validFrom);
                            e1.setImageUrl(i.coverSmall);
                            e1.setBookId(i.id);
                            result.getSections().get(0).getEntries().add(e1);

                            String title = null;
                            // Only the first PDF section, added while section 0 is still alone,
                            // gets a heading; sections for later books have a null title and show
                            // only their book title.
                            if (result.getSections().size() == 1) {
                                title = "Inhalte";
                            }

                            SearchResultSection tmpSection = new SearchResultSection();
                            tmpSection.setType(SearchResultSection.ResultSectionType.PDF);
                            tmpSection.setTitle(title);
                            tmpSection.setBookTitle(i.title);

                            result.getSections().add(tmpSection);
                        }

                        // The last section is this book's PDF section, since no other book is
                        // searched until this one ends.
                        result.getSections().get(result.getSections().size() - 1).getEntries().add(e);

                        if (listener != null) {
                            // Posted once per hit, so the listener sees the results grow while the
                            // search goes on.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResultsChanged();
                                }
                            });
                        }

                        resultCount++;

                        // Ends this page's hits; the while condition then ends the book.
                        if (resultCount == maxResults) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A failing page is logged and the loop goes on to the next page.
                    Log.e("READER", "error during search in pdf", e);
                } finally {
                    if (pdf != null) {
                        // Runs after errors too, so each opened document is closed before the next
                        // page is read.
                        pdfium.closeDocument(pdf);
                    }
                }
            } else {
                // A missing page file is taken as the end of the book.
                hasMorePages = false;
            }
            pageIndex++;
        }
    }

    private void finishSearch() {
        // The group counts as full when section 0 holds exactly the group limit of book entries.
        // With pageSize 3 in the second call (limit 6), six books with hits plus an unsearched
        // seventh give hasMore true; five give false. After a cancel, hasMore is always true.
        boolean hasMoreResults = result.getSections().size() > 0 && result.getSections().get(0).getEntries().size() == getGroupLimit();
        hasMore = cancelled || (hasMoreResults && hasMoreBooks());
        searching = false;

        if (cancelled) {
            resetSearch();
        }

        // Copied before the flag is cleared, since the posted runnable runs later on the main
        // thread.
        final boolean wasCancelled = cancelled;
        cancelled = false;

        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSearchFinished(wasCancelled);
                }
            });
        }
    }

    /**
     * Cumulative count of books to reach by the end of the current call: with pageSize 3, group 0
     * gives 3 and group 1 gives 6.
     */
    private int getGroupLimit() {
        return (currentGroup + 1) * pageSize;
    }

    private boolean hasMoreBooks() {
        return bookIndex < books.size();
    }

    /**
     * groupCounter -1 makes the next doSearch start again at group 0, and bookIndex 0 rewinds to
     * the first book.
     */
    private void resetSearch() {
        query = "";
        result.getSections().clear();
        hasMore = true;
        groupCounter = -1;
        bookIndex = 0;
    }

    @Override
    public void cancel() {
        cancelled = true;

        // While a search runs, only the flag is set, and the search thread resets state itself in
        // finishSearch; with no search running, the reset happens at once.
        if (!searching) {
            resetSearch();
        }
    }

    @Override
    public void doSearch() {
        searching = true;
        cancelled = false;
        groupCounter++;
        currentGroup = groupCounter;

        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSearchStarted();
                }
            });
        }

        while (!cancelled && bookIndex < getGroupLimit() && hasMoreBooks()) {
            BookInfo i = books.get(bookIndex);
            currentTitle = i.title;

            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCurrentTitleChanged();
                    }
                });
            }

            searchBook(i);

            bookIndex++;
        }

        finishSearch();
    }

    /**
     * resetSearch clears query, so the new query is set after it, and the handler exists before
     * the task is submitted so that doSearch can post to it.
     */
    @Override
    public void start(final String query, final int pageSize) {
        this.pageSize = pageSize;
        searching = true;
        resetSearch();
        this.query = query;
        loadBooks();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doSearch();
            }
        });
        // the thread ends once the search is done
        executor.shutdown();
    }

    @Override
    public void onInputChanged(String newInput) {
        // nothing to do
    }

    /**
     * Plain copy of the Book fields the search needs, with validFrom already formatted, so no
     * Realm object is touched after the instance closes.
     */
    private class BookInfo {
        public String id;
        public String coverSmall;
        public String title;
        public String validFrom;

        public BookInfo(String id, String coverSmall, String title, String validFrom) {
            super();
            this.id = id;
            this.coverSmall = coverSmall;
            this.title = title;
            this.validFrom = validFrom;
        }
    }
}
