/*
 * Defines the contract for a basket backend: adding products, searching them, showing detail and
 * status popups, opening product pages and handling codes. Search results and popup actions go
 * back through a ProductSearchListener. loadSettings must be called before subclasses read
 * settings or basketType, because both stay null until then.
 */
package de.seltatec.android.basket;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import de.seltatec.android.domain.basket.Product;

import java.util.List;

import org.json.JSONObject;

public abstract class BasketProvider {

    /**
     * Receives a search's result or failure, plus the popup's shown, add-to-basket and
     * show-catalog events.
     */
    public interface ProductSearchListener {
        void onProductsFound(List<Product> result, String searchTerm);

        void onSearchFailed();

        void onProductShown();
        void onAddToBasket(Product clickedProduct);
        void onShowCatalog(Product clickedProduct);
    }

    public enum BasketType {
        BASKET(0), NOTEPAD(1), PRODUCT_DETAIL(2);

        private int code;

        BasketType(int code) {
            this.code = code;
        }
    }

    public enum ProductStatusType {
        DONE(0), ERROR(1);

        private int code;

        ProductStatusType(int code) {
            this.code = code;
        }
    }

    /**
     * Raw settings object stored by loadSettings; subclasses read their configuration keys from
     * it.
     */
    protected JSONObject settings;

    protected BasketType basketType;
    protected ProductSearchListener searchListener;

    /** Hands the popup's actions to the screen that opens the popup, as a search does. */
    public void setSearchListener(ProductSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public abstract void addProduct(Product product);
    public abstract void searchProducts(String searchTerm, Context context, ProductSearchListener listener);
    public abstract void showStatus(Activity context, View parent, String title, String info, String imageUrl, ProductStatusType status);
    public abstract void showProductDetail(Activity context, View parent, Product product, boolean metadata, boolean fullViewButton, boolean catalogButton);
    public abstract void openProductUrl(Activity context, Product product);
    public abstract void handleCode(Activity context, String code, BasketProvider.ProductSearchListener listener);

    public abstract boolean isInternalBasketSupported();

    public void loadSettings(JSONObject settings) {
        this.settings = settings;
        String basketTypeName = settings.optString("BasketType", "basket");
        // Only the exact strings "notepad" and "productdetail" select those types, because equals
        // is case-sensitive. Any other value, including a missing key, gives BASKET; for example,
        // "Notepad" yields BASKET.
        basketType = basketTypeName.equals("notepad") ? BasketType.NOTEPAD : (basketTypeName.equals("productdetail") ? BasketType.PRODUCT_DETAIL : BasketType.BASKET);
    }

    public BasketType getBasketType() {
        return basketType;
    }
}
