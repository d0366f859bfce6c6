/*
 * Shows one book's detail screen and drives its download, purchase, update, deletion and reader
 * launch. onCreate looks up the book in Realm by the id in the starting intent, fills the views,
 * renders the long text as HTML through HtmlTagHandler, and attaches a Realm change listener and
 * an EventBus subscription that onDestroy removes. The download button sends each tap through
 * onDownloadClicked. It either opens the reader or walks the chain checkAccessAndDownload →
 * ensureOnlineAccess → downloadBook, stopping for login, subscription validation or the shop
 * dialog. Progress comes back as Realm changes to the same managed book, which onBookChanged turns
 * into button text and a circular progress ring.
 */
package de.seltatec.android.view.books;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.grabner.circleprogress.CircleProgressView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.greenrobot.event.EventBus;

import de.seltatec.android.GlideApp;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.core.utils.io.FileUtils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.Book.InstallationState;
import de.seltatec.android.view.BasicActivity;
import de.seltatec.android.view.common.AlertDialogFragment;
import de.seltatec.android.view.common.ContentSizedGridView;
import de.seltatec.android.view.common.DefaultDialogFragment;
import de.seltatec.android.view.common.recyclerview.ItemRightOffsetDecoration;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.shop.ShopDownloadDialogFragment;

import eu.toa.toaeurope.R;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.xml.sax.XMLReader;

import org.apache.commons.lang3.StringUtils;

public class BookDetailActivity extends BasicActivity implements BookPreviewAdapter.ClickListener{

    /**
     * Formats as day with a trailing dot, full month name in the default locale, and four-digit
     * year; it is one shared static instance.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");

    /**
     * Read from the "bookId" extra; the same key is compared against store event product ids and
     * passed to the preview and download calls.
     */
    private String bookId;
    /**
     * A managed Realm object queried once in onCreate; its getters reflect later commits,
     * including those made by the download provider.
     */
    private Book book;
    /**
     * Set from the intent to open the reader automatically on resume; openReader() clears it, so
     * mode and target are forwarded only once.
     */
    private boolean openReader = false;
    private ReaderContainerActivity.ReaderMode readerMode = null;
    private String initialTarget = null;
    private Handler handler;
    /**
     * Set only while this screen has seen the download in progress, so a finished download jumps
     * the ring to 100% before hiding it instead of just hiding it.
     */
    private boolean progressAnimating = false;
    /**
     * Kept in a field so onDestroy can remove exactly this listener from the book.
     */
    private RealmChangeListener bookChangeListener;

    private ImageView coverView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView publicationDateView;
    private Button downloadButton;
    private TextView descriptionLabel;
    private TextView descriptionView;
    private TextView infoLabel;
    private ContentSizedGridView infoGrid;
    private TextView previewLabel;
    private RecyclerView previewList;
    private View progressContainer;
    private CircleProgressView progressView;

    /**
     * Reused for the blocking "online access" wait while a subscription is validated.
     */
    protected ProgressDialog progressDialog;

    /**
     * The lint suppression covers the four-argument Html.fromHtml call, which runs only behind the
     * SDK_INT check further down.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_detail);

        Intent startIntent = this.getIntent();
        // A book with this id must exist in Realm: every later step dereferences book without
        // checking for null.
        bookId = startIntent.getStringExtra("bookId");
        openReader = startIntent.getBooleanExtra("openReader", false);
        // valueOf throws IllegalArgumentException when the extra names no ReaderMode constant, so
        // the extra must match a constant name exactly.
        readerMode = startIntent.getStringExtra("preferredReaderMode") != null ?
                ReaderContainerActivity.ReaderMode.valueOf(startIntent.getStringExtra("preferredReaderMode")) : null;
        initialTarget = startIntent.getStringExtra("initialTarget");

        // findFirst returns null when nothing matches; otherwise the live object whose changes
        // fire bookChangeListener.
        book = realm.where(Book.class).equalTo("id",bookId).findFirst();

        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so posted runnables may touch views.
        handler = new Handler();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar shows only the up arrow; the book title is shown in titleView instead.
        getSupportActionBar().setTitle("");

        coverView = (ImageView)findViewById(R.id.imageview_book_detail_cover);
        titleView = (TextView) findViewById(R.id.textview_book_detail_title);
        subtitleView = (TextView) findViewById(R.id.textview_book_detail_subtitle);
        publicationDateView = (TextView) findViewById(R.id.textview_book_detail_publication_date);
        downloadButton = (Button)findViewById(R.id.button_book_detail_download);
        descriptionLabel = (TextView)findViewById(R.id.textview_book_detail_description_label);
        descriptionView = (TextView)findViewById(R.id.textview_book_detail_description);
        infoLabel = (TextView)findViewById(R.id.textview_book_detail_info_label);
        previewLabel  = (TextView)findViewById(R.id.textview_book_detail_preview_label);
        previewList = (RecyclerView)findViewById(R.id.recyclerview_book_detail_preview);

        titleView.setText(book.getTitle());
        if(StringUtils.isNotBlank(book.getSubtitle())){
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(book.getSubtitle());
        }
        else{
            subtitleView.setVisibility(View.GONE);
        }
        // getValidFrom must be non-null here, because format throws on null.
        publicationDateView.setText(dateFormat.format(book.getValidFrom()));

        descriptionLabel.setText(getResources().getString(R.string.lvb_common_description));
        infoLabel.setText(getResources().getString(R.string.lvb_common_info));
        previewLabel.setText(getResources().getString(R.string.lvb_common_preview));

        // load cover
        GlideApp.with(this)
                .asBitmap()
                .load(book.getCover())
                .fitCenter()
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false lets Glide run its default failure handling on the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        int containerWidth = coverView.getWidth();

                        // Height is the image height scaled to the container width, capped at 1.5
                        // × that width. The inner division is integer division, so ceil has
                        // nothing to round. With width 300 and a 400×800 bitmap: min(450, 600) =
                        // 450, then width = 400·450/800 = 225. With a 400×500 bitmap: min(450,
                        // 375) = 375, width 300.
                        int imgHeight = (int) Math.min(Math.round(containerWidth * 1.5), Math.ceil(resource.getHeight() * containerWidth / resource.getWidth()));
                        // Width is derived from the chosen height so the aspect ratio holds when
                        // the height cap applies.
                        int imgWidth = resource.getWidth() * imgHeight / resource.getHeight();

                        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
                        lp.width = imgWidth;
                        lp.height = imgHeight;
                        coverView.requestLayout();

                        // Returning false lets Glide still place the bitmap into coverView after
                        // the resize.
                        return false;
                    }
                }).into(coverView);


        progressContainer = findViewById(R.id.view_progreess_book_detail);
        progressView = (CircleProgressView)findViewById(R.id.circleview_book_detail);
        progressView.setFillCircleColor(Color.WHITE);

        // Created once and shown only by ensureOnlineAccess.
        progressDialog = new ProgressDialog(this);

        if(StringUtils.isBlank(book.getLongtext())){
            descriptionLabel.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
        }
        else{
            try{
                // On Android O and above, the custom tag handler renders ul, ol, li and code tags;
                // older devices get the one-argument form without it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    descriptionView.setText(Html.fromHtml(book.getLongtext(), Html.FROM_HTML_MODE_COMPACT, null,  new HtmlTagHandler()));
                else
                    descriptionView.setText(Html.fromHtml(book.getLongtext()));

            }
            catch(Exception e){
                // Any exception thrown while parsing with HtmlTagHandler, such as an li outside a
                // list, falls back to plain rendering of the same text.
                descriptionView.setText(Html.fromHtml(book.getLongtext()));
            }
        }

        infoGrid = (ContentSizedGridView)findViewById(R.id.gridview_book_detail_info);
        // getMetadata supplies label/value pairs that fill the non-clickable info grid.
        MetadataAdapter metadataAdapter = new MetadataAdapter(this, book.getMetadata(this));
        infoGrid.setAdapter(metadataAdapter);

        // With no preview images, the label and list are hidden and no adapter is created.
        if(book.getPreviewImages().size() == 0){
            previewLabel.setVisibility(View.GONE);
            previewList.setVisibility(View.GONE);
        }
        else{
            previewList.setLayoutManager( new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            ItemRightOffsetDecoration itemDecoration = new ItemRightOffsetDecoration(this, R.dimen.default_margin_content);
            previewList.addItemDecoration(itemDecoration);
            // Taps on a preview come back to onItemClick through setClickListener(this) with the
            // item's position.
            BookPreviewAdapter bookPreviewAdapter = new BookPreviewAdapter(book.getPreviewImages().toArray(new String[book.getPreviewImages().size()]));
            bookPreviewAdapter.setClickListener(this);
            previewList.setAdapter(bookPreviewAdapter);
        }


        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClicked();
            }
        });

        // Sets the initial button text and menu once; after this, the Realm listener keeps them
        // current.
        updateDownloadButton();

        // onChange fires after each Realm commit that changes this book, whether made here or by
        // the download provider.
        bookChangeListener = new RealmChangeListener() {
            @Override
            public void onChange(Object o) {
                onBookChanged();
            }
        };
        book.addChangeListener(bookChangeListener);

        // The purchase flow started in the shop dialog ends here; paired with unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus delivers StoreTransactionEvent to this onEvent method while the activity is
     * registered. Events for other product ids are dropped, and only the two event types below are
     * acted on.
     */
    public void onEvent(StoreTransactionEvent event) {
        if (!bookId.equals(event.getProductId())) return;

        // The store has paid a purchased book before posting; one that is not installed downloads now.
        if (event.getEventType() == StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_SUCCESS
                && book.getInstallationState() == InstallationState.DOWNLOADPENDING.getValue()) {
            downloadBook();
        }
        else if (event.getEventType() == StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR) {
            // The store's error message is shown as-is in the application's error dialog.
            application.showErrorDialog(this, event.getMessage());
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The preview screen gets the book id and the tapped position so it starts at that image.
        Intent previewIntent = new Intent(this, BookPreviewActivity.class);
        previewIntent.putExtra("bookId", bookId);
        previewIntent.putExtra("initialImageIndex", position);
        startActivity(previewIntent);
    }

    /**
     * Decides between three cases. While downloading, it sets progressAnimating, shows the ring
     * and animates it to the current progress. At DOWNLOADED or above after this screen saw the
     * download, it fills the ring to 100 and hides it on a later pass. Any other state just hides
     * the ring.
     */
    private void onBookChanged(){
        // Guards against a null book before touching it.
        if(book == null) return;

        updateDownloadButton();

        if(book.getInstallationState() == InstallationState.DOWNLOADINPROGRESS.getValue()){

            progressAnimating = true;
            showProgress();
            updateProgress();
        }
        else if(book.getInstallationState() >= Book.InstallationState.DOWNLOADED.getValue() && progressAnimating){
            // Completion is expressed as 100f, so download progress is read on a 0–100 scale.
            progressView.setValue(100f);
            // The 1 ms delay moves hiding and the flag reset into a later pass of the main loop,
            // after the value is set to 100.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    progressAnimating = false;
                }
            }, 1);
        }
        else{
            hideProgress();
        }
    }

    /**
     * Maps states to actions. NONE, DOWNLOADPENDING and DELETED go through the access checks.
     * DOWNLOADED, INSTALLED and OPENED open the reader, first offering an update if one exists.
     * EXPIRED and DOWNLOADINPROGRESS do nothing, and any state not listed also falls through
     * without action.
     */
    private void onDownloadClicked(){

        if(book.getInstallationState() == Book.InstallationState.NONE.getValue() || book.getInstallationState() == Book.InstallationState.DOWNLOADPENDING.getValue() || book.getInstallationState() == Book.InstallationState.DELETED.getValue()){
            checkAccessAndDownload();
        }
        else if(book.getInstallationState() == Book.InstallationState.DOWNLOADED.getValue() || book.getInstallationState() == Book.InstallationState.INSTALLED.getValue() || book.getInstallationState() == Book.InstallationState.OPENED.getValue()){

            // On confirm, the book is marked DOWNLOADPENDING, its files are deleted and
            // downloadBook runs directly, skipping the permission and payment checks. On cancel,
            // the installed copy opens.
            if(book.updateAvailable()){
                showAlertDialog(
                        getResources().getString(R.string.lvb_library_update_title),
                        getResources().getString(R.string.lvb_library_update_body),
                        getResources().getString(R.string.lvb_library_update_button_cancel),
                        getResources().getString(R.string.lvb_library_update_button_ok),
                        new DefaultDialogFragment.DialogListener() {
                            @Override
                            public void onDialogResult(int result) {
                                if(result == DialogInterface.BUTTON_POSITIVE){
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            book.setInstallationState(InstallationState.DOWNLOADPENDING.getValue());
                                        }
                                    });
                                    // Same directory layout as removeLocalBook: the download
                                    // directory plus the book id.
                                    String bookDir = application.downloadDirectory+ File.separator+book.getId();
                                    FileUtils.deleteFile(new File(bookDir));
                                    downloadBook();
                                }
                                else{
                                    openReader();
                                }
                            }
                        }
                );
            }
            else{
                openReader();
            }
        }
        else if(book.getInstallationState() == Book.InstallationState.EXPIRED.getValue()){
            // nothing to do for expired books
        }
        else if(book.getInstallationState() == Book.InstallationState.DOWNLOADINPROGRESS.getValue()){
            // nothing to do while the download is running
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The delete menu appears only for states at or above DOWNLOADED. updateDownloadButton
        // invalidates the menu, so this re-runs on every book change.
        if(book != null && book.getInstallationState() >= InstallationState.DOWNLOADED.getValue()){
            getMenuInflater().inflate(R.menu.menu_book_detail, menu);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistering here mirrors the register call at the end of onCreate; without it EventBus
        // would keep delivering to a destroyed activity.
        EventBus.getDefault().unregister(this);

        if(book != null){
            if(bookChangeListener != null){
                // Removes the Realm listener so onBookChanged no longer runs on views of a
                // destroyed activity.
                book.removeChangeListener(bookChangeListener);
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_item_book_detail_delete:
                confirmDelete();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // track page view
        application.tracker.trackScreen("Ausgabendetailseite", null);

        // The intent extras are reset so later reads of this intent see no pending auto-open. The
        // openReader field itself stays true until openReader() runs, so mode and target still
        // reach the reader.
        if(openReader){
            getIntent().putExtra("openReader", false);
            getIntent().removeExtra("preferredReaderMode");
            getIntent().removeExtra("initialTarget");
            // Auto-opens only for states in the range from DOWNLOADED up to, but not including,
            // EXPIRED; otherwise the flag stays set and a later manual tap will carry the mode and
            // target.
            if(book.getInstallationState() >= InstallationState.DOWNLOADED.getValue() && book.getInstallationState() < InstallationState.EXPIRED.getValue()){
                onDownloadClicked();
            }
        }
    }

    /**
     * A non-public book with nobody logged in triggers the login screen, and a successful login
     * restarts the full access check. Otherwise the download starts for the current user, or for
     * null, but only when a network is available.
     */
    public void downloadBook(){

        if(book.isPublic() == false && application.loginProvider.getCurrentUser() == null){
            application.loginProvider.showLogin(this.getSupportFragmentManager(), new Runnable() {
                @Override
                public void run() {
                    checkAccessAndDownload();
                }
            });
        }
        else{
            if (WebUtils.isNetworkAvailable(this))
                application.downloadProvider.startDownload(bookId, application.loginProvider != null ? application.loginProvider.getCurrentUser() : null, this);
            else
                application.showNoConnectionDialog(this);
        }
    }

    /**
     * Runs three checks in order. A logged-in user on a non-public book must hold permission.
     * Without a public book or a user, it defers to ensureOnlineAccess, which prompts the login. A
     * free (price 0) or already paid book downloads; anything else goes to ensureOnlineAccess to
     * validate or buy. Example: a non-public, permitted, unpaid book with price above 0 reaches
     * ensureOnlineAccess.
     */
    public void checkAccessAndDownload(){

        if(book.isPublic() == false && application.loginProvider != null && application.loginProvider.getCurrentUser() != null){
            if(book.permissionGrantedForUser(application.loginProvider.getCurrentUser()) == false){
                application.showErrorDialog(this, "Sie haben nicht die erforderlichen Rechte, um auf dieses Objekt zuzugreifen!");
                return;
            }
        }

        if((book.isPublic() || (application.loginProvider != null && application.loginProvider.getCurrentUser() != null)) == false){
            ensureOnlineAccess();
            return;
        }

        if(book.getPrice() == 0 || book.isPaid()){
            downloadBook();
        }
        else{
            ensureOnlineAccess();
        }
    }

    /**
     * Offline shows the no-connection dialog and stops. A non-public book with no user prompts the
     * login and restarts checkAccessAndDownload. With a user and a store that can sell the book,
     * it validates the subscription first. Every other case opens the shop dialog.
     */
    private void ensureOnlineAccess(){
        boolean online = WebUtils.isNetworkAvailable(this);

        if(!online){
            application.showNoConnectionDialog(this);
            return;
        }

        if(book.isPublic() == false && application.loginProvider.getCurrentUser() == null){
            application.loginProvider.showLogin(this.getSupportFragmentManager(), new Runnable() {
                @Override
                public void run() {
                    checkAccessAndDownload();
                }
            });
            return;
        }


        if(application.loginProvider != null && application.loginProvider.getCurrentUser() != null && application.storeProvider != null && application.storeProvider.isBookPurchasable(book)){
            // The dialog cannot be cancelled, so the screen stays blocked until the validation
            // callback dismisses it.
            progressDialog.setMessage("Onlinezugriff läuft...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            application.storeProvider.validateSubscription(application.loginProvider.getCurrentUser(), book.getId(), book.getSubscriptionIdentifiers(), this, new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();

                    // isPaid is read again after validation, and that value alone chooses between
                    // download and the shop.
                    if(book.isPaid()){
                        downloadBook();
                    }
                    else{
                        showShopDialog();
                    }
                }
            });
        }
        else{
            showShopDialog();
        }
    }

    /**
     * Picks one of three texts: read for DOWNLOADED, INSTALLED or OPENED, downloading while in
     * progress, and download for every other state.
     */
    private void updateDownloadButton(){
        String  buttonText = "";
        if(book.getInstallationState() == Book.InstallationState.DOWNLOADED.getValue() || book.getInstallationState() == Book.InstallationState.INSTALLED.getValue() || book.getInstallationState() == Book.InstallationState.OPENED.getValue()){
            buttonText = getResources().getString(R.string.lvb_library_button_catalog_read);
        }

        else if(book.getInstallationState() == Book.InstallationState.DOWNLOADINPROGRESS.getValue()){
            buttonText = getResources().getString(R.string.lvb_library_button_catalog_downloading);
        }
        else{
            buttonText = getResources().getString(R.string.lvb_library_button_catalog_download);
        }

        downloadButton.setText(buttonText);

        // Rebuilds the options menu so the delete item follows the installation state.
        invalidateOptionsMenu();
    }

    private void updateProgress(){
        // Animates from the ring's current value to the book's stored progress.
        progressView.setValueAnimated(book.getDownloadProgress());
    }

    private void showProgress(){
        progressContainer.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress(){
        progressContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }

    /**
     * The reader expects the id under "BOOK_ID", not "bookId". Mode and target are added only on
     * the first auto-open, after which the flag is cleared.
     */
    private void openReader(){
        Intent readerIntent = new Intent(this, ReaderContainerActivity.class);
        readerIntent.putExtra("BOOK_ID",  bookId);
        if(openReader){
            openReader = false;
            if(readerMode != null) readerIntent.putExtra("preferredReaderMode", readerMode.toString());
            if(initialTarget != null) readerIntent.putExtra("initialTarget", initialTarget);
        }
        startActivity(readerIntent);
    }

    private void showShopDialog(){
        // The shop dialog receives the book id and subscription identifiers through its fields; a
        // purchase result returns through onEvent.
        ShopDownloadDialogFragment shopDownloadDialog = ShopDownloadDialogFragment.newInstance(0);
        shopDownloadDialog.bookId = bookId;
        shopDownloadDialog.purchaseId = book.getSubscriptionIdentifiers();
        shopDownloadDialog.show(getSupportFragmentManager(), "dialogShopDownload");
    }

    /**
     * The listener receives a DialogInterface button constant, which callers compare with
     * BUTTON_POSITIVE.
     */
    private void showAlertDialog(String title, String message, String negative, String positive, DefaultDialogFragment.DialogListener listener){
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(0);
        dialog.setListener(listener);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeText(negative);
        dialog.setPositiveText(positive);
        dialog.show(getSupportFragmentManager(), null);
    }


    /**
     * The message template is filled with the title and the download size formatted as a
     * human-readable file size.
     */
    private void confirmDelete(){
        showAlertDialog(
                getResources().getString(R.string.lvb_library_delete_title),
                String.format(getResources().getString(R.string.lvb_library_delete), book.getTitle(), FormatUtils.formatFileSize(book.getDownloadSize())),
                getResources().getString(R.string.cancel),
                getResources().getString(R.string.ok),
                new DefaultDialogFragment.DialogListener() {
                    @Override
                    public void onDialogResult(int result) {
                        if(result == DialogInterface.BUTTON_POSITIVE){
                            removeLocalBook();
                        }
                    }
                }
        );
    }

    /**
     * Resets progress to 0 and the state to DOWNLOADPENDING in one transaction, which fires
     * onBookChanged to restore the download text and drop the delete item. Then it deletes the
     * book's directory.
     */
    private void removeLocalBook(){
        if(book != null){
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    book.setDownloadProgress(0);
                    book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                }
            });

            String bookDir = application.downloadDirectory+ File.separator+book.getId();
            FileUtils.deleteFile(new File(bookDir));

            application.showToast("Die Publikation wurde vom Gerät entfernt", Toast.LENGTH_LONG);
        }
    }

    /**
     * Html calls handleTag for tags it does not render itself. openTags is a stack of open ul, ol
     * and dd tags whose depth sets indents, and orderedListIndex numbers ol items. A new instance
     * is created for each fromHtml call, so no state carries over between texts.
     */
    public class HtmlTagHandler implements Html.TagHandler {
        /**
         * Reset to 0 whenever any ul, ol or dd opens or closes. For example, two items in an outer
         * ol get 1. and 2., but after a nested list closes the next outer item restarts at 1.
         */
        private int orderedListIndex = 0;
        private Vector<String> openTags = new Vector<String>();

        /**
         * Returns the span of the given kind whose flags are exactly SPAN_MARK_MARK, scanning the
         * array from its end, or null when none has those flags.
         */
        private Object findLastSpan(Editable output, Class kind){
            Object[] spans = output.getSpans(0, output.length(), kind);

            if (spans.length == 0)
                return null;

            for (int i = spans.length; i > 0; i--)
            {
                if (output.getSpanFlags(spans[i-1]) == Spannable.SPAN_MARK_MARK)
                {
                    return spans[i-1];
                }
            }
            return null;
        }

        /**
         * Runs when an li closes, after its text is already in output. It appends a newline and
         * finds the start of that item's line. Example: "Intro\nApple" becomes "Intro\nApple\n"
         * (length 12); the split drops the trailing empty part, leaving "Apple" (length 5), so top
         * = 12 − 5 − 1 = 6, the index of 'A'.
         */
        private void appendListItem(Editable output){
            int top = 0;
            Object span = null;

            // lastElement throws on an empty stack, i.e. an li outside any list; the fromHtml
            // caller then falls back to plain rendering.
            if(openTags.lastElement().equals("ul")) {
                output.append("\n");
                String[] lines = output.toString().split("\n");
                int lastLen = lines[lines.length - 1].length();
                top = output.length() - lastLen - 1;

                // Indent grows with nesting: 15 per open list or dd, so an item two levels deep
                // gets 30.
                final int indent = openTags.size() * 15;

                span = new BulletSpan(indent);
            }
            else if(openTags.lastElement().equals("ol")) {
                orderedListIndex++;
                output.append("\n");
                String[] lines = output.toString().split("\n");
                int lastLen = lines[lines.length - 1].length();
                top = output.length() - lastLen - 1;

                // The number is inserted at the line start, so the item reads "1. Apple" and the
                // margin span then covers the prefix too.
                output.insert(top, orderedListIndex + ". ");

                final int indent = openTags.size() * 15;
                span = new LeadingMarginSpan.Standard(indent);
            }
            else
                return;

            // The span runs from the line start to the end, including the newline appended above.
            output.setSpan(span, top, output.length(), 0);
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

            // dd shares the stack so it adds to the indent of lists nested in it.
            if(tag.equals("ul") || tag.equals("ol") || tag.equals("dd")){
                if(opening){
                    openTags.add(tag);
                }
                else{
                    // the innermost open one closes
                    openTags.remove(openTags.lastIndexOf(tag));
                }

                orderedListIndex=0;
            }
            else if(tag.equals("li") && !opening) {
                appendListItem(output);
            }
            else if(tag.equalsIgnoreCase("code")){
                 if(opening){
                    // mark where the code section starts
                    output.setSpan(new TypefaceSpan("monospace"),
                            output.length(), output.length(), Spannable.SPAN_MARK_MARK);
                }
                else {
                     Log.d("COde Tag", "Code tag encountered");
                    // The opening marker gives the start offset, and the real monospace span then
                    // covers everything written since; the marker span itself stays in the text.
                    Object marker = findLastSpan(output, TypefaceSpan.class);
                    int codeStart = output.getSpanStart(marker);
                    int codeEnd = output.length();

                    output.setSpan(new TypefaceSpan("monospace"), codeStart, codeEnd, 0);
                }
            }
        }
    }

    /**
     * Feeds the metadata label/value pairs into the info grid, one row per pair. isEnabled returns
     * false for every row, so no row can be clicked.
     */
    private class MetadataAdapter extends BaseAdapter {

        private final Context context;
        private ArrayList<Pair<String, String>> metadata;

        public MetadataAdapter(Context context, ArrayList<Pair<String, String>> metadata) {
            this.context = context;
            this.metadata = metadata;
        }

        @Override
        public int getCount() {
            return metadata.size();
        }

        @Override
        public Object getItem(int position) {
            return metadata.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because the list has no other key.
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Pair<String,String> metaData = metadata.get(position);

            // A recycled row is reused as-is; both text views are overwritten below, so no old
            // content remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.book_metadata_list_item, null);
            }

            TextView metaDataLabel = (TextView) convertView.findViewById(R.id.textview_book_metadata_label);
            TextView metaDataContent = (TextView) convertView.findViewById(R.id.textview_book_metadata_value);

            metaDataLabel.setText(metaData.first);
            metaDataContent.setText(metaData.second);

            return  convertView;
        }
    }

}
