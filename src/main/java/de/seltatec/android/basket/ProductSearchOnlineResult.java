/*
 * Gson model for the product search response. It holds a products list whose entries carry article
 * number, texts, image and hotspots giving edition id, title, image and page index;
 * BasketProviderInternal.toProduct turns each entry into a Product.
 */
package de.seltatec.android.basket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ProductSearchOnlineResult {
    /**
     * Initialised to an empty list, which remains when the key is absent from the JSON.
     */
    @Expose
    @SerializedName("products")
    public List<ProductSearchOnlineResultEntry> products = new ArrayList<>();

    public static class ProductSearchOnlineResultEntry {
        @Expose
        @SerializedName("articlenumber")
        public String articleNumber;
        @Expose
        @SerializedName("title")
        public String title;
        @Expose
        @SerializedName("shortText")
        public String shortText;
        @Expose
        @SerializedName("longText")
        public String longText;
        @Expose
        @SerializedName("image")
        public String image;
        @Expose
        @SerializedName("hotspots")
        public List<ProductSearchOnlineResultHotspot> hotspots = new ArrayList<>();
    }

    public static class ProductSearchOnlineResultHotspot {
        @Expose
        @SerializedName("editionCustomId")
        public String editionId;
        @Expose
        @SerializedName("editionTitle")
        public String editionTitle;
        @Expose
        @SerializedName("editionImage")
        public String editionImage;
        /**
         * A missing pageIndex leaves the int default of 0.
         */
        @Expose
        @SerializedName("pageIndex")
        public int pageIndex;
    }

}
