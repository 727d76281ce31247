/*
 * Renders a list of triples as rows of the adapter_menu layout, drawing the first component as a
 * drawable resource id and the second as the label. getView inflates a row only when no recycled
 * view is offered, and it caches the row's icon and text views in a Holder stored as the view tag,
 * so recycled rows skip the lookups.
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
import com.fenvito.util.util.Triple;

import java.util.List;

public class TripleMenuAdapter extends ArrayAdapter<Triple<Integer, String, Integer>> {
  /**
   * Layout inflated for each new row; the public constructor fixes it to adapter_menu, the same
   * row layout as MenuAdapter.
   */
  private final int resource;
  private final LayoutInflater inflater;

  private TripleMenuAdapter(Context context, int resource, List<Triple<Integer, String, Integer>> items) {
    super(context, resource, items);
    this.resource = resource;
    // The inflater comes from the adapter's own context, so rows use that context's theme.
    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public TripleMenuAdapter(Context context, List<Triple<Integer, String, Integer>> items) {
    this(context, R.layout.adapter_menu, items);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // t1 supplies the icon's drawable resource id, and t2 the row text.
    final Triple<Integer, String, Integer> menuItem = getItem(position);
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
    // A null item leaves a recycled row showing its previous icon and text.
    if(menuItem != null) {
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
