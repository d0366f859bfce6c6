/*
 * Shows a downloaded book page by page in a ViewPager, one WebView per pager item. Each item's
 * HTML positions the page images and clickable hotspot boxes. The image URLs are answered by
 * rendering the matching single-page PDF through PdfiumCore. Page numbers are 1-based and mapped
 * to pager positions according to the single or double page mode, which is chosen from the screen
 * orientation. The Book, its bookmarks and the last read position live in Realm: onCreate opens
 * the Realm, onActivityCreated resolves the book, and loadBook then parses book.xml, picks the
 * start page and calls showPage, through which every page change passes. Submenu fragments are
 * created on demand, and they, the page JavaScript and the basket search all report back through
 * the listener methods below.
 */
package de.seltatec.android.view.reader.pdfreader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProvider;
import de.seltatec.android.contentprovider.ContentProviderExternalFile;
import de.seltatec.android.core.utils.graphics.IconDrawable;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.core.xml.BookXmlParser;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.domain.book.BookPage;
import de.seltatec.android.domain.book.BookSection;
import de.seltatec.android.domain.book.BookVolume;
import de.seltatec.android.domain.book.Bookmark;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.domain.book.hotspots.HotspotAudioPlayer;
import de.seltatec.android.domain.book.hotspots.HotspotInfoPopup;
import de.seltatec.android.domain.book.hotspots.HotspotLinkExternal;
import de.seltatec.android.domain.book.hotspots.HotspotLinkInternal;
import de.seltatec.android.domain.book.hotspots.HotspotPhonecall;
import de.seltatec.android.domain.book.hotspots.HotspotProductLink;
import de.seltatec.android.domain.book.hotspots.HotspotSearchHighlight;
import de.seltatec.android.domain.book.hotspots.HotspotSlideshow;
import de.seltatec.android.domain.book.hotspots.HotspotVideoPlayer;
import de.seltatec.android.domain.book.hotspots.Position;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.media.VideoPlayerActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity.SubmenuItem;
import de.seltatec.android.view.reader.pdfreader.chapters.ChaptersFragment;
import de.seltatec.android.view.reader.pdfreader.enrichments.EnrichmentsFragment;
import de.seltatec.android.view.reader.pdfreader.enrichments.HotspotInfoPopupDialogFragment;
import de.seltatec.android.view.reader.pdfreader.enrichments.HotspotVideoPlayerDialogFragment;
import de.seltatec.android.view.reader.pdfreader.search.SearchAdapter;
import de.seltatec.android.view.reader.pdfreader.search.SearchFragment;
import de.seltatec.android.view.reader.pdfreader.sharing.SharingFragment;
import de.seltatec.android.view.reader.pdfreader.slideshow.SlideshowActivity;
import de.seltatec.android.view.reader.pdfreader.thumbnails.ThumbnailsFragment;

import eu.toa.toaeurope.R;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the menu data source for the container activity and as the listener for every submenu
 * fragment it creates, so chapter, thumbnail, search and enrichment selections all end in showPage
 * or onHotspotClicked here.
 */
public class PdfReaderFragment extends Fragment
        implements ReaderContainerActivity.MenuDatasource,
        ChaptersFragment.ChapterSelectionListener,
        ThumbnailsFragment.ThumbnailSelectionListener,
        SharingFragment.SharingSelectionListener,
        EnrichmentsFragment.EnrichmentsSelectionListener,
        SearchFragment.SearchResultSelectionListener,
        BasketProvider.ProductSearchListener
{
    /**
     * Formats opacities for the generated CSS with one decimal digit, for example an alpha of 128
     * gives 128 / 255 = 0.502 and is written as "0.5".
     */
    private static NumberFormat ALPHA_FORMAT;
    static
    {
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
        // Forces a dot as decimal separator whatever the device locale is, because CSS does not
        // accept a value such as "0,5".
        otherSymbols.setDecimalSeparator('.');
        ALPHA_FORMAT = new DecimalFormat("0.0", otherSymbols);
    }

    private SeltatecAndroidApplication app;
    private Realm realm;
    private PdfiumCore pdfiumCore;
    private Handler handler;
    private ViewPager pager;
    private HtmlPageAdapter adapter;
    /**
     * 1-based page number that showPage clamps to 1..page count. In double page mode it can name
     * either page of a spread, so view indices are always derived through toViewIndex.
     */
    private int currentPage;
    /**
     * Root folder of the downloaded book (download directory plus book id); the xml, preview,
     * downloads, thumbs and hotspoticon paths are all built below it.
     */
    private String bookPath;
    private Book book;
    /**
     * Live Realm result of the book's PDF bookmarks, null until the thumbnails submenu is first
     * opened in getSubmenuFragment.
     */
    private RealmResults<Bookmark> bookmarks;
    private ViewGroup container;
    private List<SubmenuItem> submenuItems;
    private ChaptersFragment chaptersFragment;
    private ThumbnailsFragment thumbnailsFragment;
    private SharingFragment sharingFragment;
    private EnrichmentsFragment hotspotsFragment;
    private EnrichmentsFragment articlesFragment;
    private SearchFragment searchFragment;
    /**
     * Null until loadBook picks it from the orientation; the adapter's count and all page/view
     * mapping read it.
     */
    public ViewMode viewMode;
    /**
     * Null means not decided yet: initPosition fills both flags from the book, or they come back
     * from saved state. The CSS hides hotspots only when a flag is explicitly false.
     */
    private Boolean hotspotsVisible = null;
    private Boolean articlesVisible = null;
    private String bookId;
    /**
     * Rendered hotspot icons keyed by the icon file name without extension, for example "7", so
     * each icon is drawn only once per fragment instance.
     */
    private Map<String, Bitmap> iconBitmaps = new HashMap<String, Bitmap>();
    /**
     * Set once the start page is chosen or restored, so loadBook does not let initPosition
     * overwrite a restored page.
     */
    private boolean initialized = false;

    public enum ViewMode {
        SINGLEPAGE,
        DOUBLEPAGE
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The Realm opened here is closed in onDestroy. The Handler binds to the looper of the
        // thread running onCreate and is what JSInterface uses to get back onto that thread.
        app = (SeltatecAndroidApplication) getActivity().getApplication();
        realm = Realm.getDefaultInstance();
        pdfiumCore = new PdfiumCore(getActivity());
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent; the reader layout and the pager are looked up in
        // onViewCreated.
        return inflater.inflate(R.layout.reader, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The reader layout whose size later drives the page scaling in instantiateItem.
        this.container = (ViewGroup)view.findViewById(R.id.layout_reader);
        pager = (ViewPager)view.findViewById(R.id.readerpager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // On recreation the book id, page and visibility flags come from the saved bundle, and
        // initialized is set so loadBook keeps the restored page instead of recomputing it.
        if (savedInstanceState != null)
        {
            bookId = savedInstanceState.getString("BOOK_ID");
            currentPage = savedInstanceState.getInt("currentPageNumber");
            hotspotsVisible = (Boolean) savedInstanceState.getSerializable("hotspotsVisible");
            articlesVisible = (Boolean) savedInstanceState.getSerializable("articlesVisible");
            initialized = true;
        }
        else
        {
            // On first creation only the book id is read here; the initial target and chapter
            // arguments are read later by initPosition.
            bookId = getArguments().getString("BOOK_ID");
        }

        bookPath = app.downloadDirectory + File.separator + bookId;

        // Later code uses book without a null check, so the id must name a stored Book.
        book = realm.where(Book.class).equalTo("id", bookId).findFirst();
        // Records PDF as the book's last reader mode inside a write transaction, since Realm
        // objects may only be changed in one.
        realm.executeTransaction(new Realm.Transaction()
        {
            @Override
            public void execute(Realm realm)
            {
                book.setLastReaderMode(ReaderContainerActivity.ReaderMode.PDF.name());
            }
        });

        // Deferred through the view's message queue so that parsing and the first showPage run
        // after onActivityCreated returns, rather than inside it.
        container.post(new Runnable()
        {
            @Override
            public void run() {
                loadBook();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Keys must match the ones read back in onActivityCreated.
        savedInstanceState.putString("BOOK_ID", bookId);
        savedInstanceState.putInt("currentPageNumber", currentPage);
        // null until the book is loaded
        savedInstanceState.putSerializable("hotspotsVisible", hotspotsVisible);
        savedInstanceState.putSerializable("articlesVisible", articlesVisible);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        app.tracker.trackScreen("PDF-Reader", null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (bookmarks != null)
        {
            // Listeners are removed before the Realm is closed, so no change notification reaches
            // a closed instance.
            bookmarks.removeAllChangeListeners();
        }
        realm.close();
    }

    /**
     * In double page mode the left page of a spread is the even one: page 5 gives 4, and page 1
     * gives 0, which max lifts to 1. Returns true when the page is bookmarked afterwards.
     */
    public boolean toggleLeftBookmark()
    {
        int page;
        if (viewMode == ViewMode.SINGLEPAGE)
        {
            page = currentPage;
        }
        else
        {
            page = currentPage % 2 != 0 ? currentPage - 1 : currentPage;
            page = Math.max(1, page);
        }
        return toggleBookmark(page);
    }

    /**
     * In double page mode the right page is the left page plus one, capped at the page count: with
     * 10 pages, current page 5 gives left 4 and right 5.
     */
    public boolean toggleRightBookmark()
    {
        if (viewMode == ViewMode.SINGLEPAGE)
        {
            return toggleBookmark(currentPage);
        }
        int page = currentPage % 2 != 0 ? currentPage - 1 : currentPage;
        page = Math.max(1, page);
        // right page of the double page view; the first page stands alone
        return toggleBookmark(page != 1 ? Math.min(page + 1, book.getPages().size()) : 1);
    }

    /**
     * Collects the 1-based numbers of the pages shown at the pager's current item, left before
     * right. Single mode yields one number; in double mode view 0 yields [1] and view 2 yields [4,
     * 5].
     */
    private int[] getCurrentPageNumbers()
    {
        List<Integer> numbers = new ArrayList<Integer>();
        int viewIndex = pager.getCurrentItem();
        BookPage leftPage = getLeftPage(viewIndex);
        if (leftPage != null)
        {
            numbers.add(leftPage.getPageIndex() + 1);
        }
        BookPage rightPage = getRightPage(viewIndex);
        if (rightPage != null)
        {
            numbers.add(rightPage.getPageIndex() + 1);
        }
        Integer[] pageNumbers = numbers.toArray(new Integer[0]);
        return ArrayUtils.toPrimitive(pageNumbers);
    }

    @Override
    public int[] getPageNumbers()
    {
        return getCurrentPageNumbers();
    }

    @Override
    public List<ReaderContainerActivity.SubmenuItem> getSubmenuItems()
    {
        // Built once and cached; getSubmenuFragment indexes into this list, so it must be called
        // first. The titles also serve as the keys that getSubmenuFragment matches on.
        if (submenuItems == null)
        {
            submenuItems = new ArrayList<ReaderContainerActivity.SubmenuItem>();
            SubmenuItem subMenuItem = new SubmenuItem(getResources().getString(R.string.lvb_reader_toc_title), eu.toa.toaeurope.R.drawable.icon_button_chapters, false);
            submenuItems.add(subMenuItem);

            subMenuItem = new SubmenuItem(getResources().getString(R.string.lvb_reader_button_thumbnails), eu.toa.toaeurope.R.drawable.icon_button_thumbs, false);
            submenuItems.add(subMenuItem);

            subMenuItem = new SubmenuItem(getResources().getString(R.string.lvb_reader_button_search), eu.toa.toaeurope.R.drawable.icon_button_search, false);
            submenuItems.add(subMenuItem);

            subMenuItem = new SubmenuItem(getResources().getString(R.string.lvb_reader_button_hotspots), R.drawable.icon_button_hotspots, false);
            submenuItems.add(subMenuItem);

            // The articles entry appears only when the container activity offers EPUB mode, which
            // is where an article selection switches to.
            if (((ReaderContainerActivity)getActivity()).readerModes.contains(ReaderContainerActivity.ReaderMode.EPUB))
            {
                subMenuItem = new SubmenuItem(getResources().getString(R.string.lvb_reader_button_articles), R.drawable.icon_button_articles, false);
                submenuItems.add(subMenuItem);
            }

            // The share entry appears when printing or downloads are enabled; the sharing flag
            // alone does not add it.
            if (book.isPrintingEnabled() || book.isDownloadsEnabled())
            {
                subMenuItem = new SubmenuItem(getResources().getString(R.string.lvb_reader_button_share), R.drawable.icon_button_sharing, false);
                submenuItems.add(subMenuItem);
            }
        }
        return submenuItems;
    }

    @Override
    public Fragment getSubmenuFragment(int pPosition)
    {
        // Entries are matched by title, not by position, because the optional articles and share
        // entries shift the positions.
        SubmenuItem submenuItem = submenuItems.get(pPosition);
        if (submenuItem.getTitle().equals(getResources().getString(R.string.lvb_reader_toc_title)))
        {
            if (chaptersFragment == null)
            {
                chaptersFragment = ChaptersFragment.newInstance(bookId, book.getPageNumbersPrint());
                chaptersFragment.setListener(this);
            }
            return chaptersFragment;
        }
        else if (submenuItem.getTitle().equals(getResources().getString(R.string.lvb_reader_button_thumbnails)))
        {
            if (thumbnailsFragment == null)
            {
                // Keeps the PDF bookmark query in a field and registers a change listener, so the
                // thumbnails follow bookmark toggles; onDestroy removes the listener.
                bookmarks = book.getBookmarks().where().equalTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).findAll();
                thumbnailsFragment = ThumbnailsFragment.newInstance(bookId, book.getPages().size(), book.getPageNumbersPrint(), getBookmarkPages());
                thumbnailsFragment.setListener(this);

                bookmarks.addChangeListener(new RealmChangeListener<RealmResults<Bookmark>>()
                {
                    @Override
                    public void onChange(RealmResults<Bookmark> pElement)
                    {
                        setBookmarks(pElement);
                    }
                });
            }
            // Runs on every open, so a reused thumbnails fragment also gets the current bookmark
            // pages.
            setBookmarks(bookmarks);
            return thumbnailsFragment;
        }
        else if (submenuItem.getTitle().equals(getResources().getString(R.string.lvb_reader_button_search)))
        {
            if (searchFragment == null)
            {
                searchFragment = SearchFragment.newInstance(bookId, book.getSizePages().getWidth(), book.getSizePages().getHeight(), book.getPages().size());
                searchFragment.setSelectionListener(this);
            }
            return searchFragment;
        }
        else if (submenuItem.getTitle().equals(getResources().getString(R.string.lvb_reader_button_share)))
        {
            if (sharingFragment == null)
            {
                sharingFragment = SharingFragment.newInstance(book.isPrintingEnabled(), book.isDownloadsEnabled(), book.isSharingEnabled());
                sharingFragment.setListener(this);
            }
            return sharingFragment;
        }
        else if (submenuItem.getTitle().equals(getResources().getString(R.string.lvb_reader_button_hotspots)))
        {
            if (hotspotsFragment == null)
            {
                // Created once with the visibility flag as it is now; later toggles come back
                // through onHotspotsVisibilityChanged.
                hotspotsFragment = EnrichmentsFragment.newInstance(EnrichmentsFragment.EnrichmentsMode.HOTSPOTS, book.getPageNumbersPrint(), hotspotsVisible);
                hotspotsFragment.setListener(this);
            }
            return hotspotsFragment;
        }
        else if (submenuItem.getTitle().equals(getResources().getString(R.string.lvb_reader_button_articles)))
        {
            if (articlesFragment == null)
            {
                articlesFragment = EnrichmentsFragment.newInstance(EnrichmentsFragment.EnrichmentsMode.ARTICLES, book.getPageNumbersPrint(), articlesVisible);
                articlesFragment.setListener(this);
            }
            return articlesFragment;
        }
        // A title matching none of the known entries yields no fragment.
        return null;
    }

    /**
     * Stores the latest bookmark result and pushes its page numbers to the thumbnails fragment, if
     * that fragment exists.
     */
    private void setBookmarks(RealmResults<Bookmark> pList)
    {
        bookmarks = pList;
        if (thumbnailsFragment != null)
        {
            thumbnailsFragment.updateBookmarks(getBookmarkPages());
        }
    }

    /**
     * Turns the pager position back into a page number. In single mode view v shows page v + 1; in
     * double mode it is the left page 2v, for example view 3 gives page 6, and view 0 gives max(1,
     * 0) = 1.
     */
    private void showPageOfCurrentItem()
    {
        int viewPageIndex = pager.getCurrentItem();
        int pageNumber = viewMode == ViewMode.SINGLEPAGE ? viewPageIndex + 1 : Math.max(1, viewPageIndex * 2);
        showPage(pageNumber);
    }

    /**
     * Order matters: the book must be parsed before initPosition reads its targets and chapters,
     * and viewMode must be set before showPage creates the adapter, whose count and page mapping
     * depend on it.
     */
    private void loadBook()
    {
        final String path = bookPath + File.separator + "xml" + File.separator + "book.xml";
        realm.executeTransaction(new Realm.Transaction()
        {

            @Override
            public void execute(Realm realm)
            {
                try
                {
                    // Parsed inside a transaction so the parser can write to the Realm. If
                    // book.xml is missing, only the stack trace is printed and the reader goes on
                    // with the stored book data.
                    BookXmlParser bookXmlParser = new BookXmlParser(book, new FileInputStream(path), app.configuration.get());
                    bookXmlParser.parseBook(realm);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Landscape shows two pages per view; any other orientation shows one.
        viewMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ViewMode.DOUBLEPAGE : ViewMode.SINGLEPAGE;

        if (!initialized)
            initPosition();

        // showPage clamps whatever page initPosition or the saved state produced.
        showPage(currentPage);
    }

    /**
     * The initial target may be a page number or an article location, and the chapter is a chapter
     * title; initPosition reads both only on first creation.
     */
    public static PdfReaderFragment newInstance(String bookId, String pInitialTarget, String pSelectedChapter)
    {
        PdfReaderFragment page = new PdfReaderFragment();
        Bundle args = new Bundle();
        args.putString("BOOK_ID", bookId);
        args.putString("initialTarget", pInitialTarget);
        args.putString("initialChapter", pSelectedChapter);
        page.setArguments(args);
        return page;
    }

    /**
     * Thumbnails are JPEG files named by id in the book's thumbs folder.
     */
    public String getThumbnailPath(long id)
    {
        return bookPath + "/thumbs/" + id + ".jpg";
    }

    /**
     * Every page change goes through here. It creates the adapter on the first call, clamps and
     * stores the page, moves the pager, refreshes the open enrichment and sharing fragments,
     * updates the progress and bookmark indicators, and saves the position.
     */
    public void showPage(int pPage)
    {
        if (adapter == null)
        {
            adapter = new HtmlPageAdapter();
            pager.setAdapter(adapter);
            // Keeps one WebView on each side of the current one alive, so swiping to a neighbour
            // does not rebuild it.
            pager.setOffscreenPageLimit(1);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }

                @Override
                public void onPageSelected(int position)
                {
                    // currentPage follows a swipe; a jump by showPage has already set it.
                    if (position != toViewIndex(currentPage))
                        showPageOfCurrentItem();
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                }
            });
        }

        // Clamped to the book: 0 becomes 1, and 12 in a 10-page book becomes 10.
        currentPage = Math.min(Math.max(1, pPage), book.getPages().size());

        // Jumps without animation, and only when the view differs. onPageSelected then finds the
        // position equal to toViewIndex(currentPage) and does not call showPage a second time.
        if (pager.getCurrentItem() != toViewIndex(currentPage))
            pager.setCurrentItem(toViewIndex(currentPage), false);

        // Fragments that are already open refresh here, since their content depends on the page
        // now shown.
        if (hotspotsFragment != null)
            hotspotsFragment.update();
        if (articlesFragment != null)
            articlesFragment.update();
        if (sharingFragment != null)
            sharingFragment.update();

        ReaderContainerActivity readerActivity = (ReaderContainerActivity) getActivity();
        String pagePrint;
        if (viewMode == ViewMode.SINGLEPAGE)
            pagePrint = Integer.toString(currentPage);
        else
        {
            // The label names the whole spread: current page 5 gives "4-5". Page 1 and a last page
            // that starts a spread alone, such as 10 of 10, give a single number.
            int leftPageNumber = currentPage % 2 != 0 ? currentPage - 1 : currentPage;
            leftPageNumber = Math.max(1, leftPageNumber);
            pagePrint = Integer.toString(leftPageNumber);
            if (leftPageNumber > 1 && leftPageNumber < book.getPages().size())
            {
                pagePrint += "-" + (leftPageNumber + 1);
            }
        }
        // Progress is passed zero-based: page 1 of 10 is position 0 of maximum 9.
        readerActivity.updatePageProgress(String.format(getResources().getString(R.string.lvb_reader_page_progress), pagePrint, book.getPages().size()), currentPage - 1, book.getPages().size() - 1);

        // A null state tells the activity that the side shows no page, as opposed to false for an
        // unbookmarked page.
        Boolean isBookmarkLeft = null;
        Boolean isBookmarkRight = null;
        if (viewMode != ViewMode.SINGLEPAGE)
        {
            int leftPageNumber = currentPage % 2 != 0 ? currentPage - 1 : currentPage;
            leftPageNumber = Math.max(1, leftPageNumber);
            // Bookmarks store their page as a string target, so the page number is converted
            // before the query.
            isBookmarkLeft = book.getBookmarks().where().equalTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).and().equalTo("target", Integer.toString(leftPageNumber)).findFirst() != null;
            // A right page exists only when the left page is after 1 and before the last page.
            if (leftPageNumber > 1 && leftPageNumber < book.getPages().size())
                isBookmarkRight = book.getBookmarks().where().equalTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).and().equalTo("target", Integer.toString(leftPageNumber + 1)).findFirst() != null;
            else
            if (currentPage == 1)
            {
                // the first page is shown on the right side
                isBookmarkRight = isBookmarkLeft;
                isBookmarkLeft = null;
            }
        }
        else
        {
            // In single page mode only the right-hand indicator is used and the left stays null.
            isBookmarkRight = book.getBookmarks().where().equalTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).and().equalTo("target", Integer.toString(currentPage)).findFirst() != null;
        }
        readerActivity.updateBookmarkStates(isBookmarkLeft, isBookmarkRight);

        app.tracker.trackPage(book, currentPage);

        // Writes the page on every change, which is what initPosition falls back to the next time
        // the book is opened without a target.
        saveLastPosition();
    }

    /**
     * In single mode the view index is the page index. In double mode view v starts at index 2v -
     * 1, so view 0 has no left page (page 1 stands alone on the right) and view 3 has index 5,
     * page 6.
     */
    public BookPage getLeftPage(int viewIndex)
    {
        int pageIndex = viewMode == ViewMode.SINGLEPAGE ? viewIndex : viewIndex * 2 - 1;
        if (pageIndex < 0)
            return null;
        return book.getPages().get(pageIndex);
    }

    /**
     * In double page mode view 0 holds page 1 alone on the right (index -1 becomes 0), and view v
     * > 0 holds indices 2v-1 and 2v. With 10 pages, view 4 shows pages 8 and 9, while view 5 has
     * no right page because 9 is not below 9.
     */
    public BookPage getRightPage(int viewIndex)
    {
        Integer pageIndex = null;
        // In single page mode the index stays null, so every view has only a left page.
        if (this.viewMode == ViewMode.DOUBLEPAGE)
        {
            pageIndex = viewIndex * 2 - 1;
            if (pageIndex < book.getPages().size() - 1)
                pageIndex++;
            else if (pageIndex == -1 && book.getPages().size() == 1)
                pageIndex = 0;
            else
                pageIndex = null;
        }

        return pageIndex != null ? book.getPages().get(pageIndex) : null;
    }

    /**
     * Builds each pager item as a WebView loaded from a generated HTML string. The page images and
     * hotspot icons in that HTML are file URLs that the WebView client answers itself.
     */
    private class HtmlPageAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            // Reads the mode on every call, so the count follows the fragment's current viewMode.
            ViewMode viewMode = PdfReaderFragment.this.viewMode;
            int maxPage = book.getPages().size();
            // In double mode page 1 gets its own view and the rest go in pairs: 10 pages give 6
            // views (0..5), 9 pages give 5.
            return viewMode == ViewMode.DOUBLEPAGE ? maxPage / 2 + 1 : maxPage;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // The pager's child view and the returned object are matched by the "page" + position
            // tag set in instantiateItem.
            WebView webView = (WebView)object;
            return view.getTag().equals(webView.getTag());
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all live pages.
            // Visibility toggles and search highlights depend on this because they are written
            // into each page's HTML.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Template URL with the page number filled in 1-based. No such JPEG needs to exist on
            // disk, because shouldInterceptRequest matches the /preview/big/ part and renders the
            // image from the page's PDF.
            String src = "file://" + bookPath + File.separator + "preview" + File.separator + "big" + File.separator + "[PAGENUMBER].jpg";
            BookPage leftPage = getLeftPage(position);
            BookPage rightPage = getRightPage(position);
            String leftSrc = leftPage != null ? src.replace("[PAGENUMBER]", Integer.toString(leftPage.getPageIndex() + 1)) : null;
            String rightSrc = rightPage != null ? src.replace("[PAGENUMBER]", Integer.toString(rightPage.getPageIndex() + 1)) : null;

            // The reader layout's size in dp is the space the page must fit into; the HTML sizes
            // below are computed in these units.
            float baseWidth = ImageUtils.convertPixelsToDp(container.getContext(), PdfReaderFragment.this.container.getWidth());
            float baseHeight = ImageUtils.convertPixelsToDp(container.getContext(), PdfReaderFragment.this.container.getHeight());

            final WebView webView = new WebView(getActivity());
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowFileAccess(true);

            // The tag that isViewFromObject compares.
            webView.setTag("page" + position);
            webView.setWebChromeClient(new WebChromeClient()
            {
            });
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request)
                {
                    Uri uri = request.getUrl();
                    String path = uri.getPath();
                    if (path != null)
                    {
                        try
                        {
                            // preview images are rendered from the single page PDFs
                            if (path.contains("/preview/big/"))
                            {
                                // The bitmap is 1.2 times the container height and keeps the
                                // page's aspect ratio in integer math: a container 1000 high with
                                // 600x800 pages gives a 900x1200 bitmap.
                                int bmHeight = (int)Math.round(container.getHeight() * 1.2);
                                int bmWidth = book.getSizePages().getWidth() * bmHeight / book.getSizePages().getHeight();
                                Bitmap bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
                                // Filled white first, so anything the PDF render leaves unpainted
                                // shows white rather than transparent.
                                bitmap.eraseColor(Color.WHITE);

                                // The last path segment "5.jpg" maps to downloads/seite_5.pdf.
                                // Each page has its own one-page PDF, which is why page 0 of that
                                // document is rendered.
                                String filePath = bookPath + File.separator + "downloads" + File.separator + "seite_" + uri.getLastPathSegment().replace(".jpg", ".pdf");

                                File file = new File(filePath);

                                ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                PdfDocument pdfDocument = pdfiumCore.newDocument(fileDescriptor);
                                int pageNum = 0;
                                pdfiumCore.openPage(pdfDocument, pageNum);
                                // Renders the page across the whole bitmap from its top left
                                // corner; the last argument leaves annotations out.
                                pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageNum, 0, 0, bmWidth, bmHeight, false);
                                pdfiumCore.closeDocument(pdfDocument);

                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                // The image is encoded as JPEG at quality 90 in memory and handed
                                // to the WebView as a stream.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                                byte[] data = os.toByteArray();
                                ByteArrayInputStream is = new ByteArrayInputStream(data);

                                return new WebResourceResponse("image/jpeg", "UTF-8", is);
                            }
                            else if (path.contains("/hotspoticon/"))
                            {
                                String file = path;
                                // The icon number is the file name without extension:
                                // ".../hotspoticon/7.png" gives "7".
                                file = StringUtils.substringAfterLast(file, "/");
                                file = StringUtils.substringBeforeLast(file, ".");
                                Bitmap iconBitmap;
                                if (iconBitmaps.containsKey(file))
                                {
                                    iconBitmap = iconBitmaps.get(file);
                                }
                                else
                                {
                                    // A name that is not a number throws here; the catch below
                                    // logs it and the request falls through to default handling.
                                    int iconIndex = Integer.parseInt(file);
                                    IconDrawable iconDrawable = new IconDrawable(getActivity(),
                                            iconIndex,
                                            book.getHotspotIconsPrimaryColor(),
                                            book.getHotspotIconsFillColor(),
                                            book.getHotspotIconsBorderColor(),
                                            3);
                                    iconBitmap = iconDrawable.toBitmap();
                                    // Each distinct icon is drawn once and served from the cache
                                    // after that.
                                    iconBitmaps.put(file, iconBitmap);
                                }
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                iconBitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
                                byte[] data = os.toByteArray();
                                ByteArrayInputStream is = new ByteArrayInputStream(data);

                                return new WebResourceResponse("image/jpeg", "UTF-8", is);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    return super.shouldInterceptRequest(view, request);
                }
            });
            // Registered under the name the page script uses as window.JSInterface.
            webView.addJavascriptInterface(new JSInterface(), "JSInterface");

            float hardwareWidth = baseWidth;
            float hardwareHeight = baseHeight;

            float imageWidth = book.getSizePages().getWidth();
            float imageHeight = book.getSizePages().getHeight();

            // Compares the aspect ratio of the content (twice the page width in double mode) with
            // the aspect ratio of the available area to decide which side limits the scale.
            float extFactor = (viewMode == ViewMode.DOUBLEPAGE ? imageWidth * 2 : imageWidth) / imageHeight;
            float hardFactor = hardwareWidth / hardwareHeight;

            float sf;
            if (hardFactor > extFactor)
            {
                // When the screen is relatively wider, the height fits. For example, an 800x400 dp
                // area with two 600x800 pages (ratio 1.5 < 2) gives sf = 0.5, so the content is
                // 600x400.
                sf = hardwareHeight / imageHeight;
                imageHeight = hardwareHeight;
                imageWidth = sf * (viewMode == ViewMode.DOUBLEPAGE ? imageWidth * 2 : imageWidth);
            }
            else
            {
                // Otherwise the width fits. For example, a 400x700 dp area with one 600x800 page
                // gives sf = 400 / 600 ≈ 0.667, so the content is 400 wide and about 533 high.
                sf = hardwareWidth / (viewMode == ViewMode.DOUBLEPAGE ? imageWidth * 2 : imageWidth);
                imageWidth = hardwareWidth;
                imageHeight = sf * imageHeight;
            }

            // Each page image takes one column, half the content width in double mode; the right
            // image and right-page hotspots are offset by this width.
            int columnWidth = Math.round(viewMode == ViewMode.DOUBLEPAGE ? imageWidth / 2f : imageWidth);
            int columnHeight = Math.round(imageHeight);

            StringBuilder html = new StringBuilder();
            html.append("<html>");
            html.append("<head>");
            html.append("<script>");
            // Thin script wrappers so the inline onclick attributes can reach the Java bridge
            // methods.
            html.append("function contentClicked() { window.JSInterface.contentClicked(); }\n");
            html.append("function hotspotClicked(pageIndex, hotspotIndex) { window.JSInterface.hotspotClicked(pageIndex, hotspotIndex); }\n");
            html.append("function hotspotArticleClicked(pageIndex, hotspotIndex) { window.JSInterface.hotspotArticleClicked(pageIndex, hotspotIndex); }\n");
            html.append("</script>");
            // The CSS is generated per item. Hotspot and article opacity come from the alpha of
            // the book's hotspot background colour, or 0 when the matching flag is false. The
            // dashed border is 0 px wide when the frame colour is fully transparent. The
            // container's top margin centres the content vertically.
            html.append("<style>\n" +
                    "        \n" +
                    "            .tapoverlay\n" +
                    "                {\n" +
                    "                margin: 0px;\n" +
                    "                padding: 0px;\n" +
                    "                position: absolute;\n" +
                    "                background: #f00;\n" +
                    "                opacity: 0.0;\n" +
                    "                }\n" +
                    "            .hs\n" +
                    "            {\n" +
                    "                margin: 0px; \n" +
                    "                padding: 0px; \n" +
                    "                position: absolute;\n" +
                    "                background: " + ImageUtils.toHexColor(book.getHotspotBackgroundColor()) + ";\n" +
                    "                opacity: " + ((hotspotsVisible != null && hotspotsVisible == false) ? "0" : ALPHA_FORMAT.format(Color.alpha(book.getHotspotBackgroundColor()) / 255f)) + ";\n" +
                    "                overflow: hidden;\n" +
                    "                border-width: " + (Color.alpha(book.getHotspotFrameColor()) == 0 ? "0" : "2") + "px; border-color: " + ImageUtils.toHexColor(book.getHotspotFrameColor()) + "; border-style: dashed;\n" +
                    "            }\n" +
                    "            .hsarticle\n" +
                    "            {\n" +
                    "                margin: 0px; \n" +
                    "                padding: 0px; \n" +
                    "                position: absolute;\n" +
                    "                background: " + ImageUtils.toHexColor(book.getHotspotBackgroundColor()) + ";\n" +
                    "                opacity: " + ((articlesVisible != null && articlesVisible == false) ? "0" : ALPHA_FORMAT.format(Color.alpha(book.getHotspotBackgroundColor()) / 255f)) + ";\n" +
                    "                overflow: hidden;\n" +
                    "                border-width: " + (Color.alpha(book.getHotspotFrameColor()) == 0 ? "0" : "2") + "px; border-color: " + ImageUtils.toHexColor(book.getHotspotFrameColor()) + "; border-style: dashed;\n" +
                    "            }\n" +
                    "            .hssearch\n" +
                    "            {\n" +
                    "                margin: 0px; \n" +
                    "                padding: 0px; \n" +
                    "                position: absolute;\n" +
                    "                background: red;\n" +
                    "                opacity: 0.3;\n" +
                    "            }\n" +
                    "            .hsicon\n" +
                    "            {\n" +
                    "                margin: 0px; \n" +
                    "                padding: 0px; \n" +
                    "                position: absolute;\n" +
                    "                opacity: " + ((hotspotsVisible != null && hotspotsVisible == false) ? "0" : "1") + ";\n" +
                    "            }\n" +
                    "            .hsiconarticle\n" +
                    "            {\n" +
                    "                margin: 0px; \n" +
                    "                padding: 0px; \n" +
                    "                position: absolute;\n" +
                    "                opacity: " + ((articlesVisible != null && articlesVisible == false) ? "0" : "1") + ";\n" +
                    "            }\n" +
                    "            .container\n" +
                    "            {\n" +
                    "               background-color: #fff;\n" +
                    "                margin:" + Math.round((baseHeight - imageHeight) / 2f) + " auto; \n" +
                    "                position: relative; \n" +
                    "                width: " + Math.round(imageWidth) + "px;\n" +
                    "                height: " + (Math.round(imageHeight)) + "px;\n" +
                    "            }\n" +
                    "    \n" +
                    "        </style>");
            html.append("</head>");
            html.append("<body style=\"margin: 0px; padding: 0px; background: #fff;\">\n");
            html.append("<div class=\"container\">\n");
            html.append("<div id=\"pagediv\" style=\"background:#FFF;\" width=\"" + (Math.round(imageWidth)) + "\" height=\"" + Math.round(imageHeight) + "\"  >");
            if (leftSrc != null)
                html.append("<img style=\"position:absolute; top:0px; left:0px;\" src=\"" + leftSrc + "\" width=\"" + columnWidth + "\" height=\"" + columnHeight + "\" />\n");
            if (rightSrc != null)
                html.append("<img style=\"position:absolute; top:0px; left:" + columnWidth + "px;\" src=\"" + rightSrc + "\" width=\"" + columnWidth + "\" height=\"" + columnHeight + "\" />\n");
            html.append("</div>");
            // The invisible overlay covers the whole page and reports taps as contentClicked. It
            // is written before the hotspots, so the later absolutely placed hotspot elements sit
            // above it and receive their own clicks.
            html.append("<div class=\"tapoverlay\" style=\"left: 0px; top: 0px;" +
                                                                " width: " + Math.round(imageWidth) +
                                                                "px; height: " + Math.round(imageHeight) +
                                                                "px; overflow: hidden;\" onclick=\"javascript:contentClicked();" +
                "\">\n    </div>");

            // Page hotspots must be in place before their markup is built, because split books
            // load them per page on demand.
            ensureHotspotsLoaded(position);
            html.append(buildPageHotspots(leftPage, sf, 0));
            // Right-page hotspots are shifted by one column width; a null page contributes
            // nothing.
            html.append(buildPageHotspots(rightPage, sf, columnWidth));

            html.append("</div>");
            html.append("</body>");
            html.append("</html>");

            webView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", "");

            // The view is added to the pager container and also returned, which is how the pager
            // later finds and removes it.
            container.addView(webView, 0);

            return webView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Nothing is cached; a page scrolled out of the offscreen range is rebuilt from
            // scratch when it comes back.
            WebView webView = (WebView)object;
            container.removeView(webView);
        }

        @Override
        public void finishUpdate(ViewGroup container)
        {
        }

        @Override
        public void startUpdate(ViewGroup container)
        {
        }

        @Override
        public void restoreState(Parcelable pParcelable, ClassLoader classLoader)
        {
        }

        @Override
        public Parcelable saveState()
        {
            // No pager state is saved; the position survives through currentPage in the fragment's
            // saved state.
            return null;
        }

        /**
         * Counts hotspots and articles separately from 0, so each div carries the index of its
         * hotspot in its own list, which is the index JSInterface uses for lookup. Search
         * highlights keep the index stored in them and get no click handler.
         */
        private String buildPageHotspots(BookPage page, float scale, int left)
        {
            StringBuilder html = new StringBuilder();
            if (page != null)
            {
                int i = 0;
                for (Hotspot hotspot : page.getHotspots())
                {
                    html.append(buildHotspotHtml(hotspot, page, scale, left, i));
                    i++;
                }
                i = 0;
                for (HotspotArticle hotspotArticle : page.getHotspotsArticles())
                {
                    html.append(buildHotspotHtml(hotspotArticle, page, scale, left, i));
                    i++;
                }
                for (HotspotSearchHighlight hotspot : page.getHotspotsSearchHighlights())
                {
                    html.append(buildHotspotHtml(hotspot, page, scale, left, hotspot.getIndex()));
                }
            }
            return html.toString();
        }

        private String buildHotspotHtml(Hotspot hotspot, BookPage page, float scale, int left, int hotspotIndex)
        {
            StringBuilder html = new StringBuilder();

            // Trims the box at the page's right and bottom edges: with a page width of 600, x =
            // 550 and width 100, the width becomes min(50, 100) = 50.
            int overflowX = Math.min((book.getSizePages().getWidth() - hotspot.getPosition().getX()), hotspot.getPosition().getWidth());
            int overflowY = Math.min((book.getSizePages().getHeight() - hotspot.getPosition().getY()), hotspot.getPosition().getHeight());

            // Page coordinates are multiplied by the fit scale, and right-page elements are
            // shifted by the column offset.
            String divLeft = Integer.toString(Math.round(hotspot.getPosition().getX() * scale) + left);
            String divTop = Integer.toString(Math.round(hotspot.getPosition().getY() * scale));
            String divWidth = Integer.toString(Math.round(overflowX * scale));
            String divHeight = Integer.toString(Math.round(overflowY * scale));

            String css;
            // Search highlights, articles and other hotspots get different CSS classes so their
            // opacity and colour can differ.
            if (hotspot instanceof HotspotSearchHighlight)
                css = "hssearch";
            else
                css = hotspot instanceof HotspotArticle ? "hsarticle" : "hs";

            String clickAction = hotspot instanceof HotspotArticle ? "hotspotArticleClicked" : "hotspotClicked";
            // The handler passes the zero-based page index and list index. Its attribute value is
            // closed by the quote the div markup appends right after it.
            String onClick = hotspot instanceof HotspotSearchHighlight ? "" : "onclick=\"javascript:" + clickAction + "(" + page.getPageIndex() + "," + hotspotIndex + ");";
            String div = "<div class=\"" + css + "\" style=\"left:" + divLeft + "px; top:" + divTop + "px; width:" + divWidth + "px; height:" + divHeight + "px;\" " + onClick + "\"></div>";
            html.append(div);

            // An icon is drawn only when the hotspot has an icon position. It uses the same click
            // handler, and its hotspoticon URL is served by shouldInterceptRequest.
            if (hotspot.getIconPosition() != null)
            {
                int x = Math.round(hotspot.getIconPosition().getX() * scale) + left;
                int y = Math.round(hotspot.getIconPosition().getY() * scale);
                int w = Math.round(hotspot.getIconPosition().getWidth() * scale);
                int h = Math.round(hotspot.getIconPosition().getHeight() * scale);
                int icon = hotspot.getIcon();
                div = "<img class=\"" + (hotspot instanceof HotspotArticle ? "hsiconarticle" : "hsicon") + "\" src=\"file://" + bookPath + File.separator + "hotspoticon" + File.separator + icon + ".png\" style=\"left:" + x + "px; top:" + y + "px; width:" + w + "px; height:" + h + "px;\" " + onClick + "\">";
                html.append(div);
            }

            return html.toString();
        }
    }

    /**
     * Called from page JavaScript, off the main thread. Each method therefore posts its work to
     * the Handler created in onCreate, so Realm objects and fragment UI are used on that thread.
     */
    public class JSInterface
    {
        @JavascriptInterface
        public void hotspotArticleClicked(final int pageIndex, final int hotspotIndex)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Page and hotspot indices are the ones buildPageHotspots wrote into the
                    // onclick handler; they index the same article list.
                    final HotspotArticle hotspot = book.getPages().get(pageIndex).getHotspotsArticles().get(hotspotIndex);
                    openArticle(hotspot);
                }
            });
        }

        @JavascriptInterface
        public void hotspotClicked(final int pageIndex, final int hotspotIndex)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Looks up the general hotspot list with the indices from the generated
                    // markup.
                    final Hotspot hotspot = book.getPages().get(pageIndex).getHotspots().get(hotspotIndex);
                    onHotspotClicked(hotspot);
                }
            });
        }

        @JavascriptInterface
        public void contentClicked()
        {
            // Tells the container activity that the page area outside the hotspots was tapped.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ((ReaderContainerActivity)getActivity()).onContentClicked();
                }
            });
        }
    }

    /**
     * Only books with page splitting enabled load hotspots per page. Each page's XML is parsed at
     * most until the page reports its content as initialized.
     */
    private void ensureHotspotsLoaded(int position)
    {
        if (!book.isPageSplittingEnabled())
            return;

        BookPage leftPage = getLeftPage(position);
        if (leftPage != null && !leftPage.isContentInitialized())
            loadPageXml(leftPage.getPageIndex());
        BookPage rightPage = getRightPage(position);
        if (rightPage != null && !rightPage.isContentInitialized())
            loadPageXml(rightPage.getPageIndex());
    }

    private void loadPageXml(int pageIndex)
    {
        // Per-page files are named with 1-based numbers, such as page_1.xml for index 0; a page
        // without a file is skipped.
        File pageXmlFile = new File(bookPath + File.separator + "xml" + File.separator + "page_" + (pageIndex + 1) + ".xml");
        if (pageXmlFile.exists())
        {
            try
            {
                BookXmlParser bookXmlParser = new BookXmlParser(book, new FileInputStream(pageXmlFile), app.configuration.get());
                bookXmlParser.parsePage(pageIndex);
            }
            catch (FileNotFoundException e)
            {
                Log.e("READER", "could not parse hotspots for page: " + Integer.toString(pageIndex + 1));
            }
        }
    }

    /**
     * Single dispatch for hotspots clicked on the page and hotspots picked in the enrichments
     * list. The branch is chosen by the hotspot's type.
     */
    private void onHotspotClicked(Hotspot hotspot)
    {
        // Recorded on the application object before dispatch; the slideshow and dialog branches
        // below hand no hotspot to what they start.
        app.lastBookId = bookId;
        app.lastHotspot = hotspot;

        app.tracker.trackHotspot(book, currentPage, hotspot);
        Intent intent;
        // Link and product types are matched by exact class, so a subclass of them would not take
        // these branches.
        if(hotspot.getClass() == HotspotLinkInternal.class)
        {
            HotspotLinkInternal linkHotspot = (HotspotLinkInternal) hotspot;
            // The target page goes through showPage, which clamps it to the book.
            int targetPage = linkHotspot.getTargetPageNumber();

            ((ReaderContainerActivity)getActivity()).closeSubmenu();
            showPage(targetPage);
        }
        else if(hotspot.getClass() == HotspotLinkExternal.class)
        {
            HotspotLinkExternal externalHotspot = (HotspotLinkExternal)hotspot;
            String url = externalHotspot.getUrl();
            // Schemes are compared lower-cased: mailto links go to the system handler.
            if (url.toLowerCase().startsWith("mailto:"))
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            else if (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:"))
            {
                // https pages open in the in-app web view activity, while plain http is handed to
                // an external app.
                if (url.toLowerCase().startsWith("https:"))
                {
                    intent = new Intent(getActivity(), ExternalWebViewActivity.class);
                    intent.putExtra("URL_TO_LOAD", url);
                }
                else
                {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
            }
            else
            {
                // relative links point to files inside the book folder
                final String path = ContentProviderExternalFile.URI_PREFIX + bookPath + "/" + url;
                // The content URI is granted read permission so the receiving app can open the
                // book's file.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(intent);
        }
        else if(hotspot.getClass() == HotspotProductLink.class)
        {
            if (app.checkBasketAvailable(getActivity()))
            {
                // The hotspot's URL is used as the product code. The lookup result comes back
                // through the ProductSearchListener methods below.
                final String productCode = ((HotspotProductLink)hotspot).getUrl();
                app.basketProvider.handleCode(getActivity(), productCode, this);
            }
        }
        else if (hotspot instanceof HotspotSlideshow)
        {
            // The slideshow activity is started without extras.
            startActivity(new Intent(getActivity(), SlideshowActivity.class));
        }
        else if (hotspot instanceof HotspotVideoPlayer)
        {
            HotspotVideoPlayer videoHotspot = (HotspotVideoPlayer)hotspot;

            String youtubeId = videoHotspot.getYoutubeId();
            // With a YouTube id, the YouTube app scheme is tried first, and the web watch URL is
            // used when no app handles it.
            if (StringUtils.isNotBlank(youtubeId))
            {
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeId));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + youtubeId));
                try
                {
                    startActivity(appIntent);
                }
                catch (ActivityNotFoundException ex)
                {
                    startActivity(webIntent);
                }
            }
            else
            {
                // The device_size resource decides between a full-screen player on small devices
                // and a dialog otherwise.
                if (getResources().getString(R.string.device_size).equals("SMALL"))
                {
                    // Online videos play from their URL; downloaded ones from their path inside
                    // the book's download folder.
                    Uri location = videoHotspot.getFileMP4().getLocation() == de.seltatec.android.model.resources.File.Location.ONLINE ?
                            Uri.parse(videoHotspot.getFileMP4().getUrl()) :
                            Uri.fromFile(new File(app.downloadDirectory + "/" + bookId + "/" + videoHotspot.getFileMP4().getPath()));
                    VideoPlayerActivity.launch(getActivity(), location.toString());
                }
                else
                {
                    DialogFragment dialogFragment = HotspotVideoPlayerDialogFragment.newInstance();
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "popUpDialog");
                }
            }
        }
        else if (hotspot instanceof HotspotAudioPlayer)
        {
            // Audio uses the same player dialog as video.
            DialogFragment dialogFragment = HotspotVideoPlayerDialogFragment.newInstance();
            dialogFragment.show(getActivity().getSupportFragmentManager(), "popUpDialog");
        }
        else if (hotspot instanceof HotspotInfoPopup)
        {
            DialogFragment infoDialogFragment = HotspotInfoPopupDialogFragment.newInstance();
            infoDialogFragment.show(getActivity().getSupportFragmentManager(), "popUpDialog");
        }
        else if(hotspot instanceof HotspotPhonecall)
        {
            String number = ((HotspotPhonecall)hotspot).getNumber();
            try
            {
                // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                dialIntent.setData(Uri.parse("tel:" + number));
                startActivity(dialIntent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the container to EPUB mode at the article's location. It is posted to the handler,
     * so the switch runs after the current message finishes.
     */
    private void openArticle(final HotspotArticle hotspot)
    {
        handler.post(new Runnable()
        {

            @Override
            public void run()
            {
                ((ReaderContainerActivity) getActivity()).switchReaderMode(ReaderContainerActivity.ReaderMode.EPUB, hotspot.getEpubLocation(), null);
            }
        });
    }

    /**
     * Runs in its own write transaction on every showPage.
     */
    private void saveLastPosition()
    {
        realm.executeTransaction(new Realm.Transaction()
        {

            @Override
            public void execute(Realm realm)
            {
                book.setLastPositionPdf(currentPage);
            }
        });
    }

    /**
     * Toggles the PDF bookmark whose target is the page number as a string. Returns false when an
     * existing bookmark was deleted and true when a new one was added. The bookmark listener then
     * updates the thumbnails.
     */
    private boolean toggleBookmark(int pageNumber)
    {
        Bookmark bookmark = book.getBookmarks().where()
                .equalTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue())
                .and()
                .equalTo("target", Integer.toString(pageNumber)).findFirst();
        if (bookmark != null)
        {
            final Bookmark finalBookmark = bookmark;
            realm.executeTransaction(new Realm.Transaction()
            {

                @Override
                public void execute(Realm realm)
                {
                    finalBookmark.deleteFromRealm();
                }
            });
            return false;
        }
        else
        {
            final Bookmark finalBookmark1 = new Bookmark();
            finalBookmark1.setBookmarkType(Bookmark.BookmarkType.PDF.getValue());
            finalBookmark1.setTarget(Integer.toString(pageNumber));

            realm.executeTransaction(new Realm.Transaction()
            {

                @Override
                public void execute(Realm realm)
                {
                    // The new bookmark is stored by adding it to the book's list inside the
                    // transaction.
                    book.getBookmarks().add(finalBookmark1);
                }
            });
            return true;
        }
    }

    /**
     * Printing works on the single-page PDF of the given page number.
     */
    @Override
    public void onPrintPage(int pPageNumber)
    {
        openDownloadPdfForPrint(pPageNumber);
    }

    /**
     * Downloading opens the page's PDF with whatever app handles it.
     */
    @Override
    public void onDownloadPage(int pPageNumber)
    {
        openPagePdf(pPageNumber);
    }

    /**
     * Shares the PDF of currentPage only; in double mode that is whichever page of the spread was
     * last set.
     */
    @Override
    public void onSharePage()
    {
        String filePath = bookPath + File.separator + "downloads" + File.separator + "seite_" + currentPage + ".pdf";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(ContentProviderExternalFile.URI_PREFIX + filePath));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.lvb_reader_share_page)));
    }

    /**
     * Shares plain text: the title, plus the link on a second line when the link is not blank.
     */
    @Override
    public void onShareBook()
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, StringUtils.isNotBlank(book.getLink()) ? book.getTitle() + "\n" + book.getLink() : book.getTitle());
        startActivity(Intent.createChooser(intent, getString(R.string.lvb_reader_share_book)));
    }

    private void openDownloadPdfForPrint(int pPageNumber)
    {
        String filePath = bookPath + File.separator + "downloads" + File.separator + "seite_" + pPageNumber + ".pdf";
        printPdf(filePath);
    }

    /**
     * The file is exposed through the content provider's URI with read permission, so the viewing
     * app can read it.
     */
    private void openPagePdf(int pPageNumber)
    {
        String filePath = bookPath + File.separator + "downloads" + File.separator + "seite_" + pPageNumber + ".pdf";
        final String path = ContentProviderExternalFile.URI_PREFIX + filePath;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Prints a ready-made PDF: layout reports a single document titled with the book title, and
     * write copies the file's bytes unchanged into the print destination.
     */
    private void printPdf(final String pFilePath)
    {
        PrintDocumentAdapter adapter = new PrintDocumentAdapter()
        {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata)
            {
                // A cancelled layout is reported as cancelled; otherwise layout is reported
                // finished with changed content.
                if (cancellationSignal.isCanceled())
                    callback.onLayoutCancelled();
                else
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(book.getTitle()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
            {
                InputStream input = null;
                OutputStream output = null;

                try
                {
                    input = new FileInputStream(pFilePath);
                    output = new FileOutputStream(destination.getFileDescriptor());

                    byte[] buf = new byte[1024];
                    int bytesRead;

                    // Copies in 1 KB chunks until read returns no more bytes.
                    while ((bytesRead = input.read(buf)) > 0)
                    {
                        output.write(buf, 0, bytesRead);
                    }

                    // Reports all pages as written, whatever range was requested, since the file
                    // is passed through whole.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
                catch (FileNotFoundException ee)
                {
                    callback.onWriteFailed(ee.getMessage());
                }
                catch (Exception e)
                {
                    callback.onWriteFailed(e.getMessage());
                }
                finally
                {
                    // Both streams are closed whether the copy succeeded or failed.
                    try
                    {
                        if (input != null)
                            input.close();
                        if (output != null)
                            output.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + " " + book.getTitle();
        // Null attributes let the print dialog use its defaults.
        printManager.print(jobName, adapter, null);
    }

    /**
     * Finds the title of the chapter that contains the visible pages. For each shown page, left
     * first, it takes the last chapter in table-of-contents order whose start page is not after
     * that page. It returns the first title found.
     */
    public String getCurrentChapterTitle()
    {
        List<Pair<BookChapter, Integer>> chapters = new ArrayList<Pair<BookChapter, Integer>>();
        for (BookVolume volume : book.getVolumes())
        {
            for (BookSection section : volume.getSections())
            {
                chapters.addAll(section.chapterList(true));
            }
        }

        for (int i = 0; i < getCurrentPageNumbers().length; i++)
        {
            int pageNumber = getCurrentPageNumbers()[i];
            String title = null;
            List<Pair<BookChapter, Integer>> allChaptersForPage = new ArrayList<Pair<BookChapter, Integer>>();
            for (Pair<BookChapter, Integer> entry : chapters)
            {
                // Chapter targets are page numbers stored as strings.
                int target = Integer.parseInt(entry.first.getTarget());
                if (target <= pageNumber)
                    allChaptersForPage.add(entry);
            }

            // The last qualifying entry in list order wins: with chapters starting at 1, 5 and 9,
            // page 6 gives the chapter starting at 5.
            for (Pair<BookChapter, Integer> entry : allChaptersForPage)
                title = entry.first.getTitle();
            if (title != null)
                return title;
        }
        return null;
    }

    /**
     * Chooses the start page on first creation and fills unset visibility flags from the book.
     * Both flags start from the same book setting.
     */
    private void initPosition()
    {
        if (hotspotsVisible == null)
            hotspotsVisible = book.isHotspotsInitiallyVisible();
        if (articlesVisible == null)
            articlesVisible = book.isHotspotsInitiallyVisible();

        String target = getArguments().getString("initialTarget");
        String chapter = getArguments().getString("initialChapter");

        // Precedence: a positive page number, then an article location, then a chapter title, then
        // the last saved position. "12" opens page 12, while "0" or "-3" falls through to the
        // article lookup.
        if (StringUtils.isNotBlank(target) && StringUtils.isNumeric(target) && Integer.parseInt(target) > 0)
        {
            currentPage = Integer.parseInt(target);
        }
        else if (StringUtils.isNotEmpty(target) && findArticlePage(target) != null)
        {
            currentPage = findArticlePage(target);
        }
        else if (StringUtils.isNotBlank(chapter) && findChapterPage(chapter) != null)
        {
            currentPage = findChapterPage(chapter);
        }
        else
        {
            // The saved position is used as is; showPage clamps it later.
            currentPage = book.getLastPositionPdf();
        }
        initialized = true;
    }

    /**
     * An exact location match returns its 1-based page at once. Otherwise the first article, in
     * page order, whose location starts with the target gives the page, so "ch2" can match
     * "ch2#sec".
     */
    private Integer findArticlePage(String target)
    {
        Integer result = null;
        for (BookPage page : book.getPages())
        {
            for (HotspotArticle article : page.getHotspotsArticles())
            {
                if (article.getEpubLocation() != null && article.getEpubLocation().equals(target))
                    return page.getPageIndex() + 1;
                if (result == null)
                    if (article.getEpubLocation() != null && article.getEpubLocation().startsWith(target))
                        result = page.getPageIndex() + 1;
            }
        }
        return result;
    }

    /**
     * Scans every chapter without stopping, so when titles repeat, the last match in
     * table-of-contents order decides.
     */
    private Integer findChapterPage(String target)
    {
        Integer result = null;
        for (BookVolume volume : book.getVolumes())
        {
            for (BookSection section : volume.getSections())
            {
                for (Pair<BookChapter, Integer> entry : section.chapterList(true))
                {
                    if (entry.first.getTitle().equals(target))
                        result = Integer.parseInt(entry.first.getTarget());
                }
            }
        }
        return result;
    }

    /**
     * Converts the stored string targets of the current bookmark result into page numbers; it
     * reads the field that getSubmenuFragment fills.
     */
    private ArrayList<Integer> getBookmarkPages()
    {
        ArrayList<Integer> result = new ArrayList<>();
        for (Bookmark bookmark : bookmarks)
        {
            result.add(Integer.parseInt(bookmark.getTarget()));
        }
        return result;
    }

    /**
     * The CSS opacity is baked into each page's HTML, so the pages are rebuilt through
     * POSITION_NONE.
     */
    @Override
    public void onArticlesVisibilityChanged(boolean pVisible)
    {
        articlesVisible = pVisible;
        adapter.notifyDataSetChanged();
    }

    /**
     * Hotspots of both pages in a view, left first. Split pages are loaded first so the list is
     * complete.
     */
    private List<Hotspot> getHotspotsForView(int viewIndex)
    {
        List<Hotspot> hotspots = new ArrayList<Hotspot>();
        ensureHotspotsLoaded(viewIndex);

        BookPage leftPage = getLeftPage(viewIndex);
        if (leftPage != null)
            hotspots.addAll(leftPage.getHotspots());

        BookPage rightPage = getRightPage(viewIndex);
        if (rightPage != null)
            hotspots.addAll(rightPage.getHotspots());

        return hotspots;
    }

    private List<HotspotArticle> getArticlesForView(int viewIndex)
    {
        List<HotspotArticle> hotspots = new ArrayList<HotspotArticle>();
        ensureHotspotsLoaded(viewIndex);

        BookPage leftPage = getLeftPage(viewIndex);
        if (leftPage != null)
            hotspots.addAll(leftPage.getHotspotsArticles());

        BookPage rightPage = getRightPage(viewIndex);
        if (rightPage != null)
            hotspots.addAll(rightPage.getHotspotsArticles());

        return hotspots;
    }

    /**
     * Uses the view that contains the current page, so in double mode both pages of the spread
     * contribute.
     */
    @Override
    public List<HotspotArticle> getArticles()
    {
        return getArticlesForView(toViewIndex(currentPage));
    }

    @Override
    public List<Hotspot> getHotspots()
    {
        return getHotspotsForView(toViewIndex(currentPage));
    }

    @Override
    public void onHotspotsVisibilityChanged(boolean pVisible)
    {
        hotspotsVisible = pVisible;
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the highlights from whatever results the search adapter still holds; with none,
     * this just clears them.
     */
    @Override
    public void onSearchCleared()
    {
        showSearchHighlights();
    }

    /**
     * Highlights are rebuilt before the jump so the page that becomes visible already shows them.
     */
    @Override
    public void onResultSelected(SearchFragment.SearchResult result)
    {
        ((ReaderContainerActivity)getActivity()).closeSubmenu();
        showSearchHighlights();
        showPage(result.getPage());
    }

    @Override
    public void onArticleSelected(HotspotArticle pHotspot)
    {
        openArticle(pHotspot);
    }

    @Override
    public void onHotspotSelected(Hotspot hotspot)
    {
        onHotspotClicked(hotspot);
    }

    /**
     * Maps a 1-based page to a pager position. Single mode: page - 1. Double mode: the even page
     * of the spread halved, so page 1 gives 0, pages 4 and 5 give 2, and page 10 gives 5.
     */
    private int toViewIndex(int pageNumber)
    {
        return viewMode == ViewMode.DOUBLEPAGE ? (pageNumber % 2 != 0 ? pageNumber - 1 : pageNumber) / 2 : pageNumber - 1;
    }

    /**
     * Replaces all search highlights with one per current search result, attached in memory to the
     * result's page, then rebuilds the pager pages so the highlight markup appears.
     */
    public void showSearchHighlights()
    {
        clearSearchHighlights();
        if (searchFragment != null)
        {
            SearchAdapter searchAdapter = searchFragment.adapter;
            if (searchAdapter != null)
            {
                int searchIndex = 0;
                for (SearchFragment.SearchResult result : searchAdapter.getResults())
                {
                    try
                    {
                        // Results carry 1-based page numbers; a number outside the book throws,
                        // and that result is skipped.
                        BookPage page = book.getPages().get(result.getPage() - 1);
                        Hotspot hotspot = new HotspotSearchHighlight(null, result.getPage(), searchIndex);
                        Position position = new Position(result.getBounds());
                        // Shifts each box 2 units left and 2 down from the search bounds.
                        position.setX(position.getX() - 2);
                        position.setY(position.getY() + 2);
                        hotspot.setPosition(position);
                        hotspot.setShapePointsFromPosition();
                        page.getHotspotsSearchHighlights().add((HotspotSearchHighlight) hotspot);
                        // The index counts across all results and is what buildPageHotspots writes
                        // for highlights.
                        searchIndex++;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Highlights live only in each page's list, so clearing every page removes them all.
     */
    public void clearSearchHighlights()
    {
        for (BookPage page : book.getPages())
        {
            page.getHotspotsSearchHighlights().clear();
        }
    }

    public void onProductSearchStarted()
    {
    }

    @Override
    public void onProductShown()
    {
    }

    /**
     * Shows an error status on the fragment's view when the product lookup fails.
     */
    @Override
    public void onSearchFailed()
    {
        app.basketProvider.showStatus(getActivity(), getView(), "Fehler", "Produkt nicht gefunden", null, BasketProvider.ProductStatusType.ERROR);
    }

    @Override
    public void onShowCatalog(Product pProduct)
    {
    }

    /**
     * With an internal basket the product is added and the status text depends on the basket type;
     * otherwise the product's URL is opened.
     */
    @Override
    public void onAddToBasket(Product pProduct)
    {
        if (app.basketProvider.isInternalBasketSupported())
        {
            app.basketProvider.addProduct(pProduct);
            String text = app.basketProvider.getBasketType() == BasketProvider.BasketType.NOTEPAD ? "Auf den Merkzettel gesetzt" : "In den Warenkorb gelegt";
            app.basketProvider.showStatus(getActivity(), getView(), text, pProduct.getTitle(), pProduct.getImage(), BasketProvider.ProductStatusType.DONE);
        }
        else
        {
            app.basketProvider.openProductUrl(getActivity(), pProduct);
        }
    }

    /**
     * Shows details of the first product found; a null or empty list shows a not-found status
     * instead.
     */
    @Override
    public void onProductsFound(List<Product> pProducts, String pProductCode)
    {
        if (pProducts != null && pProducts.size() > 0)
            app.basketProvider.showProductDetail(getActivity(), getView(), pProducts.get(0), false, true, false);
        else
            app.basketProvider.showStatus(getActivity(), getView(), "Produkt nicht gefunden", "", null, BasketProvider.ProductStatusType.ERROR);
    }

    /**
     * Closes the submenu before jumping, so the chosen page is not hidden behind it.
     */
    @Override
    public void onChapterSelected(int pPageNumber)
    {
        ((ReaderContainerActivity)getActivity()).closeSubmenu();
        showPage(pPageNumber);
    }

    /**
     * Same flow as a chapter selection: close the submenu, then show the page.
     */
    @Override
    public void onThumbnailSelected(int pPageNumber)
    {
        ((ReaderContainerActivity)getActivity()).closeSubmenu();
        showPage(pPageNumber);
    }

    /**
     * Returns the first article hotspot of the current view, left page first, or null when there
     * is none.
     */
    public HotspotArticle getFirstArticle()
    {
        List<HotspotArticle> hotspots = getArticles();
        return hotspots.size() > 0 ? hotspots.get(0) : null;
    }
}
