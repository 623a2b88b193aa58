/*
 * Shows today's sunrise, sunset, dawn, dusk and day length or solar noon for one place, and keeps
 * the shared preferences in step with that place. The paths that change the place are a GPS fix
 * reaching the listener, a tap on a favorite row, the add, delete and current-location buttons,
 * and onResume. Each of these ends in updateLocationDisplayOnLocationLayout, which picks the
 * place, registers for GPS only when no favorite is selected, computes the times and fills the
 * text views. The favorite list and its selection live in LocationFavoriteManager; this class only
 * reads the selected index and entry. onPause stores the mode and fix state, has the manager save,
 * and broadcasts so that widgets redraw.
 */
package info.draroto.android.sunrise.source;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Main screen: today's times for the selected favorite, or for the phone's GPS position when no
 * favorite is selected. Settings are read from the preferences file that the widgets read.
 */
public class SunriseSourceActivity extends Activity {

    /**
     * Opened in onCreate before the manager is built, because the manager is handed this same
     * object; the listener and the refresh both read and write it.
     */
    private SharedPreferences preferences;
    private LocationFavoriteManager locationFavoriteManager;
    private LocationManager locationManager;
    private SunriseTimeCalculator sunriseTimeCalculator = new SunriseTimeCalculator();
    /**
     * Starts from the stored "findingCurrentLocation" flag and stays true until the first fix.
     * While it is true, the GPS branch of the refresh keeps the manager's entry instead of the
     * stored coordinates.
     */
    private Boolean findingCurrentLocation = true;
    /**
     * The place last drawn. The add button copies its fields, so a refresh must have run before
     * that button is used; onResume ensures this.
     */
    private LocationFavorite shownLocation;

    /**
     * The values stored under "locationTypeChosen", numbered as the widgets number them.
     */
    private final int locationTypeGPS = 0;
    private final int locationTypeFavorites = 3;
    /**
     * Recomputed on every refresh from the favorite selection and saved in onPause.
     */
    private int locationTypeChosen = locationTypeGPS;

    /**
     * Registered only while no favorite is selected and removed in onPause. getRawOffset gives the
     * zone in milliseconds without DST, so dividing by 3600000 yields hours: -18000000 gives -5.0
     * and 19800000 gives 5.5. commit writes synchronously, so the fix is stored before the screen
     * is redrawn from it.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The standard offset is stored; the calculator adds DST itself.
            preferences.edit()
                .putFloat(PrefName.latitudeFromGPS, (float) location.getLatitude())
                .putFloat(PrefName.longitudeFromGPS, (float) location.getLongitude())
                .putFloat(PrefName.timeZoneFromGPS, TimeZone.getDefault().getRawOffset() / 3600000f)
                .putBoolean("findingCurrentLocation", false)
                .commit();
            // The refresh decides from this field, not from the stored flag, whether the stored
            // coordinates can be shown, so both must change.
            findingCurrentLocation = false;
            updateLocationDisplayOnLocationLayout();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // onCreate only wires up state; the first drawing happens in onResume, after the manager's
        // own onResume.
        preferences = getSharedPreferences(SunriseAppWidgetProvider1x1.pref, MODE_PRIVATE);
        findingCurrentLocation = preferences.getBoolean("findingCurrentLocation", true);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // The click listener reaches the manager through the field, which is assigned as soon as
        // this constructor returns and so is set before any row can be tapped.
        locationFavoriteManager = new LocationFavoriteManager(this, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                locationFavoriteManager.selectThisFavorite(position);
                updateLocationDisplayOnLocationLayout();
            }
        }, preferences, this, this);
    }

    /**
     * A selected favorite is shown in favorites mode; with none selected the GPS position is shown,
     * or, until the first fix, the manager's default location.
     */
    public void updateLocationDisplayOnLocationLayout() {
        // An index of -1 means no favorite is selected.
        if(locationFavoriteManager.getSelectedFavoriteIndex() == -1)
            locationTypeChosen = locationTypeGPS;
        else
            locationTypeChosen = locationTypeFavorites;

        // In GPS mode this is replaced below once a fix exists. Until then the manager's entry is
        // kept, which the tests see as "New York, NY".
        shownLocation = locationFavoriteManager.getSelectedLocationFavorite();
        if(locationTypeChosen == locationTypeGPS && !findingCurrentLocation) {
            shownLocation = new LocationFavorite(getString(R.string.currentLocation),
                    preferences.getFloat(PrefName.latitudeFromGPS, -999),
                    preferences.getFloat(PrefName.longitudeFromGPS, -999),
                    preferences.getFloat(PrefName.timeZoneFromGPS, 0));
        }

        // Only GPS mode listens for fixes.
        locationManager.removeUpdates(locationListener);
        // Removing first keeps at most one registration of the listener, whatever the previous
        // mode was. A minimum time and distance of zero ask for every fix.
        if(locationTypeChosen == locationTypeGPS)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

        // The same keys and defaults as the widgets' loadPreferencesFromWidget.
        double timeZoneToUse = shownLocation.timeZone;
        // displayUTC overrides both the zone and DST, yet the time zone view below still shows the
        // place's own zone.
        int dstToUse = getDstType();
        if(preferences.getBoolean("displayUTC", false)) {
            timeZoneToUse = 0;
            dstToUse = 0;
        }
        // This defaults to true, so index 4 of the times holds the day length unless the flag is
        // stored false; the label below is switched to match.
        boolean showTotalDaylightNotSolarNoon = preferences.getBoolean("showTotalDaylightNotSolarNoon", true);

        // Times are for today in the chosen zone. Indices 0 to 4 of the formatted array are
        // sunrise, sunset, dawn, dusk, and then day length or solar noon.
        double[] rawTimes = sunriseTimeCalculator.getRawRiseSetDawnDuskDaylightNoonTimes(
                shownLocation.latitude, shownLocation.longitude, new GregorianCalendar(), timeZoneToUse, dstToUse);
        String[] times = sunriseTimeCalculator.formatRiseSetDawnDuskDaylightNoonTimes(this, rawTimes,
                preferences.getBoolean("twelveHourDisplay", false), false, false, showTotalDaylightNotSolarNoon);

        ((TextView) findViewById(R.id.textViewLocationName)).setText(shownLocation.name);
        ((TextView) findViewById(R.id.textViewLatitude)).setText(Float.toString(shownLocation.latitude));
        ((TextView) findViewById(R.id.textViewLongitude)).setText(Float.toString(shownLocation.longitude));
        ((TextView) findViewById(R.id.textViewTimeZone)).setText(Float.toString(shownLocation.timeZone));
        ((TextView) findViewById(R.id.textViewSunrise)).setText(times[0]);
        ((TextView) findViewById(R.id.textViewSunset)).setText(times[1]);
        ((TextView) findViewById(R.id.textViewDawn)).setText(times[2]);
        ((TextView) findViewById(R.id.textViewDusk)).setText(times[3]);
        ((TextView) findViewById(R.id.textViewDaylightLabel)).setText(
                showTotalDaylightNotSolarNoon ? R.string.dayLength : R.string.solarNoon);
        ((TextView) findViewById(R.id.textViewDaylight)).setText(times[4]);
    }

    /**
     * The calculator's DST code: 0 none, 1 always, 2 US, 3 EU, the first flag set winning.
     */
    private int getDstType() {
        // If both useUSDST and useEUDST are true, the result is 2. With nothing stored, useEUDST
        // defaults to true, so the result is 3. The final 0 is reached only when useEUDST is
        // stored false and the other three flags are false.
        if(preferences.getBoolean("useNoDST", false))
            return 0;
        else if(preferences.getBoolean("useAlwaysDST", false))
            return 1;
        else if(preferences.getBoolean("useUSDST", false))
            return 2;
        else if(preferences.getBoolean("useEUDST", true))
            return 3;
        return 0;
    }

    /**
     * Copies whatever place is on screen, whether a GPS fix or a favorite. The manager handles
     * adding and selecting it, and the refresh then shows the result.
     */
    public void onButtonAddFavoriteLocationClicked(View view) {
        locationFavoriteManager.addNewLocationFavorite(shownLocation.name,
                shownLocation.latitude, shownLocation.longitude, shownLocation.timeZone);
        updateLocationDisplayOnLocationLayout();
    }

    /**
     * Unlike the other button handlers, this one does not redraw the screen itself.
     */
    public void onButtonEditFavoriteLocationClicked(View view) {
        locationFavoriteManager.onButtonEditFavoriteLocationClicked(view);
    }

    public void onButtonDeleteFavoriteLocationClicked(View view) {
        locationFavoriteManager.onButtonDeleteFavoriteLocationClicked(view);
        updateLocationDisplayOnLocationLayout();
    }

    /**
     * Clearing the selection makes the refresh take the GPS branch and start listening again.
     */
    public void onButtonCurrentLocationClicked(View view) {
        locationFavoriteManager.deselectAnyFavorite();
        updateLocationDisplayOnLocationLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager resumes first, so the refresh sees its current selection.
        locationFavoriteManager.onResume();
        updateLocationDisplayOnLocationLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationFavoriteManager.onPause();
        // Stops GPS while the screen is not visible; the next refresh registers again if needed.
        locationManager.removeUpdates(locationListener);

        // The values are committed before the broadcast so that widgets read what is written here.
        locationFavoriteManager.savePreferences();
        preferences.edit()
            .putInt("locationTypeChosen", locationTypeChosen)
            .putBoolean("findingCurrentLocation", findingCurrentLocation)
            .commit();

        // Placed widgets redraw from the saved preferences.
        sendBroadcast(new Intent(SunriseAppWidgetProvider1x1.SHOW_TODAYS_VALUES));
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationFavoriteManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationFavoriteManager.onDestroy();
    }
}
