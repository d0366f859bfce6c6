package de.seltatec.android.view.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.books.BookDetailActivityTest;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopDownloadDialogTest {

    static void dump(BookDetailActivity activity, String what) {
        Book book = Realm.getDefaultInstance().where(Book.class).equalTo("id", activity.getIntent().getStringExtra("bookId")).findFirst();
        System.out.println("== " + what + ": state " + book.getInstallationState() + " paid " + book.isPaid());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) System.out.println("   fragment " + f.getClass().getSimpleName() + " tag " + f.getTag());
        if (ShadowAlertDialog.getLatestAlertDialog() != null) System.out.println("   alert " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null) System.out.println("   dialog " + d.getClass().getSimpleName() + " showing " + d.isShowing());
    }

    @Test
    public void explore() throws Exception {
        BookDetailActivity activity = BookDetailActivityTest.open("preisliste2024");
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) activity.getApplication();
        Button button = activity.findViewById(R.id.button_book_detail_download);
        button.performClick();
        TestBackend.settle();
        dump(activity, "no user preisliste");
        Fragment login = activity.getSupportFragmentManager().findFragmentByTag("login");
        if (login != null) {
            Dialog d = ((androidx.fragment.app.DialogFragment) login).getDialog();
            ((EditText) d.findViewById(R.id.edit_usernumber)).setText("haendler");
            ((EditText) d.findViewById(R.id.edit_password)).setText("haendler2024");
            d.findViewById(R.id.login_button_save).performClick();
            TestBackend.settle();
            TestBackend.settle();
            dump(activity, "after login haendler");
        }
    }

    @Test
    public void exploreDenied() throws Exception {
        BookDetailActivity activity = BookDetailActivityTest.open("montage2024");
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) activity.getApplication();
        java.util.HashMap<String, Object> data = new java.util.HashMap<>();
        data.put("username", "kunde");
        data.put("password", "kunde2024");
        data.put("url", "http://127.0.0.1:8765/backend/login?user=kunde&password=kunde2024&app=x&version=1");
        app.loginProvider.login(data);
        Button button = activity.findViewById(R.id.button_book_detail_download);
        button.performClick();
        TestBackend.settle();
        dump(activity, "kunde montage");
        ShopDownloadDialogFragment shop = (ShopDownloadDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogShopDownload");
        if (shop != null) {
            Dialog d = shop.getDialog();
            System.out.println("   price " + ((TextView) d.findViewById(R.id.textview_shop_download_price)).getText() + " size " + ((TextView) d.findViewById(R.id.textview_shop_download_size)).getText()
                    + " note " + d.findViewById(R.id.textview_shop_download_free_for_subcribers).getVisibility() + " login " + d.findViewById(R.id.button_shop_download_login).getVisibility());
        }
    }
}
