/*
 * Runs each widget provider in Robolectric's widget manager and checks what its views show. A
 * place reaches a widget only through the preferences file. storeGpsPlace writes the keys that the
 * activity's listener writes, and the last test lets the activity save a favorite selection and
 * broadcast. Expected times come from SunriseSourceActivityTest.expectedTimes, so each widget must
 * use the same DST and formatting defaults as the main screen.
 */
package info.draroto.android.sunrise.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The same checks over each of the six widget providers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SunriseWidgetTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> widgets() {
        // Each row gives a provider class, its layout, its daily alarm action, and whether its
        // layout has dawn, dusk and day-length views to check; three of the six rows do.
        return Arrays.asList(new Object[][] {
            {SunriseAppWidgetProvider1x1.class, R.layout.widget1x1, SunriseAppWidgetProvider1x1.WIDGET_DAILY_UPDATE, false},
            {SunriseAppWidgetProvider1x4.class, R.layout.widget1x4, SunriseAppWidgetProvider1x4.WIDGET_DAILY_UPDATE, false},
            {SunriseAppWidgetProvider2x2.class, R.layout.widget2x2, SunriseAppWidgetProvider2x2.WIDGET_DAILY_UPDATE, false},
            {SunriseAppWidgetProvider1x4lock.class, R.layout.widget1x4lock, SunriseAppWidgetProvider1x4lock.WIDGET_DAILY_UPDATE, true},
            {SunriseAppWidgetProvider_Full1x1.class, R.layout.widget_full1x1, SunriseAppWidgetProvider_Full1x1.WIDGET_DAILY_UPDATE, true},
            {SunriseAppWidgetProvider_Full1x4.class, R.layout.widget_full1x4, SunriseAppWidgetProvider_Full1x4.WIDGET_DAILY_UPDATE, true},
        });
    }

    private final Class<? extends AppWidgetProvider> provider;
    private final int layout;
    private final String dailyAction;
    private final boolean showsDawnDuskAndDaylight;

    private Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    public SunriseWidgetTest(Class<? extends AppWidgetProvider> provider, int layout, String dailyAction, boolean showsDawnDuskAndDaylight) {
        this.provider = provider;
        this.layout = layout;
        this.dailyAction = dailyAction;
        this.showsDawnDuskAndDaylight = showsDawnDuskAndDaylight;
    }

    /** Stores a GPS fix as the app does. */
    private void storeGpsPlace() {
        // Writes the same keys as the activity's onLocationChanged, with findingCurrentLocation
        // false as after a first fix.
        app.getSharedPreferences("MyPrefsName", Context.MODE_PRIVATE).edit()
            .putFloat(PrefName.latitudeFromGPS, 40.78f)
            .putFloat(PrefName.longitudeFromGPS, -73.97f)
            .putFloat(PrefName.timeZoneFromGPS, -5f)
            .putBoolean("findingCurrentLocation", false)
            .commit();
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private void assertShowsTimes(int widgetId, float latitude, float longitude, float timeZone) {
        String[] times = SunriseSourceActivityTest.expectedTimes(app, latitude, longitude, timeZone);
        assertEquals(times[0], text(widgetId, R.id.widgetRise));
        assertEquals(times[1], text(widgetId, R.id.widgetSet));
        // Layouts without these views are checked on sunrise and sunset only.
        if(showsDawnDuskAndDaylight) {
            assertEquals(times[2], text(widgetId, R.id.widgetDawn));
            assertEquals(times[3], text(widgetId, R.id.widgetDusk));
            assertEquals(times[4], text(widgetId, R.id.widgetDaylight));
        }
    }

    @Test
    public void showsDashesBeforeAnyPlaceAndTheCalculatorsTimesOnceOneIsStored() {
        // This widget is created before any place is stored, so it draws dashes; the second
        // widget, created after storeGpsPlace, draws the times.
        int placedBefore = widgets.createWidget(provider, layout);
        assertEquals("--:--", text(placedBefore, R.id.widgetRise));
        assertEquals("--:--", text(placedBefore, R.id.widgetSet));

        storeGpsPlace();
        assertShowsTimes(widgets.createWidget(provider, layout), 40.78f, -73.97f, -5f);
    }

    @Test
    public void tapOpensTheMainScreenAsThePaidVersion() {
        storeGpsPlace();
        int id = widgets.createWidget(provider, layout);

        widgets.getViewFor(id).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SunriseSourceActivity.class.getName(), started.getComponent().getClassName());
        // The launcher's intent carries "free", as the activity test shows; the widget's intent
        // carries "paid".
        assertEquals("paid", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dailyAlarmRunsFromTheNextMidnightAndItsBroadcastRedraws() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AppWidgetProvider instance = provider.newInstance();

        // onEnabled schedules one repeating RTC alarm for 00:00:01. The wait check confirms it is
        // the next such time, not one already past today.
        instance.onEnabled(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(dailyAction, shadowOf(alarm.operation).getSavedIntent().getAction());
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(0, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, trigger.get(Calendar.MINUTE));
        assertEquals(1, trigger.get(Calendar.SECOND));
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);

        // onDisabled cancels that alarm, leaving none scheduled.
        instance.onDisabled(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The widget is placed before the place is stored, so only the daily broadcast can make it
        // show times.
        int id = widgets.createWidget(provider, layout);
        storeGpsPlace();
        app.sendBroadcast(new Intent(dailyAction));
        ShadowLooper.idleMainLooper();
        assertShowsTimes(id, 40.78f, -73.97f, -5f);
    }

    @Test
    public void aFavoritePickedInTheAppShowsOnThePlacedWidget() {
        app.getSharedPreferences("MyPrefsName", Context.MODE_PRIVATE).edit()
            .putInt(PrefName.numberOfFavoritesStored, 1)
            .putString(PrefName.nameForFavorite_ + 0, "Paris")
            .putFloat(PrefName.latitudeFavorite_ + 0, 48.85f)
            .putFloat(PrefName.longitudeFavorite_ + 0, 2.35f)
            .putFloat(PrefName.timeZoneFavorite_ + 0, 1f)
            .commit();
        int id = widgets.createWidget(provider, layout);
        // A stored favorite with no selection does not give the widget a place, so it still shows
        // dashes.
        assertEquals("--:--", text(id, R.id.widgetRise));

        ActivityController<SunriseSourceActivity> controller = Robolectric.buildActivity(SunriseSourceActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.listViewFavorites);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // onPause saves the selection and broadcasts; idling the looper delivers that broadcast to
        // the provider before the check.
        controller.pause();
        ShadowLooper.idleMainLooper();

        // Zone 1 with EU DST, the same defaults that expectedTimes uses.
        assertShowsTimes(id, 48.85f, 2.35f, 1f);
    }
}
