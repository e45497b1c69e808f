package com.quaveren.nicelock3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adapter for the notification list: one row per AppDB with its name, icon and subscription
 * checkbox.
 */
public class ListAdapter_notif extends BaseAdapter {
    ArrayList<AppDB> apps = new ArrayList<AppDB>();
    Context context;

    public ListAdapter_notif(Context context, ArrayList<AppDB> apps){
        this.context = context;
        this.apps = apps;

    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so a recycled row always comes back to the same
     * position. The checkbox is only set when a row is inflated, and this keeps it from showing
     * another app's state.
     * An empty list still has one type, the least that ListView takes. The count is read when the
     * adapter is set, so the pages set it again whenever they hand it a new list.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.notiffragment_list_item, parent, false);
            holder.txtName = convertView.findViewById(R.id.aNameNotif);
            holder.icon = convertView.findViewById(R.id.appIconNotif);
            holder.checkbox = convertView.findViewById(R.id.checkBoxNotif);
            holder.checkbox.setChecked(apps.get(position).getSubscribeStatus());

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtName.setText(apps.get(position).getName());
        // A remote icon URL wins over the local resource, and the cloud drawable shows while it
        // loads.
        if (apps.get(position).getDrawableURL() != null)
            Picasso.get().load(apps.get(position).getDrawableURL()).placeholder(R.drawable.cloud).into(holder.icon);
        else holder.icon.setImageResource(apps.get(position).getImage());

        return convertView;
    }




    private static class ViewHolder {
        TextView txtName;
        ImageView icon;
        CheckBox checkbox;
    }
}
