/*
 * Holds a named place with latitude, longitude and time zone as hour offsets, for example -5.0.
 * Its public fields can be changed in place after construction.
 */
package info.draroto.android.sunrise.source;

public class LocationFavorite {
    LocationFavorite(String name, float latitude, float longitude,
            float timeZone) {
        super();
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeZone = timeZone;
    }
    public String name;
    public float latitude;
    public float longitude;
    public float timeZone;
}
