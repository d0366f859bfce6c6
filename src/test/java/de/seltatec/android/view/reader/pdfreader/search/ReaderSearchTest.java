/*
 * Checks the PDF reader's full-text search submenu: hits listed by page with a highlighted
 * excerpt, a selected hit that jumps to its page and adds a highlight box to that page's HTML, the
 * empty state, and a newer query discarding a running one. The search helper submits the query and
 * settles the backend before returning the list, because the search runs in the background.
 */
package de.seltatec.android.view.reader.pdfreader.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import de.seltatec.android.domain.book.BookPage;
import de.seltatec.android.domain.book.hotspots.Position;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.reader.ReaderTest;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderSearchTest {

    /** Types the query into the search submenu and submits it; the hits come from the background search. */
    static ListView search(View submenu, String query) throws Exception {
        ((SearchView) submenu.findViewById(R.id.searchview_reader)).setQuery(query, true);
        // Settling lets the background search finish, so the list holds this query's hits when it
        // is read.
        TestBackend.settle();
        return submenu.findViewById(R.id.listview_reader_search);
    }

    @Test
    public void findsWordOnItsPagesAndHighlightsTheSelectedHit() throws Exception {
        ReaderContainerActivity activity = ReaderTest.open("handbuch2024", null);
        // Submenu 2 is the search panel; "drehmoment" hits two pages.
        ListView hits = search(ReaderTest.submenu(activity, 2), "drehmoment");
        assertEquals(2, hits.getAdapter().getCount());
        // Row 1 is the page 4 hit; its excerpt wraps the matched word in a red span even though
        // the query was lower case.
        View item = hits.getAdapter().getView(1, null, hits);
        assertEquals("Seite 4", ((TextView) item.findViewById(R.id.textview_reader_search_page_number)).getText().toString());
        assertTrue(Html.toHtml((Spanned) ((TextView) item.findViewById(R.id.textview_reader_search_excerpt)).getText())
                .contains("... Kapitel 2: Pflege Nach dem Einsatz das <span style=\"color:#FF0000;\">Drehmoment</span> wieder senken. ..."));

        SearchFragment.SearchResult hit = (SearchFragment.SearchResult) hits.getAdapter().getItem(1);
        // Position parses the hit's bounds string into x and y.
        Position bounds = new Position(hit.getBounds());
        // in the book's page units (600 x 800): the second line of the page, 140 below the top
        assertTrue(hit.getBounds(), bounds.getY() > 120 && bounds.getY() < 145 && bounds.getX() > 50);
        // Selecting the hit hides the submenu and moves the reader to page 4.
        shadowOf(hits).performItemClick(1);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_reader_submenu).getVisibility());
        assertEquals("Seite 4 von 5", ReaderTest.progress(activity));
        List<BookPage> pages = ReaderTest.book("handbuch2024").getPages();
        // Highlights are stored on the book's pages: the other hit's page, index 1, keeps one.
        assertEquals(1, pages.get(1).getHotspotsSearchHighlights().size());
        Position highlight = pages.get(3).getHotspotsSearchHighlights().get(0).getPosition();
        // The highlight box sits 2 units left of and 2 below the hit's bounds, in the page units
        // where y grows downward.
        assertEquals(bounds.getX() - 2, highlight.getX());
        assertEquals(bounds.getY() + 2, highlight.getY());
        assertTrue(ReaderTest.html(activity, 3).contains("<div class=\"hssearch\""));
    }

    @Test
    public void showsEmptyViewOnlyForBlankQueryAndClearsHighlights() throws Exception {
        ReaderContainerActivity activity = ReaderTest.open("handbuch2024", null);
        View submenu = ReaderTest.submenu(activity, 2);
        // "zahnrad" has no hits, yet the list stays visible and the empty text hidden, because the
        // empty text is only for a blank query.
        ListView hits = search(submenu, "zahnrad");
        assertEquals(0, hits.getAdapter().getCount());
        assertEquals(View.VISIBLE, hits.getVisibility());
        assertEquals(View.GONE, submenu.findViewById(R.id.textview_reader_search_empty).getVisibility());

        shadowOf(search(submenu, "drehmoment")).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ReaderTest.html(activity, 1).contains("<div class=\"hssearch\""));
        submenu = ReaderTest.submenu(activity, 2);
        SearchView searchView = submenu.findViewById(R.id.searchview_reader);
        // Setting "dreh" first makes clearing the field a real text change, so the query listener
        // fires for the blank query without submitting.
        searchView.setQuery("dreh", false);
        searchView.setQuery("", false);
        assertEquals(View.GONE, submenu.findViewById(R.id.listview_reader_search).getVisibility());
        assertEquals(View.VISIBLE, submenu.findViewById(R.id.textview_reader_search_empty).getVisibility());
        // A blank query removes the stored highlights and the hssearch div from the page HTML.
        assertTrue(ReaderTest.book("handbuch2024").getPages().get(1).getHotspotsSearchHighlights().isEmpty());
        assertFalse(ReaderTest.html(activity, 1).contains("<div class=\"hssearch\""));
    }

    @Test
    public void aNewQueryDropsTheHitsOfTheRunningSearch() throws Exception {
        ReaderContainerActivity activity = ReaderTest.open("handbuch2024", null);
        View submenu = ReaderTest.submenu(activity, 2);
        ((SearchView) submenu.findViewById(R.id.searchview_reader)).setQuery("drehmoment", true);
        assertEquals(0, search(submenu, "zahnrad").getAdapter().getCount());
    }
}
