package de.seltatec.android.view.books;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.view.MainActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    /** The library component syncs the stub catalogue; the book opens as the shop opens it (MainActivity.openBook). */
    public static BookDetailActivity open(String bookId) throws Exception {
        TestBackend.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LibraryProvider) ((SeltatecAndroidApplication) main.getApplication()).appComponents.get(1)).syncAll();
        TestBackend.settle();
        main.openBook(bookId, main, null, null, false, null, null, true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsBook() throws Exception {
        BookDetailActivity activity = open("katalog2024");
        assertEquals("Produktkatalog 2024", ((TextView) activity.findViewById(R.id.textview_book_detail_title)).getText().toString());
        GridView grid = activity.findViewById(R.id.gridview_book_detail_info);
        assertEquals(6, grid.getAdapter().getCount());
    }
}
