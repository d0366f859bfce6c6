/*
 * Shows one event, looked up in realm by the "eventId" intent extra, as a detail screen with cover
 * image, title, date and time lines, location, HTML long text, a link button and a map marker.
 * When the device_size string is XLARGE, the window is sized to 75% of the display with a white
 * toolbar and close icon, and it fades out on finish. Otherwise AppTheme is applied. onCreate
 * fills all views and starts loading the map asynchronously; onMapReady later reads the article
 * and the location texts that onCreate set.
 */
package de.seltatec.android.view.events;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.seltatec.android.core.utils.UIUtils;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.view.BasicActivity;

import eu.toa.toaeurope.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.androidquery.AQuery;

import org.apache.commons.lang3.StringUtils;

public class EventDetailActivity extends BasicActivity implements OnMapReadyCallback {

    /**
     * The formatters are shared by all instances and use the default locale, so month names follow
     * the device language.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");
    private String eventId;
    private TextView locationView;
    private TextView locationTitleView;
    /**
     * Set in onCreate and read again in onPause and the xlarge branch.
     */
    private boolean isXlargeScreen=false;
    private NewsArticle article;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        isXlargeScreen = getResources().getString(R.string.device_size).equals("XLARGE");

        // setTheme has to run before super.onCreate and setContentView to take effect.
        if(!isXlargeScreen){
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("");

        if (isXlargeScreen) {


            DisplayMetrics metrics = UIUtils.getDisplayMetrics(getBaseContext());
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // set dialog size, 75% of screen
            getWindow().setLayout((width / 100) * 75, (height / 100) * 75);
            int actionBarColor = Color.WHITE;

            toolbar.setBackgroundColor(actionBarColor);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_close);
            getSupportActionBar().setElevation(0);
    }

        eventId = getIntent().getStringExtra("eventId");

        // The article found here supplies every view below and the map marker.
        article = realm.where(NewsArticle.class)
                .equalTo("id", eventId).findFirst();

        ImageView imageCover = (ImageView) findViewById(R.id.image_cover);
        TextView eventTitle = (TextView) findViewById(R.id.textview_event_title);
        TextView eventDate = (TextView) findViewById(R.id.textview_event_date);
        locationTitleView = (TextView) findViewById(R.id.textview_event_location_title);
        locationView = (TextView) findViewById(R.id.textview_event_location);
        TextView eventDateTime = (TextView) findViewById(R.id.textview_event_date_time);
        View viewLongtextSeparator = findViewById(R.id.view_event_separator);
        TextView eventLongtext = (TextView) findViewById(R.id.textview_event_longtext);
        TextView eventLongtextInfo = (TextView) findViewById(R.id.textview_event_info);
        Button eventLink = (Button) findViewById(R.id.button_event_link);

        eventLink.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        eventLink.setText("Weitere Informationen");

        String coverImage = article.getImageUrlBig();
        if(StringUtils.isBlank(coverImage)){
            imageCover.setVisibility(View.GONE);
        }else{
            imageCover.setVisibility(View.VISIBLE);
            AQuery mImageLoader = new AQuery(imageCover);
            Bitmap image = mImageLoader.getCachedImage(coverImage);
            // When getCachedImage yields no bitmap, the blank drawable is decoded and passed on to image instead.
            if (image == null) {
                image =BitmapFactory.decodeResource(getResources(), R.drawable.blank);
            }
            // The image is loaded with memory and file caching, the blank drawable as fallback,
            // and the bitmap above as the preset.
            mImageLoader.id(imageCover).image(coverImage, true,true, 0, R.drawable.blank,
                    image, 0, Float.MAX_VALUE);

        }

        eventTitle.setText(article.getTitle());

        // A null start, or a start equal to one millisecond after the epoch, is treated as having
        // no validity range, so the publication date is shown.
        if (article.getValidFrom()==null || article.getValidFrom().compareTo(new Date(Long.parseLong("1"))) == 0) {

            // only set the publication date
            eventDate.setText(dateFormat.format(article.getPublicationDate()));
            eventDateTime.setText(timeFormat.format(article.getPublicationDate()) + " Uhr");

        } else {

            // A range whose end equals its start also falls back to the publication date.
            if (article.getValidTo().compareTo(article.getValidFrom()) != 0) {

                String dateFrom = dateFormat.format(article.getValidFrom());
                String timeFrom = timeFormat.format(article.getValidFrom());
                String dateTo = dateFormat.format(article.getValidTo());
                String timeTo = timeFormat.format(article.getValidTo());
                // only set the valid date

                if (dateFrom.equals(dateTo)) {

                    eventDate.setText(dateFrom);
                    eventDateTime.setText(timeFrom + " - " + timeTo + " Uhr");
                } else {

                    eventDate.setText(dateFrom + ", " + timeFrom + " Uhr");
                    eventDateTime.setText("bis " + dateTo + ", " + timeTo + " Uhr");
                }


            } else {
                // only set the publication date
                eventDate.setText(dateFormat.format(article.getPublicationDate()));
                eventDateTime.setText(timeFormat.format(article.getPublicationDate()) + " Uhr");

            }
        }

        locationTitleView.setText(StringUtils.isNotBlank(article.getLocationName()) ? article.getLocationName() : "");
        locationView.setText(StringUtils.isNotBlank(article.getLocationStreet()) ? article.getLocationStreet() : "");
        // Zip and city are appended only when both are non-blank. With a blank street, the text
        // starts with a space, for example " 12345 City".
        if(StringUtils.isNoneBlank(article.getLocationZip(),article.getLocationCity())){
            locationView.setText(locationView.getText()+" "+article.getLocationZip() + " "+ article.getLocationCity());
        }

        if (StringUtils.isNotBlank(article.getLongtext())) {
            // Newlines become <br> because HTML rendering collapses plain line breaks.
            eventLongtext.setText(Html.fromHtml( 	article.getLongtext().replaceAll("\n", "<br>") ));
        } else {
            // With no long text, its separator and info label are hidden too.
            viewLongtextSeparator.setVisibility(View.GONE);
            eventLongtextInfo.setVisibility(View.GONE);
            eventLongtext.setVisibility(View.GONE);
        }

        // The button stays hidden unless the article has an external URL, which the click handler
        // opens through application.
        if(StringUtils.isBlank(article.getExternalUrl())){
            eventLink.setVisibility(View.GONE);

        }else{
            eventLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    application.openUrl(EventDetailActivity.this,article.getExternalUrl());
                }
            });
        }

        MapView mapView = (MapView) findViewById(R.id.mapview);
        // The MapView must receive the saved state in onCreate; getMapAsync later calls onMapReady
        // on this activity.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home or up button closes the screen, which on xlarge screens is the close icon.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();


        // The transition is set while finishing, so it applies to this activity's exit.
        if (isFinishing()&& isXlargeScreen) { // fade out only on xlarge screens
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is tracked on every resume, not only the first.
        application.tracker.trackScreen("Newsdetailseite",null);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map is only positioned when both coordinates are non-blank; a non-numeric value
        // makes Double.parseDouble throw NumberFormatException.
        if(article!=null && StringUtils.isNoneBlank(article.getLocationLatitude(),article.getLocationLongitude())){

            LatLng latLng = new LatLng(Double.parseDouble(article.getLocationLatitude()), Double.parseDouble(article.getLocationLongitude()));

            // Zoom is applied first and the camera is then centred on the point. The marker title
            // joins the location texts set in onCreate, and its info window opens at once.
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(14));
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

            MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(locationTitleView.getText() + " "+ locationView.getText());

            googleMap.addMarker(markerOptions).showInfoWindow();


        }
    }
}
