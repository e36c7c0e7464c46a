package ch.miretec.ilp.android.exercise.toc.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.navigation.MediaResources;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * ResourceTocAdapter extends generic TocAdapter and dims the rows of toc elements without resources.
 */
public class ResourceTocAdapter extends TocAdapter {
	
	private static final Logger logger = Logger.getLogger(ResourceTocAdapter.class);

    /**
     * Provider to check supported MediaResources
     */
    private MediaResources.MediaOption provider;

    /**
     * Create a <tt>ArrayAdapter</tt> for given list with given callback for interactions
     * enabling only rows with configured <tt>MediaResource</tt>s.
     *
     * @param context  Android application context
     * @param items    Items to initially display
     * @param callback Receives interaction events
     * @param provider Provider to check supported MediaResources
     */
	public ResourceTocAdapter(Context context, List<Object> items, EventBus callback, MediaResources.MediaOption provider) {
		super(context, items, callback);
		this.provider = provider;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The icon methods below are no-ops here, so bindExercise's own check listener stays
        // active on exercise rows.
        View v = super.getView(position, convertView, parent);
        Object item = getItem(position);
        // Alpha and enabled are set in both branches because a recycled row may carry the other
        // state. Rows that are neither topics nor exercises are always dimmed.
        if (!hasResources(item)) {
            v.setAlpha(.4f);
            v.setEnabled(false);
        } else {
			v.setAlpha(1f);
			v.setEnabled(true);
        }
        return v;
    }

    /**
     * Check if given toc element has at least one resource registered in given {@link MediaResources.MediaOption}
     */
    private boolean hasResources(Object item) {
    	// Queries the repository on every bind. Any exception is logged and counts as no
    	// resources, so the row is dimmed.
    	ILPResource.ResourceGroup[] resources = provider.getGroups();
    	ILPResource.ResourceReference[] refs = provider.getReferences();
    	try {
            List<ILPResource> related = null;
            if (item instanceof ILPTopic) {
            	related = BookRepository.getInstance().filterTopicResources((ILPTopic) item, resources, null);
            } else if (item instanceof ILPExercise) {
            	related = BookRepository.getInstance().filterExerciseResources((ILPExercise) item, resources, refs, null);
            } else {
            	logger.warn("Could not determine resource item row for model: " + item);
            	return false;
            }
			// A null result and an empty list both count as no resources.
			return related != null && related.size() > 0;
		} catch (Exception e) {
			logger.error("Could not fetch resources of model: " + item, e);
		}
    	return false;
    }

    /**
     * Overides TocAdapter and does not set any icons
     */
    @Override
    protected void updateProcessedIcon(final int position, final ImageView view) {
    }

    /**
     * Overides TocAdapter and does not set any icons
     */
    @Override
    protected void updateBookmarkIcon(final int position, final ImageView view) {
    }
    
}
