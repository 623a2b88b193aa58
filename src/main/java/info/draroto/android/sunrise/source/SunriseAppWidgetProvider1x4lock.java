/*
 * Drives a home-screen widget that shows today's sunrise and sunset for a location read from the
 * app's shared preferences, plus dawn, dusk and a daylight-or-noon value. When the first instance
 * is enabled, a repeating alarm is set to broadcast this provider's daily-update action just after
 * each midnight, and that alarm is cancelled when the provider is disabled. System updates, the
 * daily action and the show-today action all lead to updateWidgetDisplay. It reloads every setting
 * into fields, picks coordinates by location type, gets raw and then formatted times from
 * SunriseTimeCalculator, and pushes a RemoteViews whose tap opens SunriseSourceActivity.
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

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SunriseAppWidgetProvider1x4lock extends AppWidgetProvider {

	public static String SHOW_TODAYS_VALUES = "info.draroto.android.sunrise.widgets.showtodaysvalues";
	/**
	 * The suffix keeps this action different from the 2x2 provider's daily action, so each
	 * provider gets its own alarm PendingIntent and cancelling one leaves the other running.
	 */
	public static String WIDGET_DAILY_UPDATE = "info.draroto.android.sunrise.widgets.dailyupdate_1x4lock";

	public static final String pref = "MyPrefsName";
	private SunriseTimeCalculator sunriseTimeCalculator = new SunriseTimeCalculator();
	private GregorianCalendar calendar;
	/**
	 * These initial values only last until the first loadPreferencesFromWidget call, which
	 * overwrites them with its own defaults. Those defaults can differ: with no stored DST keys,
	 * EU rather than US daylight saving ends up selected.
	 */
	private Boolean useNoDST = false;
	private Boolean useUSDST = true;
	private Boolean useEUDST = false;
	private Boolean useAlwaysDST = false;
	private Boolean twelveHourDisplay = false;
	private Boolean showTotalDaylightNotSolarNoon = true;
	private Boolean findingCurrentLocation = true;
	private Boolean displayUTC = false;
	/**
	 * A missing preference key loads as -999, while the placeholder test in updateWidgetDisplay
	 * compares against -1.
	 */
	private int selectedCityIndex = -1;
	/**
	 * -999 marks a coordinate that was never stored, because real latitudes and longitudes stay
	 * within ±180.
	 */
	private double latitudeFromGPS = -999;
	private double longitudeFromGPS = -999;
	private double latitudeFromList = -999;
	private double longitudeFromList = -999;
	private double latitudeFromMap = -999;
	private double longitudeFromMap = -999;
	private float timeZoneFromMap = 0;
	private float timeZoneFromList;
	private float timeZoneFromGPS;
	private int locationTypeChosen = 0;
	private int selectedFavoriteIndex = -1;
	private double latitudeFromFavorite = -999;
	private double longitudeFromFavorite = -999;
	private float timeZoneFromFavorite;
	/**
	 * Possible values of locationTypeChosen. Any other stored value leaves latitude, longitude and
	 * time zone at 0 in updateWidgetDisplay.
	 */
	private final int locationTypeGPS = 0;
	private final int locationTypeMap = 1;
	private final int locationTypeCityList = 2;
	private final int locationTypeFavorites = 3;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		calendar = new GregorianCalendar();

		// Schedule the alarm one second after the next midnight, then daily
		int diff = 1 - (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
				+ calendar.get(Calendar.MINUTE) * 60 + calendar
					.get(Calendar.SECOND));
		// diff is one second minus the seconds elapsed today. At 13:00:00 that is 1 − 46800 =
		// −46799, and adding 86400 gives 39601 s, which lands at 00:00:01 tomorrow. At 00:00:00 or
		// 00:00:01, diff is 1 or 0 and is kept as is.
		if (diff < 0) {
			diff += 60 * 60 * 24;
		}
		// The product is at most 86,400,000 ms, which still fits the int multiplication before it
		// widens to long.
		long initialWait = diff * 1000;
		// RTC does not wake the device, so a tick that comes due during sleep is delivered on the
		// next wake. INTERVAL_DAY repeats from the first trigger time.
		alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis()
				+ initialWait, AlarmManager.INTERVAL_DAY,
				createClockTickIntent(context));
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// This matches the alarm from onEnabled because createClockTickIntent rebuilds an equal
		// PendingIntent, with the same action and request code 0.
		alarmManager.cancel(createClockTickIntent(context));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateWidgetDisplay(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * A bare action intent with request code 0 makes every call resolve to the same PendingIntent.
	 * FLAG_UPDATE_CURRENT keeps an existing one and only replaces its extras.
	 */
	private PendingIntent createClockTickIntent(Context context) {
		Intent intent = new Intent(WIDGET_DAILY_UPDATE);
		return PendingIntent
				.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass routes the standard widget broadcasts to onUpdate, onEnabled and
		// onDisabled. The custom actions are then handled below.
		super.onReceive(context, intent);
		if (SHOW_TODAYS_VALUES.equals(intent.getAction())) {
			// Both custom actions refresh every placed instance of this provider class, found
			// through its component name.
			ComponentName thisAppWidget = new ComponentName(
					context.getPackageName(), getClass().getName());
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			for (int appWidgetId : appWidgetIds) {
				updateWidgetDisplay(context, appWidgetManager, appWidgetId);
			}
		} else if (WIDGET_DAILY_UPDATE.equals(intent.getAction())) {

			ComponentName thisAppWidget = new ComponentName(
					context.getPackageName(), getClass().getName());
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			for (int appWidgetId : appWidgetIds) {
				updateWidgetDisplay(context, appWidgetManager, appWidgetId);
			}
		}
	}

	private void updateWidgetDisplay(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget1x4lock);
		
		// Settings are reread on every refresh, so changes saved in the app show on the next
		// update.
		loadPreferencesFromWidget(context);
		
		// Dashes are shown while a GPS fix is still being sought, or when the stored city index is
		// exactly -1 and no GPS latitude was saved. Only rise and set are filled in this branch.
		if ((findingCurrentLocation && locationTypeChosen == locationTypeGPS)
				|| (selectedCityIndex == -1 && latitudeFromGPS == -999)) {
			views.setTextViewText(R.id.widgetRise, "--:--");
			views.setTextViewText(R.id.widgetSet, "--:--");
			appWidgetManager.updateAppWidget(appWidgetId, views);
			return;
		}
		// This is computed before the UTC override below, which may then reset it to 0.
		int dstType = getDstType();

		double lat = 0;
		double lng = 0;
		double timeZone = 0;

		if (locationTypeChosen == locationTypeGPS) {
			lat = latitudeFromGPS;
			lng = longitudeFromGPS;
			timeZone = timeZoneFromGPS;

		} else if (locationTypeChosen == locationTypeMap) {
			lat = latitudeFromMap;
			lng = longitudeFromMap;
			timeZone = timeZoneFromMap;
		} else if (locationTypeChosen == locationTypeCityList) {
			lat = latitudeFromList;
			lng = longitudeFromList;
			timeZone = timeZoneFromList;
		} else if (locationTypeChosen == locationTypeFavorites) {
			lat = latitudeFromFavorite;
			lng = longitudeFromFavorite;
			timeZone = timeZoneFromFavorite;
		}

		
		// A new calendar on each refresh makes the calculation use the current date.
		calendar = new GregorianCalendar();

		// UTC mode drops both the location's offset and daylight saving, so every time is shown in
		// UTC.
		if (displayUTC) {
			timeZone = 0;
			dstType = 0;
		}
		double[] riseSetDawnDuskTimes = sunriseTimeCalculator
				.getRawRiseSetDawnDuskDaylightNoonTimes(lat, lng, calendar,
						timeZone, dstType);

		// The views below read entries 0 to 4 as rise, set, dawn, dusk and the daylight-or-noon
		// value, in that order.
		String[] todaysRiseSetDawnDuskDaylightTimes = sunriseTimeCalculator
				.formatRiseSetDawnDuskDaylightNoonTimes(context, riseSetDawnDuskTimes,
						twelveHourDisplay, false, false, showTotalDaylightNotSolarNoon);

		views.setTextViewText(R.id.widgetRise, todaysRiseSetDawnDuskDaylightTimes[0]);
		views.setTextViewText(R.id.widgetSet, todaysRiseSetDawnDuskDaylightTimes[1]);
		views.setTextViewText(R.id.widgetDawn, todaysRiseSetDawnDuskDaylightTimes[2]);
		views.setTextViewText(R.id.widgetDusk, todaysRiseSetDawnDuskDaylightTimes[3]);
		views.setTextViewText(R.id.widgetDaylight, todaysRiseSetDawnDuskDaylightTimes[4]);
		
		Intent sunriseIntent = new Intent(context, SunriseSourceActivity.class);
		// NEW_TASK is required because the activity is started from outside an activity context.
		sunriseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sunriseIntent.putExtra(Intent.EXTRA_TEXT, "paid");
		sunriseIntent.setPackage("info.draroto.android.sunrise.source");
		
		// Request code 0 and no flags mean all instances share one PendingIntent, and an existing
		// one is returned unchanged.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				sunriseIntent, 0);
		
		views.setOnClickPendingIntent(R.id.widget1x4locklayout, pendingIntent);

		// Tell the widget manager
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Coordinates are stored as floats, so they widen to double with only float precision.
	 */
	private void loadPreferencesFromWidget(Context context) {
		SharedPreferences settings = context.getSharedPreferences(pref, Context.MODE_PRIVATE);

		displayUTC = settings.getBoolean("displayUTC", false);

		showTotalDaylightNotSolarNoon = settings.getBoolean(
				"showTotalDaylightNotSolarNoon", true);

		useNoDST = settings.getBoolean("useNoDST", false);
		useUSDST = settings.getBoolean("useUSDST", false);
		useEUDST = settings.getBoolean("useEUDST", true);
		useAlwaysDST = settings.getBoolean("useAlwaysDST", false);
		selectedCityIndex = settings.getInt("selectedCityIndex", -999);
		latitudeFromGPS = settings.getFloat("latitudeFromGPS", -999);
		longitudeFromGPS = settings.getFloat("longitudeFromGPS", -999);
		timeZoneFromGPS = settings.getFloat("timeZoneFromGPS", 0);
		latitudeFromList = settings.getFloat("latitudeFromList", -999);
		longitudeFromList = settings.getFloat("longitudeFromList", -999);
		timeZoneFromList = settings.getFloat("timeZoneFromList", 0);
		twelveHourDisplay = settings.getBoolean("twelveHourDisplay", false);
		findingCurrentLocation = settings.getBoolean("findingCurrentLocation",
				true);
		locationTypeChosen = settings.getInt("locationTypeChosen", 0);
		latitudeFromMap = settings.getFloat("latitudeFromMap", -999);
		longitudeFromMap = settings.getFloat("longitudeFromMap", -999);
		timeZoneFromMap = settings.getFloat("timeZoneFromMap", 0);
		selectedFavoriteIndex = settings.getInt("selectedFavoriteIndex", -1);

		// Favorite values are read only when an index is selected; otherwise the favorite fields
		// keep whatever they held before. The favorite's time zone falls back to -999 if its key
		// is missing.
		if (selectedFavoriteIndex > -1) {
			latitudeFromFavorite = settings.getFloat("latitudeFavorite_"
					+ selectedFavoriteIndex, -999);
			longitudeFromFavorite = settings.getFloat("longitudeFavorite_"
					+ selectedFavoriteIndex, -999);

			timeZoneFromFavorite = settings.getFloat("timeZoneFavorite_"
					+ selectedFavoriteIndex, -999);
		}
	}

	/**
	 * The flags are checked in a fixed order, so the first one set wins: none (0), always (1), US
	 * (2), EU (3), else 0. For example, useAlwaysDST and useEUDST both true gives 1.
	 */
	private int getDstType() {
		int dstType;
		if (useNoDST) {
			dstType = 0;
		} else if (useAlwaysDST) {
			dstType = 1;
		} else if (useUSDST) {
			dstType = 2;
		} else if (useEUDST) {
			dstType = 3;
		} else {
			dstType = 0;
		}
		return dstType;
	}

	
	
}
