/*
 * Backs a list of modules from three parallel arrays indexed by position: values gives the name
 * and the row count, images the icon resource, and isInstalled the status line. Rows are inflated
 * from single_list_item and recycled through a ViewHolder kept in the view tag.
 */
package com.quaveren.nicelock3;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListAdapter extends BaseAdapter {
    Context context;
    private final String[] values;
    private final boolean[] isInstalled;
    private final int[] images;

    public ListAdapter(Context context, String[] values, int[] images, boolean[] isInstalled) {

        this.context = context;
        this.values = values;
        this.images = images;
        this.isInstalled = isInstalled;

    }

    /**
     * Only values sets the count, so shorter images or isInstalled arrays make getView throw for
     * the later positions.
     */
    public int getCount() {
        return values.length;
    }

    /**
     * Yields the position, not the name.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


    private static class ViewHolder {
        TextView txtName;
        TextView installStat;
        ImageView icon;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(context).inflate(R.layout.single_list_item, parent, false);
            holder.txtName = rowView.findViewById(R.id.aNametxt);
            holder.icon = rowView.findViewById(R.id.appIconIV);
            holder.installStat = rowView.findViewById(R.id.aIsInstalled);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }


        holder.txtName.setText(values[position]);
        holder.icon.setImageResource(images[position]);
        // Installed entries get blue text and others red; both branches set text and color, so a
        // reused row shows no stale status.
        if (isInstalled[position]) {
            holder.installStat.setText(context.getString(R.string.module_is_installed));
            holder.installStat.setTextColor(Color.parseColor("#0091EA"));

        } else {
            holder.installStat.setText(context.getString(R.string.module_is_not_installed));
            holder.installStat.setTextColor(Color.RED);


        }


        return rowView;
    }
}
