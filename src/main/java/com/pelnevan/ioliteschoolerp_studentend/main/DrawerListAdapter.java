package com.pelnevan.ioliteschoolerp_studentend.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;

import java.util.List;

/**
 * Drawer List Adapter
 * used to set the drawer items(list)
 */
public class DrawerListAdapter extends ArrayAdapter<NavItem> {

  Context context;
  List<NavItem> drawerItems;

  /**
   * Constructor
   * @param context the context
   * @param data list of navigation items
   */
  public DrawerListAdapter(Context context, List<NavItem> data) {
    super(context, R.layout.drawer_list_item, data);
    this.context = context;
    this.drawerItems = data;
  }

  /**
   * A new row is inflated on every call; convertView is not reused.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    NavItem menuItem = drawerItems.get(position);
    ImageView drawerImageView;
    TextView drawerTitleView;

         /* 1. Create the inflater
          * 2. Inflate the list item layout
          * 3. Get the icon and title view
          * 4. Set the title
          * 5. Set the icon
          * 6. Return the view
          */
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.drawer_list_item, parent, false);
    drawerImageView = (ImageView) view.findViewById(R.id.drawer_icon);
    drawerTitleView = (TextView) view.findViewById(R.id.drawer_title);
    drawerTitleView.setText(menuItem.getTitle());
    // The icon is held as a drawable resource name and resolved at runtime. getIdentifier returns
    // 0 when no drawable has that name.
    drawerImageView.setImageResource(getContext().getResources().getIdentifier(
        menuItem.getIcon(), "drawable", getContext().getPackageName()));
    return view;
  }
}
