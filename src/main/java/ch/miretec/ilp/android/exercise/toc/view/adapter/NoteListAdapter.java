/*
 * Supplies one row per note for the note list, caching the path, title and body views in a
 * NoteRowHolder tag on each inflated row. getView picks the topic or exercise binder depending on
 * whether the note has a topic. It then tints only the body with the note's annotation color.
 * replaceNotes refills the list it was given in place.
 */
package ch.miretec.ilp.android.exercise.toc.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.miretec.ilp.android.exercise.R;
import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.board.NoteNavigator;

import java.util.List;

/**
 * List adapter containing the notes to be displayed in the note list
 * 
 */
public class NoteListAdapter extends BaseAdapter {
	private Context context;
	private List<ILPNote> notes;
	private NoteNavigator settings;

	public NoteListAdapter(Context context, NoteNavigator settings, List<ILPNote> notes) {
		this.context = context;
		this.notes = notes;
		this.settings = settings;
	}
	
	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Equal notes share the id of the first one that indexOf finds.
		return notes.indexOf(getItem(position));
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		NoteRowHolder holder;
		if (convertView == null) {

			// Each row is inflated once; later calls reuse convertView and read the holder back
			// from its tag.
			convertView = inflater.inflate(R.layout.toc_note_row_b, null);
			holder = new NoteRowHolder();
			holder.pathView = (TextView) convertView.findViewById(R.id.path);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.bodyView = (TextView) convertView.findViewById(R.id.body);
			convertView.setTag(holder);

		} else {
			holder = (NoteRowHolder) convertView.getTag();
		}

		ILPNote um = (ILPNote) getItem(position);

			if (um.getTopic() != null) {
				bindTopicRow(holder, um);
			} else {
				bindExerciseRow(holder, um);
			}

		if (um.getTopic() != null) {
			bindTopicRow(holder, um);
		} else {
			bindExerciseRow(holder, um);
		}
			// The tint is applied to the body view only, unlike the note cards, where the whole
			// card is colored.
			UIColor uiColor =  UIColor.fromHex(AnnotationColor.get(um.uiColor()).getHexString()).withAlpha(0.35f);
			holder.bodyView.setBackgroundColor(uiColor.toArgb());
		
		return convertView;
	}

	private void bindTopicRow(NoteRowHolder holder,
			ILPNote um) {
		holder.pathView.setText(um.getTopic().getAccessPath());
		holder.titleView.setText(um.getTopic().getTitle());
		// Topic rows show the raw note text in the body, without HTML rendering.
		holder.bodyView.setText(um.getText());
	}
	
	private void bindExerciseRow(NoteRowHolder holder, ILPNote um) {
		// Exercise rows show the exercise's id and title, with the note text in the body.
		holder.pathView.setText(um.getExercise().getExerciseId());
		holder.titleView.setText(um.getExercise().getTitle());		
		holder.bodyView.setText(um.getText());		
	}	
	
	/**
	 * Holder for items in list
	 * 
	 */
	private class NoteRowHolder {
		TextView pathView;
		TextView titleView;
		TextView bodyView;
	}

	/**
	 * Replace notes 
	 * @param notes New list of notes
	 */
	public void replaceNotes(List<ILPNote> notes) {
		// The list handed to the constructor is cleared and refilled, so the adapter must be
		// notified of the change before the list redraws.
		this.notes.clear();
		this.notes.addAll(notes);
	}		
}
