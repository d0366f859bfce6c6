/*
 * Shows office locations from a contacts JSON on a Google map with one marker per address, or as a
 * list laid over the map. A popup chooser picks which location is shown. The data comes from a
 * bundled asset, unless a non-blank copy synced from the network is stored in shared preferences.
 * A background download refreshes that copy on every resume. Control flows from onCreateView,
 * which binds views and requests the map, to onMapReady, which parses the data and draws the first
 * location. After that, picking in the popup or finishing a sync changes selectedIndex and redraws
 * through updateMap. Tapping a marker or list row opens LocationFinderDetailActivity for that
 * address.
 */
package de.seltatec.android.view.locationfinder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.view.AppComponentFragment;

import eu.toa.toaeurope.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class LocationFinderFragment extends AppComponentFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.locationfinder, container, false);

        selectButton = (Button) rootView.findViewById(R.id.button_locationfinder_select);
        selectImageButton = (ImageButton) rootView.findViewById(R.id.imagebutton_locationfinder_select);
        listToggle = (TextView) rootView.findViewById(R.id.textview_locationfinder_list);
        mapToggle = (TextView) rootView.findViewById(R.id.textview_locationfinder_map);
        listContainer = (LinearLayout) rootView.findViewById(R.id.layout_locationfinder_list);
        listView = (ListView) rootView.findViewById(R.id.listview_locationfinder);
        tableLayout = (TableLayout) rootView.findViewById(R.id.tablelayout_locationfinder);

        mapToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToMap();
            }
        });

        listToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToList();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePopup();
            }
        });

        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePopup();
            }
        });

        mapView = (MapView) rootView.findViewById(R.id.mapview);
        // MapView needs the host lifecycle forwarded to it: onCreate here, then onResume, onPause,
        // onDestroy and onLowMemory below. getMapAsync later calls onMapReady, which is where data
        // loading starts.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * In LIST mode the list container is shown over the map; in MAP mode it is only made
     * invisible.
     */
    private enum ViewMode {MAP, LIST}


    private ViewMode viewMode = ViewMode.MAP;

    /**
     * Replaced wholesale by each loadContacts call. Entry 0 always carries the localized
     * global-offices name.
     */
    private List<Location> locations = new ArrayList<>();
    /**
     * Index into locations, set by the popup and clamped after a sync. It selects the location
     * whose addresses updateMap draws and openDetail reads.
     */
    private int selectedIndex = 0;

    Button selectButton;
    ImageButton selectImageButton;

    TextView mapToggle;
    TextView listToggle;

    TableLayout tableLayout;
    LinearLayout listContainer;
    ListView listView;

    MapView mapView;
    /**
     * Stays null until onMapReady. updateMap uses it without a check, so only the sync task guards
     * against calling it early.
     */
    GoogleMap googleMap;
    /**
     * Null whenever no popup is open, because dismissPopup clears it. togglePopup relies on this
     * to decide whether to build a new popup.
     */
    ListPopupWindow popupWindow;

    private void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * The asset is always read first, so a missing asset fails the whole load even when a synced
     * copy exists. Each location needs an "address_list" array, because getJSONArray throws where
     * optString falls back to a default. A parse error part-way leaves locations holding the
     * entries already added.
     */
    private void loadContacts() {

        try {
            InputStream inputStream = getResources().getAssets().open("locationfinder/contacts.json");
            String asset = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            IOUtils.closeQuietly(inputStream);

            // prefer the synced contacts stored in shared preferences
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String syncedContacts = sharedPreferences.getString("lvb_preferences_contacts_de", null);
            String json = asset;
            if (StringUtils.isNotBlank(syncedContacts)) {
                json = syncedContacts;
            }

            JSONObject jsonObject = new JSONObject(json).getJSONObject("data");
            JSONArray locationsJsonArray = jsonObject.getJSONArray("locations");
            locations = new ArrayList<>();
            for (int i = 0; i < locationsJsonArray.length(); i++) {
                JSONObject locationObject = locationsJsonArray.getJSONObject(i);

                Location location = new Location();
                location.name = locationObject.optString("name", "");
                location.zoom = locationObject.optString("zoom");
                location.latitude = locationObject.optString("lat");
                location.longitude = locationObject.optString("lng");

                JSONArray addressesArray = locationObject.getJSONArray("address_list");
                for (int k = 0; k < addressesArray.length(); k++) {
                    JSONObject addressObject = addressesArray.getJSONObject(k);


                    Location.Address address = new Location.Address();
                    address.company = addressObject.optString("company", "");
                    address.building = addressObject.optString("building", "");
                    address.address = addressObject.optString("address", "");
                    address.city = addressObject.optString("city", "");
                    address.zip = addressObject.optString("zip", "");
                    address.email = addressObject.optString("email", "");
                    address.latitude = addressObject.optString("lat", "");
                    address.longitude = addressObject.optString("lng", "");
                    address.phone = addressObject.optString("phone", "");
                    address.mobile = addressObject.optString("mobile", "");
                    address.fax = addressObject.optString("fax", "");
                    address.www = addressObject.optString("www", "");
                    address.description = addressObject.optString("description", "");
                    location.addresses.add(address);
                }

                locations.add(location);
            }

            if (locations.size() > 0) {
                // Overrides whatever name the first JSON entry has.
                locations.get(0).name = getString(R.string.lvb_common_global_offices);
            }
        } catch (Exception e) {
            Log.e("LOCATIONFINDER", "could not parse jsons from assets: " + e.getLocalizedMessage());
            // a malformed synced copy is dropped, and the bundled asset is parsed instead
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The stored copy is removed before the retry, so the retry parses only the asset. If
            // the asset itself fails, the key is gone and no further retry happens, so there is at
            // most one recursion.
            if (sharedPreferences.contains("lvb_preferences_contacts_de")) {
                sharedPreferences.edit().remove("lvb_preferences_contacts_de").commit();
                loadContacts();
            }
        }
    }

    /**
     * addressIndex counts over all addresses of the selected location. Marker tags and list row
     * positions use that same numbering.
     */
    private void openDetail(int addressIndex) {

        Location location = locations.get(selectedIndex);
        Location.Address address = location.addresses.get(addressIndex);
        Intent detailIntent = new Intent(getActivity(), LocationFinderDetailActivity.class);
        detailIntent.putExtra("address", address);
        startActivity(detailIntent);
    }

    private void switchToList() {
        viewMode = ViewMode.LIST;
        updateModeViews();
    }

    private void togglePopup() {
        if (popupWindow == null || !popupWindow.isShowing()) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Both sides are capped at 360 dp. The height also leaves 250 dp of the screen free,
            // so a short screen gets a shorter popup.
            int width = Math.min(ImageUtils.dpToPx(getActivity(), 360), size.x - ImageUtils.dpToPx(getActivity(), 0));
            int height = Math.min(ImageUtils.dpToPx(getActivity(), 360), size.y - ImageUtils.dpToPx(getActivity(), 250));

            List<Map<String, String>> data = new ArrayList<>();

            Map<String, String> map;
            // One row per location, so a clicked row position is directly an index into locations.
            for (int i = 0; i < locations.size(); i++) {
                map = new HashMap<>(1);
                map.put("title", locations.get(i).name);
                data.add(map);
            }
            SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), data, android.R.layout.simple_list_item_1,
                    new String[]{"title"}, new int[]{android.R.id.text1});

            popupWindow = new ListPopupWindow(getActivity());
            popupWindow.setWidth(width);
            popupWindow.setHeight(height);

            Drawable background = getActivity().getResources().getDrawable(R.drawable.rounded_corners);
            popupWindow.setBackgroundDrawable(background);
            popupWindow.setAnchorView(selectImageButton);
            popupWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
            // This centres the popup under the image button. For example, a 100 px button and a
            // 1000 px popup give an offset of (100 - 1000) / 2 = -450 px.
            popupWindow.setHorizontalOffset((selectImageButton.getWidth() - width) / 2);
            popupWindow.setModal(true);

            ListView listView = new ListView(getActivity());
            listView.setAdapter(simpleAdapter);
            popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The popup is dismissed before the redraw. The next toggle then builds a
                    // fresh popup from the current locations.
                    dismissPopup();
                    selectedIndex = position;
                    updateMap();

                }
            });
            popupWindow.setAdapter(simpleAdapter);
            popupWindow.show();
        } else {
            dismissPopup();
        }
    }

    private void switchToMap() {
        viewMode = ViewMode.MAP;
        updateModeViews();
    }

    private void syncContacts() {

        // Runs on every resume; without a network connection, the stored or bundled data stays in
        // use.
        if (!WebUtils.isNetworkAvailable(getActivity())) {
            // no internet connection
            return;
        }

        // The URL comes from the component's "UrlContacts" parameter, with a built-in default when
        // the key is absent. A blank configured value disables syncing.
        String url = appComponent.getParameters().optString("UrlContacts", "https://contacts.example/production/app/contacts/contacts_v2.json");
        if (StringUtils.isNotBlank(url)) {
            ContactsSyncTask contactsSyncTask = new ContactsSyncTask(url);
            contactsSyncTask.execute();
        }
    }

    /**
     * Requires googleMap to be set and selectedIndex to be within a non-empty locations list. It
     * redraws the chooser button text, the markers and the list for the selected location.
     */
    private void updateMap() {

        Location location = locations.get(selectedIndex);
        selectButton.setText(location.name);

        // Removes the previous location's markers before new ones are added.
        googleMap.clear();

        // Counts every address, including those skipped for lacking coordinates. That way a
        // marker's tag matches the address's list row and its index in openDetail.
        int index = 0;
        boolean hasMarker = false;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Location.Address address : location.addresses) {
            // Besides hasCoordinates, the literal text "null" is rejected on both values before
            // parsing.
            if (strings.StringUtils.hasCoordinates(address.latitude, address.longitude) && !address.latitude.equals("null") && !address.longitude.equals("null")) {
                // The values are parsed as float and then widened for LatLng, so only about seven
                // significant digits of each coordinate are kept.
                LatLng position = new LatLng(Float.parseFloat(address.latitude), Float.parseFloat(address.longitude));
                Marker marker = googleMap.addMarker(new MarkerOptions().position(position).title(address.company));
                marker.setTag(index);
                builder.include(marker.getPosition());
                hasMarker = true;

            } else {
                Log.d("LOCATIONFINDER", "skipping location " + address.company + " because of missing coordinates");
            }

            index++;
        }

        // build() throws IllegalStateException when no point was included, so the camera stays
        // where it is when no address of the selected location has coordinates.
        if (hasMarker) {
            LatLngBounds bounds = builder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // For example, a screen 1920 px high gives a padding of 384 px. Width and height are
            // the whole screen's, not the map view's.
            int padding = (int) (height * 0.20); // offset from edges of the map 20% of screen height

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            googleMap.animateCamera(cu);
        }

        List<Map<String, String>> list = new ArrayList<>();
        // Rows follow the address order, so a row position passed to openDetail indexes the same
        // address.
        for (int i = 0; i < location.addresses.size(); i++) {
            Map<String, String> map = new HashMap<>(2);
            map.put("title", location.addresses.get(i).company);
            map.put("subtitle", location.addresses.get(i).formatAddress());
            list.add(map);
        }
        BaseAdapter baseAdapter = new SimpleAdapter(getActivity(), list, R.layout.locationfinder_list_item,
                new String[]{"title", "subtitle"}, new int[]{R.id.textview_locationfinder_list_title, R.id.textview_locationfinder_list_subtitle});
        listView.setAdapter(baseAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDetail(position);
            }
        });
        baseAdapter.notifyDataSetChanged();
    }

    private void updateModeViews() {

        // The active toggle is drawn white and the other in the light content background.
        mapToggle.setBackgroundColor(viewMode == ViewMode.MAP ? Color.WHITE : getResources().getColor(R.color.colorBackgroundContentLight));
        listToggle.setBackgroundColor(viewMode == ViewMode.LIST ? Color.WHITE : getResources().getColor(R.color.colorBackgroundContentLight));

        // INVISIBLE rather than GONE keeps the container's layout space when the map is shown.
        listContainer.setVisibility(viewMode == ViewMode.LIST ? View.VISIBLE : View.INVISIBLE);
    }

    public static LocationFinderFragment newInstance(int appComponentId) {

        LocationFinderFragment fragment = new LocationFinderFragment();
        Bundle args = new Bundle();
        // The id travels in the fragment arguments, which the framework restores when it recreates
        // the fragment.
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Data is loaded before updateMap runs, and the map reference is stored first because
        // updateMap clears and fills it.
        loadContacts();
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.setOnMarkerClickListener(this);
        updateMap();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The tag is the address index set in updateMap. Returning true consumes the click, so the
        // map's default marker handling does not run.
        int index = (Integer) marker.getTag();
        openDetail(index);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
        // Each resume starts a new download, whose result replaces the stored copy.
        syncContacts();
    }

    /**
     * Downloads the contacts JSON off the main thread. onPostExecute runs on the main thread, so
     * it can update the views directly.
     */
    private class ContactsSyncTask extends AsyncTask<String, Void, String> {

        private final String url;

        public ContactsSyncTask(String url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(String... params) {

            String result = null;

            // Lines are joined without their line breaks. In JSON, line breaks between tokens are
            // only whitespace.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
                // Set to the empty string only once the stream has opened, so a failed connection
                // returns null.
                result = "";
                String line;
                while ((line = in.readLine()) != null) {
                    result += line;
                }
            } catch (Exception e) {
                Log.e("LOCATIONFINDER", "could not sync contacts: " + e.getMessage());
                // a partial download must not be cached
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            // cache result in shared preferences, unless the screen has been left meanwhile
            if (StringUtils.isNotBlank(result) && isAdded()) {
                // isAdded matters here because getActivity is used for the preferences and for
                // loadContacts.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("lvb_preferences_contacts_de", result);
                // commit writes synchronously, so the loadContacts call below already reads the
                // new copy.
                editor.commit();

                // Reparses into locations; once the map is ready, chooser, markers and list show
                // them, the selection kept when the new list still has it.
                loadContacts();
                if (googleMap != null) {
                    // Keeps the current choice if it still exists. For example, index 5 with only
                    // 3 new locations falls back to 0.
                    selectedIndex = selectedIndex < locations.size() ? selectedIndex : 0;
                    updateMap();
                }
            }

        }
    }

}
