/*
 * Implements the basket backend with a basket stored locally in Realm, an online product search
 * through Retrofit, and popup windows for product details and status messages. Added products are
 * copied into Realm-managed objects and merged by article number; updatePosition changes or
 * removes entries, and sendEmail writes the basket into a mail. Searches and popup buttons report
 * through the shared searchListener field, which searchProducts overwrites with its listener
 * argument. One popupWindow field is reused, so each new detail or status popup first dismisses
 * the previous one. Settings must be loaded before isInternalBasketSupported, openProductUrl,
 * handleCode or sendEmail run, and updatePosition and sendEmail need getBasket or addProduct to
 * have loaded the basket.
 */
package de.seltatec.android.basket;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.domain.basket.InternalBasket;
import de.seltatec.android.domain.basket.InternalBasketPosition;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.html.ExternalWebViewActivity;

import eu.toa.toaeurope.R;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BasketProviderInternal extends BasketProvider {
    /**
     * Popup currently on screen, shared by showProductDetail and showStatus; the detail popup's
     * click handlers also resize or dismiss it through this field.
     */
    private PopupWindow popupWindow;
    /**
     * Realm-managed basket cached after the first lookup; null until ensureBasket runs.
     */
    private InternalBasket basket;

    /**
     * Lazily loads the first stored InternalBasket into the field, creating one in its own
     * transaction when the database holds none; once the field is set, later calls return at once.
     */
    private void ensureBasket() {
        if (basket == null) {
            Realm realm = Realm.getDefaultInstance();
            basket = realm.where(InternalBasket.class).findFirst();
            if (basket == null) {
                realm.beginTransaction();
                basket = realm.createObject(InternalBasket.class);
                realm.commitTransaction();
            }
        }
    }

    @Override
    public void addProduct(Product product) {
        ensureBasket();

        Realm realm = Realm.getDefaultInstance();
        // Every change below happens in one transaction, which Realm requires for modifying
        // managed objects.
        realm.beginTransaction();

        boolean productInBasket = false;

        // Matching is by article number with equals; the first matching position gets its amount
        // raised by one instead of a second position being added.
        for (InternalBasketPosition p : basket.getPositions()) {
            if (p.getProduct().getArticleNumber().equals(product.getArticleNumber())) {
                p.setAmount(p.getAmount() + 1);
                productInBasket = true;
                break;
            }
        }

        if (!productInBasket) {
            // New positions are appended at the end of the list, whose indexes updatePosition
            // takes.
            InternalBasketPosition newPos = realm.createObject(InternalBasketPosition.class);

            // The incoming product is copied field by field into a new managed Product, so fields
            // not listed here, such as related books or the info links, are not stored.
            Product newProduct = realm.createObject(Product.class);
            newProduct.setArticleNumber(product.getArticleNumber());
            newProduct.setBarcode(product.getBarcode());
            newProduct.setTitle(product.getTitle());
            newProduct.setShortText(product.getShortText());
            newProduct.setLongText(product.getLongText());
            newProduct.setImage(product.getImage());
            newProduct.setPrice(product.getPrice());
            newPos.setProduct(newProduct);

            basket.getPositions().add(newPos);
        }

        realm.commitTransaction();
        realm.close();

    }

    @Override
    public void searchProducts(final String searchText, Context context, ProductSearchListener listener) {
        // Stores the listener in the shared field, so it also receives events from later popups
        // until something replaces it.
        this.searchListener = listener;
        // A new Retrofit client is built on each call. Its base URL comes from the application's
        // UrlProductSearch configuration key, with a default when the key is absent; the cast
        // requires the application object to be a SeltatecAndroidApplication.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(((de.seltatec.android.SeltatecAndroidApplication) context.getApplicationContext()).configuration.optString("UrlProductSearch", "https://search.backend.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ProductSearchOnlineService service = retrofit.create(ProductSearchOnlineService.class);
        // The app's package name fills the appId path segment of the request.
        Call<ProductSearchOnlineResult> call = service.searchText(context.getPackageName(), searchText);

        // enqueue runs the request asynchronously; the callback reads searchListener when the
        // response arrives, so a listener set in between receives the result.
        call.enqueue(new Callback<ProductSearchOnlineResult>() {
            @Override
            public void onResponse(Call<ProductSearchOnlineResult> call, Response<ProductSearchOnlineResult> response) {
                // Only 2xx responses count as success and other HTTP statuses go to
                // onSearchFailed, while network or conversion errors arrive in onFailure instead.
                if (response.isSuccessful()) {
                    List<Product> result = new ArrayList<>();
                    // Each entry becomes a Product through toProduct; an empty products array is
                    // still reported as found, with an empty list.
                    for (ProductSearchOnlineResult.ProductSearchOnlineResultEntry entry : response.body().products) {
                        result.add(toProduct(entry));
                    }
                    if (searchListener != null) {
                        searchListener.onProductsFound(result, searchText);
                    }
                } else {
                    Log.e("SELTATEC", "unknown error during product search");
                    if (searchListener != null) {
                        searchListener.onSearchFailed();
                    }
                }
            }

            @Override
            public void onFailure(Call<ProductSearchOnlineResult> call, Throwable t) {
                Log.e("SELTATEC", "error during product search" + t.getLocalizedMessage(), t);
                if (searchListener != null) {
                    searchListener.onSearchFailed();
                }
            }
        });
    }

    /** A found product with its related books, as the product search and the scanner show it. */
    public static Product toProduct(ProductSearchOnlineResult.ProductSearchOnlineResultEntry entry) {
        // Returns an unmanaged Product; barcode and price stay unset because the search entry
        // carries neither.
        Product product = new Product();
        product.setArticleNumber(entry.articleNumber);
        product.setTitle(entry.title);
        product.setShortText(entry.shortText);
        product.setLongText(entry.longText);
        product.setImage(entry.image);

        // consecutive hotspots of the same edition yield a single related book
        String lastId = "";
        for (ProductSearchOnlineResult.ProductSearchOnlineResultHotspot hotspot : entry.hotspots) {
            // Only adjacent duplicates merge: hotspots with edition ids A, A, B, A give three
            // books, A, B and A.
            if (!lastId.equals(hotspot.editionId)) {
                Book b = new Book();
                b.setId(hotspot.editionId);
                b.setTitle(hotspot.editionTitle);
                b.setCover(hotspot.editionImage);
                // The book stores the first hotspot's pageIndex plus one; for example, pageIndex 4
                // gives position 5, and later hotspots of the same run do not change it.
                b.setLastPositionPdf(hotspot.pageIndex + 1);
                product.getRelatedBooks().add(b);
                lastId = hotspot.editionId;
            }
        }
        return product;
    }

    @Override
    public void showProductDetail(final Activity context, View parent, final Product product, boolean metadata, boolean fullViewButton, boolean catalogButton) {
        // Builds a fresh popup for one product. metadata chooses the expanded height and an
        // initially visible description block, fullViewButton enables toggling between the two
        // sizes, and catalogButton permits the catalog button when related books exist.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the PopupWindow becomes the view's container.
        final View popupView = layoutInflater.inflate(R.layout.productsearch_detail, null, false);

        final View layoutDescription = popupView.findViewById(R.id.layout_productsearch_detail_description);

        layoutDescription.setVisibility(metadata ? View.VISIBLE : View.GONE);

        final TextView title = (TextView) popupView.findViewById(R.id.textview_productsearch_detail_title);
        title.setText(product.getTitle());

        TextView articleNumber = (TextView) popupView.findViewById(R.id.textview_productsearch_detail_articlenumber);
        articleNumber.setText(context.getResources().getString(R.string.lvb_scanner_articlenumber) + ": " + product.getArticleNumber());

        final TextView labelDescription = (TextView) popupView.findViewById(R.id.textview_productsearch_detail_label_description);
        labelDescription.setText(context.getResources().getString(R.string.lvb_scanner_product_info).toUpperCase());

        final TextView labelInfo = (TextView) popupView.findViewById(R.id.textview_productsearch_detail_label_info);
        labelInfo.setText(context.getResources().getString(R.string.lvb_scanner_additional_info).toUpperCase());

        final LinearLayout layoutInfo = (LinearLayout) popupView.findViewById(R.id.layout_productsearch_info);

        final TextView detailDescription = (TextView) popupView.findViewById(R.id.textview_productsearch_detail_description);
        final ScrollView scrollViewDescription = (ScrollView) popupView.findViewById(R.id.scrollview_productsearch_detail_description);

        final View separator = popupView.findViewById(R.id.view_productsearch_separator);

        final TextView detailInfo1 = (TextView) popupView.findViewById(R.id.texview_productsearch_info1);
        final TextView detailInfo2 = (TextView) popupView.findViewById(R.id.texview_productsearch_info2);
        final TextView detailInfo3 = (TextView) popupView.findViewById(R.id.texview_productsearch_info3);
        final TextView detailInfo4 = (TextView) popupView.findViewById(R.id.texview_productsearch_info4);

        // Long text is preferred; short text is used when StringUtils.isNotBlank rejects the long text.
        String descriptionToShow = StringUtils.isNotBlank(product.getLongText()) ? product.getLongText() : product.getShortText();

        // A non-blank description makes its label a tab: tapping it hides the info rows, shows the
        // text, bolds this label and resets the info label to normal.
        if (StringUtils.isNotBlank(descriptionToShow)) {
            labelDescription.setVisibility(View.VISIBLE);
            detailDescription.setText(descriptionToShow);

            labelDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutInfo.setVisibility(View.GONE);
                    detailDescription.setVisibility(View.VISIBLE);
                    labelInfo.setTypeface(Typeface.create(labelInfo.getTypeface(), Typeface.NORMAL));
                    labelDescription.setTypeface(labelDescription.getTypeface(), Typeface.BOLD);
                }
            });
        } else {
            // No click handler is set on the label here, so the description tab cannot be selected
            // by tapping it.
            detailDescription.setText("");
        }

        // The four info rows are filled in order and empty links are skipped, so visibleInfoCount
        // is both the count and the next free slot. For example, with only a datasheet and a web
        // link, row 1 shows the datasheet and row 2 the web link.
        List<TextView> infoList = new ArrayList<>();
        infoList.add(detailInfo1);
        infoList.add(detailInfo2);
        infoList.add(detailInfo3);
        infoList.add(detailInfo4);

        int visibleInfoCount = 0;

        // The leaflet is checked first, so it can only ever occupy row 1.
        if (StringUtils.isNotBlank(product.getLeaflet())) {
            detailInfo1.setText(context.getString(R.string.lvb_scanner_product_info_leaflet));
            detailInfo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getLeaflet()));
                    context.startActivity(intent);
                }
            });
            visibleInfoCount ++;
        }

        if (StringUtils.isNotBlank(product.getDatasheet())) {
            infoList.get(visibleInfoCount).setText(context.getString(R.string.lvb_scanner_product_info_datasheet));
            infoList.get(visibleInfoCount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getDatasheet()));
                    context.startActivity(intent);
                }
            });
            visibleInfoCount ++;
        }

        if (StringUtils.isNotBlank(product.getAnimation())) {
            infoList.get(visibleInfoCount).setText(context.getString(R.string.lvb_scanner_product_info_3d));
            infoList.get(visibleInfoCount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getAnimation()));
                    context.startActivity(intent);
                }
            });
            visibleInfoCount ++;
        }

        if (StringUtils.isNotBlank(product.getExternalUrl1())) {
            infoList.get(visibleInfoCount).setText(context.getString(R.string.lvb_scanner_product_info_web));
            infoList.get(visibleInfoCount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getExternalUrl1()));
                    context.startActivity(intent);
                }
            });
            visibleInfoCount ++;
        }

        // Only the first visibleInfoCount rows are shown; the rest are removed from the layout.
        detailInfo1.setVisibility(visibleInfoCount > 0 ? View.VISIBLE : View.GONE);
        detailInfo2.setVisibility(visibleInfoCount >= 2 ? View.VISIBLE : View.GONE);
        detailInfo3.setVisibility(visibleInfoCount >= 3 ? View.VISIBLE : View.GONE);
        detailInfo4.setVisibility(visibleInfoCount >= 4 ? View.VISIBLE : View.GONE);

        // With links present, the description label starts bold as the selected tab, and the info
        // label becomes a tab that shows the link rows and hides the description.
        if (visibleInfoCount > 0) {
            labelDescription.setTypeface(labelDescription.getTypeface(), Typeface.BOLD);
            labelInfo.setVisibility(View.VISIBLE);

            labelInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutInfo.setVisibility(View.VISIBLE);
                    detailDescription.setVisibility(View.GONE);
                    labelInfo.setTypeface(labelInfo.getTypeface(), Typeface.BOLD);
                    labelDescription.setTypeface(Typeface.create(labelDescription.getTypeface(), Typeface.NORMAL));
                }
            });


        } else {
            // Without links, the info tab and its rows are hidden and the description label is not
            // highlighted.
            labelInfo.setVisibility(View.GONE);
            layoutInfo.setVisibility(View.GONE);
            labelDescription.setTypeface(Typeface.create(labelDescription.getTypeface(), Typeface.NORMAL));
        }

        final ImageView image = (ImageView) popupView.findViewById(R.id.imageview_productsearch_detail);

        // Glide loads the product image asynchronously into the view.
        GlideApp.with(context)
                .load(product.getImage())
                .into(image);

        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Each size is capped by the screen: for example, if 450 dp is 1350 px on a 1080 px wide
        // display, the width becomes 1080.
        final int width = Math.min(ImageUtils.dpToPx(context, 450), size.x);
        final int heightFull = Math.min(ImageUtils.dpToPx(context, 450), size.y - ImageUtils.dpToPx(context, 20));
        // The small height leaves 250 dp of screen height free and the full height 20 dp; metadata
        // picks which one the popup opens with.
        final int heightSmall = Math.min(ImageUtils.dpToPx(context, 180), size.y - ImageUtils.dpToPx(context, 250));
        final int height = metadata ? heightFull : heightSmall;

        // Dismisses any earlier detail or status popup so only one stays open.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        popupWindow = new PopupWindow(popupView, width, height, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_corners));

        final ImageButton buttonFullview = (ImageButton) popupView.findViewById(R.id.button_productsearch_detail_fullview);

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (!fullViewButton) {
            buttonFullview.setVisibility(View.INVISIBLE);
        } else {
            buttonFullview.setVisibility(View.VISIBLE);
            buttonFullview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles on the description block's current visibility. Expanding shows it,
                    // allows three title lines, grows the image to 100 dp and resizes the popup to
                    // heightFull; collapsing goes back to one line, 50 dp and heightSmall.
                    if (layoutDescription.getVisibility() == View.GONE) {
                        layoutDescription.setVisibility(View.VISIBLE);
                        title.setMaxLines(3);

                        LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
                        imageLayoutParams.width = ImageUtils.dpToPx(context, 100);
                        imageLayoutParams.height = ImageUtils.dpToPx(context, 100);
                        image.setLayoutParams(imageLayoutParams);

                        buttonFullview.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_down));

                        popupWindow.update(width, heightFull);
                    }
                    else {
                        layoutDescription.setVisibility(View.GONE);
                        title.setMaxLines(1);

                        LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
                        imageLayoutParams.width = ImageUtils.dpToPx(context, 50);
                        imageLayoutParams.height = ImageUtils.dpToPx(context, 50);
                        image.setLayoutParams(imageLayoutParams);

                        buttonFullview.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_up));

                        popupWindow.update(width, heightSmall);
                    }
                }
            });
        }

        Button buttonOrder = (Button) popupView.findViewById(R.id.button_productsearch_detail_order);

        // PRODUCT_DETAIL hides the order button. For the other types the label depends on the
        // basket type, and a tap only notifies the listener through onAddToBasket; adding is left
        // to the listener.
        if (basketType == BasketType.PRODUCT_DETAIL) {
            buttonOrder.setVisibility(View.GONE);
        }
        else {
            buttonOrder.setVisibility(View.VISIBLE);
            buttonOrder.setText(basketType == BasketType.NOTEPAD ? "Merkzettel" : "Warenkorb");
            buttonOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchListener != null) {
                        searchListener.onAddToBasket(product);
                    }
                }
            });
        }

        Button buttonCatalog = (Button) popupView.findViewById(R.id.button_productsearch_detail_catalog);

        // The catalog button stays only when catalogButton is true and the product has at least
        // one related book.
        if (product.getRelatedBooks().size() < 1 || !catalogButton) {
            buttonCatalog.setVisibility(View.GONE);
        }
        else {
            buttonCatalog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchListener != null) {
                        // The popup closes before the catalog is shown only when there are two or
                        // more related books; with exactly one it stays open.
                        if (popupWindow != null && product.getRelatedBooks().size() > 1) {
                            popupWindow.dismiss();
                        }
                        searchListener.onShowCatalog(product);
                    }
                }
            });
        }

        // When an action button is visible, the separator appears and the description scroll area
        // is limited to 140 dp; otherwise it gets 200 dp.
        if (buttonOrder.getVisibility() == View.VISIBLE || buttonCatalog.getVisibility() == View.VISIBLE) {
            separator.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtils.dpToPx(context, 140));
            scrollViewDescription.setLayoutParams(layoutParams);
        }
        else {
            separator.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtils.dpToPx(context, 200));
            scrollViewDescription.setLayoutParams(layoutParams);
        }

        // Anchored to the bottom of the parent's window, offset 150 px upward.
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 150);

        // Fires only after the popup is shown and all of its buttons are wired.
        if (searchListener != null) {
            searchListener.onProductShown();
        }
    }

    @Override
    public void openProductUrl(Activity context, Product product) {
        try {
            // UrlProductDetail is a template whose [ARTICLENUMBER] placeholder receives the
            // URL-encoded article number; for example, "AB 12/3" becomes "AB+12%2F3". A missing
            // key throws JSONException, which is only logged, and nothing opens.
            String url = settings.getString("UrlProductDetail").replace("[ARTICLENUMBER]", URLEncoder.encode(product.getArticleNumber(), "UTF-8"));

            Intent intent = new Intent(context, ExternalWebViewActivity.class);
            intent.putExtra("URL_TO_LOAD", url);
            context.startActivity(intent);
        } catch (UnsupportedEncodingException | JSONException e) {
            Log.e("SELTATEC", "could not create product url ", e);
        }
    }

    /**
     * With the internal basket, the code is turned into a search term by StringUtils.substringAfterLast and searched;
     * otherwise it is opened as a link.
     */
    @Override
    public void handleCode(Activity context, String code, BasketProvider.ProductSearchListener listener) {
        if (isInternalBasketSupported()) {
            // Keeps the text after the last "=": for example, a code "shop?a=1&article=4711"
            // searches for "4711", and a code without "=" gives an empty term.
            String searchTerm = StringUtils.substringAfterLast(code, "=");
            searchProducts(searchTerm, context, listener);
        }
        else {
            Intent launchIntent;
            // Only an https: prefix, compared in lowercase, opens in the in-app web view; any
            // other code, including http links, is handed to a browsable activity.
            if (code.toLowerCase().startsWith("https:")) {
                // show external page
                launchIntent = new Intent(context, ExternalWebViewActivity.class);
                launchIntent.putExtra("URL_TO_LOAD", code);
            }
            else {
                // show website via default browser
                launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(code));
                launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            }
            context.startActivity(launchIntent);
        }
    }

    @Override
    public void showStatus(Activity context, View parent, String title, String info, String imageUrl, ProductStatusType status) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.productsearch_status, null, false);

        TextView titleText = (TextView) popupView.findViewById(R.id.textview_productsearch_status_title);
        titleText.setText(title);
        // ERROR selects one fixed title color; every other status, meaning DONE, selects the
        // other.
        titleText.setTextColor(Color.parseColor(status == ProductStatusType.ERROR ? "#FF3B30" :  "#34C759"));
        ((TextView)popupView.findViewById(R.id.textview_productsearch_status_info)).setText(info);

        ImageView image = (ImageView) popupView.findViewById(R.id.imageview_productsearch_status);
        // Without an image URL, the image view keeps whatever its layout shows.
        if (StringUtils.isNotBlank(imageUrl)) {
            GlideApp.with(context)
                    .load(imageUrl)
                    .into(image);
        }
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Width leaves 20 dp of screen width; height is at most 80 dp and also leaves 250 dp of
        // screen height.
        int width = Math.min(ImageUtils.dpToPx(context, 450), size.x - ImageUtils.dpToPx(context, 20));
        int height = Math.min(ImageUtils.dpToPx(context, 80), size.y - ImageUtils.dpToPx(context, 250));

        // Replaces any open detail or status popup, as showProductDetail does.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        popupWindow = new PopupWindow(popupView, width, height, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_corners));

        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 150);

        // Reported through the same onProductShown callback as the detail popup.
        if (searchListener != null) {
            searchListener.onProductShown();
        }
    }

    @Override
    public boolean isInternalBasketSupported() {
        // Defaults to false when the key is absent or cannot be read as a boolean.
        return settings.optBoolean("InternalBasketSupport", false);
    }

    /**
     * Sets the amount at a list index, or when the amount is below one removes the position and
     * deletes its product. For example, amount 0 at index 2 removes the third position and shifts
     * later ones down. Indexes at or past the list size are ignored.
     */
    public void updatePosition(int amount, int position) {
        if (position >= basket.getPositions().size()) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        if (amount < 1) {
            // The product reference is taken before removal, since it cannot be reached through
            // the list afterwards.
            RealmObject product = basket.getPositions().get(position).getProduct();
            basket.getPositions().remove(position);
            product.deleteFromRealm();
        }
        else {
            basket.getPositions().get(position).setAmount(amount);
        }
        realm.commitTransaction();
        realm.close();
    }

    public InternalBasket getBasket() {
        ensureBasket();
        return basket;
    }

    public void sendEmail(Activity context) {
        try {
            // Target, subject and body template come from settings; any missing key ends the
            // method through JSONException, which is only logged.
            String target = settings.getString("MailRequestTarget");
            String subject = settings.getString("MailRequestSubject");
            String body = settings.getString("MailRequestBody");

            String basketString = "";
            // Each position becomes a line such as "2x 4711: Valve<br>"; an empty basket inserts
            // nothing.
            for (InternalBasketPosition pos : basket.getPositions()) {
                basketString += pos.getAmount() + "x " + pos.getProduct().getArticleNumber() + ": " + pos.getProduct().getTitle() + "<br>";
            }

            // The {{BASKET}} placeholder receives the list, and the body is then parsed as HTML,
            // so each <br> becomes a line break.
            body = body.replace("{{BASKET}}", basketString);

            // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps, and the
            // recipient goes in EXTRA_EMAIL.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{target});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e("SELTATEC", "could not send email, no activity found", ex);
        } catch (JSONException ex) {
            Log.e("SELTATEC", "could not send email", ex);
        }
    }


}
