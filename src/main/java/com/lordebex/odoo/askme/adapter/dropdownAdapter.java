/*
 * Binds a Vector of strings to a row layout, setting each row's text and the shared regular
 * typeface from Font. Rows are recycled: a row is inflated only when no convertView is given, and
 * its TextView is cached in a ViewHolder stored as the row's tag, so later calls skip the lookup.
 */
package com.lordebex.odoo.askme.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordebex.odoo.askme.R;
import com.lordebex.odoo.askme.common.Font;

import java.util.Vector;

public class dropdownAdapter extends ArrayAdapter {

    Context context;
    private Vector<String> data = new Vector<String>();
    private int layoutResourceId;
    private Font font;

    public dropdownAdapter(Context context, int layoutResourceId, Vector dropdata) {
        super(context, layoutResourceId, dropdata);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        data = dropdata;
        font =Font.getsInstance(context);
    }

    @Override
    public int getCount() {
        // The count comes from the data field, which refers to the same Vector that was handed to
        // the constructor.
        return data.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        try {
            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                // The row layout must contain a TextView with id lableItem; otherwise setTypeface
                // throws, the exception is only printed, and the row is returned without a tag.
                holder.listitem = (TextView) row.findViewById(R.id.lableItem);
                holder.listitem.setTypeface(font.getRegular(context));
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            // position indexes data directly; an index past its end throws and is only printed, so
            // the row keeps whatever text it showed before.
            holder.listitem.setText(data.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    static class ViewHolder {
        TextView listitem;
    }
}
