package com.belrador.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.spellsdd5.R;

import java.util.List;

/**
 * Adapter del menu lateral. Cada fila muestra el icono y el nombre, o solo el titulo si es
 * una fila de seccion.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    private final int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerItemHolder drawerHolder;
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(layoutResID, parent, false);

            drawerHolder = new DrawerItemHolder();
            drawerHolder.itemName = (TextView) view.findViewById(R.id.drawer_itemName);
            drawerHolder.icon = (ImageView) view.findViewById(R.id.drawer_icon);
            drawerHolder.title = (TextView) view.findViewById(R.id.drawerTitle);
            drawerHolder.headerLayout = (LinearLayout) view.findViewById(R.id.headerLayout);
            drawerHolder.itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
            view.setTag(drawerHolder);
        } else {
            drawerHolder = (DrawerItemHolder) view.getTag();
        }

        DrawerItem dItem = getItem(position);

        if (dItem.getTitle() != null) {
            //fila de titulo
            drawerHolder.headerLayout.setVisibility(View.VISIBLE);
            drawerHolder.itemLayout.setVisibility(View.GONE);
            drawerHolder.title.setText(dItem.getTitle());
        } else {
            drawerHolder.headerLayout.setVisibility(View.GONE);
            drawerHolder.itemLayout.setVisibility(View.VISIBLE);
            drawerHolder.icon.setImageResource(dItem.getImgResID());
            drawerHolder.itemName.setText(dItem.getItemName());
        }
        return view;
    }

    private static class DrawerItemHolder {
        TextView itemName;
        TextView title;
        ImageView icon;
        LinearLayout headerLayout;
        LinearLayout itemLayout;
    }
}
