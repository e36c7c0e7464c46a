/*
 * Shows a mixed list of course models, giving aggregated notes their own row layout and passing
 * issues, topics and exercises to row binders inherited from TocAdapter. getItemViewType sorts
 * each item into one of two view types. getView uses that type to choose a binder, and the list
 * uses it to recycle rows of the same kind, so getViewTypeCount must stay in step with it. Items
 * that match no binder are logged and drawn by the superclass.
 */
package ch.miretec.ilp.android.exercise.toc.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miretec.ilp.android.exercise.R;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * An adapter handling mixed list item types
 * 
 */
public class MixedModelAdapter extends TocAdapter{
	private static Logger logger = Logger.getLogger(MixedModelAdapter.class);

	public MixedModelAdapter(Context context, List<AbstractCoreDataModel> models) {
		super(context, models, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		Object o = getItem(position);

		if (type == 0) { // 0 = aggregated note
			return aggregatedView((ILPTransientAggregatedNote) o, convertView, parent);
		} else if (type == 1) { // 1 = issue, topic or exercise
			if (o instanceof ILPIssueDef) {
				return bindIssueTitle(convertView, parent, o);
			} else if (o instanceof ILPTopic) {
				return getTopicView(position, convertView, parent);
			} else if (o instanceof ILPExercise) {
				return bindExercise(convertView, position, o);
			}
		} 
		
		// Reached for type-1 items that are none of issue, topic or exercise, and for any type
		// outside 0 and 1.
		logger.warn("No appropriate view found for model " + o);
		return super.getView(position, convertView, parent);
	}	

	
	private View aggregatedView(ILPTransientAggregatedNote note, View convertView,
			ViewGroup parent) {
		View view = null;
		AggregatedHolder holder;
		// A recycled row is reused only if it carries this holder; null or any other view leads to
		// a fresh inflation, so the holder's fields always belong to this layout.
		if (convertView != null && convertView.getTag() instanceof AggregatedHolder) {
			holder = (AggregatedHolder) convertView.getTag();
			view = convertView;
		} else {
			holder = new AggregatedHolder();
			view = LayoutInflater.from(context).inflate(R.layout.toc_aggregated_note_row, parent, false);
			holder.thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
			holder.tocTitleView = (TextView) view.findViewById(R.id.tocTitle);
			view.setTag(holder);
		}
		
		// Any failure while fetching the note icon or title is logged, and the row is still
		// returned with whatever its views last showed.
		try {
			holder.thumbnail.setImageBitmap((Bitmap) ApplicationSettings.getInstance().getNoteIcon(note).getImage());		
			holder.tocTitleView.setText(note.getTocTitle());
		} catch (Exception e) {
			logger.error("Could not build note row for note " + note.toString() + " reason: " + e);
		}
		
		return view;
	}


	@Override
	public int getItemViewType(int position) {
		Object o = getItem(position);
		
		if (o instanceof ILPTransientAggregatedNote) {
			return 0;
		} else {
			return 1;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns (0 and 1), because the list uses those
		// values as indices into its per-type recycling pools.
		return 2;
	}
	
    private static class AggregatedHolder {
        ImageView thumbnail;
        TextView tocTitleView;
    }
}
