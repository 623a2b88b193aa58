package info.draroto.android.sunrise.source;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Keeps the favorites list, the selected index and the favorites screen in step. A selection of -1
 * means no favorite is selected.
 */
public class LocationFavoriteManager {
    
    private ArrayList<LocationFavorite> locationFavorites;
    
    /**
     * Kept equal to locationFavorites.size(). Saving and list building loop up to this count, not
     * up to the list size.
     */
    private int numberOfFavoritesStored = 0;
    private int selectedFavoriteIndex = -1;
    
    private SharedPreferences givenPreferences;
    private Context givenContext;
    private Activity givenActivity;
    private AdapterView.OnItemClickListener givenListener;
    private SunriseSourceActivity givenSunriseSourceActivity;
    
    private ListItemWithIconAdapter listItemWithIconAdapter;
    
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    
    /**
     * Favorites are loaded before the dialog is built, and the list is drawn last. The activity
     * must already show listViewFavorites, buttonAddFavorite and buttonEditFavorite.
     */
    public LocationFavoriteManager(Context context, AdapterView.OnItemClickListener listener, SharedPreferences prefs, Activity activity, SunriseSourceActivity sunriseSourceActivity) {
        
        givenContext = context;
        givenListener= listener;
        givenPreferences = prefs;
        givenActivity = activity;
        givenSunriseSourceActivity = sunriseSourceActivity;
        locationFavorites = new ArrayList<LocationFavorite>() ;
        
        loadPreferences();
        
        LayoutInflater  factory = givenActivity.getLayoutInflater();
    
        // The dialog view is inflated once and reused. The OK handler reaches the fields through
        // alertDialog, which is assigned before any button can be pressed.
        final View myDialogView = factory.inflate(R.layout.dialog_edit_favorite, null);
                
        builder = new AlertDialog.Builder(givenActivity)
            .setIcon(R.drawable.pencil_filled)
            .setView(myDialogView);
        
       builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {    
            @Override   
            public void onClick(DialogInterface dialog, int which) { 
                // A field left blank, holding only spaces or, for a number, text that is no
                // number, such as a lone "-", keeps the current value. Edits go to
                // whatever favorite selectedFavoriteIndex points at when OK is pressed.
                EditText editTextFavoriteName = (EditText) alertDialog.findViewById(R.id.editTextFavoriteName);
                if(isNotEmpty(editTextFavoriteName))
                    locationFavorites.get(selectedFavoriteIndex).name = editTextFavoriteName.getText().toString();

                EditText editTextLatitude = (EditText) alertDialog.findViewById(R.id.editTextLatitude);
                if (isNumber(editTextLatitude))
                    locationFavorites.get(selectedFavoriteIndex).latitude = Float.parseFloat(editTextLatitude.getText().toString());

                EditText editTextLongitude = (EditText) alertDialog.findViewById(R.id.editTextLongitude);
                if(isNumber(editTextLongitude))
                    locationFavorites.get(selectedFavoriteIndex).longitude = Float.parseFloat(editTextLongitude.getText().toString());

                EditText editTextTimeZone = (EditText) alertDialog.findViewById(R.id.editTextTimeZone);
                if(isNumber(editTextTimeZone))
                    locationFavorites.get(selectedFavoriteIndex).timeZone = Float.parseFloat(editTextTimeZone.getText().toString());
  
                // Edits change only memory. They reach SharedPreferences only when savePreferences
                // runs.
                refreshEntireFavoritesDisplay();
                
                // Also the main dialog requires updating
                givenSunriseSourceActivity.updateLocationDisplayOnLocationLayout();
            }
       });    
        
       builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {    
            @Override   
            public void onClick(DialogInterface dialog, int which) { 
                // Do nothing
            }
        });
        
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        
        refreshEntireFavoritesDisplay();
        
    }
    
    /**
     * True only when there is at least one non-whitespace character, so "   " counts as empty.
     */
    private boolean isNotEmpty(EditText edittxt) {
        return edittxt.getText().toString().trim().length() > 0;
    }
    
    /**
     * True only when the text reads as a float, so "", "   ", "-" and "." are no numbers.
     */
    private boolean isNumber(EditText edittxt) {
        try {
            Float.parseFloat(edittxt.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * Writes favorite i under keys with i appended, from 0 to count - 1. commit writes
     * synchronously.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = givenPreferences.edit();
        
        editor.putInt(PrefName.numberOfFavoritesStored, numberOfFavoritesStored);
        editor.putInt(PrefName.selectedFavoriteIndex, selectedFavoriteIndex);
        
        for(int i = 0; i < numberOfFavoritesStored; i++) {
            editor.putString(PrefName.nameForFavorite_ + i, locationFavorites.get(i).name);

            editor.putFloat(PrefName.latitudeFavorite_ + i, locationFavorites.get(i).latitude);
            editor.putFloat(PrefName.longitudeFavorite_ + i, locationFavorites.get(i).longitude);
            editor.putFloat(PrefName.timeZoneFavorite_ + i, locationFavorites.get(i).timeZone);
        }
        editor.commit();        
    }
 
    /**
     * A missing count gives an empty list. Missing entries come back as "" and -1.0f. A restored
     * selection at or past the count is reset to -1 on the next refresh.
     */
    private void loadPreferences() {
        // Clear the arraylist in case it loads more than once
        locationFavorites.clear();

        numberOfFavoritesStored = givenPreferences.getInt(PrefName.numberOfFavoritesStored, 0);
        selectedFavoriteIndex = givenPreferences.getInt(PrefName.selectedFavoriteIndex, -1);
                
        for(int i = 0; i < numberOfFavoritesStored; i++) {
            String name = givenPreferences.getString(PrefName.nameForFavorite_ + i, "");
            float latitude = givenPreferences.getFloat(PrefName.latitudeFavorite_ + i, -1.0f);
            float longitude = givenPreferences.getFloat(PrefName.longitudeFavorite_ + i, -1.0f);
            float timeZone = givenPreferences.getFloat(PrefName.timeZoneFavorite_ + i, -1.0f);

            LocationFavorite lf = new LocationFavorite( name, latitude, longitude, timeZone);    
            locationFavorites.add(i,lf);
        }
    }
    
    public void onDestroy() {
        // Dismissing the dialog prevents WindowLeak exceptions.
        alertDialog.dismiss();
    }
    
    public void onStop() {
        // Dismissing the dialog prevents WindowLeak exceptions.
        alertDialog.dismiss();
    }
    
    public void onPause() {
        // Dismissing the dialog prevents WindowLeak exceptions.
            alertDialog.dismiss();
    }
    
    /**
     * A new dialog is built only when none exists. A dialog dismissed in onPause is kept and shown
     * again.
     */
    public void onResume() {
        if(alertDialog == null) {
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            }
    }
    
    /**
     * Example: with 3 favorites and index 2 deleted, the count drops to 2 and the selection moves
     * to index 1. Deleting the only favorite leaves -1.
     */
    public void onButtonDeleteFavoriteLocationClicked(View view) {
    	
        // Here's some bounds checking when trying to delete the selected favorite
        if(selectedFavoriteIndex == -1) {
            // No favorite is selected, so there is nothing to delete
            return;
        }
        if(selectedFavoriteIndex >= numberOfFavoritesStored) {
            // The index points past the stored favorites, so there is no favorite to delete
            selectedFavoriteIndex = -1;
            return;
        }
       
        // The count and the list shrink together so that they stay equal.
        numberOfFavoritesStored--;
        locationFavorites.remove(selectedFavoriteIndex);
        
        // Keep the index from pointing beyond the end of the favorites list
        if(selectedFavoriteIndex >= numberOfFavoritesStored) {
            selectedFavoriteIndex = numberOfFavoritesStored - 1;
        }
        // Hide the dialog before refreshing the display
        alertDialog.hide();
        refreshEntireFavoritesDisplay();
    }
    
    /**
     * Expects a selected favorite; the edit button is enabled only then. show() comes first
     * because the dialog's views cannot be found until show() has created them.
     */
    public void onButtonEditFavoriteLocationClicked(View view) {
        alertDialog.show();
        
        // Put the data into the text widgets for the alert dialog box
        
        // Get the favorite data
        LocationFavorite lf = locationFavorites.get(selectedFavoriteIndex);
        
        // Use it to set the values of the active widgets
        ((EditText) alertDialog.findViewById(R.id.editTextFavoriteName)).setText(lf.name,TextView.BufferType.EDITABLE);
        ((EditText) alertDialog.findViewById(R.id.editTextLatitude)).setText(Float.toString(lf.latitude),TextView.BufferType.EDITABLE);
        ((EditText) alertDialog.findViewById(R.id.editTextLongitude)).setText(Float.toString(lf.longitude),TextView.BufferType.EDITABLE);
        ((EditText) alertDialog.findViewById(R.id.editTextTimeZone)).setText(Float.toString(lf.timeZone),TextView.BufferType.EDITABLE);
    }
    
    /**
     * Any position outside 0 to count - 1 sets the selection to -1, and then the default place
     * comes back, as from getSelectedLocationFavorite. The refresh moves the star to the chosen row.
     */
    public LocationFavorite selectThisFavorite(int entryPosition) {
    	// Bounds check on the requested index
            if(entryPosition < -1 || entryPosition >= numberOfFavoritesStored) {
        	// Out of bounds index, so fall back to -1
        	entryPosition = -1;
            }
    
            selectedFavoriteIndex = entryPosition;
    
        refreshEntireFavoritesDisplay();
            return getSelectedLocationFavorite();
    }
    
    public void deselectAnyFavorite() {
        selectedFavoriteIndex = -1;
        refreshEntireFavoritesDisplay();
    }
    
    public int getSelectedFavoriteIndex() {
        return selectedFavoriteIndex;
    }
    
    /**
     * No bounds check and no refresh. On the next refresh, an index at or past the count becomes
     * -1.
     */
    public void setSelectedFavoriteIndex(int index) {
        selectedFavoriteIndex = index;
    }

    public LocationFavorite getSelectedLocationFavorite() {
        if(selectedFavoriteIndex >= 0 && selectedFavoriteIndex < locationFavorites.size()) {
            return locationFavorites.get(selectedFavoriteIndex);
        }
        else {
            // Without a valid selection, a new New York favorite is returned each time. It is
            // never added to the list.
            return new LocationFavorite("New York, NY", 40.78130f, -73.96657f, -5.0f);
        }
    }
    
    public void favoriteTabClicked() {
        refreshEntireFavoritesDisplay();
    }
    
    /**
     * Appends the favorite and selects it, which greys out the add button and enables editing.
     * Example: with 2 stored, the new favorite gets index 2.
     */
    public void addNewLocationFavorite(String name,float latitude, float longitude, float timeZone) {
        numberOfFavoritesStored++;
        
        locationFavorites.add(numberOfFavoritesStored - 1, new LocationFavorite(name,latitude,longitude,timeZone));
        selectedFavoriteIndex = numberOfFavoritesStored - 1;
        
        refreshEntireFavoritesDisplay();
    }
    
    /**
     * Builds a new adapter on every call. Only the selected row gets the filled star icon.
     */
    private void refreshEntireFavoritesDisplay() {
        ListView lv = (ListView) givenActivity.findViewById(R.id.listViewFavorites);
     
        ListItemWithIcon data[] = new ListItemWithIcon[numberOfFavoritesStored];
        
        for(int i = 0; i < numberOfFavoritesStored; i++) {
            if(i == selectedFavoriteIndex)
                data[i] = new ListItemWithIcon(R.drawable.star_icon_filled_32, locationFavorites.get(i).name);
            else
                data[i] = new ListItemWithIcon(R.drawable.blank_32, locationFavorites.get(i).name);
        }

        listItemWithIconAdapter = new ListItemWithIconAdapter(givenContext, R.layout.listview_item_row, data);
        lv.setAdapter(listItemWithIconAdapter);        
        lv.setOnItemClickListener(givenListener);
        
        ImageButton buttonIsLocationAlreadyFavorite = (ImageButton) givenActivity.findViewById(R.id.buttonAddFavorite);
        ImageButton buttonEditExistingFavoriteLocation = (ImageButton) givenActivity.findViewById(R.id.buttonEditFavorite);
       
        // This is extra protection, that the selected index not be out of bounds
        if(selectedFavoriteIndex >= numberOfFavoritesStored) 
            selectedFavoriteIndex = -1;
    
        // Exactly one of add and edit is enabled at a time.
        if(selectedFavoriteIndex == -1) {
            // Can add button as enabled, no favorite is selected, can't edit
            buttonIsLocationAlreadyFavorite.setImageResource(R.drawable.star_plus_filled);
            buttonIsLocationAlreadyFavorite.setEnabled(true);
        
            buttonEditExistingFavoriteLocation.setImageResource(R.drawable.pencil_grey);
            buttonEditExistingFavoriteLocation.setEnabled(false);
        }
        else {
            // a favorite is selected, so can't add button pressed, but can edit. 
            buttonIsLocationAlreadyFavorite.setImageResource(R.drawable.star_plus_grey);
            buttonIsLocationAlreadyFavorite.setEnabled(false);
            
            buttonEditExistingFavoriteLocation.setImageResource(R.drawable.pencil_filled);
            buttonEditExistingFavoriteLocation.setEnabled(true);
        }
    }
}
