/*
 * Drives the 1x4 home-screen widget, which asks SunriseTimeCalculator for rise, set, dawn, dusk,
 * daylight and noon values but displays only the first two formatted strings. onEnabled schedules
 * a repeating broadcast one second after local midnight, and onDisabled cancels it through an
 * equal PendingIntent. The daily broadcast, SHOW_TODAYS_VALUES and onUpdate all lead to
 * updateWidgetDisplay. That method reloads every setting from the "MyPrefsName" preferences,
 * chooses a location source, applies the DST and UTC overrides, formats the times and attaches a
 * tap action that opens SunriseSourceActivity.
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

public class SunriseAppWidgetProvider1x4 extends AppWidgetProvider {
    /**
     * Shared with the 1x1 provider; receiving it refreshes every placed instance of this class.
     */
    public static String SHOW_TODAYS_VALUES = "info.draroto.android.sunrise.widgets.showtodaysvalues";
    /**
     * A distinct action per provider keeps this alarm's PendingIntent separate from the 1x1 one,
     * so enabling or disabling one size does not affect the other.
     */
    public static String WIDGET_DAILY_UPDATE = "info.draroto.android.sunrise.widgets.dailyupdate_1x4";
    public static final String pref = "MyPrefsName";
    private SunriseTimeCalculator sunriseTimeCalculator = new SunriseTimeCalculator();
    private GregorianCalendar calendar;
    /**
     * These flags are reloaded from preferences before getDstType is called, so their initial
     * values never decide the DST type.
     */
    private Boolean useNoDST = false;
    private Boolean useUSDST = true;
    private Boolean useEUDST = false;
    private Boolean useAlwaysDST = false;
    private Boolean twelveHourDisplay = false;
    /**
     * Passed as the formatter's last argument; it is true when the key is absent.
     */
    private Boolean showTotalDaylightNotSolarNoon = true;
    private Boolean findingCurrentLocation = true;
    private Boolean displayUTC = false;
    private int selectedCityIndex = -1;
    /**
     * -999 is the "not stored" marker for coordinates and is also the default used when reading
     * them back.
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
     * Compared against the four locationType constants below; if nothing is stored it is 0, which
     * selects GPS.
     */
    private int locationTypeChosen = 0;

    /**
     * The favorite coordinates are refreshed only when this index is 0 or more; otherwise they
     * keep earlier values.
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
        // Seconds elapsed since local midnight; for example, 06:00:00 gives 21600.
        int currentTimeInSeconds = calendar.get(GregorianCalendar.HOUR_OF_DAY)*60*60
                + calendar.get(GregorianCalendar.MINUTE)*60
                + calendar.get(GregorianCalendar.SECOND);

        int secondsUntilTomorrowEdge = 1;    // One second past midnight.

        // For 06:00:00 this is 1 - 21600 = -21599, and adding 86400 gives 64801 s, which lands at
        // 00:00:01 the next day. At 00:00:00 the result is 1 s, and at 00:00:01 it is 0, so the
        // alarm is due immediately.
        int secondsUntilTomorrowEdgeFromNow = secondsUntilTomorrowEdge - currentTimeInSeconds;
        if(secondsUntilTomorrowEdgeFromNow < 0)
            secondsUntilTomorrowEdgeFromNow += 60*60*24;
        // Widening to long before multiplying keeps the millisecond product in 64-bit arithmetic.
        long millisecondsUntilTomorrowEdgeFromNow = (long)secondsUntilTomorrowEdgeFromNow*1000;

		// The first trigger is an absolute wall-clock time under RTC, and later triggers follow it
		// every INTERVAL_DAY without waking the device.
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
        // An equal PendingIntent (same action, request code 0) is rebuilt so that cancel matches
        // the alarm registered in onEnabled.
        am.cancel(createClockTickIntent(context));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is rendered from the same reloaded preferences, so all instances show the same
        // values.
        for (int i = 0; i < appWidgetIds.length; i++) {
			updateWidgetDisplay(context, appWidgetManager, appWidgetIds[i]);
        }
	}

	private PendingIntent createClockTickIntent(Context context) {
		Intent intent = new Intent(WIDGET_DAILY_UPDATE);
		// FLAG_UPDATE_CURRENT with request code 0 reuses any existing PendingIntent for this
		// action instead of creating a duplicate.
		return PendingIntent.getBroadcast(context, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT);
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts and calls onUpdate, onEnabled or
        // onDisabled before the custom actions below are checked.
        super.onReceive(context, intent);

        if(SHOW_TODAYS_VALUES.equals(intent.getAction())) {
            // No widget ids come with these actions, so all instances of this provider class are
            // fetched from AppWidgetManager.
            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int appWidgetId: appWidgetIds) {
                this.updateWidgetDisplay(context, appWidgetManager, appWidgetId);
            }

        } else if(WIDGET_DAILY_UPDATE.equals(intent.getAction())) {
            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int appWidgetId: appWidgetIds) {
                this.updateWidgetDisplay(context, appWidgetManager, appWidgetId);
            }
        }
    }

    private void updateWidgetDisplay(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget1x4);

        // Has to run before the checks below, since every field they read is replaced by this
        // call.
        loadPreferencesFromWidget(context);

        // Placeholders appear in two cases: GPS is chosen and findingCurrentLocation is true, or
        // the stored city index is -1 and the GPS latitude is still -999. Only the rise and set
        // views are set, and no tap action is attached.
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

            // A stored type outside 0 to 3 matches no branch, leaving latitude, longitude and zone
            // at 0.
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

            // A new calendar at the current instant ensures that the midnight broadcast computes
            // the new day.
            calendar = new GregorianCalendar();

            // In UTC mode both the zone and the DST type are forced to 0, ignoring the location's
            // zone.
            if(displayUTC == true) {
                timeZoneToUse = 0;
                dstToUse = 0;
            }

            double[] riseAndSetAndDawnAndDuskAndDaylightAndNoonTimes = sunriseTimeCalculator.getRawRiseSetDawnDuskDaylightNoonTimes(
                    latitudeToLoad,
                    longitudeToLoad,
                    calendar,
                    timeZoneToUse,
                    dstToUse
            );

            // The formatter takes showTotalDaylightNotSolarNoon as its last argument, but only
            // elements 0 and 1 of the result reach the views here.
            String[] displayRiseAndSetAndDawnAndDuskAndDaylightAndNoonTimes = sunriseTimeCalculator.formatRiseSetDawnDuskDaylightNoonTimes(
                    context,
                    riseAndSetAndDawnAndDuskAndDaylightAndNoonTimes,
                    twelveHourDisplay,
                    false,
                    false,
                    showTotalDaylightNotSolarNoon
            );

            views.setTextViewText(R.id.widgetRise, displayRiseAndSetAndDawnAndDuskAndDaylightAndNoonTimes[0]);
            views.setTextViewText(R.id.widgetSet, displayRiseAndSetAndDawnAndDuskAndDaylightAndNoonTimes[1]);

            Intent launchMainAppIntent = new Intent(context, SunriseSourceActivity.class);
            // Starting an activity from outside an activity context requires
            // FLAG_ACTIVITY_NEW_TASK.
            launchMainAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchMainAppIntent.putExtra(Intent.EXTRA_TEXT, "paid");
            launchMainAppIntent.setPackage("info.draroto.android.sunrise.source");
            // Request code 0 and an equal intent give every instance the same PendingIntent, so
            // every tap opens the activity with the same extras.
            PendingIntent pendingLaunchSunriseSolarNoonIntent = PendingIntent.getActivity(context, 0, launchMainAppIntent, 0);
            views.setOnClickPendingIntent(R.id.widget1x4layout, pendingLaunchSunriseSolarNoonIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private void loadPreferencesFromWidget(Context context) {
        // Each read supplies a default for a missing key. Float coordinates are widened to the
        // double fields.
        SharedPreferences appPreferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        displayUTC = appPreferences.getBoolean("displayUTC", false);
        showTotalDaylightNotSolarNoon = appPreferences.getBoolean("showTotalDaylightNotSolarNoon", true);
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
        // Favorite keys end with the index, for example latitudeFavorite_0 for index 0. The zone
        // default here is -999 rather than 0.
        if(selectedFavoriteIndex > -1) {
            latitudeFromFavorite = appPreferences.getFloat(("latitudeFavorite_" + selectedFavoriteIndex), -999);
            longitudeFromFavorite = appPreferences.getFloat(("longitudeFavorite_" + selectedFavoriteIndex), -999);
            timeZoneFromFavorite = appPreferences.getFloat(("timeZoneFavorite_" + selectedFavoriteIndex), -999);
        }
    }

    private int getDstType() {
        // Precedence is none, then always, then US, then EU, giving 0, 1, 2 or 3, and 0 when all
        // are false. Under the load defaults, with nothing stored, only useEUDST is true, giving
        // 3.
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
