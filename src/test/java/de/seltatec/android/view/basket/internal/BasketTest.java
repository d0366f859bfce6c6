/*
 * Robolectric tests of the basket tab. Before each test, three products are added through the
 * application's basket provider: 4711 twice and 4712 once. Only then is the main activity built
 * and its fifth tab opened, so the list shows the stored basket on first display. The tests read
 * rows straight from the list adapter, press their plus and minus buttons, and check the order
 * mail and a second provider built over the stored data.
 */
package de.seltatec.android.view.basket.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProviderInternal;
import de.seltatec.android.domain.basket.InternalBasket;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.view.MainActivity;

import eu.toa.toaeurope.R;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The basket tab after products were added, as the scanner's and the hotspots' order buttons add them. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {

    /**
     * This is the same application instance that the built activity receives, so the products
     * added here are the ones the basket tab shows.
     */
    private final SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ListView list;

    private static Product product(String articleNumber, String title) {
        Product product = new Product();
        product.setArticleNumber(articleNumber);
        product.setTitle(title);
        product.setImage("http://127.0.0.1:8765/books/katalog2024/media/bohrer.png");
        return product;
    }

    @Before
    public void fillBasketAndOpenIt() {
        // The repeated 4711 merges into one position with amount 2, so the list has two rows, not
        // three.
        app.basketProvider.addProduct(product("4711", "Akku-Bohrer X1"));
        app.basketProvider.addProduct(product("4712", "Bohrer-Set"));
        app.basketProvider.addProduct(product("4711", "Akku-Bohrer X1"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) activity.findViewById(R.id.layout_main_tabs)).getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.listview_basket);
    }

    /**
     * Each call inflates a new row from the adapter's current data, with no recycled view, which
     * is why rows are fetched again after every click.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void basketListsThePositionsAndOrdersThemByMail() {
        assertEquals(2, list.getAdapter().getCount());
        View first = row(0);
        assertEquals("Akku-Bohrer X1", text(first, R.id.textview_basket_internal_title));
        assertEquals("Artikelnummer: 4711", text(first, R.id.textview_basket_internal_subtitle));
        assertEquals("2", text(first, R.id.edittext_basket_internal_amount));
        // The total counts positions, not pieces: three added products give 2 positions.
        assertEquals("Gesamt: 2 Positionen", text(activity.getWindow().getDecorView(), R.id.textview_basket_price));

        activity.findViewById(R.id.button_basket_order).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"bestellung@toa.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bestellung aus der App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body has one line per position in list order: the amount, the article number and the
        // title.
        assertEquals("Bitte liefern Sie:\n2x 4711: Akku-Bohrer X1\n1x 4712: Bohrer-Set\n",
                mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void plusAndMinusChangeTheAmountAndZeroRemovesThePositionAndItsProduct() {
        // Row 1 is 4712 at amount 1. Plus makes it 2, and two minus clicks bring it to 0, which
        // removes the row.
        row(1).findViewById(R.id.button_basket_internal_plus).performClick();
        assertEquals("2", text(row(1), R.id.edittext_basket_internal_amount));
        row(1).findViewById(R.id.button_basket_internal_minus).performClick();
        row(1).findViewById(R.id.button_basket_internal_minus).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Gesamt: 1 Position", text(activity.getWindow().getDecorView(), R.id.textview_basket_price));
        // Only one Product remains, so the two 4711 adds stored a single Product, and removing the
        // 4712 position also deleted its Product.
        assertEquals(1, Realm.getDefaultInstance().where(Product.class).findAll().size());

        // 4711 is at amount 2, so two minus clicks empty the basket, which replaces the list and
        // its buttons with the empty text.
        row(0).findViewById(R.id.button_basket_internal_minus).performClick();
        row(0).findViewById(R.id.button_basket_internal_minus).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_basket_empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_basket_buttons).getVisibility());
    }

    @Test
    public void theStoredBasketIsKeptAndMissingMailSettingsSendNothing() throws Exception {
        // A fresh provider reads the basket stored in Realm and finds both positions and a single
        // InternalBasket record.
        BasketProviderInternal provider = new BasketProviderInternal();
        provider.loadSettings(new JSONObject("{\"MailRequestSubject\": \"Bestellung\", \"MailRequestBody\": \"{{BASKET}}\"}"));
        assertEquals(2, provider.getBasket().getPositions().size());
        assertEquals(1, Realm.getDefaultInstance().where(InternalBasket.class).findAll().size());

        // The settings give a subject and a body but no recipient, so no mail activity is started.
        provider.sendEmail(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
