/*
 * Android home-screen widget that shows today's sunrise, sunset, dawn, dusk and daylight values
 * for a stored location, drawn with the wide widget_full1x4 layout and driven by its own daily
 * alarm action. onEnabled starts a broadcast that repeats every day from one second past midnight,
 * onDisabled cancels it, and onUpdate and onReceive pass each widget id to updateAppWidget. A
 * refresh reloads all preferences into the instance fields, selects latitude, longitude and time
 * zone from the stored location type, gets raw then formatted times from SunriseTimeCalculator,
 * and pushes the text and a tap-to-open action to the widget. Because those fields are overwritten
 * on each load, the load has to come before any read of them.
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

public class SunriseAppWidgetProvider_Full1x4 extends AppWidgetProvider
{
	private SunriseTimeCalculator sunriseTimeCalculator = new SunriseTimeCalculator();
	private GregorianCalendar calendar;

    public static final String pref = "MyPrefsName";
	/**
	 * These starting values hold only until loadPreferencesFromWidget replaces each one from the
	 * stored keys.
	 */
	private Boolean useNoDST = false, useUSDST = true, useEUDST = false, useAlwaysDST = false, twelveHourDisplay = false, showTotalDaylightNotSolarNoon = true, findingCurrentLocation = true, displayUTC = false;
	private int selectedCityIndex = -1;
	/**
	 * -999 stands for an unset coordinate; the refresh tests latitudeFromGPS against it to tell
	 * whether any location is stored.
	 */
	private double latitudeFromGPS = -999, longitudeFromGPS = -999, latitudeFromList = -999, longitudeFromList = -999, latitudeFromMap = -999, longitudeFromMap = -999;
	private float timeZoneFromMap = 0, timeZoneFromGPS = 0, timeZoneFromList;
	private final int locationTypeGPS = 0, locationTypeMap = 1, locationTypeCityList = 2, locationTypeFavorites = 3;
	private int locationTypeChosen = 0, selectedFavoriteIndex = -1;
	private float timeZoneFromFavorite;
	private double latitudeFromFavorite = -999, longitudeFromFavorite = -999;
	
	/**
	 * Differs from the 1x1 action because a PendingIntent's identity includes its action, which
	 * keeps the two alarms apart so cancelling one leaves the other running.
	 */
	public static String WIDGET_DAILY_UPDATE = "info.draroto.android.sunrise.widgets.dailyupdate_full1x4";
	public static String SHOW_TODAYS_VALUES = "info.draroto.android.sunrise.widgets.showtodaysvalues";
	
	/** Called when the first appWidget is added to home screen. It starts the alarm to go off one second after midnight every day. */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        // get delay until one second after midnight
        int secondsUntilOnePastMidnight;
        calendar = new GregorianCalendar();
        // The seconds left until 00:00:01. At 23:00:00 it is 1 - 82800 = -82799, which wraps to
        // 3601. At 00:00:01 it is 0, so the first alarm fires at
        // once.
        secondsUntilOnePastMidnight = 1 - (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND));
        // Below zero means 00:00:01 already went by today, so one day of seconds is added to
        // target tomorrow.
        if (secondsUntilOnePastMidnight < 0)
        {
        	secondsUntilOnePastMidnight += 86400;
        }
        
		// The largest result is 86,400 × 1000 = 86,400,000, still within int range before it
		// widens to long.
		long delay = secondsUntilOnePastMidnight * 1000;
        
        // RTC follows wall-clock time and does not wake the device; a due alarm arrives at the
        // next wake and then recurs about every 24 hours.
        alarms.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay,
                AlarmManager.INTERVAL_DAY, createClockTickIntent(context));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(createClockTickIntent(context));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	for (int appWidgetId : appWidgetIds) {
    		updateAppWidget(context, appWidgetManager, appWidgetId);
    	}        
    }
    
    /**
     * Request code 0 and FLAG_UPDATE_CURRENT produce an equal PendingIntent each time, which lets
     * onDisabled cancel the alarm that onEnabled set.
     */
    private PendingIntent createClockTickIntent(Context context) {
        Intent intent = new Intent(WIDGET_DAILY_UPDATE);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The base class keeps dispatching the standard widget broadcasts to onUpdate, onEnabled
		// and onDisabled; the branches below handle only the two custom actions.
		super.onReceive(context, intent);
		
		if (SHOW_TODAYS_VALUES.equals(intent.getAction())) 
		{
			ComponentName thisWidget = new ComponentName(context.getPackageName(),
					getClass().getName());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			for (int appWidgetId : appWidgetIds) {
				updateAppWidget(context, appWidgetManager, appWidgetId);
			}
		} 
		else if (WIDGET_DAILY_UPDATE.equals(intent.getAction())) 
		{
			// The midnight alarm does the same refresh as the show-today action, so the widget
			// moves on to the new day's times.
			ComponentName thisWidget = new ComponentName(context.getPackageName(),
					getClass().getName());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			for (int appWidgetId : appWidgetIds) {
				updateAppWidget(context, appWidgetManager, appWidgetId);
			}
		} 
	}
    

	
	/**
	 * Builds the full view for one widget id from newly loaded preferences and the current date,
	 * then gives it to the manager; preferences are reread for every id.
	 */
	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) 
    {	
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_full1x4);

        loadPreferencesFromWidget(context);
        // Placeholders appear while GPS is still being looked up, such as findingCurrentLocation
        // true with locationTypeChosen 0, or when no city is chosen and no GPS latitude is stored.
        if ((findingCurrentLocation && (locationTypeChosen==locationTypeGPS)) ||
        	((selectedCityIndex==-1) && (latitudeFromGPS==-999)))
        {
        	views.setTextViewText(R.id.widgetRise, "--:--");
    		views.setTextViewText(R.id.widgetSet, "--:--");
        }
        else
        {
			int dstType = getDstType();
			double latitude=0, longitude=0, timeZone=0;
			
			// A locationTypeChosen value outside 0 to 3 hits no branch, so latitude, longitude and
			// time zone stay 0.
			if (locationTypeChosen == locationTypeGPS)
			{
				latitude = latitudeFromGPS; longitude = longitudeFromGPS; timeZone = timeZoneFromGPS;
			}
			else if (locationTypeChosen == locationTypeMap)
			{
				latitude = latitudeFromMap; longitude = longitudeFromMap; timeZone = timeZoneFromMap;
			}
			else if (locationTypeChosen == locationTypeCityList)
			{
				latitude = latitudeFromList; longitude = longitudeFromList; timeZone = timeZoneFromList;
			}
			else if (locationTypeChosen == locationTypeFavorites)
			{
				latitude = latitudeFromFavorite; longitude = longitudeFromFavorite; timeZone = timeZoneFromFavorite;
			}
			
			// repopulate calendar
			calendar = new GregorianCalendar();
			
			if (displayUTC)
			{
				timeZone = 0;
				dstType = 0;
			}

			double[] riseSetDawnDuskDaylightNoonTimes = sunriseTimeCalculator.getRawRiseSetDawnDuskDaylightNoonTimes(latitude, longitude, calendar,
					timeZone, dstType);
			
			String[] formattedRiseSetDawnDuskDaylightNoonTimes = sunriseTimeCalculator.formatRiseSetDawnDuskDaylightNoonTimes(context, 
					riseSetDawnDuskDaylightNoonTimes,
					twelveHourDisplay,
					false, false, showTotalDaylightNotSolarNoon);
			
			// members of formattedRiseSetDawnDuskDaylightNoonTimes:
			// 0-Rising, 1-Setting
			
			views.setTextViewText(R.id.widgetRise, formattedRiseSetDawnDuskDaylightNoonTimes[0]);
			views.setTextViewText(R.id.widgetSet, formattedRiseSetDawnDuskDaylightNoonTimes[1]);
			// Indexes 2 to 4 go to dawn, dusk and daylight, so the formatter has to return at
			// least five strings or an ArrayIndexOutOfBoundsException is thrown.
			views.setTextViewText(R.id.widgetDawn, formattedRiseSetDawnDuskDaylightNoonTimes[2]);
			views.setTextViewText(R.id.widgetDusk, formattedRiseSetDawnDuskDaylightNoonTimes[3]);
			views.setTextViewText(R.id.widgetDaylight, formattedRiseSetDawnDuskDaylightNoonTimes[4]);
							
        }
        
        // Create an Intent to launch the main activity
        Intent mainAppIntent = new Intent(context, SunriseSourceActivity.class);
        mainAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainAppIntent.putExtra(Intent.EXTRA_TEXT, "paid");
        mainAppIntent.setPackage("info.draroto.android.sunrise.source");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainAppIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_full1x4layout, pendingIntent);
        
        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
	
	/**
	 * Copies every setting from the shared file into the fields; coordinates are saved as floats
	 * and widen to double, so an absent value reads as exactly -999.
	 */
	private void loadPreferencesFromWidget(Context context)
	{
		// Both widget sizes read this same file.
		SharedPreferences settings = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
		
		displayUTC = settings.getBoolean("displayUTC", false);
		showTotalDaylightNotSolarNoon = settings.getBoolean("showTotalDaylightNotSolarNoon", true);
		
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
		
		findingCurrentLocation = settings.getBoolean("findingCurrentLocation", true);
		
		locationTypeChosen = settings.getInt("locationTypeChosen", 0);
		
		latitudeFromMap = settings.getFloat("latitudeFromMap", -999);
		longitudeFromMap = settings.getFloat("longitudeFromMap", -999);
		timeZoneFromMap = settings.getFloat("timeZoneFromMap", 0);
		
		// Favorite entries are looked up by index, so index 2 reads latitudeFavorite_2; when no
		// favorite is selected the favorite fields keep what they held before.
		selectedFavoriteIndex = settings.getInt("selectedFavoriteIndex", -1);
		if (selectedFavoriteIndex > -1)
		{
			latitudeFromFavorite = settings.getFloat("latitudeFavorite_" + selectedFavoriteIndex, -999);
			longitudeFromFavorite = settings.getFloat("longitudeFavorite_" + selectedFavoriteIndex, -999);
			timeZoneFromFavorite = settings.getFloat("timeZoneFavorite_" + selectedFavoriteIndex, -999);
		}
	}
	
	// if no DST, 0
	// if always DST, 1
	// if US DST, 2
	// if EU DST, 3
	private int getDstType()
	{
		// The flags are checked in this order, so no-DST beats always-DST, which beats US, then
		// EU; useUSDST and useEUDST both true yield 2, and no flag set yields 0.
		if (useNoDST)
			return 0;
		else if (useAlwaysDST)
			return 1;
		else if (useUSDST)
			return 2;
		else if (useEUDST)
			return 3;
		
		return 0;
	}

}
