package ch.miretec.ilp.android.base.helper;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.miretec.ilp.android.base.ResourceIds;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A popup that shows a set of items next to an anchor view, with an arrow
 * pointing at the anchor.
 */
public class ActionPopup extends BasePopup implements PopupWindow.OnDismissListener {

	/** The popup items */
	private List<NavItem> items = new ArrayList<NavItem>();

	/** the content view of the popup */
	private View contentView;

	/** The container layout for menu items */
	private ViewGroup itemContainer;

	/** the popup scroller */
	private ScrollView scrollView;

	/** The arrow view below */
	private ImageView arrowDown;

	/** the uparrow */
	private ImageView arrowUp;

	/** the cached width of the popup when measured */
	private int cachedWidth = 0;

	/** the local inflater to create views */
	private LayoutInflater inflater;

	/** the insert index of views in the container view */
	private int insertIndex;

	/** the item counter */
	private int itemCount;

	/** the animation style */
	private int animationMode;

	/** the layout mode to use (0: horizontal with separators) */
	private int layoutMode;

	/**
	 * Called only for dismissals that no item click caused.
	 */
	private DismissListener dismissListener;

	private ItemClickListener itemClickListener;

	/**
	 * Sets the listener that is called when a popup item is clicked
	 * 
	 * @param listener
	 *            the item click listener
	 */
	public void setOnItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Sets the listener that is called for dismissals that no item click caused
	 * 
	 * @param listener
	 *            the dismiss listener
	 */
	public void setOnDismissListener(DismissListener listener) {
		dismissListener = listener;
	}

	/**
	 * Set when an item click closes the popup, so onDismiss skips the DismissListener. It is reset
	 * on every show.
	 */
	private boolean dismissedByItem;

	/**
	 * Listener that is called when one of the popup items is clicked
	 */
	public interface ItemClickListener {
		/**
		 * Callback triggered when a popup item was clicked
		 * 
		 * @param popup
		 *            the triggering popup
		 * @param pos
		 *            the position in the list of menu items
		 * @param actionId
		 *            the index of the item as given by its {@link NavItem}.
		 */
		void onItemClick(ActionPopup popup, int pos, int actionId);
	}

	/**
	 * Definition of the dimiss listener interface
	 */
	public interface DismissListener {
		/**
		 * Invoked when the popup was dismissed without an item closing it
		 */
		void onDismissed();
	}

	/**
	 * basic public constructor with the default layout mode 1
	 * 
	 * @param context
	 *            the calling context (usually the current android activity)
	 */
	public ActionPopup(Context context) {
		// Any layout mode other than 0 gives vertical items.
		this(context, 1);
	}

	/**
	 * public constructor
	 * 
	 * @param context
	 *            the calling context (usually the current android activity)
	 * @param layoutMode
	 *            the layout mode, 0 for horizontal items with separators
	 */
	public ActionPopup(Context context, int layoutMode) {
		super(context);

		this.layoutMode = layoutMode;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (this.layoutMode == 0) {
			inflateContent(ResourceIds.LayoutIds.popupHorizontal);
		} else {
			inflateContent(ResourceIds.LayoutIds.popupVertical);
		}

		// Set animation style (5: chosen from the arrow position)
		animationMode = 5;

		itemCount = 0;
	}

	/**
	 * Get a popup item from the internal menu items array
	 * 
	 * @param index
	 *            the index of the item
	 * @return the popup item at the specified index
	 * 
	 * @see {@link NavItem}
	 */
	public NavItem getItem(int index) {
		return items.get(index);
	}

	/**
	 * Inflates the top layout of the popup content view
	 * 
	 * @param resource
	 *            the resource id of the content view layout
	 */
	public void inflateContent(int resource) {
		// Inflated without a root, so the layout params are set explicitly below.
		contentView = (ViewGroup) inflater.inflate(resource, null);
		itemContainer = (ViewGroup) contentView
				.findViewById(ResourceIds.ItemIds.itemContainer);

		arrowDown = (ImageView) contentView.findViewById(ResourceIds.ItemIds.arrowDown);
		arrowUp = (ImageView) contentView.findViewById(ResourceIds.ItemIds.arrowUp);

		scrollView = (ScrollView) contentView
				.findViewById(ResourceIds.ItemIds.scroller);

		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(contentView);
	}

	/**
	 * Adds a new menu item to the popup
	 * 
	 * @param popupItem
	 *            an instance of {@link NavItem} representing the item to be
	 *            added to the popup
	 */
	public void addItem(NavItem popupItem) {
		items.add(popupItem);

		// Equals this item's index in items, because items and itemCount grow together. The click
		// handler looks the item up with it.
		final int position = itemCount;
		final int actionId = popupItem.getIndex();
		final String title = popupItem.getTitle();
		final Drawable icon = popupItem.getIcon();

		View container;
		if (layoutMode == 0) {
			container = inflater.inflate(ResourceIds.LayoutIds.actionItemHorizontal, null);
		} else {
			container = inflater.inflate(ResourceIds.LayoutIds.actionItemVertical, null);
		}

		ImageView image = (ImageView) container
				.findViewById(ResourceIds.ItemIds.icon);
		TextView text = (TextView) container
				.findViewById(ResourceIds.ItemIds.title);

		if (icon != null) {
			image.setImageDrawable(icon);
		} else {
			image.setVisibility(View.GONE);
		}

		if (title != null) {
			text.setText(title);
		} else {
			text.setVisibility(View.GONE);
		}

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(ActionPopup.this, position,
							actionId);
				}

				// active items keep the popup open, all others close it
				if (!getItem(position).getActive()) {
					dismissedByItem = true;
					dismiss();
				}
			}
		});

		container.setFocusable(true);
		container.setClickable(true);

		if (layoutMode == 0) {
			// Horizontal mode puts a separator before every item but the first, so n items get n-1
			// separators. insertIndex counts both: the third item goes to index 4, after item,
			// separator, item, separator.
			if (itemCount != 0) {
				View separator = inflater.inflate(
						ResourceIds.LayoutIds.horizontalSeparator, null);
				separator.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
				separator.setPadding(5, 0, 5, 0);
				itemContainer.addView(separator, insertIndex);
				insertIndex = insertIndex + 1;
			}
		}

		// insertIndex starts at 0, so items go in order ahead of any children the container layout
		// already has.
		itemContainer.addView(container, insertIndex);
		itemCount = itemCount + 1;
		insertIndex = insertIndex + 1;
	}

	/**
	 * Shows the popup at the given anchor view
	 * 
	 * @param anchor
	 *            the anchor view from which the popup menu is shown
	 * @throws WindowManager.BadTokenException
	 */
	public void show(View anchor) throws WindowManager.BadTokenException {
		preShow();

		// Reset before showing, so onDismiss reports only dismissals not caused by an item.
		dismissedByItem = false;

		int arrowPos;

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		// measure the popup
		contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = contentView.getMeasuredHeight();

		// Measured once, at the first show. A value of 0 means not measured yet, and items added
		// later do not change it.
		if (cachedWidth == 0) {
			cachedWidth = contentView.getMeasuredWidth();
		}

		int screenWidth = windowManager.getDefaultDisplay()
				.getWidth();
		int screenHeight = windowManager.getDefaultDisplay()
				.getHeight();

		// calculate the X position

		int popupStartX = anchorRect.left;

		// automatically try to keep the left edge of the popup on the screen
		if ((anchorRect.left + cachedWidth) > screenWidth) {
			// Aligns the popup's right edge with the anchor's right edge, clamped to 0. Example:
			// screen 1080, anchor at 900 with width 100, popup 300 gives a start of 700, so the
			// popup ends at 1000.
			popupStartX = anchorRect.left
					- (cachedWidth - anchor.getWidth());

			if (popupStartX < 0) {
				popupStartX = 0;
			}
		} else {
			if (anchor.getWidth() > cachedWidth) {
				// A popup narrower than its anchor is centred on it.
				popupStartX = anchorRect.centerX() - (cachedWidth / 2);
			} else {
				popupStartX = anchorRect.left;
			}
		}

		// the arrow points to the center of the anchor view
		arrowPos = anchorRect.centerX() - popupStartX;

		// limit the scroller height so that the popup fits on the screen
		int topSpace = anchorRect.top;
		int bottomSpace = screenHeight - anchorRect.bottom;

		// show the popup above the anchor if there is more space to the top
		// than to the bottom
		boolean onTop = (topSpace > bottomSpace) ? true : false;

		if (onTop) {
			if (rootHeight > topSpace) {
				ViewGroup.LayoutParams l = scrollView.getLayoutParams();
				l.height = topSpace - anchor.getHeight();
			}
		} else {
			if (rootHeight > bottomSpace) {
				ViewGroup.LayoutParams l = scrollView.getLayoutParams();
				l.height = bottomSpace;
			}
		}

		// set the correct arrow visivility
		int resARROW = ResourceIds.ItemIds.arrowUp;
		if (onTop) {
			resARROW = ResourceIds.ItemIds.arrowDown;
		}

		positionArrow(resARROW, arrowPos);
		// Gets the anchor centre in screen coordinates, not the popup-relative arrow position.
		setAnimation(screenWidth, anchorRect.centerX(), onTop);

		int popupStartY = onTop ? Math.max(0, anchorRect.top - rootHeight) : anchorRect.bottom;

		popupWindow.showAtLocation(anchor,
				Gravity.NO_GRAVITY, popupStartX,
				popupStartY);
	}

	/**
	 * Sets the correct animation style
	 * 
	 * @param screenWidth
	 *            the device display width
	 * @param reqeustedX
	 *            the x position
	 * @param onTop
	 *            flag to indicate, that the popup is displayed on top of the
	 *            anchor view
	 */
	private void setAnimation(int screenWidth, int reqeustedX, boolean onTop) {

		// In mode 5 the screen is split at a quarter and at three quarters. On a 1080 px screen,
		// up to 270 is left, below 810 is centre, and the rest is right.
		int arrowPos = reqeustedX - arrowUp.getMeasuredWidth() / 2;

		switch (animationMode) {
			case 1:
				popupWindow
						.setAnimationStyle(onTop ? ResourceIds.AnimStyleIds.leftAbove : ResourceIds.AnimStyleIds.leftBelow);
				break;

			case 2:
				popupWindow
						.setAnimationStyle(onTop ? ResourceIds.AnimStyleIds.rightAbove : ResourceIds.AnimStyleIds.rightBelow);
				break;

			case 3:
				popupWindow
						.setAnimationStyle(onTop ? ResourceIds.AnimStyleIds.centerAbove : ResourceIds.AnimStyleIds.centerBelow);
				break;

			case 4:
				popupWindow
						.setAnimationStyle(onTop ? ResourceIds.AnimStyleIds.reflectAbove : ResourceIds.AnimStyleIds.reflectBelow);
				break;

			case 5:
				// choose the style from the arrow position on the screen
				if (arrowPos <= screenWidth / 4) {
					popupWindow
							.setAnimationStyle(onTop ? ResourceIds.AnimStyleIds.leftAbove : ResourceIds.AnimStyleIds.leftBelow);
				} else if (arrowPos > screenWidth / 4
						&& arrowPos < 3 * (screenWidth / 4)) {
					popupWindow
							.setAnimationStyle(onTop ? ResourceIds.AnimStyleIds.centerAbove : ResourceIds.AnimStyleIds.centerBelow);
				} else {
					popupWindow
							.setAnimationStyle(onTop ? ResourceIds.AnimStyleIds.rightAbove : ResourceIds.AnimStyleIds.rightBelow);
				}
		}
	}

	/**
	 * positions the arrow based on the anchor position
	 * 
	 * @param resId
	 *            the resource ID of the arrow (up or down)
	 * @param requestedX
	 *            the requested X position of the anchor view
	 */
	private void positionArrow(int resId, int requestedX) {
		View showArrow = (resId == ResourceIds.ItemIds.arrowUp) ? arrowUp : arrowDown;
		View hideArrow = (resId == ResourceIds.ItemIds.arrowUp) ? arrowDown : arrowUp;

		// Both arrows are centred with arrowUp's width.
		final int arrowWidth = arrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();

		// Centres the arrow on requestedX, e.g. 250 with a 20 px arrow gives a margin of 240.
		param.leftMargin = requestedX - arrowWidth / 2;
		// INVISIBLE keeps the hidden arrow's space in the layout, which GONE would not.
		hideArrow.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDismiss() {
		// Reports only dismissals that no item click caused.
		if (!dismissedByItem && dismissListener != null) {
			dismissListener.onDismissed();
		}
	}
}
