package com.quaveren.nicelock3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ListAdapter_a10 extends BaseAdapter {
    private static class ViewHolder {
        ImageView icon;
        TextView supStat;
        TextView txtName;
    }

    Context context;
    ArrayList<AppDB> apps = new ArrayList<>();

    public ListAdapter_a10(Context context, ArrayList<AppDB> apps) {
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

    /**
     * One view type per position, so convertView can only be a row built earlier for this same
     * position, and rows never move between positions.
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
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(context).inflate(R.layout.a10supitem, parent, false);
            holder.txtName = rowView.findViewById(R.id.aNameNotif);
            holder.icon = rowView.findViewById(R.id.appIconNotif);
            holder.supStat = rowView.findViewById(R.id.supStat);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        holder.txtName.setText(apps.get(position).getName());

        // For the listed packages with both values null, this copies them from entry 0 and stores
        // them on the AppDB, so the copy persists. It needs a non-empty list.
        if(apps.get(position).getA10support()==null && apps.get(position).getModuleStatus()==null) {
            // matches() treats the string as a regex: the whole package name must equal one
            // alternative, and each '.' matches any character.
            if(apps.get(position).getPackageName().matches("com.android.samsung.icebox|com.android.samsung.batteryusage|com.samsung.android.statsd|com.samsung.android.appbooster")){
                apps.get(position).setA10support(apps.get(0).getA10support());
                apps.get(position).setModuleStatus(apps.get(0).getModuleStatus());
            }
        }

        // String concatenation prints a null value as "null".
        holder.supStat.setText("Android 10 Support: " + apps.get(position).getA10support()+ "\n" + apps.get(position).getModuleStatus());


        if (apps.get(position).getDrawableURL() != null) {
            Picasso.get().load(apps.get(position).getDrawableURL()).placeholder(R.drawable.cloud).into(holder.icon);
        } else {
            holder.icon.setImageResource(apps.get(position).getImage());
        }

        return rowView;
    }
}
