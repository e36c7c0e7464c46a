/*
 * Shows search hits as rows holding the hit's topic title and a text snippet. In the snippet, the
 * first case-insensitive match of the search text is set in bold. Views are cached in a
 * SearchResultHolder tagged to each inflated row, and replaceResults refills the list given to the
 * constructor in place.
 */
package ch.miretec.ilp.android.exercise.toc.view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.miretec.ilp.android.exercise.R;
import ch.miretec.ilp.book.search.SearchHit;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Adapter showing the hits of a search
 * 
 */
public class SearchResultAdapter extends BaseAdapter {
	private static Logger logger = Logger.getLogger(SearchResultAdapter.class);
	
	private Context context;
	private List<SearchHit> results;

	public SearchResultAdapter(Context context, List<SearchHit> results) {
		this.context = context;
		this.results = results;
	}
	
	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A hit equal to an earlier one gets that earlier index as its id.
		return results.indexOf(getItem(position));
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SearchResultHolder holder;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.search_hit_row, null);
			holder = new SearchResultHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.tocTitle);
			holder.snippetView = (TextView) convertView.findViewById(R.id.snippet);
			convertView.setTag(holder);

		} else {
			holder = (SearchResultHolder) convertView.getTag();
		}

		SearchHit hit = (SearchHit) getItem(position);
		
		// If the topic lookup fails, it is logged and the title view is cleared.
		try {
			holder.titleView.setText(hit.getTopic().getFullTitle());
		} catch (Exception ex) { 
			logger.warn("Could not get topic title: " + ex.getMessage());
			holder.titleView.setText("");
		}
		
		// The title color and the row background are set on every bind, so a recycled row does not
		// keep another row's styling for these two properties.
		holder.titleView.setTextColor(context.getResources().getColor(R.color.search_hit_title));
		
		// Mark search string bold
		String snippetString = hit.getContext();
		SpannableString spannableString = new SpannableString(snippetString);
		// Both strings are lowercased so the match ignores case. For the snippet "Hello World" and
		// the search text "world", the start is 6 and the end is 6 + 5 = 11, which bolds "World".
		// Only the first occurrence is marked.
		int highlightStartIndex = snippetString.toLowerCase().indexOf(hit.getSearchText().toLowerCase());
		if (highlightStartIndex != -1) {
			int highlightEndIndex = highlightStartIndex + hit.getSearchText().toLowerCase().length();
			StyleSpan bold = new StyleSpan(Typeface.BOLD);
			spannableString.setSpan(bold, highlightStartIndex,
					highlightEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}			

		// BufferType.SPANNABLE keeps the bold span attached to the text shown by the view.
		holder.snippetView.setText(spannableString, TextView.BufferType.SPANNABLE);
		
		convertView.setBackgroundResource(R.drawable.search_hit_background);
		return convertView;
	}	

	/**
	 * Holder for the search hits
	 * 
	 */
	private class SearchResultHolder {
		TextView titleView;
		TextView snippetView;
	}
	
	/**
	 * Replace the search hits 
	 * @param results New list of search hits
	 */
	public void replaceResults(List<SearchHit> results) {
		// Clears and refills the caller's list in place; notifyDataSetChanged must be called
		// before the list redraws with the new hits.
		this.results.clear();
		this.results.addAll(results);
	}		
}
