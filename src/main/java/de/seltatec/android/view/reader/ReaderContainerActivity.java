package de.seltatec.android.view.reader;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookSection;
import de.seltatec.android.view.BasicActivity;
import de.seltatec.android.view.reader.pdfreader.PdfReaderFragment;

import eu.toa.toaeurope.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame of the reader: hosts the reader fragment of a book (extra BOOK_ID), its submenu entries,
 * the page progress and the bookmark switches of the shown pages. The reader fragment fills the
 * frame through MenuDatasource and the update calls below.
 */
public class ReaderContainerActivity extends BasicActivity
{
    public enum ReaderMode
    {
        PDF,
        EPUB
    }

    public static class SubmenuItem
    {
        private String title;
        private int icon;
        private boolean selected;

        public SubmenuItem(String title, int icon, boolean selected)
        {
            this.title = title;
            this.icon = icon;
            this.selected = selected;
        }

        public String getTitle()
        {
            return title;
        }
    }

    public interface MenuDatasource
    {
        /** The 1-based numbers of the pages shown now. */
        int[] getPageNumbers();

        List<SubmenuItem> getSubmenuItems();

        Fragment getSubmenuFragment(int position);
    }

    /** The reader modes the book offers. */
    public List<ReaderMode> readerModes = new ArrayList<ReaderMode>();
    /** The reader shown in the frame. */
    public MenuDatasource menuDatasource;
    private String bookId;
    private Fragment submenuFragment;
    private LinearLayout menuLayout;
    private View submenuLayout;
    private View controlsLayout;
    private TextView progressLabel;
    private SeekBar progressBar;
    private CheckBox bookmarkLeft;
    private CheckBox bookmarkRight;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_container);
        menuLayout = (LinearLayout) findViewById(R.id.layout_reader_menu);
        submenuLayout = findViewById(R.id.layout_reader_submenu);
        controlsLayout = findViewById(R.id.layout_reader_controls);
        progressLabel = (TextView) findViewById(R.id.textview_reader_page_progress);
        progressBar = (SeekBar) findViewById(R.id.seekbar_reader_page_progress);
        bookmarkLeft = (CheckBox) findViewById(R.id.checkbox_reader_bookmark_left);
        bookmarkRight = (CheckBox) findViewById(R.id.checkbox_reader_bookmark_right);

        bookId = getIntent().getStringExtra("BOOK_ID");
        Book book = realm.where(Book.class).equalTo("id", bookId).findFirst();
        // Every installed book brings its page PDFs; EPUB is offered where a section names an EPUB.
        readerModes.add(ReaderMode.PDF);
        for (BookSection section : book.getSections())
        {
            if (StringUtils.isNotEmpty(section.getEpubPath()))
            {
                readerModes.add(ReaderMode.EPUB);
                break;
            }
        }

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // The progress is 0-based, pages are 1-based.
                ((PdfReaderFragment) menuDatasource).showPage(seekBar.getProgress() + 1);
            }
        });
        // Left switch: the left page of a double page; right switch: its right page, page 1 alone or
        // the page in single page mode.
        bookmarkLeft.setOnClickListener(v -> bookmarkLeft.setChecked(((PdfReaderFragment) menuDatasource).toggleLeftBookmark()));
        bookmarkRight.setOnClickListener(v -> bookmarkRight.setChecked(((PdfReaderFragment) menuDatasource).toggleRightBookmark()));

        if (savedInstanceState != null)
        {
            // the restored reader fills the frame again when it shows its page
            menuDatasource = (MenuDatasource) getSupportFragmentManager().findFragmentById(R.id.layout_reader_content);
            return;
        }
        // Only the PDF reader exists in this frame: a preferred EPUB start opens it too, and its
        // initial target also finds EPUB article locations.
        String preferredMode = getIntent().getStringExtra("preferredReaderMode");
        switchReaderMode(preferredMode != null ? ReaderMode.valueOf(preferredMode) : ReaderMode.PDF, getIntent().getStringExtra("initialTarget"), null);
    }

    /**
     * Shows the book in the given mode at the target (a page number, an article location or
     * empty) or chapter title. The frame holds only the PDF reader, so a switch to another mode
     * keeps the reader that is shown.
     */
    public void switchReaderMode(ReaderMode mode, String target, String chapter)
    {
        closeSubmenu();
        if (mode != ReaderMode.PDF && menuDatasource != null)
            return;
        PdfReaderFragment readerFragment = PdfReaderFragment.newInstance(bookId, target, chapter);
        menuDatasource = readerFragment;
        // the new reader's entries are added when it shows its first page
        menuLayout.removeAllViews();
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_reader_content, readerFragment).commit();
    }

    public void updatePageProgress(String label, int position, int max)
    {
        progressLabel.setText(label);
        progressBar.setMax(max);
        progressBar.setProgress(position);
        // The reader's entries depend on its book.xml, which is read right before its first page.
        if (menuLayout.getChildCount() == 0)
            buildMenu();
    }

    /** A null state hides the switch: that side shows no page. */
    public void updateBookmarkStates(Boolean left, Boolean right)
    {
        bookmarkLeft.setVisibility(left == null ? View.INVISIBLE : View.VISIBLE);
        bookmarkLeft.setChecked(Boolean.TRUE.equals(left));
        bookmarkRight.setVisibility(right == null ? View.INVISIBLE : View.VISIBLE);
        bookmarkRight.setChecked(Boolean.TRUE.equals(right));
    }

    /** A tap on the page closes an open submenu, otherwise it shows or hides the reader's bars. */
    public void onContentClicked()
    {
        if (submenuFragment != null)
        {
            closeSubmenu();
            return;
        }
        int visibility = menuLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        menuLayout.setVisibility(visibility);
        controlsLayout.setVisibility(visibility);
    }

    public void closeSubmenu()
    {
        if (submenuFragment != null)
            getSupportFragmentManager().beginTransaction().remove(submenuFragment).commit();
        submenuFragment = null;
        submenuLayout.setVisibility(View.GONE);
        for (int i = 0; i < menuLayout.getChildCount(); i++)
        {
            menuDatasource.getSubmenuItems().get(i).selected = false;
            menuLayout.getChildAt(i).setSelected(false);
        }
    }

    private void buildMenu()
    {
        List<SubmenuItem> items = menuDatasource.getSubmenuItems();
        for (int i = 0; i < items.size(); i++)
        {
            final int position = i;
            ImageButton button = new ImageButton(this);
            button.setImageResource(items.get(i).icon);
            button.setContentDescription(items.get(i).title);
            button.setSelected(items.get(i).selected);
            button.setOnClickListener(v -> toggleSubmenu(position));
            menuLayout.addView(button);
        }
    }

    /** Opens the entry's submenu fragment, or closes it when it is the one open. */
    private void toggleSubmenu(int position)
    {
        SubmenuItem item = menuDatasource.getSubmenuItems().get(position);
        boolean open = !item.selected;
        closeSubmenu();
        if (!open)
            return;
        item.selected = true;
        menuLayout.getChildAt(position).setSelected(true);
        submenuFragment = menuDatasource.getSubmenuFragment(position);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_reader_submenu, submenuFragment).commit();
        submenuLayout.setVisibility(View.VISIBLE);
    }
}
