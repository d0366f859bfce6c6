/*
 * Drives the book detail screen under Robolectric against a stub backend. start boots the backend
 * and the main activity and syncs the catalogue, and open goes through MainActivity.openBook, then
 * builds the detail activity from the intent that call recorded. Tests change a book's Realm
 * record with setState and check that the button label, the progress view and the delete menu item
 * follow it. They answer confirmation dialogs with answer and read the activities a screen starts
 * from its Robolectric shadow. Files written under the app's download directory stand in for
 * installed content, so deletion and updates can be seen on disk.
 */
package de.seltatec.android.view.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.download.DownloadTest;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.common.AlertDialogFragment;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import io.realm.Realm;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    /** The launcher with the stub catalogue synced by the library component. */
    static MainActivity start() throws Exception {
        // The order matters: the backend runs before the activity is built, and settle comes after
        // syncAll, so the catalogue has arrived before any test reads it.
        TestBackend.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LibraryProvider) ((SeltatecAndroidApplication) main.getApplication()).appComponents.get(1)).syncAll();
        TestBackend.settle();
        return main;
    }

    /** The detail screen as MainActivity.openBook (shop, library, search, slider) starts it. */
    static ActivityController<BookDetailActivity> open(MainActivity main, String bookId, ReaderContainerActivity.ReaderMode mode, String page) {
        // The detail activity is not built from a hand-made intent. openBook records the intent on
        // the main activity's shadow, so the screen gets the same extras the app would pass.
        main.openBook(bookId, main, mode, page, false, null, null, true);
        // getNextStartedActivity hands over the recorded intent and removes it, so each call sees
        // only intents started since the last one.
        return Robolectric.buildActivity(BookDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Opens with no reader mode and no page, on a freshly started main activity each time.
     */
    public static BookDetailActivity open(String bookId) throws Exception {
        return open(start(), bookId, null, null).get();
    }

    /**
     * Any TextView works here, including a Button, so the download button's label is read through
     * this helper too.
     */
    static String text(BookDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The record from DownloadTest.book is changed inside executeTransaction, because Realm
     * accepts writes to managed objects only within a transaction.
     */
    static void setState(String bookId, Book.InstallationState state, String latestVersion) {
        Book book = DownloadTest.book(bookId);
        Realm.getDefaultInstance().executeTransaction(r -> {
            book.setInstallationState(state.getValue());
            book.setLatestVersion(latestVersion);
        });
        // Advancing the main looper by 10 ms lets Realm change notifications and posted UI updates
        // run, so the screen shows the new state before the test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Taps the button of the open AlertDialogFragment. */
    static void answer(BookDetailActivity activity, int button) {
        // Idling first lets a dialog shown by a preceding click be committed, so its fragment is
        // in the manager and its dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a dialog that is showing is clicked, so a dismissed fragment still held by the
            // manager is skipped; button is a DialogInterface constant such as BUTTON_POSITIVE.
            if (fragment instanceof AlertDialogFragment && ((DialogFragment) fragment).getDialog().isShowing()) {
                ((AlertDialog) ((DialogFragment) fragment).getDialog()).getButton(button).performClick();
            }
        }
        // Idles again so the click's effects, such as a deletion or a started reader, are finished
        // when answer returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MenuItem deleteItem(BookDetailActivity activity) {
        // The toolbar menu is rebuilt by posted work, so the looper is idled first; findItem
        // returns null when the item is absent, which is how the tests check that delete is
        // hidden.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_book_detail_delete);
    }

    /**
     * Checks the labels, the info grid and the preview strip of a fully described catalogue book.
     */
    @Test
    public void showsTheBookAndOpensItsPreviews() throws Exception {
        BookDetailActivity activity = open("katalog2024");

        assertEquals("Produktkatalog 2024", text(activity, R.id.textview_book_detail_title));
        assertEquals("Alle Produkte im Überblick", text(activity, R.id.textview_book_detail_subtitle));
        assertEquals("15. January 2024", text(activity, R.id.textview_book_detail_publication_date));
        assertEquals("Der Gesamtkatalog 2024 mit allen Produkten, Preisen und Videos.", text(activity, R.id.textview_book_detail_description).trim());
        GridView grid = activity.findViewById(R.id.gridview_book_detail_info);
        List<String> rows = new ArrayList<>();
        // Each adapter item is a Pair of label and value; joining them as "label: value" checks
        // both the texts and the row order in one list.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Pair<?, ?> row = (Pair<?, ?>) grid.getAdapter().getItem(i);
            rows.add(row.first + ": " + row.second);
        }
        assertEquals(Arrays.asList("Größe: 47 KB", "Umfang: 3 Seiten", "Ausgabe: 1. Auflage 2024", "Verlag: Beispiel Verlag",
                "Bestellnummer: KAT-2024", "ISBN: 978-3-16-148410-0"), rows);
        assertEquals("Herunterladen", text(activity, R.id.button_book_detail_download));

        RecyclerView previews = activity.findViewById(R.id.recyclerview_book_detail_preview);
        assertEquals(2, previews.getAdapter().getItemCount());
        // Tapping the second preview (position 1) must open BookPreviewActivity already paged to
        // index 1; findViewHolderForAdapterPosition works only for laid-out rows.
        previews.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        BookPreviewActivity preview = Robolectric.buildActivity(BookPreviewActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.viewpager_book_preview)).getCurrentItem());
    }

    @Test
    public void leavesOutWhatTheBookLacksAndMarksCodeInTheDescription() throws Exception {
        // montage2024 has no subtitle, description or preview pages, so those views are GONE and
        // the info grid keeps a single row.
        BookDetailActivity activity = open("montage2024");
        for (int id : new int[] {R.id.textview_book_detail_subtitle, R.id.textview_book_detail_description_label, R.id.textview_book_detail_description,
                R.id.textview_book_detail_preview_label, R.id.recyclerview_book_detail_preview}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(1, ((GridView) activity.findViewById(R.id.gridview_book_detail_info)).getAdapter().getCount());

        // The activity's inner HtmlTagHandler is handed straight to Html.fromHtml. Only the last
        // TypefaceSpan is checked, so other typeface spans before it do not affect the result.
        Spanned html = android.text.Html.fromHtml("<p>Befehl <code>start</code> eingeben</p>",
                android.text.Html.FROM_HTML_MODE_COMPACT, null, activity.new HtmlTagHandler());
        TypefaceSpan[] code = html.getSpans(0, html.length(), TypefaceSpan.class);
        assertEquals("start", html.subSequence(html.getSpanStart(code[code.length - 1]), html.getSpanEnd(code[code.length - 1])).toString());
    }

    @Test
    public void buttonAndMenuFollowTheStateAndDeleteResetsTheBook() throws Exception {
        // A book that is not installed offers no delete item.
        BookDetailActivity activity = open("katalog2024");
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) activity.getApplication();
        assertNull(deleteItem(activity));

        setState("katalog2024", Book.InstallationState.DOWNLOADINPROGRESS, "1");
        assertEquals("Wird geladen…", text(activity, R.id.button_book_detail_download));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.circleview_book_detail).getVisibility());
        // Clicking the button while a download runs starts no activity.
        activity.findViewById(R.id.button_book_detail_download).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        setState("katalog2024", Book.InstallationState.INSTALLED, "1");
        assertEquals("Lesen", text(activity, R.id.button_book_detail_download));
        assertEquals(View.GONE, activity.findViewById(R.id.circleview_book_detail).getVisibility());
        // A dummy book.xml gives the book a folder on disk, so the test can see whether deletion
        // removes it.
        File folder = new File(app.downloadDirectory, "katalog2024");
        FileUtils.write(new File(folder, "xml/book.xml"), "<book/>", "UTF-8");

        assertNotNull(deleteItem(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_item_book_detail_delete);
        // Declining the confirmation leaves the folder in place.
        answer(activity, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(folder.exists());
        shadowOf(activity).clickMenuItem(R.id.menu_item_book_detail_delete);
        // Confirming resets the record to DOWNLOADPENDING, removes the folder, shows a toast,
        // brings back the download label and hides delete again.
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Book.InstallationState.DOWNLOADPENDING.getValue(), DownloadTest.book("katalog2024").getInstallationState());
        assertFalse(folder.exists());
        assertEquals("Die Publikation wurde vom Gerät entfernt", ShadowToast.getTextOfLatestToast());
        assertEquals("Herunterladen", text(activity, R.id.button_book_detail_download));
        assertNull(deleteItem(activity));
    }

    @Test
    public void readingABookWithAnUpdateAsksFirst() throws Exception {
        BookDetailActivity activity = open("katalog2024");
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) activity.getApplication();
        // latestVersion 2 marks an update for the installed book, so tapping Lesen asks first
        // instead of opening the reader.
        setState("katalog2024", Book.InstallationState.INSTALLED, "2");
        File folder = new File(app.downloadDirectory, "katalog2024");
        FileUtils.write(new File(folder, "xml/book.xml"), "<book/>", "UTF-8");
        Button button = activity.findViewById(R.id.button_book_detail_download);

        button.performClick();
        // Declining the update still opens the reader on the installed content.
        answer(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ReaderContainerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        button.performClick();
        // The positive answer is given through DownloadTest.queue; afterwards the old folder is
        // gone, the record shows a download in progress and no reader has been started.
        DownloadTest.queue(activity, "katalog2024", () -> answer(activity, DialogInterface.BUTTON_POSITIVE));
        assertFalse(folder.exists());
        assertEquals(Book.InstallationState.DOWNLOADINPROGRESS.getValue(), DownloadTest.book("katalog2024").getInstallationState());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Completing the download sets the stored version to the latest one, "2".
        DownloadTest.complete(activity, "katalog2024");
        assertEquals("2", DownloadTest.book("katalog2024").getVersion());
    }

    @Test
    public void openReaderOpensAnInstalledBookOnceInThePreferredModeAndTarget() throws Exception {
        MainActivity main = start();
        // preisliste2024 is not installed, so a mode and a page passed to openBook start nothing.
        assertNull(shadowOf(open(main, "preisliste2024", ReaderContainerActivity.ReaderMode.PDF, "2").get()).getNextStartedActivity());

        setState("katalog2024", Book.InstallationState.INSTALLED, "1");
        // For an installed book, opening the detail screen goes straight on to the reader and
        // passes the book id, the preferred mode name and the initial target as extras.
        ActivityController<BookDetailActivity> controller = open(main, "katalog2024", ReaderContainerActivity.ReaderMode.PDF, "2");
        Intent reader = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(reader);
        assertEquals("katalog2024", reader.getStringExtra("BOOK_ID"));
        assertEquals("PDF", reader.getStringExtra("preferredReaderMode"));
        assertEquals("2", reader.getStringExtra("initialTarget"));
        // Pausing and resuming must not start the reader again, so the automatic opening happens
        // only once per open.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
