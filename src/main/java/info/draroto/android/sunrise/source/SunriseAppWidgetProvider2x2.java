/*
 * Drives a home-screen widget that shows only today's sunrise and sunset for a location read from
 * the app's shared preferences. Enabling the first instance sets a repeating alarm that broadcasts
 * this provider's own daily-update action just after each midnight, and disabling cancels it.
 * System updates, that action and the show-today action all go through updateAppWidget. It reloads
 * settings into fields, chooses coordinates by location type, gets raw and formatted times from
 * SunriseTimeCalculator, and sends a RemoteViews whose tap opens SunriseSourceActivity.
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

public class SunriseAppWidgetProvider2x2 extends AppWidgetProvider {

	public static String SHOW_TODAYS_VALUES = "info.draroto.android.sunrise.widgets.showtodaysvalues";
	/**
	 * The suffix separates this action from the 1x4lock provider's, so the two alarms are distinct
	 * PendingIntents and are cancelled independently.
	 */
	public static String WIDGET_DAILY_UPDATE = "info.draroto.android.sunrise.widgets.dailyupdate_2x2";

	public static final String pref = "MyPrefsName";
	private SunriseTimeCalculator sunriseTimeCalculator = new SunriseTimeCalculator();
	/**
	 * These initial values are replaced on every refresh by loadPreferencesFromWidget, whose
	 * defaults differ: with nothing stored, EU daylight saving is selected rather than US.
	 */
	private Boolean useNoDST = false;
	private Boolean useUSDST = true;
	private Boolean useEUDST = false;
	private Boolean useAlwaysDST = false;
	private Boolean twelveHourDisplay = false;
	private Boolean findingCurrentLocation = true;
	private Boolean displayUTC = false;
	/**
	 * A missing key loads as -999, while the placeholder check tests for -1.
	 */
	private int selectedCityIndex = -1;
	/**
	 * -999 stands for a coordinate that was never saved, since valid latitudes and longitudes stay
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
	 * Possible values of locationTypeChosen. Any other value keeps latitude, longitude and time
	 * zone at 0.
	 */
	private final int locationTypeGPS = 0;
	private final int locationTypeMap = 1;
	private final int locationTypeCityList = 2;
	private final int locationTypeFavorites = 3;
	private GregorianCalendar calendar;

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
		// Seconds until one past the next midnight. At 22:30:00, 1 − 81000 = −80999, and adding
		// 86400 gives 5401 s, which is 00:00:01. A non-negative result only happens during the
		// first second of the day.
		if (diff < 0) {
			diff += 60 * 60 * 24;
		}
		// At most 86,400,000, so the int multiplication does not overflow before the value widens
		// to long.
		long initialWait = diff * 1000;
		// The RTC alarm does not wake the device; a tick missed while asleep arrives on the next
		// wake, then repeats daily.
		alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis()
				+ initialWait, AlarmManager.INTERVAL_DAY,
				createClockTickIntent(context));
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Cancels the onEnabled alarm because an identical PendingIntent is rebuilt here.
		alarmManager.cancel(createClockTickIntent(context));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * The same action and request code 0 on every call make the onEnabled and onDisabled intents
	 * match. FLAG_UPDATE_CURRENT reuses an existing PendingIntent.
	 */
	private PendingIntent createClockTickIntent(Context context) {
		Intent intent = new Intent(WIDGET_DAILY_UPDATE);
		return PendingIntent
				.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass handles the standard widget broadcasts before the custom actions are
		// checked.
		super.onReceive(context, intent);
		if (SHOW_TODAYS_VALUES.equals(intent.getAction())) {
			// Each custom action redraws every instance of this provider, found by its component
			// name.
			ComponentName thisAppWidget = new ComponentName(
					context.getPackageName(), getClass().getName());
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			for (int appWidgetId : appWidgetIds) {
				updateAppWidget(context, appWidgetManager, appWidgetId);
			}
		} else if (WIDGET_DAILY_UPDATE.equals(intent.getAction())) {

			ComponentName thisAppWidget = new ComponentName(
					context.getPackageName(), getClass().getName());
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			for (int appWidgetId : appWidgetIds) {
				updateAppWidget(context, appWidgetManager, appWidgetId);
			}
		}
	}

	private void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget2x2);
		// Preferences are reread on each refresh so the widget follows settings changed in the
		// app.
		loadPreferencesFromWidget(context);

		// Dashes appear while GPS is still searching, or when the city index is stored as exactly
		// -1 and no GPS latitude exists.
		if ((findingCurrentLocation && locationTypeChosen == locationTypeGPS)
				|| (selectedCityIndex == -1 && latitudeFromGPS == -999)) {
			views.setTextViewText(R.id.widgetRise, "--:--");
			views.setTextViewText(R.id.widgetSet, "--:--");
			appWidgetManager.updateAppWidget(appWidgetId, views);
			return;
		}
		// Taken before the UTC override, which can reset it to 0.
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

		// A new calendar ensures today's date is used on each refresh.
		calendar = new GregorianCalendar();

		// UTC mode zeroes the offset and the DST rule, so the shown times are UTC.
		if (displayUTC) {
			timeZone = 0;
			dstType = 0;
		}
		double[] riseSetTimes = sunriseTimeCalculator.getRawRiseSetTimes(lat,
				lng, calendar, timeZone, dstType);
		// The two false flags select formatting options. Entry 0 is the rise time and entry 1 the
		// set time.
		String[] riseSetFormattedTimes = sunriseTimeCalculator.formatRiseSetTimes(
				context, riseSetTimes, twelveHourDisplay, false, false);

		views.setTextViewText(R.id.widgetRise, riseSetFormattedTimes[0]);
		views.setTextViewText(R.id.widgetSet, riseSetFormattedTimes[1]);

		Intent intentToSourceActivity = new Intent(context, SunriseSourceActivity.class);
		// NEW_TASK is required to start an activity from outside an activity context.
		intentToSourceActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentToSourceActivity.putExtra(Intent.EXTRA_TEXT, "paid");
		intentToSourceActivity.setPackage("info.draroto.android.sunrise.source");
		
		// Request code 0 with no flags means every instance gets the same PendingIntent, and an
		// existing one is returned unchanged.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intentToSourceActivity, 0);

		views.setOnClickPendingIntent(R.id.widget2x2layout, pendingIntent);

		// Tell the widget manager
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Floats from preferences widen to double, so coordinates carry only float precision.
	 */
	private void loadPreferencesFromWidget(Context context) {
		SharedPreferences settings = context.getSharedPreferences(pref, Context.MODE_PRIVATE);

		displayUTC = settings.getBoolean("displayUTC", false);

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

		// Favorite values load only for a selected index; otherwise they keep their earlier
		// values. A missing favorite time zone falls back to -999.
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
	 * The first flag set wins, in the order none (0), always (1), US (2), EU (3), else 0. Using
	 * the loader's defaults, where only useEUDST is true, this returns 3.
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
