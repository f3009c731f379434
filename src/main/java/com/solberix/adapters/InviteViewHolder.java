/*
 * Holds the name and status text views of one invite row.
 */
package com.solberix.adapters;

import android.widget.TextView;

class InviteViewHolder  {
    public TextView nameView;
    public TextView statusView;
}
