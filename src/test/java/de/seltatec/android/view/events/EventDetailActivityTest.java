/*
 * Checks the event detail screen fed by the stub server's events feed. news starts the backend and
 * the main activity. The detail activity is then built from the intent the main activity recorded,
 * either after a tap on a news row or after openEvent, and the looper is idled so posted setup
 * work has run. markers waits for the map through getMapAsync and reads its private markers field
 * by reflection, because GoogleMap has no public getter for its markers.
 */
package de.seltatec.android.view.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import de.seltatec.android.view.MainActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Events of the stub server's events_de.rss, opened from the news tab. Times are UTC, as the feed's. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailActivityTest {

    /**
     * Set by news; open(String) reads it, so a test must call news first or openEvent is called on
     * null.
     */
    private MainActivity main;

    private MainActivity news() throws Exception {
        TestBackend.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.settle();
        return main;
    }

    private EventDetailActivity open(Intent intent) {
        EventDetailActivity event = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        // Idles after setup so work posted while the screen is created, such as filling the views
        // or preparing the map, has finished before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return event;
    }

    private EventDetailActivity open(String eventId) {
        main.openEvent(eventId);
        return open(shadowOf(main).getNextStartedActivity());
    }

    private static String text(EventDetailActivity event, int id) {
        return ((TextView) event.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(EventDetailActivity event) throws Exception {
        // A one-element array lets the lambda hand the map out; the callback runs only once the
        // looper is idled, so map[0] stays null until then.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) event.findViewById(R.id.mapview)).getMapAsync(ready -> map[0] = ready);
        shadowOf(Looper.getMainLooper()).idle();
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<Marker>) markers.get(map[0]);
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void oneDayEventFromNewsTabShowsDatesPlaceTextLinkAndMarker() throws Exception {
        RecyclerView list = news().findViewById(R.id.recyclerview_news);
        // getChildCount covers only laid-out rows, so only those are searched and the one titled
        // Hausmesse Berlin is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.textview_news_grid_title);
            if (title != null && title.getText().toString().equals("Hausmesse Berlin")) {
                list.getChildAt(i).performClick();
            }
        }
        EventDetailActivity event = open(shadowOf(main).getNextStartedActivity());

        assertEquals("Hausmesse Berlin", text(event, R.id.textview_event_title));
        assertEquals("12. September 2030", text(event, R.id.textview_event_date));
        // An event that starts and ends on the same day shows its date once and the time range on
        // the second line.
        assertEquals("9:00 - 17:30 Uhr", text(event, R.id.textview_event_date_time));
        assertEquals("Messehalle 3", text(event, R.id.textview_event_location_title));
        assertEquals("Messedamm 22 14055 Berlin", text(event, R.id.textview_event_location));
        assertEquals("Unsere Neuheiten zum Anfassen.\nMit Vorführungen und Beratung.", text(event, R.id.textview_event_longtext));

        event.findViewById(R.id.button_event_link).performClick();
        // The link button opens the event's URL through a URL_TO_LOAD extra.
        assertEquals("https://www.example.com/termine/hausmesse", shadowOf(event).getNextStartedActivity().getStringExtra("URL_TO_LOAD"));

        List<Marker> markers = markers(event);
        assertEquals(1, markers.size());
        assertEquals(52.5065, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(13.2766, markers.get(0).getPosition().longitude, 1e-9);
        // The marker title joins the location title and the address with a space.
        assertEquals("Messehalle 3 Messedamm 22 14055 Berlin", markers.get(0).getTitle());
    }

    @Test
    public void multiDayOrWithoutPeriodShowsItsDateLinesNoLinkWithoutUrlNoMarkerWithoutPlace() throws Exception {
        news();
        EventDetailActivity event = open("event-de-2");
        // An event spanning several days puts the start date and time on the first line and "bis"
        // with the end on the second.
        assertEquals("07. October 2030, 8:30 Uhr", text(event, R.id.textview_event_date));
        assertEquals("bis 11. October 2030, 16:00 Uhr", text(event, R.id.textview_event_date_time));
        // Without a URL the link button is GONE, and without a place the map gets no marker.
        assertEquals(View.GONE, event.findViewById(R.id.button_event_link).getVisibility());
        assertEquals(0, markers(event).size());

        // no validFrom in the feed (the epoch + 1 ms marker), and validFrom equal to validTo: the publication date
        event = open("event-de-3");
        assertEquals("01. March 2026", text(event, R.id.textview_event_date));
        assertEquals("10:15 Uhr", text(event, R.id.textview_event_date_time));
        event = open("event-de-4");
        assertEquals("01. April 2026", text(event, R.id.textview_event_date));
        assertEquals("11:45 Uhr", text(event, R.id.textview_event_date_time));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void xlargeShowsAWindowOfThreeQuartersWithCloseIcon() throws Exception {
        news();
        EventDetailActivity event = open("event-de-1");
        DisplayMetrics metrics = event.getResources().getDisplayMetrics();
        // The integer division runs before the scaling: a width of 1280 px gives 1280 / 100 * 75 =
        // 12 * 75 = 900, not 960, so the expectation rounds the same way as a window sized like
        // this.
        assertEquals(metrics.widthPixels / 100 * 75, event.getWindow().getAttributes().width);
        assertEquals(metrics.heightPixels / 100 * 75, event.getWindow().getAttributes().height);
        Toolbar toolbar = event.findViewById(R.id.toolbar);
        // In the window the toolbar shows a close icon in place of the back arrow.
        assertEquals(R.drawable.icon_close, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
    }
}
