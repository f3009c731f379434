/*
 * Binds Buddy records into list rows, each showing name, status message, avatar, presence icon and
 * unread badge. The constructor picks one accent color from the shared theme data. Each getView
 * call reuses a recycled row through a BuddyViewHolder kept in the view's tag, then fills it from
 * the item at that position.
 */
package com.solberix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.custom.RoundedImageView;
import com.solberix.factories.LocalStorageFactory;
import com.solberix.jsonphp.Css;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.MobileTheme;
import com.solberix.models.Buddy;

import java.util.List;

public class BuddyListAdapter extends ArrayAdapter<Buddy> {

	MobileTheme mobileTheme = JsonPhp.getInstance().getMobileTheme();
	Css css = JsonPhp.getInstance().getCss();
	int accentColor;

	/**
	 * The field initializers above run before this body. The accent color is the mobile theme's
	 * action bar color when set, otherwise the CSS tab title background, otherwise the fixed color
	 * #002832.
	 */
	public BuddyListAdapter(Context context, List<Buddy> list) {
		super(context, R.layout.custom_list_item_one_on_one, list);
		if (mobileTheme != null && mobileTheme.getActionbarColor() != null)
			accentColor = Color.parseColor(mobileTheme.getActionbarColor());
		else if (css != null)
			accentColor = Color.parseColor(css.getTabTitleBackground());
		else
			accentColor = Color.parseColor("#002832");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BuddyViewHolder holder;
		// A row is inflated only when no recycled view is offered; its child views are looked up
		// once and cached in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_list_item_one_on_one, parent, false);

			holder = new BuddyViewHolder();
			holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.imageViewUserAvatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.textviewUserName);
			holder.statusView = (TextView) convertView.findViewById(R.id.textviewUserStatus);
			holder.statusIconView = (ImageView) convertView.findViewById(R.id.imageViewStatusIcon);
			holder.unreadCountView = (TextView) convertView.findViewById(R.id.textviewSingleChatUnreadCount);
			convertView.setTag(holder);
		} else {
			holder = (BuddyViewHolder) convertView.getTag();
		}

		Buddy item = getItem(position);
		// Name and status are parsed as HTML, so entities and markup in them are rendered rather
		// than shown raw.
		holder.nameView.setText(Html.fromHtml(item.name));
		holder.statusView.setText(Html.fromHtml(item.statusMessage));
		// The avatar loads through the shared Picasso instance, showing the default avatar until
		// it arrives, scaled to 55 by 55.
		LocalStorageFactory.getPicassoInstance().load(item.avatarURL).placeholder(R.drawable.default_avatar).resize(55, 55).into(holder.avatarView);

		// Both branches set visibility because a recycled row still carries the previous buddy's
		// badge state; a count of 0 hides it with GONE.
		if (item.unreadCount == 0)
			holder.unreadCountView.setVisibility(View.GONE);
		else {
			// The badge background is expected to be a GradientDrawable, and recoloring it tints
			// the badge with the accent color.
			GradientDrawable gd = (GradientDrawable) holder.unreadCountView.getBackground();
			gd.setColor(accentColor);
			holder.unreadCountView.setVisibility(View.VISIBLE);
			holder.unreadCountView.setText(String.valueOf(item.unreadCount));
		}

		// Unknown statuses get the available icon, and invisible buddies show the same icon as
		// offline ones.
		switch (item.status) {
		case "available":
			holder.statusIconView.setImageResource(R.drawable.ic_user_available);
			break;
		case "away":
			holder.statusIconView.setImageResource(R.drawable.ic_user_away);
			break;
		case "busy":
			holder.statusIconView.setImageResource(R.drawable.ic_user_busy);
			break;
		case "offline":
			holder.statusIconView.setImageResource(R.drawable.ic_user_offline);
			break;
		case "invisible":
			holder.statusIconView.setImageResource(R.drawable.ic_user_offline);
			break;
		default:
			holder.statusIconView.setImageResource(R.drawable.ic_user_available);
			break;
		}

		return convertView;
	}
}
