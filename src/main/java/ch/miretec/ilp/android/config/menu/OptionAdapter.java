/*
 * Supplies the rows of a menu list from a list of TopicMenu entries, inflating a fresh row on
 * every getView call instead of reusing convertView. Each entry picks one of two layouts: a
 * title-only row for a single topic, otherwise an option row whose icon, sub-options marker and
 * dimming follow the entry's icon, closable and enabled values. The marker image is loaded through
 * AppProperties with the icon path given to the constructor, and a failed load only logs a
 * warning.
 */
package ch.miretec.ilp.android.config.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.apache.log4j.Logger;

import ch.miretec.ilp.android.res.AppResources;
import ch.miretec.ilp.base.app.AppProperties;

/** List adapter for menu entries: single topics get a title-only row, all others an option row with icons. */
public class OptionAdapter extends BaseAdapter {

    private static Logger logger = Logger.getLogger(OptionAdapter.class);
    private Context context;
    private List<TopicMenu> items;
    /**
     * Path of the image shown as the sub-options marker on closable entries; it is looked up again
     * each time an option row is built.
     */
    private String iconPath;

    public OptionAdapter(Context context, List<TopicMenu> items, String iconPath) {
        this.context = context;
        this.items = items;
        this.iconPath = iconPath;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row and a row of one layout is
        // never handed back for an entry that needs the other.
        TopicMenu menuItem = items.get(position);
        if (menuItem.isSingleTopic()) {
            return createSingleTopicView(parent, menuItem);
        }
        return createOptionView(parent, menuItem);
    }

    /** Row for a single topic: title only. */
    private View createSingleTopicView(ViewGroup parent, TopicMenu menuItem) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the list adds the returned row itself; attaching here
        // would make inflate return the parent instead of the row.
        View grid = inflater.inflate(AppResources.Layouts.menuTocItem, parent, false);
        TextView name = (TextView) grid.findViewById(AppResources.ViewIds.tocItemTitle);
        name.setText(menuItem.getTitle());
        return grid;
    }

    /** Row with icon, title and sub-options marker; dimmed when the entry is disabled. */
    private View createOptionView(ViewGroup parent, TopicMenu menuItem) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View grid = inflater.inflate(AppResources.Layouts.menuOptionItem, parent, false);
        TextView name = (TextView) grid.findViewById(AppResources.ViewIds.optionTitle);
        ImageView image = (ImageView) grid.findViewById(AppResources.ViewIds.optionIcon);
        ImageView imageSub = (ImageView) grid.findViewById(AppResources.ViewIds.optionSubIcon);

        name.setText(menuItem.getTitle());
        if (menuItem.getIcon() != null) {
            image.setImageBitmap(menuItem.getIcon());
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned with rows
            // that do have an icon.
            image.setVisibility(View.INVISIBLE);
        }

        if (!menuItem.isClosable()) {
            // Entries that are not closable drop the marker with GONE, which also frees its space.
            imageSub.setVisibility(View.GONE);
        } else {
            try {
                // Any exception from the lookup or the cast leaves the marker as the layout
                // defines it and only logs a warning.
                Bitmap subOptionsIcon = (Bitmap) AppProperties.getInstance().getImage(iconPath).getImage();
                imageSub.setVisibility(View.VISIBLE);
                imageSub.setImageBitmap(subOptionsIcon);
            } catch (Exception e) {
                logger.warn("Could not set image for sub options, reason: " + e);
            }
        }

        // Both branches set the alpha values, so a row's look depends only on its own entry;
        // disabled rows use 100 of 255 for images and 0.6 for the title.
        if (!menuItem.isEnabled()) {
            image.setImageAlpha(100);
            imageSub.setImageAlpha(100);
            name.setAlpha(0.6f);
        } else {
            image.setImageAlpha(255);
            imageSub.setImageAlpha(255);
            name.setAlpha(1.0f);
        }
        return grid;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first entry equal to the one at position, so equal entries
        // share an id; a null list or a position past the end gives 0.
        if (items != null && position < items.size()) {
            return items.indexOf(getItem(position));
        }
        return 0;
    }
}
