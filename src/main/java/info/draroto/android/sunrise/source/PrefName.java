package info.draroto.android.sunrise.source;

/**
 * SharedPreferences keys. Each per-favorite key gets the index appended, so the latitude of
 * favorite 2 is stored under "latitudeFavorite_2".
 */
public class PrefName {
// The following are preference names to save/retrieve the
// name string, latitude, longitude, and time zone float's
// for user's favorite locations.
public static final String numberOfFavoritesStored = "numberOfFavoritesStored"; 
/**
 * Stored as -1 when no favorite is selected, and read back with -1 as the default.
 */
public static final String selectedFavoriteIndex = "selectedFavoriteIndex";
/**
 * Keys at or past the stored count stay in the file after deletes, but loading never reads them.
 */
public static final String nameForFavorite_ = "nameForFavorite_"; // Function of index i
public static final String latitudeFavorite_ = "latitudeFavorite_"; // Function of index i 
public static final String longitudeFavorite_ = "longitudeFavorite_"; // Function of index i
public static final String timeZoneFavorite_ = "timeZoneFavorite_"; // Function of index i   

// The following are preference variable names for storing location
// from the map, GPS, or Favorites List.

// entries coming from the map
public static final String latitudeFromMap = "latitudeFromMap";
public static final String longitudeFromMap = "longitudeFromMap";
public static final String timeZoneFromMap = "timeZoneFromMap";
public static final String latitudeFromGPS = "latitudeFromGPS";     // preference variable for latitude
public static final String longitudeFromGPS = "longitudeFromGPS";   // preference variable for longitude
public static final String timeZoneFromGPS = "timeZoneFromGPS";     // preference variable for time zone
public static final String latitudeFromList = "latitudeFromList";   // preference variable for latitude
public static final String longitudeFromList = "longitudeFromList"; // preference variable for longitude
public static final String timeZoneFromList = "timeZoneFromList";   // preference variable for time zone
                                       

}
