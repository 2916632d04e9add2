/*
 * Feeds a list of strings into a dropdown or list widget, inflating the given row layout and
 * writing each string into its text view in the shared regular typeface from Font. getView reuses
 * recycled rows through a ViewHolder stored as the view tag, so each row's text view is looked up
 * and styled only once. getCount reports the size of the vector the caller passed in.
 */
package com.lordebex.suraj.askme.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordebex.suraj.askme.R;
import com.lordebex.suraj.askme.common.Font;

import java.util.Vector;

public class dropdownAdapter extends ArrayAdapter
{
    private int layoutResourceId;
    private Context context;
    /**
     * The list this adapter was given.
     */
    private Vector<String>data = new Vector<String>();
    private Font font;

    public dropdownAdapter(Context context, int layoutResourceId,Vector dropdata)
    {
        super(context, layoutResourceId,dropdata);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        // Keeps the caller's vector reference itself, not a copy, so getCount and getView follow
        // that vector's current contents.
        data = dropdata;
        font = Font.getsInstance(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        try
        {
            // A recycled row already carries its holder in its tag; only a new row is inflated,
            // has its text view found and gets the typeface.
            if (convertView != null)
            {
                holder = (ViewHolder) convertView.getTag();
            }
            else
                {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.listitem = (TextView)convertView.findViewById(R.id.lableItem);
                holder.listitem.setTypeface(font.getRegular(context));
                convertView.setTag(holder);
            }
                holder.listitem.setText(data.get(position));
        }
        catch (Exception e)
         {
            // A failure while building or filling the row is printed, and the row is returned as
            // it stands.
            e.printStackTrace();
        }
        return convertView;
    }
    /**
     * Caches the row's text view so findViewById runs once per inflated row.
     */
    static class ViewHolder
    {
        TextView listitem;
    }
}
