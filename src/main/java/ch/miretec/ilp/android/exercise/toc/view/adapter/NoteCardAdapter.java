/*
 * Supplies note cards for the note board from a list of notes held by reference. getView inflates
 * each card once and caches its child views in a CardHolder stored as the view's tag. It then
 * binds either the topic or the exercise header fields, adds the shared content through
 * bindCardContent, and finally tints the whole card with the note's annotation color at reduced
 * alpha. replaceNotes swaps the contents of that same list in place.
 */
package ch.miretec.ilp.android.exercise.toc.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.exercise.R;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.mo.ILPNote.ContentType;
import ch.miretec.ilp.board.NoteNavigator;

import java.util.List;

/**
 * Card adapter containing the notes to be displayed in the note board
 * 
 */
public class NoteCardAdapter extends BaseAdapter {
	private Context context;
	private List<ILPNote> notes;
	private NoteNavigator settings;

	public NoteCardAdapter(Context context, NoteNavigator settings, List<ILPNote> notes) {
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
		// indexOf returns the first equal entry, so two equal notes share one id.
		return notes.indexOf(getItem(position));
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		CardHolder holder;
		if (convertView == null) {

			// Inflated without a parent, so layout parameters declared on the layout's root
			// element are not applied.
			convertView = inflater.inflate(R.layout.note_card_b, null);
			holder = new CardHolder();
			holder.pathView = (TextView) convertView.findViewById(R.id.path);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.plainTextView = (TextView) convertView.findViewById(R.id.plainText);
			holder.htmlView = (TextView) convertView.findViewById(R.id.htmlText);
			holder.imageView = (ImageView) convertView.findViewById(R.id.exerciseImage);
			holder.webView = (WebView) convertView.findViewById(R.id.drawingWebView);
			holder.webContainer = (RelativeLayout) convertView.findViewById(R.id.drawingWebContainer);
						// The drawing preview consumes all touch events
						holder.webView.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return true;
							}

						});
						// Since the preview is neither clickable nor focusable, it does not take
						// click handling or focus away from the card row.
						holder.webView.setClickable(false);
						holder.webView.setFocusable(false);
			holder.issueTitleView = (TextView) convertView.findViewById(R.id.issueTitle);
			// The issue line's visibility is decided only when a card is inflated, so a recycled
			// card keeps the setting that was read at that time.
			if (settings.getAllIssuesSelected()) {
				holder.issueTitleView.setVisibility(View.VISIBLE);
			} else {
				holder.issueTitleView.setVisibility(View.GONE);
			}
			convertView.setTag(holder);

		} else {
			holder = (CardHolder) convertView.getTag();
		}

		ILPNote um = (ILPNote) getItem(position);

			// A note with a topic is shown as a topic card; every other note is bound as an
			// exercise card and is expected to have an exercise.
			if (um.getTopic() != null) {
				bindTopicCard(holder, um);
			} else {
				bindExerciseCard(holder, um);
			}
		
		// Make color visible:
		convertView.setBackgroundColor(UIColor.fromHex(
			
				AnnotationColor.get(
				um.uiColor()).getHexString()).
				withAlpha(0.35f).toArgb());
		
		return convertView;
	}

	private void bindTopicCard(CardHolder holder,
			ILPNote um) {
		holder.pathView.setText(um.getTopic().getAccessPath());
		holder.titleView.setText(um.getTopic().getTitle());
		bindCardContent(holder, um);
	}
	
	private void bindExerciseCard(CardHolder holder,
			ILPNote um) {
		// Exercise cards put the exercise id in the path slot, where topic cards show the topic's
		// access path.
		holder.pathView.setText(um.getExercise().getExerciseId());
		holder.titleView.setText(um.getExercise().getTitle());		
		
		bindCardContent(holder, um);
	}

	private void bindCardContent(CardHolder holder,
			ILPNote um) {
		holder.plainTextView.setText(um.getTitlePlainText());
		holder.issueTitleView.setText(um.getIssue().getTitle());
		// Drawing notes hold HTML markup, which is wrapped in a body and loaded into the web view
		// with overview mode and wide viewport so the page is scaled to fit. All other notes
		// render their text as simple HTML in the text view, and the web container is hidden.
		if (um.getContentTypeEnum().equals(ContentType.CONTENT_TYPE_DRAWING_TEXT)) {
			String drawingHtml = um.getText();
			holder.webContainer.setVisibility(View.VISIBLE);
			holder.webView.getSettings().setLoadWithOverviewMode(true);
			holder.webView.getSettings().setUseWideViewPort(true);
			holder.webView.loadData(
					"<html><body>" + drawingHtml + "</body></html>",
					"text/html", "UTF-8");
			
			holder.htmlView.setVisibility(View.GONE);
		} else {
			holder.webContainer.setVisibility(View.GONE);
			holder.htmlView.setVisibility(View.VISIBLE);
			holder.htmlView.setText(Html.fromHtml(um.getText() == null ? "" : um.getText()));
		}
		
		// If URL to image, show image:
		holder.imageView.setVisibility(View.GONE);
		// Only the first link is checked. When it points to an image that the library can load,
		// the image replaces the HTML text; if loading returns null, the text stays visible and
		// the image stays hidden.
		if (um.hasLinks()) {
			ILPLink link = um.getFirstLink();
			if (link.urlPointsToImage()) {
				ImageResource img = ImageResource.loadFromLibrary(link.getUrl());
				if (img != null) {
					holder.imageView.setVisibility(View.VISIBLE);
					holder.imageView.setImageBitmap((Bitmap) img.getImage());
					holder.htmlView.setVisibility(View.GONE);
				}				
			}
		} else {
			holder.imageView.setVisibility(View.GONE);			
		}		
	}		
	
	/**
	 * Holder for items in the cardboard
	 * 
	 */
	private class CardHolder {
		TextView pathView;
		TextView titleView;
		TextView plainTextView;
		TextView htmlView;
		TextView issueTitleView;
		ImageView imageView;
		WebView webView;
		RelativeLayout webContainer;
	}

	/**
	 * Replace notes 
	 * @param notes New list of notes
	 */
	public void replaceNotes(List<ILPNote> notes) {
		// The list passed to the constructor is cleared and refilled in place, so the caller
		// shares it. The adapter does not call notifyDataSetChanged here, so the view refreshes
		// only when that is called.
		this.notes.clear();
		this.notes.addAll(notes);
	}	
	
}
