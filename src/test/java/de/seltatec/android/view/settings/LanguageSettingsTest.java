/*
 * Drives the language dialog opened from the main screen's first menu item and checks what saving
 * does. The chosen code goes into the app's configuration and preferences, and an
 * ApplicationLanguageChangedEvent is posted. On a real change the stored news articles are cleared
 * and the English channel is fetched. The test instance registers on the default EventBus before
 * each test and unregisters after it, collecting events in a list, so each test sees only the
 * events its own clicks posted.
 */
package de.seltatec.android.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import de.greenrobot.event.EventBus;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.events.ApplicationLanguageChangedEvent;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.view.MainActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen's settings entry: the language dialog, DE and EN in settings.json, DE shipped. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSettingsTest {

    /**
     * Filled only by onEvent while this instance is registered.
     */
    private final List<ApplicationLanguageChangedEvent> events = new ArrayList<>();
    private MainActivity activity;
    private SeltatecAndroidApplication application;

    /**
     * This EventBus finds subscriber methods by the public onEvent name and the parameter type,
     * and register throws for a class that has none.
     */
    public void onEvent(ApplicationLanguageChangedEvent event) {
        events.add(event);
    }

    @Before
    public void start() throws Exception {
        TestBackend.start();
        EventBus.getDefault().register(this);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        application = (SeltatecAndroidApplication) activity.getApplication();
        // Settling lets the start-up sync store the German news articles that the tests count.
        TestBackend.settle();
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    private LanguageSettingsDialogFragment openDialog() {
        // Menu item 0 is the settings entry; idling commits the dialog fragment so it can be found
        // by tag.
        shadowOf(activity).clickMenuItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return (LanguageSettingsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogLanguage");
    }

    @Test
    public void switchingDeToEnChangesTheLanguageAndTheNewsFollow() throws Exception {
        LanguageSettingsDialogFragment dialog = openDialog();
        ListView list = dialog.getView().findViewById(R.id.listview_language);
        assertEquals(2, list.getCount());
        assertEquals("Deutsch", list.getItemAtPosition(0));
        assertEquals("Englisch", list.getItemAtPosition(1));
        // German is checked first because DE is the shipped language.
        assertEquals(0, list.getCheckedItemPosition());

        shadowOf(list).performItemClick(1);
        // With row 1 checked, the action button saves; idling runs the dismissal and delivers the
        // event.
        dialog.getView().findViewById(R.id.button_dialog_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialogLanguage"));
        assertEquals("EN", application.configuration.optString("Language", null));
        assertEquals("EN", application.preferences.getString("Language", null));
        assertEquals(1, events.size());
        assertTrue(events.get(0).isChanged());
        // getSettings hands over the application's own configuration object, which assertSame
        // checks.
        assertSame(application.configuration, events.get(0).getSettings());
        // The switch empties the stored articles at once; the English channel appears only after
        // settling.
        assertEquals(0, storedArticles());

        // The news tab rebuilds for the English feeds.
        TestBackend.settle();
        try (Realm realm = Realm.getDefaultInstance()) {
            assertNotNull(realm.where(NewsChannel.class).equalTo("id", "news_en").findFirst());
        }
    }

    @Test
    public void closingTheDialogOrSavingTheSameLanguageChangesNothing() {
        long articles = storedArticles();
        // German articles must exist here, or the unchanged count at the end would prove nothing.
        assertTrue(articles > 0);
        // Closing the dialog posts no event.
        openDialog().getView().findViewById(R.id.button_dialog_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());

        // Saving the unchanged language still posts one event, but it is flagged as unchanged and
        // the articles stay.
        openDialog().getView().findViewById(R.id.button_dialog_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertFalse(events.get(0).isChanged());
        assertEquals("DE", application.configuration.optString("Language", null));
        assertEquals(articles, storedArticles());
    }

    @Test
    public void theDialogKeepsItsLanguagesWhenTheScreenIsRecreated() throws Exception {
        // A separate controller is built because recreate needs the controller, which start does
        // not keep.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestBackend.settle();
        openDialog();
        // recreate destroys and rebuilds the activity; the fragment manager restores the dialog,
        // whose list must still show both languages.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        LanguageSettingsDialogFragment dialog = (LanguageSettingsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogLanguage");
        assertEquals(2, ((ListView) dialog.getView().findViewById(R.id.listview_language)).getCount());
    }

    /**
     * Opens and closes its own Realm instance, so the count works in any test and leaves no
     * instance open.
     */
    private static long storedArticles() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(NewsArticle.class).findAll().size();
        }
    }
}
