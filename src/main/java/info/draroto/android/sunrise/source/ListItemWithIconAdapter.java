/*
 * Binds an array of ListItemWithIcon to rows inflated from the given layout, putting each title in
 * the row's TextView and each icon id in its ImageView. Each newly inflated row stores a holder
 * with its two views as its tag, so a recycled row skips the findViewById lookups.
 */
package info.draroto.android.sunrise.source;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListItemWithIconAdapter extends ArrayAdapter<ListItemWithIcon> 
{
    Context activityContext;
    int layoutResourceId;    
    ListItemWithIcon data[] = null;
    
    public ListItemWithIconAdapter(Context activityContext, int layoutResourceId, ListItemWithIcon[] data) 
    {    	
        super(activityContext, layoutResourceId, data);
        
        this.layoutResourceId = layoutResourceId;
        this.activityContext = activityContext;
        this.data = data;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View row = convertView;
        ListItemWithIconHolder holder = null;
       
        if(row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(activityContext);
            // Passing false for attach lets the ListView add the row itself, while the parent
            // still supplies the layout parameters.
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ListItemWithIconHolder();
            holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
            
            row.setTag(holder);
        }
        else
        {
            holder = (ListItemWithIconHolder)row.getTag();
        }

        // Positions index the array given to the constructor, so that array must match the count
        // the ArrayAdapter reports.
        ListItemWithIcon objectItem = data[position];
        holder.txtTitle.setText(objectItem.title);
        holder.imgIcon.setImageResource(objectItem.icon);
        
        return row;
    }
    
    static class ListItemWithIconHolder
    {
        ImageView imgIcon;
        TextView txtTitle;
    }
}
