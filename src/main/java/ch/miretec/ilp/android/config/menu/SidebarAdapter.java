/*
 * Adapts a list of TabBarHolder entries to sidebar rows. Each row shows the holder's name, plus an
 * icon and background that switch between selected and normal forms. The list is held by
 * reference, so changes made by its owner appear after notifyDataSetChanged, and at most one
 * position counts as selected.
 */
package ch.miretec.ilp.android.config.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.res.AppResources;
import ch.miretec.ilp.android.base.TabBarHolder;

import java.util.List;

import org.apache.log4j.Logger;

public class SidebarAdapter extends BaseAdapter {

	private static Logger log = Logger.getLogger(SidebarAdapter.class);

	private Context context;
	private List<TabBarHolder> items;
	/**
	 * -1 matches no position, so every row draws in its normal form until a selection is set.
	 */
	private int selectedPosition = -1;

	public SidebarAdapter(Context context, List<TabBarHolder> bMenuItems) {
		this.context = context;
		this.items = bMenuItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TabBarHolder item = this.items.get(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Child views are looked up only when a row is first inflated; recycled rows reuse the
		// ViewHolder stored in their tag.
		if (convertView == null) {
			convertView = inflater.inflate(AppResources.LayoutIds.sidebarItemLayout, null);

			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(AppResources.ViewIds.sidebarTitle);
			holder.icon = (ImageView) convertView.findViewById(AppResources.ViewIds.sidebarIcon);
			holder.background = (LinearLayout) convertView.findViewById(AppResources.ViewIds.sidebarBackground);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.title.setText(item.getIconName());

		// Selection is applied from selectedPosition on each bind, so setSelectedPosition changes
		// nothing on screen until the list rebinds its rows.
		if (position == selectedPosition) {
			holder.icon.setImageBitmap(item.getSelectedBitmap());
			holder.background.setBackgroundResource(AppResources.ColorIds.selectedBackground);
		} else {
			holder.icon.setImageBitmap(item.getNormalBitmap());
			holder.background.setBackgroundResource(AppResources.ColorIds.normalBackground);
		}

		return convertView;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (items != null && position < items.size()) {
			// The id is the index of the first equal item, so duplicates share an id; for items
			// [A, B, A], position 2 gets id 0.
			return items.indexOf(getItem(position));
		} else {
			return 0;
		}
	}

	private class ViewHolder {
		TextView title;
		ImageView icon;
		LinearLayout background;
	}
}
