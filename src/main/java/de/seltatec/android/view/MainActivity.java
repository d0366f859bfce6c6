package de.seltatec.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import de.greenrobot.event.EventBus;
import de.seltatec.android.GlideApp;
import de.seltatec.android.core.AppComponent;
import de.seltatec.android.core.events.ApplicationLanguageChangedEvent;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.view.basket.internal.BasketInternalFragment;
import de.seltatec.android.view.basket.internal.ProductSearchFragment;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.common.AlertDialogFragment;
import de.seltatec.android.view.common.DefaultDialogFragment;
import de.seltatec.android.view.events.EventDetailActivity;
import de.seltatec.android.view.locationfinder.LocationFinderFragment;
import de.seltatec.android.view.news.NewsFragment;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.settings.LanguageSettingsDialogFragment;
import de.seltatec.android.view.shop.ShopFragment;

import eu.toa.toaeurope.R;

import org.json.JSONException;

/**
 * The main screen: one tab per app component of the settings, in their order, each showing the
 * fragment of the component's "Type". The first tab opens at start. The toolbar menu opens the
 * language setting.
 */
public class MainActivity extends BasicActivity {

    /** Banner above the tabs' content, shown when the settings name a "TeaserImageUrl". */
    public View teaserImage;

    private LinearLayout tabs;
    private int selectedTab;
    private AppComponentFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_main));

        teaserImage = findViewById(R.id.imageview_main_teaser);
        String teaserUrl = application.configuration.optString("TeaserImageUrl", "");
        if (!teaserUrl.isEmpty()) {
            teaserImage.setVisibility(View.VISIBLE);
            GlideApp.with(this).load(teaserUrl).into((ImageView) teaserImage);
        }

        tabs = (LinearLayout) findViewById(R.id.layout_main_tabs);
        for (int i = 0; i < application.appComponents.size(); i++) {
            final int index = i;
            Button tab = new Button(this, null, android.R.attr.borderlessButtonStyle);
            tab.setText(application.appComponents.get(i).getTitle());
            tab.setOnClickListener(v -> selectTab(index));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        if (savedInstanceState == null) {
            if (application.storeProvider != null) {
                application.storeProvider.initBilling(this, application.storeProvider.getConfig().optString("PublicKey"));
            }
            // the scanner and the slider open books of the catalogue too: synced at start as the shop tab does
            for (AppComponent component : application.appComponents) {
                if (component instanceof LibraryProvider && !component.getParameters().optString("PresentationType", "shop").equals("library")) {
                    ((LibraryProvider) component).sync(false);
                }
            }
            selectTab(0);
        } else {
            currentFragment = (AppComponentFragment) getSupportFragmentManager().findFragmentById(R.id.layout_main_content);
            markTab(savedInstanceState.getInt("selectedTab"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedTab", selectedTab);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.app_start_language);
        return true;
    }

    /** The menu's one entry, the language setting. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showLanguageSettings();
        return true;
    }

    /**
     * The chosen language goes into the settings (read by every later reader) and the
     * preferences (read at the next start), then the event tells the open screens.
     */
    private void showLanguageSettings() {
        String currentLanguage = application.configuration.optString("Language", "DE");
        final LanguageSettingsDialogFragment dialog = LanguageSettingsDialogFragment.newInstance(0,
                application.configuration.get().optJSONArray("Languages").toString(), currentLanguage);
        dialog.setListener(result -> {
            try {
                application.configuration.get().put("Language", dialog.selectedLanguage);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            application.preferences.edit().putString("Language", dialog.selectedLanguage).apply();
            EventBus.getDefault().post(new ApplicationLanguageChangedEvent(application.configuration, !dialog.selectedLanguage.equals(currentLanguage)));
        });
        dialog.show(getSupportFragmentManager(), "dialogLanguage");
    }

    private void markTab(int index) {
        selectedTab = index;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setEnabled(i != index);
        }
    }

    /**
     * Shows the tab's fragment. The transaction runs after this call returns, so the caller can
     * still hand the fragment from getCurrentFragment something to do in its onResume.
     */
    public void selectTab(int index) {
        AppComponent component = application.appComponents.get(index);
        switch (component.getType()) {
            case "News":
                currentFragment = NewsFragment.newInstance(component.getId());
                break;
            case "Library":
                currentFragment = ShopFragment.newInstance(component.getId());
                break;
            case "ProductSearch":
                currentFragment = ProductSearchFragment.newInstance(component.getId());
                break;
            case "Basket":
                currentFragment = BasketInternalFragment.newInstance(component.getId());
                break;
            case "LocationFinder":
                currentFragment = LocationFinderFragment.newInstance(component.getId());
                break;
            default:
                throw new IllegalStateException("unknown app component type " + component.getType());
        }
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_content, currentFragment).commit();
        markTab(index);
    }

    public AppComponentFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Opens the book's detail screen; with a reader mode it goes on into the reader at pageNumber.
     * addToRecents, searchText, resultIndex and showDetail are not used: the detail screen and
     * the reader take only the book, the reader mode and the page.
     */
    public void openBook(String bookId, FragmentActivity activity, ReaderContainerActivity.ReaderMode readerMode, String pageNumber,
                         Boolean addToRecents, String searchText, Integer resultIndex, boolean showDetail) {
        Intent intent = new Intent(activity, BookDetailActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("openReader", readerMode != null);
        if (readerMode != null) {
            intent.putExtra("preferredReaderMode", readerMode.name());
            intent.putExtra("initialTarget", pageNumber);
        }
        activity.startActivity(intent);
    }

    public void openEvent(String articleId) {
        startActivity(new Intent(this, EventDetailActivity.class).putExtra("eventId", articleId));
    }

    /** A news article is its web page (the feed item's link). */
    public void openNewsDetail(String articleId) {
        NewsArticle article = realm.where(NewsArticle.class).equalTo("id", articleId).findFirst();
        application.openUrl(this, article.getExternalUrl());
    }

    /** The news of one channel, all of its articles; back returns to the tab. */
    public void showNews(int appComponentId, String channelId) {
        NewsFragment fragment = NewsFragment.newInstance(appComponentId);
        fragment.setCategoryId(channelId);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_content, fragment).addToBackStack(null).commit();
    }

    /** The newsletter sign-up page the settings name under "UrlNewsletter". */
    public void showNewsletter() {
        application.openUrl(this, application.configuration.optString("UrlNewsletter", ""));
    }

    public void showAlertDialog(String title, String message, String negative, String positive, DefaultDialogFragment.DialogListener listener) {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(0);
        dialog.setListener(listener);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeText(negative);
        dialog.setPositiveText(positive);
        dialog.show(getSupportFragmentManager(), null);
    }
}
