/*
 * Renders a list of (drawable resource id, label) tuples as rows of the adapter_menu layout, for
 * any list that takes a ListAdapter, such as the adapter dialogs in Alerts. getView inflates a row
 * only when no recycled view is offered, and it caches the row's icon and text views in a Holder
 * stored as the view tag, so recycled rows skip the lookups.
 */
package com.fenvito.util.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvito.util.R;
import com.fenvito.util.util.Tuple;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<Tuple<Integer, String>> {
  /**
   * Layout inflated for each new row; the public constructor fixes it to adapter_menu.
   */
  private final int resource;
  private final LayoutInflater inflater;

  private MenuAdapter(Context context, int resource, List<Tuple<Integer, String>> items) {
    super(context, resource, items);
    this.resource = resource;
    // The inflater comes from the adapter's own context, so rows use that context's theme.
    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public MenuAdapter(Context context, List<Tuple<Integer, String>> items) {
    this(context, R.layout.adapter_menu, items);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // t1 is a drawable resource id, and t2 is the label text.
    final Tuple<Integer, String> menuItem = getItem(position);
    // Check if an existing view is being reused, otherwise inflate the view
    final Holder holder;
    if (convertView == null) {
      convertView = inflater.inflate(resource, parent, false);
      holder = new Holder(convertView);
      convertView.setTag(holder);
    } else {
      // Recycled views come from this adapter's own rows, each tagged with a Holder when it was
      // inflated.
      holder = (Holder) convertView.getTag();
    }


    if(menuItem != null) {
      // A null item leaves a recycled row showing its previous icon and text.
      holder.menuIcon.setImageDrawable(getContext().getResources().getDrawable(menuItem.t1()));
      holder.menuText.setText(menuItem.t2());
    }
    return convertView;
  }

  private static class Holder {
    private final ImageView menuIcon;
    private final TextView menuText;

    Holder(View view) {
      menuIcon = view.findViewById(R.id.menuIcon);
      menuText = view.findViewById(R.id.menuItem);
    }
  }
}
