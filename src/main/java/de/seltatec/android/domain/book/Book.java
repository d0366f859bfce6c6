/*
 * Book is a persisted Realm entity that holds a catalogue book's descriptive data together with
 * the reader's own state for it: purchase and wish-list flags, reading positions, download
 * progress and installation state. Every persisted field has a realmGet$/realmSet$ pair, and the
 * public getters and setters all go through those pairs rather than the fields. A second group of
 * plain fields (pages, print page numbers, page size, feature flags, hotspot colours) has no such
 * pair; the constructor marks them as non-realm and they are read and written directly. A new
 * instance gets defaults for most fields from its constructor. Four methods derive values from the
 * stored data: updateAvailable compares the two version strings as integers, getMetadata builds
 * localized label/value rows for display, permissionGrantedForUser matches the book's permission
 * keys against a user's permission map, and getSubscriptionIdentifiers joins the subscription ids
 * into one comma-separated string.
 */
package de.seltatec.android.domain.book;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Pair;
import android.util.Size;

import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.model.User;

import eu.toa.toaeurope.R;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.de_seltatec_android_domain_book_BookRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the Realm accessor interface. Because every persisted read and write inside the
 * class, including those in the constructor, goes through these overridable realmGet$/realmSet$
 * methods, a RealmObjectProxy subclass that overrides them sees all access.
 */
public class Book extends RealmObject implements de_seltatec_android_domain_book_BookRealmProxyInterface {


    /**
     * These four fields get no default in the constructor, so they start as null. getMetadata
     * shows each one only when StringUtils.isNotEmpty is true, which holds for neither null nor
     * "".
     */
    private String articlenumber;
    private String isbn;
    private String edition;
    private String publisher;

    /**
     * The constructor does not initialize this field, so getPageNumbersPrint returns null until
     * setPageNumbersPrint is called.
     */
    String[] pageNumbersPrint;
    List<BookPage> pages;
    boolean pageSplittingEnabled;
    boolean printingEnabled;
    boolean downloadsEnabled;
    boolean sharingEnabled;
    /**
     * Starts as a 0 by 0 Size in the constructor, so callers get a non-null value even before a
     * real size is set.
     */
    Size sizePages;
    boolean hotspotsInitiallyVisible;
    /**
     * Each colour is a packed ARGB int as returned by Color.parseColor. The constructor sets
     * defaults, and each colour can be replaced through its setter.
     */
    int hotspotIconsPrimaryColor;
    int hotspotIconsBorderColor;
    int hotspotIconsFillColor;
    int hotspotBackgroundColor;
    int hotspotFrameColor;

    /**
     * Defaults to the string "0" rather than null, so a freshly constructed Book always has a
     * non-null id.
     */
    private String id;
    private String title;
    /**
     * Stored as strings, but updateAvailable parses version and latestVersion with
     * Integer.parseInt. Only whole-number strings such as "1" or "12" take part in the update
     * comparison.
     */
    private String version;
    private String latestVersion;
    private String minAppVersion;
    private String subtitle;
    /**
     * Both dates default to the moment of construction, so a new Book has validFrom equal to
     * validTo until real values are assigned.
     */
    private Date validFrom;
    private Date validTo;
    private String shorttext;
    private String longtext;
    private String cover;
    private String link;
    private String linkExtract;
    private String coverSmall;
    private String downloadUrl;
    /**
     * getMetadata passes this value to FormatUtils.formatFileSize, and that result always forms
     * the first metadata row.
     */
    private long downloadSize;

    /**
     * A value of 0, which is the constructor default, or any negative value makes getMetadata
     * leave out the page-count row.
     */
    private int pageLength;
    private long price;
    private boolean isPublic;

    /**
     * Permission keys. An empty list means anyone is granted access in permissionGrantedForUser.
     */
    RealmList<String> permissions;
    RealmList<String> previewImages;
    /**
     * A single string kept beside the permissions list, defaulting to "". No method shown here
     * derives it from the list or keeps the two in step.
     */
    private String allPermissions;
    /**
     * getSubscriptionIdentifiers joins these ids into one comma-separated string.
     */
    RealmList<String> subscriptions;

    private RealmList<BookCategory> categories;
    private RealmList<BookAuthor> authors;
    private RealmList<BookSection> sections;
    private RealmList<BookVolume> volumes;
    private RealmList<Bookmark> bookmarks;

    /**
     * Defaults to "" and is stored separately from the authors list. Nothing in this class builds
     * it from that list.
     */
    private String allAuthors;
    private boolean paid;
    private boolean purchaseRegistered;
    private boolean favorit;
    private boolean onWishList;
    private boolean deleted;
    private Date dateAdded;
    private Date lastOpened;
    /**
     * lastPositionEpub has no default and stays null, while lastPositionPdf starts at 1 and
     * lastPositionAudio at 0.
     */
    private String lastPositionEpub;
    private int lastPositionPdf;
    private int lastPositionAudio;

    /**
     * Holds the int from InstallationState.getValue(), not the enum itself, so values read back
     * must be compared against those ints.
     */
    private int installationState;
    /**
     * Not set in the constructor, so it keeps Java's int default of 0 until setDownloadProgress is
     * called.
     */
    private int downloadProgress;
    private int downloadId;

    /**
     * Not set in the constructor, so it is null until setLastReaderMode is called.
     */
    private String lastReaderMode;



    /**
     * Each realmGet$ method returns its backing field directly. The public getters further down
     * call these methods instead of reading the fields.
     */
    @Override
    public java.lang.String realmGet$id() {
        return this.id;
    }

    @Override
    public java.lang.String realmGet$title() { return this.title;}

    @Override
    public java.lang.String realmGet$version() { return this.version;}

    @Override
    public java.lang.String realmGet$latestVersion() { return this.latestVersion;}

    @Override
    public java.lang.String realmGet$minAppVersion() { return this.minAppVersion;}

    @Override
    public java.lang.String realmGet$subtitle() { return this.subtitle;}

    @Override
    public java.util.Date realmGet$validFrom() { return this.validFrom;}

    @Override
    public java.util.Date realmGet$validTo() { return this.validTo;}

    @Override
    public java.lang.String realmGet$shorttext() { return this.shorttext;}

    @Override
    public java.lang.String realmGet$longtext() {return this.longtext; }

    @Override
    public java.lang.String realmGet$cover() { return this.cover;}

    @Override
    public java.lang.String realmGet$link() { return this.link;}

    @Override
    public java.lang.String realmGet$linkExtract() {return this.linkExtract; }

    @Override
    public java.lang.String realmGet$coverSmall() { return this.coverSmall;}

    @Override
    public long realmGet$downloadSize() { return this.downloadSize;}

    @Override
    public java.lang.String realmGet$downloadUrl() { return this.downloadUrl;}

    @Override
    public int realmGet$pageLength() { return this.pageLength;}

    @Override
    public long realmGet$price() { return this.price;}

    @Override
    public boolean realmGet$isPublic() { return this.isPublic;}

    @Override
    public RealmList realmGet$permissions() { return this.permissions;}

    @Override
    public RealmList realmGet$previewImages() { return this.previewImages;}

    @Override
    public java.lang.String realmGet$allPermissions() { return this.allPermissions;}

    @Override
    public RealmList realmGet$subscriptions() { return this.subscriptions;}

    @Override
    public RealmList realmGet$categories() { return this.categories;}

    @Override
    public RealmList realmGet$authors() { return this.authors;}

    @Override
    public RealmList realmGet$sections() { return this.sections;}

    @Override
    public RealmList realmGet$volumes() { return this.volumes;}

    @Override
    public RealmList realmGet$bookmarks() { return this.bookmarks;}

    @Override
    public java.lang.String realmGet$allAuthors() { return this.allAuthors;}

    @Override
    public boolean realmGet$paid() { return this.paid;}

    @Override
    public boolean realmGet$purchaseRegistered() { return this.purchaseRegistered;}

    @Override
    public boolean realmGet$favorit() { return this.favorit;}

    @Override
    public boolean realmGet$onWishList() { return this.onWishList;}

    @Override
    public boolean realmGet$deleted() { return this.deleted;}

    @Override
    public java.util.Date realmGet$dateAdded() { return this.dateAdded;}

    @Override
    public java.util.Date realmGet$lastOpened() { return this.lastOpened;}

    @Override
    public java.lang.String realmGet$lastPositionEpub() { return this.lastPositionEpub;}

    @Override
    public int realmGet$lastPositionPdf() { return this.lastPositionPdf;}

    @Override
    public int realmGet$lastPositionAudio() { return this.lastPositionAudio;}

    @Override
    public int realmGet$installationState() { return this.installationState;}

    @Override
    public int realmGet$downloadProgress() { return this.downloadProgress;}

    @Override
    public int realmGet$downloadId() { return this.downloadId;}

    @Override
    public java.lang.String realmGet$lastReaderMode() { return this.lastReaderMode;}

    @Override
    public String realmGet$isbn() { return this.isbn;}

    @Override
    public String realmGet$edition() { return this.edition;}

    @Override
    public String realmGet$publisher() { return this.publisher;}

    @Override
    public String realmGet$articlenumber() { return this.articlenumber;}

    /**
     * Each realmSet$ method assigns its backing field with no checks, so null strings, null lists
     * and negative numbers are stored exactly as given.
     */
    @Override
    public void realmSet$id(java.lang.String value) { this.id = value;}

    @Override
    public void realmSet$title(java.lang.String value) { this.title = value;}

    @Override
    public void realmSet$version(java.lang.String value) { this.version = value;}

    @Override
    public void realmSet$latestVersion(java.lang.String value) { this.latestVersion = value;}

    @Override
    public void realmSet$minAppVersion(java.lang.String value) { this.minAppVersion = value;}

    @Override
    public void realmSet$subtitle(java.lang.String value) { this.subtitle = value;}

    @Override
    public void realmSet$validFrom(java.util.Date value) { this.validFrom = value;}

    @Override
    public void realmSet$validTo(java.util.Date value) { this.validTo = value;}

    @Override
    public void realmSet$shorttext(java.lang.String value) { this.shorttext = value;}

    @Override
    public void realmSet$longtext(java.lang.String value) {
        this.longtext = value; }

    @Override
    public void realmSet$cover(java.lang.String value) { this.cover = value;}

    @Override
    public void realmSet$link(java.lang.String value) { this.link = value;}

    @Override
    public void realmSet$linkExtract(java.lang.String value) {
        this.linkExtract = value; }

    @Override
    public void realmSet$coverSmall(java.lang.String value) { this.coverSmall = value;}

    @Override
    public void realmSet$downloadSize(long value) { this.downloadSize = value;}

    @Override
    public void realmSet$downloadUrl(java.lang.String value) { this.downloadUrl = value;}

    @Override
    public void realmSet$pageLength(int value) { this.pageLength = value;}

    @Override
    public void realmSet$price(long value) { this.price = value;}

    @Override
    public void realmSet$isPublic(boolean value) { this.isPublic = value;}

    @Override
    public void realmSet$permissions(RealmList value) { this.permissions = value;}

    @Override
    public void realmSet$previewImages(RealmList value) { this.previewImages = value;}

    @Override
    public void realmSet$allPermissions(java.lang.String value) { this.allPermissions = value;}

    @Override
    public void realmSet$subscriptions(RealmList value) { this.subscriptions = value;}

    @Override
    public void realmSet$categories(RealmList value) { this.categories = value;}

    @Override
    public void realmSet$authors(RealmList value) { this.authors = value;}

    @Override
    public void realmSet$sections(RealmList value) { this.sections = value;}

    @Override
    public void realmSet$volumes(RealmList value) { this.volumes = value;}

    @Override
    public void realmSet$bookmarks(RealmList value) { this.bookmarks = value;}

    @Override
    public void realmSet$allAuthors(java.lang.String value) { this.allAuthors = value;}

    @Override
    public void realmSet$paid(boolean value) { this.paid = value;}

    @Override
    public void realmSet$purchaseRegistered(boolean value) { this.purchaseRegistered = value;}

    @Override
    public void realmSet$favorit(boolean value) { this.favorit = value;}

    @Override
    public void realmSet$onWishList(boolean value) { this.onWishList = value;}

    @Override
    public void realmSet$deleted(boolean value) { this.deleted = value;}

    @Override
    public void realmSet$dateAdded(java.util.Date value) { this.dateAdded = value;}

    @Override
    public void realmSet$lastOpened(java.util.Date value) { this.lastOpened = value;}

    @Override
    public void realmSet$lastPositionEpub(java.lang.String value) {
        this.lastPositionEpub = value; }

    @Override
    public void realmSet$lastPositionPdf(int value) { this.lastPositionPdf = value;}

    @Override
    public void realmSet$lastPositionAudio(int value) { this.lastPositionAudio = value;}

    @Override
    public void realmSet$installationState(int value) { this.installationState = value;}

    @Override
    public void realmSet$downloadProgress(int value) { this.downloadProgress = value;}

    @Override
    public void realmSet$downloadId(int value) { this.downloadId = value;}

    @Override
    public void realmSet$lastReaderMode(java.lang.String value) { this.lastReaderMode = value;}

    @Override
    public void realmSet$isbn(String value) { this.isbn = value;}

    @Override
    public void realmSet$edition(String value) { this.edition = value;}

    @Override
    public void realmSet$publisher(String value) { this.publisher = value;}

    @Override
    public void realmSet$articlenumber(String value) { this.articlenumber = value;}

    /**
     * Seeds defaults for most persisted fields and for all of the plain fields.
     */
    public Book() {
        // The object context is injected before any realmSet$ call below, so a proxy's overriding
        // setters run with that context already in place.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }

        // The id, title and version strings get non-null defaults. With version and latestVersion
        // both "1", updateAvailable returns false on a new Book.
        this.realmSet$id("0");
        this.realmSet$title("");
        this.realmSet$version("1");
        this.realmSet$latestVersion("1");
        this.realmSet$minAppVersion("1.0");
        this.realmSet$validFrom(new Date());
        this.realmSet$validTo(new Date());
        this.realmSet$downloadUrl("");
        this.realmSet$downloadSize(0);
        this.realmSet$pageLength(0);
        this.realmSet$price(0);
        this.realmSet$isPublic(true);
        // Every list gets a fresh, empty RealmList, so the list getters return non-null values on
        // a new object. This lets permissionGrantedForUser call size() without a null check.
        this.realmSet$permissions(new RealmList<>());
        this.realmSet$allPermissions("");
        this.realmSet$subscriptions(new RealmList<>());
        this.realmSet$previewImages(new RealmList<>());
        this.realmSet$categories(new RealmList<>());
        this.realmSet$authors(new RealmList<>());
        this.realmSet$allAuthors("");
        this.realmSet$sections(new RealmList<>());
        this.realmSet$volumes(new RealmList<>());
        this.realmSet$bookmarks(new RealmList<>());

        this.realmSet$paid(false);
        this.realmSet$purchaseRegistered(false);
        this.realmSet$favorit(false);
        this.realmSet$onWishList(false);
        this.realmSet$deleted(false);
        this.realmSet$dateAdded(new Date());
        this.realmSet$lastOpened(new Date());
        // PDF position starts at 1 while the audio position starts at 0.
        this.realmSet$lastPositionPdf(1);
        this.realmSet$lastPositionAudio(0);
        // A new Book starts in state NONE, stored as its int value 0.
        this.realmSet$installationState(InstallationState.NONE.getValue());
        this.realmSet$downloadId(0);

        // non realm fields
        this.pages = new ArrayList();
        // All feature flags start disabled, while hotspotsInitiallyVisible below starts enabled.
        this.pageSplittingEnabled = false;
        this.printingEnabled = false;
        this.downloadsEnabled = false;
        this.sharingEnabled = false;
        this.sizePages = new Size(0, 0);
        this.hotspotsInitiallyVisible = true;
        // The strings use #AARRGGBB, so the three ff-prefixed colours are fully opaque and the two
        // 4d-prefixed ones are partly transparent.
        this.hotspotIconsPrimaryColor = Color.parseColor("#ffffffff");
        this.hotspotIconsBorderColor = Color.parseColor("#ff000000");
        this.hotspotIconsFillColor = Color.parseColor("#ff444444");
        this.hotspotBackgroundColor = Color.parseColor("#4dcccccc");
        this.hotspotFrameColor = Color.parseColor("#4d444444");
    }

    /**
     * A German-locale currency format held in one static instance that all Book objects share.
     */
    private final static NumberFormat priceFormat = NumberFormat.getCurrencyInstance(Locale.GERMANY);

    /**
     * Returns true only when both version strings parse as integers and latestVersion is strictly
     * greater. For example, version "3" with latestVersion "4" gives true, and "4" with "4" gives
     * false. A null or non-integer string such as "1.0" makes parseInt throw, and the catch turns
     * that into false.
     */
    public boolean updateAvailable() {
        try {
            int currentVersion = Integer.parseInt(this.getVersion());
            int newVersion = Integer.parseInt(this.getLatestVersion());
            return (newVersion > currentVersion);
        } catch (Exception ex) {
            // unable to parse version strings
            return false;
        }
    }

    /**
     * Install lifecycle states, each tied to a fixed int. That int, not the enum, is what
     * installationState stores.
     */
    public enum InstallationState {
        NONE(0),
        DOWNLOADPENDING(1),
        DOWNLOADINPROGRESS(2),
        DOWNLOADED(3),
        INSTALLED(4),
        OPENED(5),
        EXPIRED(98),
        DELETED(99);

        /**
         * The persisted code for this state, which getValue returns.
         */
        private int value;

        private InstallationState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Builds label/value rows for display. Labels come from the Context's string resources and
     * values from this book's fields. The size row is always added, and the others follow in a
     * fixed order only when present. For example, pageLength 120 with only isbn set gives three
     * rows: size, number of pages, ISBN.
     */
    public ArrayList<Pair<String, String>> getMetadata(Context context) {
        Resources res = context.getResources();

        ArrayList<Pair<String, String>> values = new ArrayList<Pair<String, String>>();

        String size = FormatUtils.formatFileSize(getDownloadSize());
        values.add(new Pair<String, String>(res.getString(R.string.lvb_library_catalog_size_label), size));

        // The page count is inserted into a resource pattern through String.format, which uses the
        // default locale.
        if(this.realmGet$pageLength() > 0) {
            values.add(new Pair<String, String>(
                    res.getString(R.string.lvb_library_catalog_number_of_pages_label),
                    String.format(res.getString(R.string.lvb_library_catalog_number_of_pages),
                            this.realmGet$pageLength())));
        }

        // The edition, publisher, article-number and ISBN rows each appear only when their field
        // is non-null and non-empty, in that order.
        if(StringUtils.isNotEmpty(this.realmGet$edition())) {
            values.add(new Pair<String, String>(
                    res.getString(R.string.lvb_library_catalog_edition), this.realmGet$edition()));
        }

        if(StringUtils.isNotEmpty(this.realmGet$publisher())) {
            values.add(new Pair<String, String>(
                    res.getString(R.string.lvb_library_catalog_publisher), this.realmGet$publisher()));
        }

        if(StringUtils.isNotEmpty(this.realmGet$articlenumber())) {
            values.add(new Pair<String, String>(
                    res.getString(R.string.lvb_library_catalog_order_number), this.realmGet$articlenumber()));
        }

        if(StringUtils.isNotEmpty(this.realmGet$isbn())) {
            values.add(new Pair<String, String>(
                    res.getString(R.string.lvb_library_catalog_isbn), this.realmGet$isbn()));
        }


        return values;
    }

    /**
     * Grants access when the permissions list is empty, without reading user at all. Otherwise it
     * returns true on the first key that the user's map contains with a value equal to "1". For
     * example, book keys ["a","b"] with user map {"b":"1"} give true, while {"a":"0"} gives false.
     */
    public boolean permissionGrantedForUser(User user) {
        if (this.realmGet$permissions().size() == 0) {
            // unrestricted access
            return true;
        } else {
            // check if user matches one of the permissions
            Iterator<String> iterator = this.realmGet$permissions().iterator();
            // Keys are checked in list order and the loop stops at the first match, so duplicate
            // keys do not change the result.
            while (iterator.hasNext()) {
                String permission = iterator.next();
                // containsKey is checked before get so that a key missing from the user's map
                // moves on to the next key.
                if (
                    (user.getPermissions().containsKey(permission))
                    && (user.getPermissions().get(permission).equals("1"))) {
                    return true;
                }
            };
            // Reached only when the list is non-empty and no key matched with "1".
            return false;
        }
    }

    /**
     * The public getters and setters from here on only delegate to the matching
     * realmGet$/realmSet$ method.
     */
    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        this.realmSet$id(id);
    }

    /**
     * Returns the raw int code. Compare it with InstallationState.X.getValue() to find out the
     * state.
     */
    public int getInstallationState() {
        return realmGet$installationState();
    }

    /**
     * Takes any int, so callers should pass an InstallationState getValue() result to keep the
     * stored code meaningful.
     */
    public void setInstallationState(int installationState) {
        realmSet$installationState(installationState);
    }

    public void setLastPositionEpub(String lastPositionEpub) {
        realmSet$lastPositionEpub(lastPositionEpub);
    }

    public void setLastPositionPdf(int lastPositionPdf) {
        realmSet$lastPositionPdf(lastPositionPdf);
    }

    public void setLastPositionAudio(int lastPositionAudio) {
        realmSet$lastPositionAudio(lastPositionAudio);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setVersion(String version) {
        realmSet$version(version);
    }

    public void setLatestVersion(String latestVersion) {
        realmSet$latestVersion(latestVersion);
    }

    public void setMinAppVersion(String minAppVersion) {
        realmSet$minAppVersion(minAppVersion);
    }

    public void setSubtitle(String subtitle) {
        realmSet$subtitle(subtitle);
    }

    public void setValidFrom(Date validFrom) {
        realmSet$validFrom(validFrom);
    }

    public void setValidTo(Date validTo) {
        realmSet$validTo(validTo);
    }

    public void setShorttext(String shorttext) {
        realmSet$shorttext(shorttext);
    }

    public void setLongtext(String longtext) {
        realmSet$longtext(longtext);
    }

    public void setCover(String cover) {
        realmSet$cover(cover);
    }

    public void setLink(String link) {
        realmSet$link(link);
    }

    public void setLinkExtract(String linkExtract) {
        realmSet$linkExtract(linkExtract);
    }

    public void setCoverSmall(String coverSmall) {
        realmSet$coverSmall(coverSmall);
    }

    public void setDownloadUrl(String downloadUrl) {
        realmSet$downloadUrl(downloadUrl);
    }

    public void setDownloadSize(long downloadSize) {
        realmSet$downloadSize(downloadSize);
    }

    public void setPageLength(int pageLength) {
        realmSet$pageLength(pageLength);
    }

    public void setPrice(long price) {
        realmSet$price(price);
    }

    public void setIsbn(String isbn) {
        realmSet$isbn(isbn);
    }

    public void setEdition(String edition) {
        realmSet$edition(edition);
    }

    public void setPublisher(String publisher) {
        realmSet$publisher(publisher);
    }

    public void setArticlenumber(String articlenumber) {
        realmSet$articlenumber(articlenumber);
    }

    public void setPublic(boolean aPublic) {
        realmSet$isPublic(aPublic);
    }

    public void setPermissions(RealmList<String> permissions) {
        realmSet$permissions(permissions);
    }

    public void setPreviewImages(RealmList<String> previewImages) {
        realmSet$previewImages(previewImages);
    }

    public void setAllPermissions(String allPermissions) {
        realmSet$allPermissions(allPermissions);
    }

    public void setSubscriptions(RealmList<String> subscriptions) {
        realmSet$subscriptions(subscriptions);
    }

    public void setCategories(RealmList<BookCategory> categories) {
        realmSet$categories(categories);
    }

    public void setAuthors(RealmList<BookAuthor> authors) {
        realmSet$authors(authors);
    }

    public void setSections(RealmList<BookSection> sections) {
        realmSet$sections(sections);
    }

    public void setVolumes(RealmList<BookVolume> volumes) {
        realmSet$volumes(volumes);
    }

    public void setBookmarks(RealmList<Bookmark> bookmarks) {
        realmSet$bookmarks(bookmarks);
    }

    public void setAllAuthors(String allAuthors) {
        realmSet$allAuthors(allAuthors);
    }

    public void setPaid(boolean paid) {
        realmSet$paid(paid);
    }

    public void setPurchaseRegistered(boolean purchaseRegistered) {
        realmSet$purchaseRegistered(purchaseRegistered);
    }

    public void setFavorit(boolean favorit) {
        realmSet$favorit(favorit);
    }

    public void setOnWishList(boolean onWishList) {
        realmSet$onWishList(onWishList);
    }

    public void setDeleted(boolean deleted) {
        realmSet$deleted(deleted);
    }

    public void setDateAdded(Date dateAdded) {
        realmSet$dateAdded(dateAdded);
    }

    public void setLastOpened(Date lastOpened) {
        realmSet$lastOpened(lastOpened);
    }

    public void setDownloadProgress(int downloadProgress) {
        realmSet$downloadProgress(downloadProgress);
    }

    public void setDownloadId(int downloadId) {
        realmSet$downloadId(downloadId);
    }

    public void setLastReaderMode(String lastReaderMode) {
        realmSet$lastReaderMode(lastReaderMode);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public String getVersion() {
        return realmGet$version();
    }

    public String getLatestVersion() {
        return realmGet$latestVersion();
    }

    public String getMinAppVersion() {
        return realmGet$minAppVersion();
    }

    public String getSubtitle() {
        return realmGet$subtitle();
    }

    public Date getValidFrom() {
        return realmGet$validFrom();
    }

    public Date getValidTo() {
        return realmGet$validTo();
    }

    public String getShorttext() {
        return realmGet$shorttext();
    }

    public String getLongtext() {
        return realmGet$longtext();
    }

    public String getCover() {
        return realmGet$cover();
    }

    public String getLink() {
        return realmGet$link();
    }

    public String getLinkExtract() {
        return realmGet$linkExtract();
    }

    public String getCoverSmall() {
        return realmGet$coverSmall();
    }

    public String getDownloadUrl() {
        return realmGet$downloadUrl();
    }

    public long getDownloadSize() {
        return realmGet$downloadSize();
    }

    public int getPageLength() {
        return realmGet$pageLength();
    }

    public long getPrice() {
        return realmGet$price();
    }

    public boolean isPublic() {
        return realmGet$isPublic();
    }

    public RealmList<String> getPermissions() {
        return realmGet$permissions();
    }

    public RealmList<String> getPreviewImages() {
        return realmGet$previewImages();
    }

    public String getAllPermissions() {
        return realmGet$allPermissions();
    }

    public RealmList<String> getSubscriptions() {
        return realmGet$subscriptions();
    }

    public RealmList<BookCategory> getCategories() {
        return realmGet$categories();
    }

    public RealmList<BookAuthor> getAuthors() {
        return realmGet$authors();
    }

    public RealmList<BookSection> getSections() {
        return realmGet$sections();
    }

    public RealmList<BookVolume> getVolumes() {
        return realmGet$volumes();
    }

    public RealmList<Bookmark> getBookmarks() {
        return realmGet$bookmarks();
    }

    public String getAllAuthors() {
        return realmGet$allAuthors();
    }

    public boolean isPaid() {
        return realmGet$paid();
    }

    public boolean isPurchaseRegistered() {
        return realmGet$purchaseRegistered();
    }

    public boolean isFavorit() {
        return realmGet$favorit();
    }

    public boolean isOnWishList() {
        return realmGet$onWishList();
    }

    public boolean isDeleted() {
        return realmGet$deleted();
    }

    public Date getDateAdded() {
        return realmGet$dateAdded();
    }

    public Date getLastOpened() {
        return realmGet$lastOpened();
    }

    public String getLastPositionEpub() {
        return realmGet$lastPositionEpub();
    }

    public int getLastPositionPdf() {
        return realmGet$lastPositionPdf();
    }

    public int getLastPositionAudio() {
        return realmGet$lastPositionAudio();
    }

    public int getDownloadProgress() {
        return realmGet$downloadProgress();
    }

    public int getDownloadId() {
        return realmGet$downloadId();
    }

    public String getLastReaderMode() {
        return realmGet$lastReaderMode();
    }

    public String getIsbn() {return realmGet$isbn(); }

    public String getEdition() { return realmGet$edition(); }

    public String getPublisher() { return realmGet$publisher(); }

    public String getArticlenumber() { return realmGet$articlenumber(); }

    /**
     * Returns the stored list object itself, so any change the caller makes to it changes this
     * Book's pages.
     */
    public List<BookPage> getPages() {
        return this.pages;
    }

    /**
     * Returns null until setPageNumbersPrint has been called, because the constructor leaves this
     * field unset.
     */
    public String[] getPageNumbersPrint() {
        return this.pageNumbersPrint;
    }

    public boolean isPageSplittingEnabled() {
        return this.pageSplittingEnabled;
    }

    public boolean isPrintingEnabled() {
        return this.printingEnabled;
    }

    public boolean isDownloadsEnabled() {
        return this.downloadsEnabled;
    }

    public boolean isSharingEnabled() {
        return this.sharingEnabled;
    }

    public Size getSizePages() {
        return this.sizePages;
    }

    public boolean isHotspotsInitiallyVisible() {
        return this.hotspotsInitiallyVisible;
    }

    public int getHotspotIconsPrimaryColor() {
        return this.hotspotIconsPrimaryColor;
    }

    public int getHotspotIconsBorderColor() {
        return this.hotspotIconsBorderColor;
    }

    public int getHotspotIconsFillColor() {
        return this.hotspotIconsFillColor;
    }

    public int getHotspotBackgroundColor() {
        return this.hotspotBackgroundColor;
    }

    public int getHotspotFrameColor() {
        return this.hotspotFrameColor;
    }

    /**
     * The plain-field setters from here on store the given reference or value as is, with no null
     * checks, unlike the constructor defaults.
     */
    public void setPages(List<BookPage> pages) {
        this.pages = pages;
    }

    public void setPageNumbersPrint(String[] pageNumbersPrint) {
        this.pageNumbersPrint = pageNumbersPrint;
    }

    public void setPageSplittingEnabled(boolean pageSplittingEnabled) {
        this.pageSplittingEnabled = pageSplittingEnabled;
    }

    public void setPrintingEnabled(boolean printingEnabled) {
        this.printingEnabled = printingEnabled;
    }

    public void setDownloadsEnabled(boolean downloadsEnabled) {
        this.downloadsEnabled = downloadsEnabled;
    }

    public void setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }

    public void setSizePages(Size sizePages) {
        this.sizePages = sizePages;
    }

    public void setHotspotsInitiallyVisible(boolean hotspotsInitiallyVisible) {
        this.hotspotsInitiallyVisible = hotspotsInitiallyVisible;
    }

    public void setHotspotIconsPrimaryColor(int hotspotIconsPrimaryColor) {
        this.hotspotIconsPrimaryColor = hotspotIconsPrimaryColor;
    }

    public void setHotspotIconsBorderColor(int hotspotIconsBorderColor) {
        this.hotspotIconsBorderColor = hotspotIconsBorderColor;
    }

    public void setHotspotIconsFillColor(int hotspotIconsFillColor) {
        this.hotspotIconsFillColor = hotspotIconsFillColor;
    }

    public void setHotspotBackgroundColor(int hotspotBackgroundColor) {
        this.hotspotBackgroundColor = hotspotBackgroundColor;
    }

    public void setHotspotFrameColor(int hotspotFrameColor) {
        this.hotspotFrameColor = hotspotFrameColor;
    }



    /**
     * Joins the subscription ids with commas and returns "" for a null or empty list. For example,
     * ["x","y","z"] builds ",x,y,z" in the loop, and dropping the first character then gives
     * "x,y,z".
     */
    public String getSubscriptionIdentifiers() {
        if ((this.realmGet$subscriptions() == null)
            || (this.realmGet$subscriptions().size() == 0)) {
            return "";
        } else {
            String result = "";
            Iterator<String> iterator = this.realmGet$subscriptions().iterator();

            // Each id is prefixed with a comma, so the result always begins with one extra comma,
            // which the return strips with substring(1). The list is non-empty at this point, so
            // the string has at least that one character to drop.
            while (iterator.hasNext()) {
                result += ("," + iterator.next());
            };
            // strip leading ","
            return result.substring(1);
        }
    }
}
