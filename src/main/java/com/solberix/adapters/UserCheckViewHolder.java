/*
 * Holds the public checkbox and name views for one selectable user row.
 */
package com.solberix.adapters;

import android.widget.CheckBox;
import android.widget.TextView;

class UserCheckViewHolder {

  public CheckBox checkBox;
  public TextView nameView;
}
