/*
 * Declares a class with no fields or methods, so creating one holds no state.
 */
package info.draroto.android.sunrise.source;

public class MapItemizedOverlay {
}
