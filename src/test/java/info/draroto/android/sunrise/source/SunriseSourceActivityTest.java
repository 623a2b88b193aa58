/*
 * Drives SunriseSourceActivity through Robolectric as a user would. GPS fixes go through the
 * shadow location manager, and favorites are added, edited and deleted through the real buttons
 * and the edit dialog. Each check reads the text views. Expected times come from a fresh
 * SunriseTimeCalculator given the same inputs, so these tests check how preferences, favorites and
 * the screen connect, not the astronomy. The static helpers are shared with StartApp and
 * SunriseWidgetTest.
 */
package info.draroto.android.sunrise.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import info.draroto.android.sunrise.free.SunriseFreeActivity;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SunriseSourceActivityTest {

    /**
     * JUnit builds a new instance for each test, so each test starts from a freshly set-up
     * activity that has passed onResume and drawn once.
     */
    private ActivityController<SunriseSourceActivity> controller = Robolectric.buildActivity(SunriseSourceActivity.class).setup();
    private SunriseSourceActivity activity = controller.get();

    /** Sends a GPS fix through the location manager, as the phone would. */
    static void simulateGpsFix(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** Today's sunrise, sunset, dawn, dusk and day length as the calculator gives them, EU DST. */
    static String[] expectedTimes(Context context, float latitude, float longitude, float timeZone) {
        SunriseTimeCalculator calculator = new SunriseTimeCalculator();
        double[] raw = calculator.getRawRiseSetDawnDuskDaylightNoonTimes(latitude, longitude, new GregorianCalendar(), timeZone, 3);
        return calculator.formatRiseSetDawnDuskDaylightNoonTimes(context, raw, false, false, false, true);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Longitude is not compared here; callers that care about it check textViewLongitude
     * themselves.
     */
    private void assertShows(String name, float latitude, float longitude, float timeZone) {
        String[] times = expectedTimes(activity, latitude, longitude, timeZone);
        assertEquals(name, text(R.id.textViewLocationName));
        assertEquals(Float.toString(latitude), text(R.id.textViewLatitude));
        assertEquals(Float.toString(timeZone), text(R.id.textViewTimeZone));
        assertEquals(times[0], text(R.id.textViewSunrise));
        assertEquals(times[1], text(R.id.textViewSunset));
        assertEquals(times[2], text(R.id.textViewDawn));
        assertEquals(times[3], text(R.id.textViewDusk));
        assertEquals(times[4], text(R.id.textViewDaylight));
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.listViewFavorites);
    }

    /**
     * Switching to GPS first makes the add button copy the fix rather than a selected favorite.
     * The new entry carries the current-location name, so the dialog renames it.
     */
    private void addFavorite(String name, double latitude, double longitude) {
        activity.findViewById(R.id.buttonCurrentLocation).performClick();
        simulateGpsFix(activity, latitude, longitude);
        activity.findViewById(R.id.buttonAddFavorite).performClick();
        openEditDialog();
        editDialogField(R.id.editTextFavoriteName).setText(name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the OK button posted before the next step reads the screen.
        ShadowLooper.idleMainLooper();
    }

    private void openEditDialog() {
        activity.findViewById(R.id.buttonEditFavorite).performClick();
        ShadowLooper.idleMainLooper();
    }

    private EditText editDialogField(int id) {
        return (EditText) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void launcherStartsSourceActivityAsFreeVersion() {
        // Only create() is run, so these assertions hold for an intent started during the
        // launcher's onCreate.
        SunriseFreeActivity launcher = Robolectric.buildActivity(SunriseFreeActivity.class).create().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SunriseSourceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("info.draroto.android.sunrise.source", started.getPackage());
        assertEquals("free", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gpsFixShowsThatPlacesTimesAndStoresIt() {
        // Before any fix the manager's default place is shown.
        assertEquals("New York, NY", text(R.id.textViewLocationName));

        simulateGpsFix(activity, 51.5f, -0.12f);

        // Computed the same way as in the listener, so the expected value follows the machine's
        // default zone.
        float timeZone = TimeZone.getDefault().getRawOffset() / 3600000f;
        assertShows(activity.getString(R.string.currentLocation), 51.5f, -0.12f, timeZone);
        // Reading the file by this name checks that the fix lands in the file the widgets test
        // writes to.
        SharedPreferences prefs = activity.getSharedPreferences("MyPrefsName", Context.MODE_PRIVATE);
        assertEquals(51.5f, prefs.getFloat(PrefName.latitudeFromGPS, 0), 0);
        assertEquals(-0.12f, prefs.getFloat(PrefName.longitudeFromGPS, 0), 0);
        assertEquals(timeZone, prefs.getFloat(PrefName.timeZoneFromGPS, 99), 0);
        assertFalse(prefs.getBoolean("findingCurrentLocation", true));
    }

    @Test
    public void addingTheShownPlaceSelectsItAsFavorite() {
        simulateGpsFix(activity, 48.85f, 2.35f);
        activity.findViewById(R.id.buttonAddFavorite).performClick();

        // The one new entry is selected, so add is disabled and edit is enabled. The name stays
        // the current-location text because add copied the shown place.
        assertEquals(1, list().getAdapter().getCount());
        assertFalse(activity.findViewById(R.id.buttonAddFavorite).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonEditFavorite).isEnabled());
        assertEquals(activity.getString(R.string.currentLocation), text(R.id.textViewLocationName));
    }

    @Test
    public void tappingAListRowSwitchesToThatFavorite() {
        addFavorite("Paris", 48.85f, 2.35f);
        addFavorite("Oslo", 59.91f, 10.75f);

        // populateItems makes the list build its rows, so the shadow can click row 0.
        shadowOf(list()).populateItems();
        shadowOf(list()).performItemClick(0);

        assertEquals("Paris", text(R.id.textViewLocationName));
        assertEquals(Float.toString(48.85f), text(R.id.textViewLatitude));

        // A position past the favorites selects none, and the GPS position is shown.
        list().performItemClick(null, 2, 2);
        // The last fix was Oslo's, so these are the coordinates the GPS branch now shows.
        assertEquals(activity.getString(R.string.currentLocation), text(R.id.textViewLocationName));
        assertTrue(activity.findViewById(R.id.buttonAddFavorite).isEnabled());
    }

    @Test
    public void editOkChangesTheScreenAndABlankOrNonNumericFieldKeepsItsValue() {
        addFavorite("Paris", 48.85f, 2.35f);
        openEditDialog();
        assertEquals("Paris", editDialogField(R.id.editTextFavoriteName).getText().toString());

        // The blank longitude keeps 2.35, which is why longitude is checked separately after
        // assertShows; the other three fields take their new values.
        editDialogField(R.id.editTextFavoriteName).setText("Quito");
        editDialogField(R.id.editTextLatitude).setText("-0.18");
        editDialogField(R.id.editTextLongitude).setText("  ");
        editDialogField(R.id.editTextTimeZone).setText("-5");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertShows("Quito", -0.18f, 2.35f, -5f);
        assertEquals(Float.toString(2.35f), text(R.id.textViewLongitude));

        // Text that is no number, half typed, keeps the value as a blank field does.
        openEditDialog();
        editDialogField(R.id.editTextLatitude).setText("-");
        editDialogField(R.id.editTextTimeZone).setText(".");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // A lone minus or a lone dot fails number parsing, so latitude -0.18 and zone -5 stay as
        // they were.
        assertShows("Quito", -0.18f, 2.35f, -5f);
    }

    @Test
    public void deleteMovesTheSelectionAndDeletingTheLastReturnsToGps() {
        addFavorite("Paris", 48.85f, 2.35f);
        addFavorite("Oslo", 59.91f, 10.75f);

        openEditDialog();
        // Oslo, added last, is the selected favorite, so it is the one deleted, and the selection
        // moves to Paris.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteFavorite).performClick();
        assertEquals("Paris", text(R.id.textViewLocationName));
        assertEquals(1, list().getAdapter().getCount());

        openEditDialog();
        // With no favorites left, the screen falls back to GPS and shows the last stored fix,
        // Oslo's latitude 59.91.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteFavorite).performClick();
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(activity.getString(R.string.currentLocation), text(R.id.textViewLocationName));
        assertEquals(Float.toString(59.91f), text(R.id.textViewLatitude));
    }

    @Test
    public void favoritesAndSelectionAreThereAfterRecreation() {
        addFavorite("Paris", 48.85f, 2.35f);
        addFavorite("Oslo", 59.91f, 10.75f);
        // pause writes the favorites and flags that the new activity reads back, so the selection
        // of Oslo survives as well.
        controller.pause().stop().destroy();

        activity = Robolectric.buildActivity(SunriseSourceActivity.class).setup().get();

        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Oslo", text(R.id.textViewLocationName));
        assertFalse(activity.findViewById(R.id.buttonAddFavorite).isEnabled());
    }

    @Test
    public void backToGpsEnablesTheAddButtonAgain() {
        addFavorite("Paris", 48.85f, 2.35f);
        assertFalse(activity.findViewById(R.id.buttonAddFavorite).isEnabled());

        // Clearing the selection disables edit because nothing is selected, and re-enables add for
        // the GPS place.
        activity.findViewById(R.id.buttonCurrentLocation).performClick();

        assertTrue(activity.findViewById(R.id.buttonAddFavorite).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonEditFavorite).isEnabled());
        assertEquals(activity.getString(R.string.currentLocation), text(R.id.textViewLocationName));
    }
}
