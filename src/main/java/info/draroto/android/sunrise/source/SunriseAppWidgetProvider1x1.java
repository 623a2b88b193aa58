/*
 * Drives the 1x1 home-screen widget that shows one day's rise and set times. onEnabled schedules a
 * repeating daily broadcast one second after local midnight, and onDisabled cancels it by
 * rebuilding an equal PendingIntent. That broadcast, the SHOW_TODAYS_VALUES broadcast and the
 * system's onUpdate all end in updateAppWidget. Each refresh first re-reads every setting from the
 * "MyPrefsName" preferences into the instance fields, then picks the coordinates and time zone of
 * the chosen location source, applies the DST and UTC choices, and asks SunriseTimeCalculator for
 * raw times, which it formats into the layout. The fields therefore act only as a per-refresh copy
 * of the preferences.
 */
package info.draroto.android.sunrise.source;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.GregorianCalendar;

public class SunriseAppWidgetProvider1x1 extends AppWidgetProvider {
    /**
     * The same action string appears in the 1x4 provider, and receiving it refreshes every placed
     * instance of this class.
     */
    public static String SHOW_TODAYS_VALUES = "info.draroto.android.sunrise.widgets.showtodaysvalues";
    /**
     * Differs from the 1x4 provider's action, so each provider's daily alarm has its own
     * PendingIntent and cancelling one leaves the other scheduled.
     */
    public static String WIDGET_DAILY_UPDATE = "info.draroto.android.sunrise.widgets.dailyupdate_1x1";
    /**
     * Name of the SharedPreferences file that every widget setting is read from.
     */
    public static final String pref = "MyPrefsName";
    private SunriseTimeCalculator sunriseTimeCalculator = new SunriseTimeCalculator();
    private GregorianCalendar calendar;
    /**
     * loadPreferencesFromWidget overwrites these before getDstType runs in updateAppWidget, so
     * these initial values never decide the DST type.
     */
    private Boolean useNoDST = false;
    private Boolean useUSDST = true;
    private Boolean useEUDST = false;
    private Boolean useAlwaysDST = false;
    private Boolean twelveHourDisplay = false;
    private Boolean findingCurrentLocation = true;
    private Boolean displayUTC = false;

    private int selectedCityIndex = -1;
    /**
     * -999 marks a coordinate that has not been stored, and the preference reads fall back to the
     * same value when a key is missing.
     */
    private double latitudeFromGPS = -999;
    private double longitudeFromGPS = -999;
    private float timeZoneFromGPS;
    private double latitudeFromList = -999;
    private double longitudeFromList = -999;
    private float timeZoneFromList;
    private double latitudeFromMap = -999;
    private double longitudeFromMap = -999;
    private float timeZoneFromMap = 0;
    /**
     * Holds one of the four locationType constants below as read from preferences; when nothing is
     * stored it is 0, the GPS source.
     */
    private int locationTypeChosen = 0;

    /**
     * The favorite fields are re-read only when this index is 0 or more; otherwise they keep
     * whatever they held before.
     */
    private int selectedFavoriteIndex = -1;
    private double latitudeFromFavorite = -999;
    private double longitudeFromFavorite = -999;
    private float timeZoneFromFavorite;

    private final int locationTypeGPS = 0;
    private final int locationTypeMap = 1;
    private final int locationTypeCityList = 2;
    private final int locationTypeFavorites = 3;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        calendar = new GregorianCalendar();
        // Seconds since local midnight; for example, 22:30:00 gives 81000.
        int currentTimeInSeconds = calendar.get(GregorianCalendar.HOUR_OF_DAY)*60*60
                + calendar.get(GregorianCalendar.MINUTE)*60
                + calendar.get(GregorianCalendar.SECOND);

        int secondsUntilTomorrowEdge = 1;    // One second past midnight.

        // At 22:30:00 this is 1 - 81000 = -80999, which is negative, so one day of 86400 s is
        // added, giving 5401 s and landing at 00:00:01. At exactly 00:00:01 the result is 0, and
        // the first alarm is due at once.
        int secondsUntilTomorrowEdgeFromNow = secondsUntilTomorrowEdge - currentTimeInSeconds;
        if(secondsUntilTomorrowEdgeFromNow < 0)
            secondsUntilTomorrowEdgeFromNow += 60*60*24;
        // The cast comes before the multiplication, so the milliseconds are computed in 64-bit
        // arithmetic.
        long millisecondsUntilTomorrowEdgeFromNow = (long)secondsUntilTomorrowEdgeFromNow*1000;

		// RTC counts wall-clock time and does not wake the device. Repeats then follow every
		// INTERVAL_DAY from that first instant instead of recomputing midnight each day.
		am.setRepeating(
		        AlarmManager.RTC,
                System.currentTimeMillis() + millisecondsUntilTomorrowEdgeFromNow,
                AlarmManager.INTERVAL_DAY,
                createClockTickIntent(context));
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels by building an equal PendingIntent (same action, request code 0), so it matches
        // the alarm set in onEnabled.
        am.cancel(createClockTickIntent(context));
	}

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every id gets the same content, because updateAppWidget reloads the same preferences for
        // each one.
        for (int i = 0; i < appWidgetIds.length; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

	private PendingIntent createClockTickIntent(Context context) {
		Intent intent = new Intent(WIDGET_DAILY_UPDATE);
		// With request code 0 and FLAG_UPDATE_CURRENT, the call returns the existing PendingIntent
		// for this action when one exists rather than making a second one.
		return PendingIntent.getBroadcast(context, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT);
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets AppWidgetProvider route the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled before the custom actions are checked.
        super.onReceive(context, intent);

        if(SHOW_TODAYS_VALUES.equals(intent.getAction())) {
            // These broadcasts carry no widget ids, so the ids of all placed instances of this
            // provider class are looked up here.
            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int appWidgetId: appWidgetIds) {
                this.updateAppWidget(context, appWidgetManager, appWidgetId);
            }

        } else if(WIDGET_DAILY_UPDATE.equals(intent.getAction())) {
            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int appWidgetId: appWidgetIds) {
                this.updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget1x1);

        // Must run first, because every field tested or read below is refreshed by this call.
        loadPreferencesFromWidget(context);

        // Shows placeholders in two cases: GPS is the chosen source and findingCurrentLocation is
        // true, or the stored city index is -1 and no GPS latitude is stored. This path returns
        // without attaching the tap action.
        if((findingCurrentLocation == true && this.locationTypeChosen == locationTypeGPS) || (this.selectedCityIndex == -1 && this.latitudeFromGPS == -999)) {

            views.setTextViewText(R.id.widgetRise, "--:--");
            views.setTextViewText(R.id.widgetSet, "--:--");
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;

        } else {
            int dstToUse = getDstType();

            double latitudeToLoad = 0;
            double longitudeToLoad = 0;
            double timeZoneToUse = 0;
            // Only the stored values 0 to 3 select a source; any other value leaves latitude,
            // longitude and zone at 0.
            if(this.locationTypeChosen == locationTypeGPS) {
                latitudeToLoad = this.latitudeFromGPS;
                longitudeToLoad = this.longitudeFromGPS;
                timeZoneToUse = this.timeZoneFromGPS;
            } else if(this.locationTypeChosen == locationTypeMap) {
                latitudeToLoad = this.latitudeFromMap;
                longitudeToLoad = this.longitudeFromMap;
                timeZoneToUse = this.timeZoneFromMap;
            } else if(this.locationTypeChosen == locationTypeCityList) {
                latitudeToLoad = this.latitudeFromList;
                longitudeToLoad = this.longitudeFromList;
                timeZoneToUse = this.timeZoneFromList;
            } else if(this.locationTypeChosen == locationTypeFavorites) {
                latitudeToLoad = this.latitudeFromFavorite;
                longitudeToLoad = this.longitudeFromFavorite;
                timeZoneToUse = this.timeZoneFromFavorite;
            }

            // A fresh calendar at the current moment, so a refresh after midnight computes the new
            // day's times.
            calendar = new GregorianCalendar();

            // The UTC display replaces both the location's zone and the DST choice with 0.
            if(displayUTC == true) {
                timeZoneToUse = 0;
                dstToUse = 0;
            }

            double[] riseAndSetTimes = sunriseTimeCalculator.getRawRiseSetTimes(
                    latitudeToLoad,
                    longitudeToLoad,
                    calendar,
                    timeZoneToUse,
                    dstToUse
            );

            // Index 0 of the formatted result goes to the rise view and index 1 to the set view.
            String[] displayRiseAndSetTimes = sunriseTimeCalculator.formatRiseSetTimes(
                    context,
                    riseAndSetTimes,
                    twelveHourDisplay,
                    false,
                    false
            );

            views.setTextViewText(R.id.widgetRise, displayRiseAndSetTimes[0]);
            views.setTextViewText(R.id.widgetSet, displayRiseAndSetTimes[1]);

            Intent launchSunriseSolarNoonIntent = new Intent(context, SunriseSourceActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is set because the activity is started from outside any
            // activity.
            launchSunriseSolarNoonIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchSunriseSolarNoonIntent.putExtra(Intent.EXTRA_TEXT, "paid");
            launchSunriseSolarNoonIntent.setPackage("info.draroto.android.sunrise.source");
            // Request code 0 with the same intent gives every instance an equal PendingIntent, so
            // tapping any of them opens the activity with the same extras.
            PendingIntent pendingLaunchSunriseSolarNoonIntent = PendingIntent.getActivity(context, 0, launchSunriseSolarNoonIntent, 0);
            views.setOnClickPendingIntent(R.id.widget1x1layout, pendingLaunchSunriseSolarNoonIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private void loadPreferencesFromWidget(Context context) {
        // Each read has a default, which applies when the key is missing. Coordinates are stored
        // as floats and widened to double here.
        SharedPreferences appPreferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        displayUTC = appPreferences.getBoolean("displayUTC", false);
        useNoDST = appPreferences.getBoolean("useNoDST", false);
        useUSDST = appPreferences.getBoolean("useUSDST", false);
        useEUDST = appPreferences.getBoolean("useEUDST", true);
        useAlwaysDST = appPreferences.getBoolean("useAlwaysDST", false);

        selectedCityIndex = appPreferences.getInt("selectedCityIndex", -999);
        latitudeFromGPS = appPreferences.getFloat("latitudeFromGPS", -999);
        longitudeFromGPS = appPreferences.getFloat("longitudeFromGPS", -999);
        timeZoneFromGPS = appPreferences.getFloat("timeZoneFromGPS", 0);

        latitudeFromList = appPreferences.getFloat("latitudeFromList", -999);
        longitudeFromList = appPreferences.getFloat("longitudeFromList", -999);
        timeZoneFromList = appPreferences.getFloat("timeZoneFromList", 0);

        twelveHourDisplay = appPreferences.getBoolean("twelveHourDisplay", false);
        findingCurrentLocation = appPreferences.getBoolean("findingCurrentLocation", true);
        locationTypeChosen = appPreferences.getInt("locationTypeChosen", 0);

        latitudeFromMap = appPreferences.getFloat("latitudeFromMap", -999);
        longitudeFromMap = appPreferences.getFloat("longitudeFromMap", -999);
        timeZoneFromMap = appPreferences.getFloat("timeZoneFromMap", 0);

        selectedFavoriteIndex = appPreferences.getInt("selectedFavoriteIndex", -1);
        // Favorite keys end with the index, so index 2 reads latitudeFavorite_2. The favorite zone
        // defaults to -999, not 0.
        if(selectedFavoriteIndex > -1) {
            latitudeFromFavorite = appPreferences.getFloat(("latitudeFavorite_" + selectedFavoriteIndex), -999);
            longitudeFromFavorite = appPreferences.getFloat(("longitudeFavorite_" + selectedFavoriteIndex), -999);
            timeZoneFromFavorite = appPreferences.getFloat(("timeZoneFavorite_" + selectedFavoriteIndex), -999);
        }
    }

    private int getDstType() {
        // The first true flag wins, in the order none, always, US, EU, giving 0, 1, 2 or 3; if all
        // are false the result is 0. With nothing stored, the loaded defaults leave only useEUDST
        // true, so the result is 3.
        int dstToUse = 0;
        if(useNoDST)
            dstToUse = 0;
        else if(useAlwaysDST)
            dstToUse = 1;
        else if(useUSDST)
            dstToUse = 2;
        else if(useEUDST)
            dstToUse = 3;

        return dstToUse;
    }
}
