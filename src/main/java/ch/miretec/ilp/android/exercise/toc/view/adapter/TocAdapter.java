/*
 * Builds table-of-contents rows for search hits, topics, issues, classifications and exercises.
 * getItemViewType maps each item to a type number from 0 to 4, and getView dispatches on that
 * number to a bind method with its own layout and tag-held view holder. Rows come from the items
 * list, which setItems replaces before telling the list to redraw. Topic and exercise rows show
 * processed and bookmark icons through two protected hooks that subclasses can override; the
 * processed icon toggles on click and writes the new state through BookRepository. Styling is read
 * from course properties and application settings on each bind, so recycled rows are restyled.
 */
package ch.miretec.ilp.android.exercise.toc.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.ui.AppResources;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.base.browser.UIFont;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Generic Toc (Table of Content) providing a view for each model item
 */
public class TocAdapter extends ArrayAdapter {
	
	private static Logger logger = Logger.getLogger(TocAdapter.class);

    /**
     * ViewHolder patterns for pre-initilized views
     */
	public static class ClassificationViewHolder {
		/**
		 * The container takes the course background colour and the label takes the classification
		 * name and font; bindClassification checks the tag's type before reusing a view.
		 */
		RelativeLayout container;
        TextView label;
	}
	
	private class TopicViewHolder {
		TextView titleView;
		TextView accessPathView;
        /**
         * Both icons are handed to the two icon hooks, which return at once on a null view.
         */
        ImageView checkView;
        ImageView bookmarkView;
	}

    private class ExerciseViewHolder {
        TextView titleView;
        TextView idView;
        ImageView checkView;
        ImageView bookmarkView;
    }
	
	private class HighlightViewHolder {
		TextView highlightView;
	}

    private static class TitleViewHolder {
        TextView titleView;
    }

    /**
     * Items rendered by the adapter
     */
    private List<Object> items = new ArrayList<>();

    /**
     * Interaction callback, registered at instantiation
     */
	private EventBus callback;

    /**
     * Android application context
     */
	protected Context context;


    /**
     * Create a <tt>ArrayAdapter</tt> for given list with given callback for interactions.
     *
     * @param context Android application context
     * @param list Items to initially display
     * @param callback Receives interaction events
     */
    public TocAdapter(Context context, List list, EventBus callback) {
        // The list goes to ArrayAdapter, while getCount, getItem and getItemId below read the
        // items field, which starts empty and is replaced through setItems.
        super(context, 0, list);
		this.callback = callback;
		this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the count of values getItemViewType returns, 0 through 4, so the list keeps a
        // separate pool of recycled views for each row type.
        return 5;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View rowView = convertView;
		Object rowProvider = getItem(position);
		// Each type number leads to exactly one bind method; any other value is logged and
		// convertView is returned as it came in.
		if (type == 0) { // Highlight row
			rowView = bindHighlightedTitle(convertView, (SearchHit) rowProvider);
		} else if (type == 1) { // Topic row
			rowView = getTopicView(position, convertView, parent);
		} else if (type == 2) { // Issue row
			rowView = bindIssueTitle(convertView, parent, rowProvider);
        } else if (type == 4) { // Exercise row
            rowView = bindExercise(convertView, position, rowProvider);
		} else if (type == 3) { // Classification row
			rowView = bindClassification(convertView, position, (ILPClassification) rowProvider);
        } else {
			logger.warn("No appropriate view found for model " + rowProvider);
		}
        return rowView;
    }

    /**
     * Return view for row containing exercise.
     */
    protected View bindExercise(View convertView, final int position, Object rowProvider) {
        ExerciseViewHolder viewHolder;
        final ILPExercise item = (ILPExercise) rowProvider;

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The id label's visibility is set on every bind, from the course of the exercise the row
        // currently shows.
        if (convertView == null) {
            convertView = mInflater.inflate(AppResources.LayoutIds.exercise_row, null);
            viewHolder = new ExerciseViewHolder();
            viewHolder.idView = (TextView) convertView.findViewById(AppResources.ViewIds.exercise_id);
            viewHolder.titleView = (TextView) convertView.findViewById(AppResources.ViewIds.title);
            viewHolder.checkView = (ImageView) convertView.findViewById(AppResources.ViewIds.check_icon);
            viewHolder.bookmarkView = (ImageView) convertView.findViewById(AppResources.ViewIds.bookmark_icon);
            convertView.setTag(viewHolder);
        }

        // Fill data
        viewHolder = (ExerciseViewHolder) convertView.getTag();
        // The exercise must have an issue with a course; that course's "tocShowLabelExerciseId"
        // property for the current target decides, and the id is shown when the property is
        // absent.
        ILPIssueDef issue = item.getIssue();
        ILPCourseDef course = issue.getCourse();
        if (!course.propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "tocShowLabelExerciseId", true)) {
            viewHolder.idView.setVisibility(View.GONE);
        } else {
            viewHolder.idView.setVisibility(View.VISIBLE);
        }
        viewHolder.idView.setText(item.getExerciseId());
        viewHolder.titleView.setText(item.getTitle());

        // The listener captures position and rereads the item on click. It flips the selected
        // state, shows the checked image or clears the background, and stores the flag on the item
        // and through BookRepository. A SchemaException is only logged and does not undo the view
        // change. In this class, updateProcessedIcon then sets its own listener on the same view,
        // replacing this one, so this listener stays in effect only where that hook is overridden
        // without setting one.
        viewHolder.checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ILPExercise item = (ILPExercise) getItem(position);
                if (!v.isSelected()) {
                    String markResourceName = AppProperties.getInstance().getString("icons/content/checked.png", "icons/content/checked.png");
                    Bitmap resource = (Bitmap) AppProperties.getInstance().loadImage(markResourceName).getImage();
                    v.setBackgroundDrawable(new BitmapDrawable(resource));
                    v.setSelected(true);
                    item.setProcessed(true);

                    try {
                        BookRepository.getInstance().updateProcessed(item, true);
                    } catch (SchemaException e) {
                        logger.warn("Could not mark Exercise as processed: " + item.getTitle());
                    }
                } else {
                    v.setBackgroundResource(0);
                    v.setSelected(false);

                    item.setProcessed(false);
                    try {
                        BookRepository.getInstance().updateProcessed(item, false);
                    } catch (SchemaException e) {
                        logger.warn("Could not demark Exercise as processed: " + item.getTitle());
                    }

                }
            }
        });

        // The background is set before TextStyler receives the row view, so any row styling
        // TextStyler applies comes after it.
        convertView.setBackgroundResource(AppResources.ColorDrawableIds.row_background);
        TextStyler.applyExerciseStyle(item, viewHolder.idView, viewHolder.titleView, convertView);
        updateProcessedIcon(position, viewHolder.checkView);
        updateBookmarkIcon(position, viewHolder.bookmarkView);
        return convertView;
    }

	/**
	 * Return view for row containing classification.
	 */
	protected View bindClassification(View convertView, int position, ILPClassification item) {
		ClassificationViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The tag check makes a view recycled from another row type be replaced by a fresh
		// classification row instead of cast.
		if (convertView == null || !(convertView.getTag() instanceof ClassificationViewHolder)) {
			convertView = mInflater.inflate(AppResources.LayoutIds.classification_row, null);
			holder = new ClassificationViewHolder();
			holder.container = (RelativeLayout) convertView.findViewById(AppResources.ViewIds.classification_container);
			holder.label = (TextView) convertView.findViewById(AppResources.ViewIds.title);
			convertView.setTag(holder);
		} else {
			holder = (ClassificationViewHolder) convertView.getTag();
		}
        Typeface tf;

        ILPIssueDef issue = null;
        // The style comes from the issue of the row below. For a classification at position 3
        // followed by a topic at 4, the topic's issue is used. If position 4 is past the end,
        // items.get throws and the classification's first related issue is used instead. A
        // following row of any other type leaves issue null.
        int nextPosition = position + 1;
        try {
            Object nextItem = getItem(nextPosition);
            if (nextItem instanceof ILPTopic) {
                issue = ((ILPTopic) nextItem).getIssue();
            } else if (nextItem instanceof ILPExercise) {
                issue = ((ILPExercise) nextItem).getIssue();
            }
        } catch (Exception suppress) {
            // could not fetch item after current one
            List<ILPIssueDef> relatedIssues = item.getRelatedIssues();
            if (!relatedIssues.isEmpty()) {
                issue = relatedIssues.get(0);
            }
        }
        if (issue != null) {
            // The font and the level-0 background colour both come from that issue's course; a
            // null colour leaves the container's background as it was.
            UIFont fontName = ApplicationSettings.getInstance().getClassificationFont(item, issue.getCourse());
            tf = AndroidResourceHelper.createTypeface(fontName);
            UIColor uiColor = ApplicationSettings.getInstance().getBackgroundColorFromProperty("tocExerciseFormatLevel0", issue.getCourse(), null);
            holder = (ClassificationViewHolder) convertView.getTag();
            if (uiColor != null) {
                holder.container.setBackgroundColor(Color.parseColor(uiColor.toUpperHex()));
            }
            holder.label.setTypeface(tf);
        } else {
            logger.warn("Could not detect classification row style for classification: " + item.localizedName());
        }
		holder.label.setText(item.localizedName());
		return convertView;
	}	
	
	/**
	 * View for highlighted results
	 */
	protected View bindHighlightedTitle(View convertView, SearchHit item) {
		HighlightViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = mInflater.inflate(AppResources.LayoutIds.search_hit_row, null);
			holder = new HighlightViewHolder();
			holder.highlightView = (TextView) convertView.findViewById(AppResources.ViewIds.highlight_title);
			convertView.setTag(holder);
		} else {
			holder = (HighlightViewHolder) convertView.getTag();
		}
		
		// Only the first case-insensitive match is marked, in bold on a background colour.
		// Example: context "Heart Rate" with search text "rate" gives startPos 6, so characters 6
		// to 9 are styled. No match leaves the text plain.
		String title = item.getContext();
		SpannableString styledTitle = new SpannableString(title);
		String searchTerm = item.getSearchText().toLowerCase();
		String originalTitle = title.toLowerCase();
		int startPos = originalTitle.indexOf(searchTerm);
		if (startPos != -1) {
			styledTitle.setSpan(new StyleSpan(Typeface.BOLD), startPos, startPos + searchTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String colorCode = "#F4BB35";
			styledTitle.setSpan(new BackgroundColorSpan(Color.parseColor(colorCode)), startPos, startPos + searchTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		holder.highlightView.setText(styledTitle, TextView.BufferType.SPANNABLE);

		convertView.setBackgroundResource(AppResources.ColorDrawableIds.row_background);
		return convertView;
	}	
	
	/**
	 * Section label for an issue or classification row.
	 */
	protected View bindIssueTitle(View convertView, ViewGroup parent, Object rowProvider) {
		TitleViewHolder holder;
		if (convertView == null || !(convertView.getTag() instanceof TitleViewHolder)) {
			holder = new TitleViewHolder();
			// Inflating with the parent and attachToRoot false gives the row layout params from
			// the parent. The title is the issue title or the classification name, and it stays
			// empty for any other item.
			convertView = LayoutInflater.from(context).inflate(AppResources.LayoutIds.issue_title_row, parent, false);
			holder.titleView = (TextView) convertView.findViewById(AppResources.ViewIds.title);
			
			convertView.setTag(holder);
		} else {
			holder = (TitleViewHolder) convertView.getTag();
		}
		String title = "";
		if (rowProvider instanceof ILPIssueDef) {
			title = ((ILPIssueDef) rowProvider).getTitle();
		} else if (rowProvider instanceof ILPClassification) {
			title = ((ILPClassification) rowProvider).getName();
		}
		holder.titleView.setText(title);
		return convertView;
	}	
	
	/**
	 * Return view for row containing topic.
	 */
	public View getTopicView(final int position, View convertView, ViewGroup parent) {
		ILPTopic item = (ILPTopic) getItem(position);
		ILPCourseDef course = item.getIssue().getCourse();
		// Read from the topic's issue, default true; it decides both whether the access path shows
		// and whether the title is indented.
		boolean showAccessPath = item.getIssue().attributeOrPropertyBooleanForKey_defaultValue(
                "tocShowLabelAccessPath",
                true
        );
		
		TopicViewHolder holder;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Visibility is set again below on every bind, since a recycled topic row may come from an
		// issue with the other setting.
		if (convertView == null) {
			convertView = mInflater.inflate(AppResources.LayoutIds.topic_row, null);
			holder = new TopicViewHolder();
			holder.accessPathView = (TextView) convertView.findViewById(AppResources.ViewIds.access_path);
			if (!showAccessPath) {
				holder.accessPathView.setVisibility(View.GONE);
			}
			holder.titleView = (TextView) convertView.findViewById(AppResources.ViewIds.title);
            holder.checkView = (ImageView) convertView.findViewById(AppResources.ViewIds.check_icon);
            holder.bookmarkView = (ImageView) convertView.findViewById(AppResources.ViewIds.bookmark_icon);
			
			convertView.setTag(holder);
		} else {
			holder = (TopicViewHolder) convertView.getTag();
		}
		
		if (showAccessPath) {
			holder.accessPathView.setVisibility(View.VISIBLE);
			holder.accessPathView.setText(item.getAccessPath());
			// With the access path shown, the title margins are reset to zero, removing any indent
			// a recycled row still carries.
			if (holder.titleView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) holder.titleView.getLayoutParams()).setMargins(0, 0, 0, 0);
			}
		} else {
			holder.accessPathView.setVisibility(View.GONE);
			try {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.titleView.getLayoutParams();
				// The indent is 15 px per level below the first: level 1 gives 0 and level 3 gives
				// 30. A null level or layout params of another kind throw, and the exception is
				// logged, so the margins are left unchanged.
				int indentMultiplier = (item.getLevel().intValue() - 1);
				int indentLevel = 15 * indentMultiplier;
				params.setMargins(indentLevel, 0, 0, 0);
			} catch (Exception e) {
				logger.error("Could not indent margins with topic level", e);
			}
		}
		
		// The topic's format key serves as the font name passed to applyTextTransform.
		String fontName = ApplicationSettings.getInstance().getTopicFormatKey(item);
		
		// A null title stays empty and skips applyTextTransform, but the link marker is still appended.
		String title = "";
		if (item.getTitle() != null) {
			title = ApplicationSettings.getInstance().applyTextTransform(fontName, course, item.getTitle());
		}
		
		if (item.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_LINK) {
			// The marker is one symbol written as a UTF-16 surrogate pair. It is appended after
			// formatting, so applyTextTransform never sees it.
			title = title + "  \uD83D\uDD17";
		}
		holder.titleView.setText(title);
		// TextStyler runs after the final text is set, and then both icon hooks sync the row's
		// icons with the topic.
		TextStyler.applyTopicStyle(item, holder.accessPathView, holder.titleView, convertView);

        updateProcessedIcon(position, holder.checkView);
        updateBookmarkIcon(position, holder.bookmarkView);

		return convertView;
	}

    /**
     * View type assigned to each model.
     * @return 0 for search hit, 2 for issue, 1 for topic element, 3 for classification, 4 for exercise
     */
	@Override
	public int getItemViewType(int position) {
		// Starts at 0, so an item of none of the listed classes is logged and treated as a search
		// hit.
		int type = 0;
		
		Object rowProvider = getItem(position);
        if (rowProvider instanceof ILPIssueDef) {
			type = 2;
		} else if (rowProvider instanceof ILPTopic) {
			type = 1;
		} else if (rowProvider instanceof SearchHit) {
			type = 0;
        } else if (rowProvider instanceof ILPExercise) {
            type = 4;
		} else if (rowProvider instanceof ILPClassification) {
			type = 3;
		} else {
			logger.error("Could not determine item view type for: " + rowProvider.getClass().getName());
		}
		return type;
	}	
	
	
	protected void updateProcessedIcon(final int position, final ImageView view) {
        if (view == null) return;
        // The listener captures position and rereads the item on click. Topics are saved through
        // setTopicProcessed and exercises through updateProcessed, while other items only change
        // the icon. A SchemaException is logged and the icon keeps its new state.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Object d = getItem(position);
                if (!v.isSelected()) {
                    String markResourceName = AppProperties.getInstance().getString("icons/content/checked.png", "icons/content/checked.png");
                    Bitmap resource = (Bitmap) AppProperties.getInstance().loadImage(markResourceName).getImage();
                    v.setBackgroundDrawable(new BitmapDrawable(resource));
                    v.setSelected(true);

                    try {
                        if (d instanceof ILPTopic) {
                            BookRepository.getInstance().setTopicProcessed((ILPTopic) d, true);
                        } else if (d instanceof ILPExercise) {
                            BookRepository.getInstance().updateProcessed((ILPExercise) d, true);
                        }
                    } catch (SchemaException e) {
                        logger.warn("Could not mark Topic as processed");
                    }
                } else {
                    v.setBackgroundResource(0);
                    v.setSelected(false);

                    try {
                        if (d instanceof ILPTopic) {
                            BookRepository.getInstance().setTopicProcessed((ILPTopic) d, false);
                        } else if (d instanceof ILPExercise) {
                            BookRepository.getInstance().updateProcessed((ILPExercise) d, false);
                        }
                    } catch (SchemaException e) {
                        logger.warn("Could not demark Topic as processed");

                    }
                }
            }
        });
        // The selected state and the image are then set from the item's stored flag, so a recycled
        // view never shows the previous row's state.
        Object listItem = getItem(position);
        boolean processed = false;
        if (listItem instanceof ILPTopic) {
            processed = ((ILPTopic) listItem).isProcessed();
        } else if (listItem instanceof ILPExercise) {
            processed = ((ILPExercise) listItem).isProcessed();
        }
        view.setSelected(processed);
        if (processed) {
            String markResourceName = AppProperties.getInstance().getString("icons/content/checked.png", "icons/content/checked.png");
            Bitmap resource = (Bitmap) AppProperties.getInstance().loadImage(markResourceName).getImage();
            view.setBackgroundDrawable(new BitmapDrawable(resource));
        } else {
            view.setBackgroundResource(0);
        }
    }

    /**
     * Display only, with no click handling: bookmarked topics and exercises get the bookmark
     * image, and everything else gets a cleared background.
     */
    protected void updateBookmarkIcon(final int position, final ImageView view) {
        if (view == null) return;
        Object listItem = getItem(position);
        boolean bookmarked = false;
        if (listItem instanceof ILPTopic) {
            bookmarked = ((ILPTopic) listItem).isBookmarked();
        } else if (listItem instanceof ILPExercise) {
            bookmarked = ((ILPExercise) listItem).isBookmarked();
        }
        if (bookmarked) {
            String markResourceName = AppProperties.getInstance().getString("icons/content/checked_bookmark.png", "icons/content/checked_bookmark.png");
            Bitmap resource = (Bitmap) AppProperties.getInstance().loadImage(markResourceName).getImage();
            view.setBackgroundDrawable(new BitmapDrawable(resource));
        } else {
            view.setBackgroundResource(0);
        }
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
		// indexOf returns the first equal item, so duplicates share an id: for [A, B, A], position
		// 2 gives 0.
		return items.indexOf(getItem(position));
	}
	
	/**
	 * Stores the given list itself rather than a copy, so later changes the caller makes to it
	 * appear once the list is redrawn.
	 */
	public void setItems(List<Object> updatedItems) {
		items = updatedItems;
		notifyDataSetChanged();
	}
	
}
