/*
 * Shows one thumbnail per page in a grid and reports which page was tapped. All of its data lives
 * in the arguments: the book id, the page count, the printed page numbers and the bookmarked
 * pages. The adapter reads them again in every getView call, so updateBookmarks only has to
 * replace the list and notify the adapter. Thumbnail paths come from the PdfReaderFragment that is
 * the activity's menuDatasource, so the view can only be built while that reader is shown.
 */
package de.seltatec.android.view.reader.pdfreader.thumbnails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.seltatec.android.GlideApp;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.reader.pdfreader.PdfReaderFragment;

import eu.toa.toaeurope.R;

import java.util.ArrayList;

/**
 * Page overview of the PDF reader: one thumbnail per page (thumbs/N.jpg in the book folder) with
 * its printed page number and a mark on bookmarked pages.
 */
public class ThumbnailsFragment extends Fragment
{
    private ThumbnailSelectionListener listener;
    /**
     * Stays null until onCreateView runs.
     */
    private BaseAdapter adapter;

    public interface ThumbnailSelectionListener
    {
        /** Called with the 1-based page number of the thumbnail the user selected. */
        void onThumbnailSelected(int pageNumber);
    }

    public static ThumbnailsFragment newInstance(String bookId, int pageCount, String[] pageNumbersPrint, ArrayList<Integer> bookmarkPages)
    {
        ThumbnailsFragment fragment = new ThumbnailsFragment();
        Bundle args = new Bundle();
        args.putString("BOOK_ID", bookId);
        args.putInt("numberOfPages", pageCount);
        args.putStringArray("pageNumbersPrint", pageNumbersPrint);
        args.putIntegerArrayList("bookmarkPages", bookmarkPages);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(ThumbnailSelectionListener listener)
    {
        this.listener = listener;
    }

    /** Takes the 1-based numbers of the bookmarked pages; also before the view exists. */
    public void updateBookmarks(ArrayList<Integer> bookmarkPages)
    {
        // Kept in the arguments so a view built later shows the latest marks; the list must not be
        // null, because getView calls contains on it.
        getArguments().putIntegerArrayList("bookmarkPages", bookmarkPages);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Casts the frame's current reader; this fails under any reader that is not a
        // PdfReaderFragment.
        final PdfReaderFragment reader = (PdfReaderFragment) ((ReaderContainerActivity) getActivity()).menuDatasource;
        final String[] pageNumbersPrint = getArguments().getStringArray("pageNumbersPrint");
        GridView gridView = (GridView) inflater.inflate(R.layout.reader_menu_thumbnails, container, false);
        adapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                // pageNumbersPrint needs at least this many entries, or getView runs out of range.
                return getArguments().getInt("numberOfPages");
            }

            @Override
            public Object getItem(int position)
            {
                // position 0 is page 1
                return position + 1;
            }

            @Override
            public long getItemId(int position)
            {
                // Item ids equal the page numbers, starting at 1.
                return position + 1;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent)
            {
                // Reuses a recycled cell and refills every field below, so no image, label or mark
                // is left over from another page.
                if (view == null)
                    view = inflater.inflate(R.layout.reader_thumbnail_item, parent, false);
                // Position 0 loads reader.getThumbnailPath(1) and shows pageNumbersPrint[0] as its
                // label.
                GlideApp.with(ThumbnailsFragment.this).load(reader.getThumbnailPath(position + 1)).into((ImageView) view.findViewById(R.id.imageview_reader_thumbnail));
                ((TextView) view.findViewById(R.id.textview_reader_thumbnail_page)).setText(pageNumbersPrint[position]);
                // Page 3 is marked when the list holds the Integer 3.
                boolean bookmarked = getArguments().getIntegerArrayList("bookmarkPages").contains(position + 1);
                view.findViewById(R.id.imageview_reader_thumbnail_bookmark).setVisibility(bookmarked ? View.VISIBLE : View.INVISIBLE);
                return view;
            }
        };
        gridView.setAdapter(adapter);
        // A tap on position 0 reports page 1; with no listener a tap does nothing.
        gridView.setOnItemClickListener((parent, view, position, id) ->
        {
            if (listener != null)
                listener.onThumbnailSelected(position + 1);
        });
        return gridView;
    }
}
