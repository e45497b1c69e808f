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

public class ListAdapter_a11 extends BaseAdapter {
    private static class ViewHolder {
        ImageView icon;
        TextView supStat;
        TextView txtName;
    }

    Context context;
    ArrayList<AppDB> apps = new ArrayList<>();

    public ListAdapter_a11(Context context, ArrayList<AppDB> apps) {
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

        // For the listed packages with both values null, this copies them from entry 3 and stores
        // them on the AppDB. A list shorter than 4 throws IndexOutOfBoundsException.
        if(apps.get(position).getA11support()==null && apps.get(position).getModuleStatus11()==null) {
            // matches() treats the string as a regex: the whole package name must equal one
            // alternative, and each '.' matches any character.
            if(apps.get(position).getPackageName().matches("com.android.samsung.icebox|com.android.samsung.batteryusage|com.samsung.android.statsd|com.samsung.android.appbooster")){
                apps.get(position).setA11support(apps.get(3).getA11support());
                apps.get(position).setModuleStatus11(apps.get(3).getModuleStatus11());
            }
        }

        // String concatenation prints a null value as "null".
        holder.supStat.setText("Android 11 Support: " + apps.get(position).getA11support()+ "\n" + apps.get(position).getModuleStatus11());


        if (apps.get(position).getDrawableURL() != null) {
            Picasso.get().load(apps.get(position).getDrawableURL()).placeholder(R.drawable.cloud).into(holder.icon);
        } else {
            holder.icon.setImageResource(apps.get(position).getImage());
        }

        return rowView;
    }
}
