package de.seltatec.android.view.reader.pdfreader.sharing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import de.seltatec.android.view.reader.ReaderContainerActivity;

import eu.toa.toaeurope.R;

/**
 * Share submenu of the PDF reader: print and open (download) actions for each page shown now, as
 * far as the book enables them, and the share actions when sharing is enabled.
 */
public class SharingFragment extends Fragment
{
    private SharingSelectionListener listener;

    public interface SharingSelectionListener
    {
        /** Called with the 1-based page number to print. */
        void onPrintPage(int pageNumber);

        /** Called with the 1-based page number whose PDF is to be opened. */
        void onDownloadPage(int pageNumber);

        void onSharePage();

        void onShareBook();
    }

    public static SharingFragment newInstance(boolean printingEnabled, boolean downloadsEnabled, boolean sharingEnabled)
    {
        SharingFragment fragment = new SharingFragment();
        Bundle args = new Bundle();
        args.putBoolean("printingEnabled", printingEnabled);
        args.putBoolean("downloadsEnabled", downloadsEnabled);
        args.putBoolean("sharingEnabled", sharingEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(SharingSelectionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        update();
    }

    /** Lists the actions for the pages the reader shows now; called on every page change. */
    public void update()
    {
        // the reader also calls this while the submenu is closed
        if (getView() == null)
            return;
        ((LinearLayout) getView()).removeAllViews();
        Bundle args = getArguments();
        for (final int pageNumber : ((ReaderContainerActivity) getActivity()).menuDatasource.getPageNumbers())
        {
            if (args.getBoolean("printingEnabled"))
                addButton(String.format(getString(R.string.lvb_reader_share_print_page), pageNumber), v -> listener.onPrintPage(pageNumber));
            if (args.getBoolean("downloadsEnabled"))
                addButton(String.format(getString(R.string.lvb_reader_share_download_page), pageNumber), v -> listener.onDownloadPage(pageNumber));
        }
        if (args.getBoolean("sharingEnabled"))
        {
            addButton(getString(R.string.lvb_reader_share_page), v -> listener.onSharePage());
            addButton(getString(R.string.lvb_reader_share_book), v -> listener.onShareBook());
        }
    }

    private void addButton(String title, View.OnClickListener onClickListener)
    {
        Button button = new Button(getActivity());
        button.setText(title);
        button.setOnClickListener(onClickListener);
        ((LinearLayout) getView()).addView(button);
    }
}
