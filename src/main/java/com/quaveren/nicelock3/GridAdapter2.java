/*
 * Backs a grid of AppDB entries and shows each one's name, an icon and a status line. The icon
 * comes from a URL through Picasso or from a bundled resource. updateData swaps in a new list and
 * notifies the grid, which then asks for a fresh count and redraws its cells.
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

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GridAdapter2 extends BaseAdapter {
    Context context;
    /**
     * The constructor and updateData store the caller's list itself, so later changes to it appear
     * after the next notify.
     */
    ArrayList<AppDB> apps = new ArrayList<>();

    public GridAdapter2(Context context, ArrayList<AppDB> apps) {
        this.context = context;
        this.apps = apps;

    }

    public int getCount() {
        return apps.size();
    }

    /**
     * Returns the position, not the AppDB entry.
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
            rowView = LayoutInflater.from(context).inflate(R.layout.single_grid_item, parent, false);
            holder.txtName = rowView.findViewById(R.id.aNametxt);
            holder.icon = rowView.findViewById(R.id.appIconIV);
            holder.installStat = rowView.findViewById(R.id.aIsInstalled);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        holder.txtName.setText(apps.get(position).getName());
        // A remote icon URL wins over the bundled resource. Picasso shows the cloud drawable until
        // the image loads. A reused view drops the load it had pending for its earlier entry.
        if (apps.get(position).getDrawableURL() != null) {
            Picasso.get().load(apps.get(position).getDrawableURL()).placeholder(R.drawable.cloud).into(holder.icon);
        } else {
            Picasso.get().cancelRequest(holder.icon);
            holder.icon.setImageResource(apps.get(position).getImage());
        }
        // Installed entries show in blue and others in red; the first test reads the field
        // directly and the second reads the getter.
        if (apps.get(position).install_status) {
            holder.installStat.setText(context.getString(R.string.module_is_installed));
            holder.installStat.setTextColor(Color.parseColor("#0091EA"));
        } else if (!apps.get(position).getInstall_status()) {
            holder.installStat.setText(context.getString(R.string.module_is_not_installed));
            holder.installStat.setTextColor(Color.RED);
        }

        // A non-null info text overrides the install status text and switches the color to
        // update_available; for example, an installed entry with info text shows only the info
        // text.
        if (apps.get(position).getInfoText() != null) {
            holder.installStat.setText(apps.get(position).getInfoText());
            holder.installStat.setTextColor(ContextCompat.getColor(context, R.color.update_available));
        }


        return rowView;
    }

    /**
     * Replaces the list reference rather than copying entries; pass a new list, or the same one
     * after changing it.
     */
    public void updateData(ArrayList<AppDB> aps) {
        this.apps = aps;
        notifyDataSetChanged();
    }


}
