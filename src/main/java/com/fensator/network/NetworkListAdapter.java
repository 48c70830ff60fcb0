/*
 * Binds NetworkRestart.NetworkList entries to rows showing a title and summary in the bundled
 * font. Rows are recycled through a ViewHolder tag, so the two text views are looked up only when
 * a row is first inflated. Clear drops the adapter's reference to the list.
 */
package com.fensator.network;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fensator.opt.R;

import java.util.List;

public class NetworkListAdapter extends BaseAdapter 
{
    private Context context;
    /**
     * Shared with the caller; the adapter reads it but never adds or removes entries.
     */
    private List<NetworkRestart.NetworkList> data;
    static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf"; 
    Typeface font_xolonium = null;
    
    public NetworkListAdapter(Context context, List<NetworkRestart.NetworkList> data)
    {
            this.context = context;
            this.data = data;
            font_xolonium = Typeface.createFromAsset(context.getAssets(), TF_PATH_XOLONIUM);
    }

    @Override
    public int getCount()
    {
            return data.size();
    }

    @Override
    public NetworkRestart.NetworkList getItem(int position)
    {
            return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
            // Positions serve as ids, so an id is only valid for the current list order.
            return position;
    }
    
    static class ViewHolder 
    {
        TextView title;
        TextView summary;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
	    		ViewHolder holder = null;
	    		final NetworkRestart.NetworkList item = getItem(position);
	    		// Only a new row is inflated; a recycled one brings its holder through getTag.
	    		if (convertView == null)
	    		{
	    			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			convertView = inflater.inflate(R.layout.network_row, parent, false);
	    			holder = new ViewHolder(); 
	    			holder.title = (TextView) convertView.findViewById(R.id.network_row_title);
	    			holder.summary = (TextView) convertView.findViewById(R.id.network_row_summary);
	    			convertView.setTag(holder);
	    		}
	    		else
	    		{
	    			holder = (ViewHolder) convertView.getTag();
	    		}
	    		
	    		// Both fields are set on every bind, so a recycled row never keeps the previous
	    		// entry's text.
	    		holder.title.setTypeface(font_xolonium);
	    		holder.summary.setTypeface(font_xolonium);
         		holder.title.setText(item.title);
        		holder.summary.setText(item.summary);
	    		return convertView;
    }
    
    /**
     * After this call getCount and getItem would dereference null, so the adapter must not be
     * drawn or queried again.
     */
    public void Clear()
    {
    	 data = null;
    }
}
