/*
 * Exercises the location finder tab against the bundled contacts asset and the stub server's
 * contacts file. openTab starts the backend and the main activity, optionally takes the network
 * away, switches to the Standorte tab and keeps the fragment. Tests read the map's markers and
 * camera target through reflection on private GoogleMap fields, and they drive the country
 * chooser, the list and marker clicks. The contacts downloaded online are cached in default
 * SharedPreferences under lvb_preferences_contacts_de, and later openTab calls read that cache, so
 * tests that seed or expect it depend on this key.
 */
package de.seltatec.android.view.locationfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.AppComponent;
import de.seltatec.android.view.MainActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The asset locationfinder/contacts.json: Deutschland (Nord, West without coordinates, Süd) and
 * Österreich (Wien); the stub server's contacts/contacts_v2.json adds Schweiz.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFinderTest {

    /**
     * Kept so that the resume test can pause and resume the same main activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private LocationFinderFragment finder;

    /**
     * Tabs are found by their button label; every matching button is clicked.
     */
    private void clickTab(String title) {
        LinearLayout tabs = main.findViewById(R.id.layout_main_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((Button) tabs.getChildAt(i)).getText().toString().equals(title)) {
                tabs.getChildAt(i).performClick();
            }
        }
    }

    /**
     * The network is taken away before the tab is opened, so the fragment finds no connection when
     * it loads and uses the cached copy or the asset.
     */
    private void openTab(boolean online) throws Exception {
        TestBackend.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        if (!online) {
            shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        clickTab("Standorte");
        TestBackend.settle();
        // Assumes the current fragment is the location finder once the Standorte tab has been
        // clicked; the cast fails otherwise.
        finder = (LocationFinderFragment) main.getCurrentFragment();
    }

    @SuppressWarnings("unchecked")
    private List<Marker> markers() throws Exception {
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        // Reads the markers of the fragment's own map instance, the one the tab has drawn on.
        return (List<Marker>) markers.get(finder.googleMap);
    }

    private List<String> markerTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers()) {
            // A marker's tag is the index of its address in the selected list, so "Vertrieb Süd@2"
            // means the third address, after one without coordinates that got no marker.
            titles.add(marker.getTitle() + "@" + marker.getTag());
        }
        return titles;
    }

    /** Opens the chooser and returns its rows; with a position, selects that row. */
    private List<String> choose(int position) {
        // The first click opens the popup; with no position, the second click in the else branch
        // closes it again, so choose(-1) only reads the rows.
        finder.selectImageButton.performClick();
        ListView choices = finder.popupWindow.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            titles.add(((Map<?, ?>) choices.getAdapter().getItem(i)).get("title").toString());
        }
        if (position >= 0) {
            // performItemClick with a null view is enough for the list's item listener; the idle
            // lets the map and the list redraw for the chosen country.
            choices.performItemClick(null, position, position);
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            finder.selectImageButton.performClick();
        }
        return titles;
    }

    private LocationFinderDetailActivity detail() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails unless the last started activity is the detail screen, so each list or marker
        // click must open exactly that.
        assertEquals(LocationFinderDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LocationFinderDetailActivity.class, intent).setup().get();
    }

    @Test
    public void assetLocationsShowAsMarkersAndRowsAndOpenDetails() throws Exception {
        openTab(false);
        // The chooser starts on the global offices entry, which covers the first country in the
        // file.
        String globalOffices = main.getString(R.string.lvb_common_global_offices);
        assertEquals(globalOffices, finder.selectButton.getText());
        assertEquals(Arrays.asList("Vertrieb Nord@0", "Vertrieb Süd@2"), markerTitles());
        LatLng center = cameraTarget();
        // The camera centres on the midpoint of the markers: latitude (53.54 + 48.137) / 2 =
        // 50.8385 and longitude (9.99 + 11.575) / 2 = 10.7825; the address without coordinates
        // plays no part.
        assertEquals((53.54 + 48.137) / 2, center.latitude, 1e-4);
        assertEquals((9.99 + 11.575) / 2, center.longitude, 1e-4);

        finder.listToggle.performClick();
        assertEquals(View.VISIBLE, finder.listContainer.getVisibility());
        // The list shows all three addresses, including the one that has no marker.
        assertEquals(3, finder.listView.getAdapter().getCount());
        Map<?, ?> west = (Map<?, ?>) finder.listView.getAdapter().getItem(1);
        assertEquals("Kundendienst West", west.get("title"));
        assertEquals("Rheinallee 5 Haus B, 40213 Düsseldorf", west.get("subtitle"));

        // a row: mail only, as the address has no phone
        finder.listView.performItemClick(null, 1, 1);
        LocationFinderDetailActivity detail = detail();
        assertEquals("Kundendienst West", ((TextView) detail.findViewById(R.id.textview_locationfinder_detail_title)).getText());
        assertEquals("Rheinallee 5 Haus B, 40213 Düsseldorf", ((TextView) detail.findViewById(R.id.textview_locationfinder_detail_subtitle)).getText());
        assertEquals(View.GONE, detail.findViewById(R.id.layout_locationfinder_phone).getVisibility());
        detail.findViewById(R.id.textview_locationfinder_email).performClick();
        Intent mail = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent carries only the "mailto:" scheme, and the address goes into
        // EXTRA_EMAIL.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"service@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // a marker: the address of its tag
        finder.onMarkerClick(markers().get(1));
        detail = detail();
        assertEquals("Vertrieb Süd", ((TextView) detail.findViewById(R.id.textview_locationfinder_detail_title)).getText());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_locationfinder_email).getVisibility());
        detail.findViewById(R.id.imagebutton_locationfinder_phone).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        // The dial intent puts the phone number, spaces kept, into the scheme-specific part of a
        // tel: URI.
        assertEquals("+49 89 7654320", dial.getData().getSchemeSpecificPart());

        finder.mapToggle.performClick();
        // Going back to the map makes the list INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, finder.listContainer.getVisibility());
        // Selecting row 1, Österreich, leaves a single marker and a single list row.
        assertEquals(Arrays.asList(globalOffices, "Österreich"), choose(1));
        assertEquals("Österreich", finder.selectButton.getText());
        assertEquals(Arrays.asList("Vertrieb Wien@0"), markerTitles());
        assertEquals(1, finder.listView.getAdapter().getCount());
    }

    private LatLng cameraTarget() throws Exception {
        Field target = GoogleMap.class.getDeclaredField("target");
        target.setAccessible(true);
        return (LatLng) target.get(finder.googleMap);
    }

    @Test
    public void resumeOnlineCachesContactsOfTheSettingUrlWhichThenReplaceTheAsset() throws Exception {
        SeltatecAndroidApplication application = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        // Finds the component of type LocationFinder; get() throws if no such component is
        // registered.
        AppComponent component = application.appComponents.stream().filter(c -> c.getType().equals("LocationFinder")).findFirst().get();
        String url = component.getParameters().getString("UrlContacts");
        // Pointing UrlContacts at a file the stub does not provide leaves the cache empty and the
        // chooser on the asset's two rows.
        component.getParameters().put("UrlContacts", "http://127.0.0.1:8765/contacts/missing.json");
        openTab(true);
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("lvb_preferences_contacts_de", null));
        assertEquals(2, choose(-1).size());

        component.getParameters().put("UrlContacts", url);
        // With the real URL restored, pause and resume fetch the contacts again while online.
        controller.pause().resume();
        TestBackend.settle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("lvb_preferences_contacts_de", null).contains("Vertrieb Zürich"));
        // the map shows the synced contacts at once: Deutschland without Kundendienst West
        assertEquals(Arrays.asList("Vertrieb Nord@0", "Vertrieb Süd@1"), markerTitles());
        // After the sync, row 1 is Vertrieb Süd in both the list and the marker tags, so both
        // paths must use the new data and not the asset's indexes.
        assertEquals("Vertrieb Süd", ((Map<?, ?>) finder.listView.getAdapter().getItem(1)).get("title"));
        finder.listView.performItemClick(null, 1, 1);
        assertEquals("Vertrieb Süd", ((TextView) detail().findViewById(R.id.textview_locationfinder_detail_title)).getText());
        finder.onMarkerClick(markers().get(1));
        assertEquals("Vertrieb Süd", ((TextView) detail().findViewById(R.id.textview_locationfinder_detail_title)).getText());
        // The synced file adds Schweiz as the third chooser row; selecting it leaves only the
        // Zürich marker.
        assertEquals(Arrays.asList(main.getString(R.string.lvb_common_global_offices), "Österreich", "Schweiz"), choose(2));
        assertEquals(Arrays.asList("Vertrieb Zürich@0"), markerTitles());

        // the cached copy is read in place of the asset when the map is ready
        openTab(false);
        // Offline, the cached copy brings back all three chooser rows.
        assertEquals(3, choose(-1).size());
    }

    @Test
    public void leavingTheTabBeforeTheContactsArriveKeepsTheAppRunning() throws Exception {
        TestBackend.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.settle();
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected in held instead of being run, so the contacts request stays
        // pending while the tab is switched.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        clickTab("Standorte");
        shadowOf(Looper.getMainLooper()).idle();
        clickTab("News");
        shadowOf(Looper.getMainLooper()).idle();
        // the download answers once the tab has been left
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // A result that arrives after the tab has been left stores nothing, and the test's passing
        // shows the app did not crash.
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("lvb_preferences_contacts_de", null));
    }

    @Test
    public void malformedCachedContactsFallBackToTheAssetAndALocationWithoutCoordinatesKeepsTheCamera() throws Exception {
        // A cached entry without locations is not used, so the asset's two rows and markers appear
        // as if nothing were cached.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lvb_preferences_contacts_de", "{\"data\": {}}").commit();
        openTab(false);
        assertEquals(2, choose(-1).size());
        assertEquals(Arrays.asList("Vertrieb Nord@0", "Vertrieb Süd@2"), markerTitles());

        // Two countries, one of whose single address has empty lat and lng strings.
        String noCoordinates = "{\"data\": {\"locations\": [{\"name\": \"Welt\", \"address_list\": []},"
                + " {\"name\": \"Polen\", \"address_list\": [{\"company\": \"Vertrieb Posen\", \"lat\": \"\", \"lng\": \"\"}]}]}}";
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("lvb_preferences_contacts_de", noCoordinates).commit();
        openTab(false);
        LatLng camera = cameraTarget();
        // Selecting Polen adds no marker and leaves the camera where it was, yet the address still
        // appears in the list.
        choose(1);
        assertEquals("Polen", finder.selectButton.getText());
        assertTrue(markers().isEmpty());
        assertEquals(camera, cameraTarget());
        assertEquals("Vertrieb Posen", ((Map<?, ?>) finder.listView.getAdapter().getItem(0)).get("title"));
    }
}
