/*
 * Holds one list row's drawable resource id and title, which ListItemWithIconAdapter shows in each
 * row.
 */
package info.draroto.android.sunrise.source;

public class ListItemWithIcon {
    
    public int icon;
    public String title;
    
    public ListItemWithIcon() {
        super();
    }
    
    public ListItemWithIcon(int icon, String title) {
        super();
        this.icon = icon;
        this.title = title;
    }
    
}
