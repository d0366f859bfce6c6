/*
 * Combines a camera scanner for barcodes or QR codes with an optional online text search for
 * products, and both lead into the basket provider's product detail and status views. onCreateView
 * reads the component parameters to decide which parts to build. The camera binds only after the
 * CameraX provider arrives and every permission the app's package declares is granted. Frames pass
 * through processImageFrame to the current processor, which reports identifiers to onDataScanned;
 * that asks the basket provider to search, and its callbacks show a product, a status, a catalog
 * or a web view. Text queries run through a Search whose listener callbacks refresh the result
 * list.
 */
package de.seltatec.android.view.basket.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.common.MlKitException;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProvider;
import de.seltatec.android.core.events.ApplicationLanguageChangedEvent;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchListener;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;
import de.seltatec.android.core.search.products.ProductSearchOnline;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.AppComponentFragment;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.common.layout.DefaultLinearLayoutManager;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import eu.toa.toaeurope.R;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import de.greenrobot.event.EventBus;

/**
 * One instance receives five callback sets: scanned data from the processor, basket provider
 * results, search view queries, Search progress and result-row taps. They all share the fields
 * below, above all scanInProgress and search.
 */
public class ProductSearchFragment extends AppComponentFragment
  implements ExchangeScannedData, BasketProvider.ProductSearchListener, SearchView.OnQueryTextListener, SearchListener, ProductSearchRecyclerViewAdapter.SearchResultSelectionListener
{
  /**
   * Request code passed to requestPermissions. onRequestPermissionsResult does not compare it and
   * rechecks every permission instead.
   */
  private static final int PERMISSION_REQUESTS = 1;

  private static final String TAG = "SELTATEC";
  private PreviewView previewView;
  private GraphicOverlay graphicOverlay;
  private TextView barcodeRawValueText;
  private View resultContainer;
  private View scannerSettingsLayout;
  private View hintLayout;
  private ImageButton scannerSettingsButton;
  private PopupWindow catalogChooserPopup;
  private PopupWindow scannerOptionsPopup;
  private BasketProvider basketProvider;

  private View shopSearchLayout;
  private SearchView shopSearchView;
  private LinearLayout shopSearchResultLayout;
  private RecyclerView searchResultRecyclerView;
  private LinearLayout shopSearchResultEmptyLayout;
  private ProductSearchRecyclerViewAdapter searchResultAdapter;
  private View shopSearchTeaserSeparator;
  /**
   * Mode the current image processor was built with. setScanningMode compares against it to skip
   * rebuilding when the same mode is picked again.
   */
  private BarcodeScannerProcessor.ScanningMode scanningMode = BarcodeScannerProcessor.ScanningMode.BARCODE;

  /**
   * Both flags are overwritten in onCreateView from the component parameters "CameraEnabled" and
   * "TextSearchEnabled". These initial values match the defaults used there.
   */
  private boolean cameraEnabled = true;
  private boolean textSearchEnabled = false;

  /**
   * Set when onDataScanned accepts an identifier, and while it is set, new identifiers are
   * dropped. It is cleared 1 s after onProductShown, 2 s after an offline scan, or at once when
   * an https identifier opens the web view.
   */
  private boolean scanInProgress = false;

  /**
   * Stays null unless text search is enabled. onEvent checks for null, while the query and search
   * callbacks only fire once it has been created.
   */
  private Search search = null;
  private String lastQuery = null;

  /**
   * Scroll metrics, rewritten by the scroll listener on each downward scroll before it decides
   * whether to load another page.
   */
  int visibleItemCount;
  int firstVisiblePosition;
  int totalItemCount;

  /**
   * Null until the CameraX provider is delivered. bindPreview and bindImageAnalysis return early
   * while it is null, so early calls from onResume are harmless.
   */
  private ProcessCameraProvider cameraProvider;
  private Preview previewUseCase;
  private ImageAnalysis imageAnalysisUseCase;
  private VisionImageProcessor imageProcessor;
  /**
   * Set each time the analysis use case is rebuilt, so that the first frame afterwards tells the
   * overlay the image size and orientation.
   */
  private boolean needsOverlayUpdate;

  private CameraSelector cameraSelector;
  /**
   * Restored from the saved-state key "lens_facing". When the front lens is used,
   * processImageFrame marks overlay images as flipped.
   */
  private int lensFacing = CameraSelector.LENS_FACING_BACK;

  public static ProductSearchFragment newInstance(int componentId) {
    ProductSearchFragment fragment = new ProductSearchFragment();
    Bundle args = new Bundle();
    args.putInt("appComponentId", componentId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Registers for EventBus events so that onEvent receives language changes. Each registration
    // is paired with the unregister in onDestroy.
    EventBus.getDefault().register(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    JSONObject settings = appComponent.getParameters();
    this.cameraEnabled = settings.optBoolean("CameraEnabled", true);
    this.textSearchEnabled = settings.optBoolean("TextSearchEnabled", false);

    // The basket provider comes from the application object. Every scanned or selected product
    // lookup, detail view and status message goes through it.
    Context context = getActivity().getApplication();
    SeltatecAndroidApplication app = (SeltatecAndroidApplication)context;
    basketProvider = app.basketProvider;

    View view = inflater.inflate(R.layout.fragment_product_search, container, false);

    previewView = ((PreviewView)view.findViewById(R.id.preview_view));
    graphicOverlay = ((GraphicOverlay)view.findViewById(R.id.graphic_overlay));
    barcodeRawValueText = ((TextView)view.findViewById(R.id.barcodeRawValue));
    resultContainer = view.findViewById(R.id.resultContainer);
    scannerSettingsLayout = view.findViewById(R.id.layout_productsearch_scanner_settings);
    hintLayout = view.findViewById(R.id.layout_productsearch_hint);
    scannerSettingsButton = ((ImageButton)view.findViewById(R.id.imagebutton_productsearch_scanner_settings));

    // The hint layout and the scanner settings button are mutually exclusive. The hint shows only
    // without a camera, and the settings button only with one.
    hintLayout.setVisibility(this.cameraEnabled ? View.GONE : View.VISIBLE);
    scannerSettingsButton.setVisibility(this.cameraEnabled ? View.VISIBLE : View.GONE);
    scannerSettingsButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ProductSearchFragment.this.showScannerOptions();
      }
    });

    // From here on, context is the inflated view's context rather than the application, and the
    // first layout manager is built with it.
    context = view.getContext();

    shopSearchLayout = view.findViewById(R.id.layout_shop_search);
    shopSearchResultEmptyLayout = ((LinearLayout)view.findViewById(R.id.layout_shop_search_result_empty));
    shopSearchView = ((SearchView)view.findViewById(R.id.searchview_shop));
    shopSearchTeaserSeparator = view.findViewById(R.id.view_shop_search_teaser_separator);
    shopSearchResultLayout = ((LinearLayout)view.findViewById(R.id.layout_shop_search_result));

    if (textSearchEnabled) {
      MainActivity mainActivity = (MainActivity)getActivity();
      // The separator shows only while a teaser image exists and is visible.
      this.shopSearchTeaserSeparator.setVisibility((mainActivity.teaserImage != null) && (mainActivity.teaserImage.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);

      // The search language comes from the app configuration, falling back to "DE". onEvent
      // updates it later when the app language changes.
      String language = ((SeltatecAndroidApplication)getActivity().getApplication()).configuration.optString("Language", "DE");

      this.search = new ProductSearchOnline(getActivity(), language);
      this.search.setListener(this);

      shopSearchView.setOnQueryTextListener(this);

      this.searchResultRecyclerView = ((RecyclerView)view.findViewById(R.id.recyclerview_shop_search_result));
      this.searchResultRecyclerView.setLayoutManager(new DefaultLinearLayoutManager(context));

      // The adapter reads its sections straight from this same Search instance. That is why each
      // search callback below only needs to call notifyDataSetChanged.
      this.searchResultAdapter = new ProductSearchRecyclerViewAdapter(getActivity(), R.layout.search_result_header, R.layout.search_result_item, this.search);
      this.searchResultAdapter.setSelectionListener(this);
      this.searchResultRecyclerView.setAdapter(this.searchResultAdapter);

      // This manager replaces the one set above. The scroll listener reads positions
      // from this instance, so it must stay the manager attached to the list.
      final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
      this.searchResultRecyclerView.setLayoutManager(layoutManager);

      // Loads the next page of results when scrolling down near the end of the list
      this.searchResultRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
      {
        // Only downward scrolls (dy > 0) are considered. For example, if the first visible item is
        // 15, 5 items are visible and 20 exist, then 15 + 5 >= 20, so the next page is requested.
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          if (dy > 0)
          {
            visibleItemCount = layoutManager.getChildCount();
            totalItemCount = layoutManager.getItemCount();
            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

            // getSearching keeps a page from being requested twice while one is in flight. Nothing is
            // requested once the search reports no more results or the network is down.
            if ((!search.getSearching()) && (ProductSearchFragment.this.search.getHasMore()) && (firstVisiblePosition + visibleItemCount >= totalItemCount) && 
              (WebUtils.isNetworkAvailable(getActivity()))) {
              search.doSearch();
            }
          }
        }
      });
    }
    else {
      // Without text search the whole search area is hidden, and search stays null.
      this.shopSearchLayout.setVisibility(View.GONE);
    }

    if (cameraEnabled) {
      if (savedInstanceState != null) {
        // Only a saved lens choice overrides the back camera. A fresh start always uses the back
        // lens.
        lensFacing = savedInstanceState.getInt("lens_facing", CameraSelector.LENS_FACING_BACK);
      }
      this.cameraSelector =
        new CameraSelector.Builder()
        .requireLensFacing(this.lensFacing)
        .build();

      // The provider arrives asynchronously through LiveData in a fragment-scoped ViewModel. It is
      // observed with the activity as lifecycle owner, and onCameraProviderReady receives it.
      new ViewModelProvider(this)
        .get(CameraXViewModel.class)
        .getCameraProvider()
        .observe(
        requireActivity(),
        provider -> onCameraProviderReady(provider));

      // Binding does not wait here. It happens in onRequestPermissionsResult or
      // onCameraProviderReady, whichever finds both the provider and the permissions present.
      if (!hasAllPermissions()) {
        requestMissingPermissions();
      }
    }

    return view;
  }

  /**
   * Provider arrival and the permission result can come in either order. This method checks
   * permissions, and the bind methods check for the provider, so the later of the two events
   * performs the binding.
   */
  private void onCameraProviderReady(ProcessCameraProvider provider) {
    this.cameraProvider = provider;
    if (this.hasAllPermissions()) {
      this.bindAllCameraUseCases();
    }
  }

  private boolean hasAllPermissions() {
    // Returns false at the first missing permission. An empty list counts as all granted.
    for (String permission : getRequiredPermissions()) {
      if (!isPermissionGranted(getContext(), permission)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Collects only the permissions still missing. When all are granted, no request dialog is shown.
   */
  private void requestMissingPermissions() {
    List<String> allNeededPermissions = new ArrayList<>();

    for (String permission : getRequiredPermissions()) {
      if (!isPermissionGranted(this.getContext(), permission)) {
        allNeededPermissions.add(permission);
      }
    }
    if (!allNeededPermissions.isEmpty()) {
      ActivityCompat.requestPermissions(this.getActivity(), allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
    }
  }

  /**
   * The list is whatever the app's manifest requests, not a fixed camera set. If there are none,
   * or the lookup throws, an empty array is returned, which makes hasAllPermissions return true.
   */
  private String[] getRequiredPermissions() {
    try {
      PackageInfo info = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
      String[] ps = info.requestedPermissions;
      if (ps != null && ps.length > 0) {
        return ps;
      } else {
        return new String[0];
      }
    } catch (Exception e) {
      return new String[0];
    }
  }

  private static boolean isPermissionGranted(Context context, String permission) {
    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "Permission granted: " + permission);
      return true;
    }
    Log.i(TAG, "Permission NOT granted: " + permission);
    return false;

  }

  /**
   * The preview and the analysis are bound separately, with the same selector, to this fragment's
   * lifecycle. Each can therefore be rebuilt without touching the other.
   */
  private void bindAllCameraUseCases() {
    bindPreview();
    bindImageAnalysis();
  }

  private void bindPreview() {
    if (this.cameraProvider == null) {
      return;
    }
    // The previous preview is unbound first because binding runs again on resume, on permission
    // results and on provider arrival. Without the unbind, use cases would pile up.
    if (this.previewUseCase != null) {
      this.cameraProvider.unbind(this.previewUseCase);
    }

    this.previewUseCase =
      new Preview
        .Builder()
        .build();
    this.previewUseCase.setSurfaceProvider(this.previewView.getSurfaceProvider());
    this.cameraProvider.bindToLifecycle(this, this.cameraSelector, this.previewUseCase);
  }

  private void bindImageAnalysis() {
    if (this.cameraProvider == null) {
      return;
    }
    if (this.imageAnalysisUseCase != null) {
      this.cameraProvider.unbind(this.imageAnalysisUseCase);
    }
    // The old processor is stopped before a new one is built. If construction throws, the method
    // returns after the old analysis was unbound, so only the preview keeps running.
    if (imageProcessor != null) {
      imageProcessor.stop();
    }
    try {
      this.imageProcessor =
        new BarcodeScannerProcessor(getContext(), this, this.scanningMode);
    } catch (Exception e) {
      Log.e(TAG, "Can not create image processor.", e);
      return;
    }

    this.imageAnalysisUseCase =
      new ImageAnalysis
        .Builder()
        .build();
    this.needsOverlayUpdate = true;

    // Frames are analyzed on the main thread. The lambda reads imageProcessor anew for each frame,
    // so a processor swapped in by setScanningMode takes effect on the next frame without
    // rebinding.
    this.imageAnalysisUseCase.setAnalyzer(
      ContextCompat.getMainExecutor(this.getContext()),
      imageProxy -> processImageFrame(imageProxy)
    );

    this.cameraProvider.bindToLifecycle(this, this.cameraSelector, this.imageAnalysisUseCase);
  }

  /**
   * The new processor is built before the old one is stopped. If construction throws, the old
   * processor, the mode and the open popup all stay as they were, and a toast shows the error.
   */
  private void setScanningMode(BarcodeScannerProcessor.ScanningMode mode) {
    if (mode == this.scanningMode) {
      // same stats, do nothing.
      return;
    }
    try {
      VisionImageProcessor previousProcessor = this.imageProcessor;
      this.imageProcessor =
        new BarcodeScannerProcessor(getContext(), this, mode);
      // the replaced processor releases its detector
      if (previousProcessor != null) {
        previousProcessor.stop();
      }
      this.scanningMode = mode;
      dismissScannerOptions();
    } catch (Exception e) {
      Log.e(TAG, "Can not create image processor.", e);
      Toast.makeText(Realm.getApplicationContext(), "Can not create image processor: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
      return;
    }

  }

  /**
   * The field is cleared after dismissing, so repeated calls from the product callbacks are
   * harmless.
   */
  private void dismissCatalogChooser() {
    if (this.catalogChooserPopup != null) {
      this.catalogChooserPopup.dismiss();
      this.catalogChooserPopup = null;
    }
  }

  private void dismissScannerOptions() {
    if (this.scannerOptionsPopup != null) {
      this.scannerOptionsPopup.dismiss();
      this.scannerOptionsPopup = null;
    }
  }

  private void setSearchResultVisible(boolean show) {
    this.shopSearchResultLayout.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  /**
   * Opens the book in PDF mode at its last PDF position, which is passed as a decimal string.
   */
  private void openCatalog(Book book) {
    ((MainActivity)getActivity()).openBook(book.getId(), getActivity(), ReaderContainerActivity.ReaderMode.PDF, Integer.toString(book.getLastPositionPdf()), true, null, null, true);
  }

  private void showScannerOptions() {
    // Closes any popup that is already open so that two never stack.
    dismissScannerOptions();

    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    // The popup size is 280 by 220 dp, capped at the screen width and at the screen height minus
    // 250 dp. For example, at density 2 on a 1080x1920 screen, the width is min(560, 1080) = 560
    // px and the height is min(440, 1920 - 500) = 440 px.
    int width = Math.min(ImageUtils.dpToPx(getActivity(), 280), size.x - ImageUtils.dpToPx(getActivity(), 0));
    int height = Math.min(ImageUtils.dpToPx(getActivity(), 220), size.y - ImageUtils.dpToPx(getActivity(), 250));

    LayoutInflater layoutInflater = (LayoutInflater)Realm.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View popupView = layoutInflater.inflate(R.layout.scanner_options, null, false);

    final ListView scannerOptionsListView = (ListView)popupView.findViewById(R.id.listview_scanner_options);
    ScannerOptionsAdapter adapter = new ScannerOptionsAdapter(getActivity(), scanningMode);
    scannerOptionsListView.setAdapter(adapter);
    scannerOptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Row 0 selects BARCODE, and any other row selects QR.
        setScanningMode(i == 0 ?
          BarcodeScannerProcessor.ScanningMode.BARCODE : BarcodeScannerProcessor.ScanningMode.QR);
      }
    });

    // The popup is focusable and touchable outside, and it has a background drawable, so a tap
    // outside it closes it.
    scannerOptionsPopup = new PopupWindow(popupView, width, height, true);
    scannerOptionsPopup.setOutsideTouchable(true);
    scannerOptionsPopup.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.rounded_corners));
    // Gravity.END aligns the popup to the end edge of the settings layout.
    scannerOptionsPopup.showAsDropDown(scannerSettingsLayout, 0, 0, Gravity.END);
  }

  private void processImageFrame(ImageProxy image) {
    // The image size and rotation are sent to the overlay only once per binding. At 90 or 270
    // degrees the sides are swapped, so a 640x480 frame at 90 degrees is reported as 480x640.
    if (needsOverlayUpdate) {
      boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
      int rotationDegrees =
        image.getImageInfo().getRotationDegrees();
      if (rotationDegrees == 0 || rotationDegrees == 180) {
        graphicOverlay.setImageSourceInfo(image.getWidth(), image.getHeight(), isImageFlipped);
      } else {
        graphicOverlay.setImageSourceInfo(image.getHeight(), image.getWidth(), isImageFlipped);
      }
      needsOverlayUpdate = false;
    }
    // ML Kit failures are logged and toasted for each frame, and scanning continues with the next
    // frame.
    try {
      imageProcessor.processImage(image, graphicOverlay);
    } catch (MlKitException e) {
      Log.e(TAG, "failed to process image: " + e.getLocalizedMessage());
      Toast.makeText(Realm.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  public void onEvent(ApplicationLanguageChangedEvent event)
  {
    if (search != null) {
      // The language comes from the event's settings, with an empty default. No language is
      // applied when text search was never set up.
      String language = event.getSettings().optString("Language", "");
      search.setLanguage(language);
    }
  }

  /**
   * Stops the processor so its detector is released, and pairs the EventBus registration made in
   * onCreate.
   */
  public void onDestroy()
  {
    super.onDestroy();
    if (this.imageProcessor != null) {
      this.imageProcessor.stop();
    }
    EventBus.getDefault().unregister(this);
  }

  /**
   * The processor is stopped while paused. onResume rebinds, and bindImageAnalysis then builds a
   * fresh processor.
   */
  public void onPause() {
    super.onPause();
    if (this.imageProcessor != null) {
      this.imageProcessor.stop();
    }
  }

  public void onResume()
  {
    super.onResume();

    // The screen is tracked as "Scanner" on every resume, even when the camera is disabled.
    application.tracker.trackScreen("Scanner", null);
    if (this.cameraEnabled)
      bindAllCameraUseCases();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // All permissions are rechecked instead of reading grantResults, so a partial grant leaves the
    // camera unbound.
    Log.i(TAG, "Permission granted!");
    if (hasAllPermissions()) {
      bindAllCameraUseCases();
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public boolean onQueryTextChange(String query)
  {
    // A running search is cancelled on every change of text, and typing alone never starts a new
    // one. Only submitting starts a search.
    if (this.search.getSearching()) {
      this.search.cancel();
    }

    if (StringUtils.isBlank(query)) {
      setSearchResultVisible(false);
    }

    return true;
  }

  public boolean onQueryTextSubmit(String query)
  {
    SeltatecAndroidApplication application = (SeltatecAndroidApplication)getActivity().getApplication();

    // Blank queries and offline submits are ignored without any message. Clearing focus hides the
    // keyboard before the search starts.
    if ((StringUtils.isNotBlank(query)) && (WebUtils.isNetworkAvailable(getActivity()))) {
      this.setSearchResultVisible(true);
      this.searchResultRecyclerView.setVisibility(View.VISIBLE);
      this.shopSearchResultEmptyLayout.setVisibility(View.GONE);

      this.shopSearchView.clearFocus();
      this.search.start(query, 20);
    }

    return true;
  }

  /**
   * The cancelled flag is not consulted, so a cancelled search with no sections also shows the
   * empty layout.
   */
  public void onSearchFinished(boolean cancelled)
  {
    if (this.search.getResult().getSections().size() > 0) {
      shopSearchResultEmptyLayout.setVisibility(View.GONE);
      this.searchResultRecyclerView.setVisibility(View.VISIBLE);
    } else {
      shopSearchResultEmptyLayout.setVisibility(View.VISIBLE);
      this.searchResultRecyclerView.setVisibility(View.GONE);
    }
    this.searchResultAdapter.notifyDataSetChanged();
  }

  public void onSearchResultSelected(SearchResultSection section, SearchResultEntry entry)
  {
    // The entry data is cast to Product. Registering this fragment as the provider's listener
    // routes the detail view's add-to-basket and catalog actions back to onAddToBasket and
    // onShowCatalog.
    Product product = (Product)entry.getData();
    basketProvider.setSearchListener(this);
    basketProvider.showProductDetail(getActivity(), getView(), product, true, false, true);
  }

  public void onSearchStarted()
  {
    // Each of these notifies the adapter because getSectionCount adds a progress section while
    // searching. Starting, progress and title changes all alter what the list shows.
    this.searchResultAdapter.notifyDataSetChanged();
  }

  public void onCurrentTitleChanged()
  {
    this.searchResultAdapter.notifyDataSetChanged();
  }

  public void onResultsChanged()
  {
    this.searchResultAdapter.notifyDataSetChanged();
  }

  /**
   * During the 1 s delay, identifiers are still dropped by onDataScanned.
   */
  public void onProductShown() {
    // The reset is posted to the main looper, so the flag is cleared on the UI thread.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      public void run() {
        ProductSearchFragment.this.scanInProgress = false;
      }
    },1000L);
  }

  public void onSearchFailed()
  {
    // Any open catalog chooser is closed first, then an error status is shown through the basket
    // provider.
    dismissCatalogChooser();
    this.basketProvider.showStatus(getActivity(), getView(), "Fehler bei der Suche", "Scan nicht erfolgreich", null, BasketProvider.ProductStatusType.ERROR);
  }

  public void onProductsFound(List<Product> products, String identifier)
  {
    // Only the first found product is shown, even when several match.
    if ((products != null) && (products.size() > 0))
    {
      dismissCatalogChooser();

      this.basketProvider.showProductDetail(getActivity(), getView(), products.get(0), false, true, true);
    }
    else {
      dismissCatalogChooser();
      // With no product, an identifier that starts with the https scheme prefix opens in the web
      // view, and scanning is allowed again at once. Any other identifier shows a "not found"
      // status.
      if (identifier.startsWith("https://")) {
        Intent intent = new Intent(getActivity(), ExternalWebViewActivity.class);
        intent.putExtra("URL_TO_LOAD", identifier);
        startActivity(intent);
        this.scanInProgress = false;
      }
      else {
        this.basketProvider.showStatus(getActivity(), getView(), "Produkt nicht gefunden", "Scan nicht erfolgreich", null, BasketProvider.ProductStatusType.ERROR);
      }
    }
  }

  public void onAddToBasket(Product product)
  {
    // With an internal basket, the product is added and the status title depends on the basket
    // type, notepad or cart. Otherwise, the product's own URL is opened through the provider.
    if (this.basketProvider.isInternalBasketSupported())
    {
      this.basketProvider.addProduct(product);

      String title = this.basketProvider.getBasketType() == BasketProvider.BasketType.NOTEPAD ? "Auf den Merkzettel gesetzt" : "In den Warenkorb gelegt";

      this.basketProvider.showStatus(getActivity(), getView(), title, product.getTitle(), product.getImage(), BasketProvider.ProductStatusType.DONE);
    } else {
      basketProvider.openProductUrl(getActivity(), product);
    }
  }

  public void onShowCatalog(Product product)
  {
    // More than one related book opens a chooser popup. Otherwise, the first book opens directly.
    if ((product.getRelatedBooks().size() > 1))
    {
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);

      // The same sizing rule as the scanner options, with 450 by 300 dp as the upper bounds. The
      // popup is then placed at the bottom of the fragment's view.
      int width = Math.min(ImageUtils.dpToPx(getActivity(), 450), size.x - ImageUtils.dpToPx(getActivity(), 0));
      int height = Math.min(ImageUtils.dpToPx(getActivity(), 300), size.y - ImageUtils.dpToPx(getActivity(), 250));

      LayoutInflater layoutInflater = (LayoutInflater)Realm.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View popupView = layoutInflater.inflate(R.layout.catalog_chooser, null, false);

      final ListView catalogsListView = (ListView)popupView.findViewById(R.id.listview_catalog_chooser);
      CatalogChooserAdapter adapter = new CatalogChooserAdapter(getActivity(), product.getRelatedBooks());
      catalogsListView.setAdapter(adapter);
      catalogsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
          Book book = product.getRelatedBooks().get(i);
          openCatalog(book);
        }
      });
      catalogChooserPopup = new PopupWindow(popupView, width, height, true);
      catalogChooserPopup.setOutsideTouchable(true);

      catalogChooserPopup.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.rounded_corners));
      // The popup sits at the bottom, raised 150 px.
      catalogChooserPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 150);
    }
    else {
      openCatalog(product.getRelatedBooks().get(0));
    }
  }

  public void onDataScanned(String identifier) {
    // Identifiers that are null or empty, or that arrive while a lookup is pending, are dropped.
    // This keeps a code held in front of the camera from being looked up once per frame.
    if ((this.scanInProgress) || (identifier == null) || (identifier.isEmpty())) {
      return;
    }

    // The flag is set before tracking and searching. While online, only the product callbacks
    // clear it again.
    this.scanInProgress = true;

    application.tracker.trackScan(identifier);

    SeltatecAndroidApplication application = (SeltatecAndroidApplication)getActivity().getApplication();

    // While online, this fragment is passed as the listener, so the results come back through
    // onProductsFound or onSearchFailed. While offline, nothing is looked up, and the flag simply
    // expires after 2 s.
    if (WebUtils.isNetworkAvailable(getContext()))
      this.basketProvider.searchProducts(identifier, getContext(), this);
    else {
      // Allow a new scan after a short delay when offline
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(new Runnable() {
        public void run() {
          ProductSearchFragment.this.scanInProgress = false;
        }
      },2000L);
    }
  }
}
