/*
 * Builds the chapter list of the PDF reader from the book stored in Realm and reports the page of
 * a tapped chapter. newInstance puts the book id and the printed page numbers into the arguments,
 * and onCreateView reads the book's chapters into display rows plus a matching list of page
 * numbers. A ListView shows the rows, and a tap passes the page number at the same position to the
 * listener given to setListener.
 */
package de.seltatec.android.view.reader.pdfreader.chapters;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.domain.book.BookSection;
import de.seltatec.android.domain.book.BookVolume;

import eu.toa.toaeurope.R;

import io.realm.Realm;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table of contents of the PDF reader: the chapters of all volumes and sections in book order,
 * indented by their level, each with its printed page number.
 */
public class ChaptersFragment extends Fragment
{
    private ChapterSelectionListener listener;

    /**
     * The reader uses the page number to jump to the chapter.
     */
    public interface ChapterSelectionListener
    {
        /** Called with the 1-based page number of the chapter the user selected. */
        void onChapterSelected(int pageNumber);
    }

    public static ChaptersFragment newInstance(String bookId, String[] pageNumbersPrint)
    {
        ChaptersFragment fragment = new ChaptersFragment();
        Bundle args = new Bundle();
        args.putString("BOOK_ID", bookId);
        args.putStringArray("pageNumbersPrint", pageNumbersPrint);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(ChapterSelectionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Indexed by page number minus one, so it needs an entry for every page that a chapter
        // targets.
        String[] pageNumbersPrint = getArguments().getStringArray("pageNumbersPrint");
        // Kept in step with rows, so a row's list position is also the index of its page number.
        final List<Integer> pageNumbers = new ArrayList<Integer>();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        Realm realm = Realm.getDefaultInstance();
        Book book = realm.where(Book.class).equalTo("id", getArguments().getString("BOOK_ID")).findFirst();
        for (BookVolume volume : book.getVolumes())
        {
            for (BookSection section : volume.getSections())
            {
                // Each entry pairs a chapter with its nesting level; with true, chapterList
                // decides which chapters to include.
                for (Pair<BookChapter, Integer> entry : section.chapterList(true))
                {
                    // chapter targets are 1-based page numbers
                    int pageNumber = Integer.parseInt(entry.first.getTarget());
                    Map<String, String> row = new HashMap<String, String>();
                    // Level 2 gives eight leading spaces before the title, level 0 none.
                    row.put("title", StringUtils.repeat("    ", entry.second) + entry.first.getTitle());
                    // A chapter that targets page 5 shows pageNumbersPrint[4]; a target that is
                    // not a number makes parseInt throw out of onCreateView.
                    row.put("page", String.format(getString(R.string.lvb_reader_toc_page), pageNumbersPrint[pageNumber - 1]));
                    rows.add(row);
                    pageNumbers.add(pageNumber);
                }
            }
        }
        // Closing here works because rows and pageNumbers hold only Strings and Integers, not live
        // Realm objects.
        realm.close();

        ListView listView = new ListView(getActivity());
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2, new String[]{"title", "page"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            // Without a listener a tap does nothing.
            if (listener != null)
                listener.onChapterSelected(pageNumbers.get(position));
        });
        return listView;
    }
}
