/*
 * Renders issue definitions as single-text rows and reuses row views through a holder stored in
 * each view's tag. getView styles each title from three checks. An issue the course grants access
 * to and has content for is black, and bold only when it equals the issue open in the book
 * session. A transient issue takes a style colour from app properties and 1.3 times the text size.
 * Any other issue is gray. The base text size is read once and kept in a field, so all later rows
 * are sized from that one value.
 */
package ch.miretec.ilp.android.exercise.toc.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.miretec.ilp.android.ui.AppResources;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTransientIssueDef;

import java.util.List;

public class IssueListAdapter extends BaseAdapter {

    private class SectionViewHolder {
        TextView titleView;
    }

    private List<ILPIssueDef> issues;
    private Context context;
    /**
     * Base title size in pixels; 0 means not yet captured, and getView fills it once from the
     * first row it binds.
     */
    private float defaultTextSize;

    public IssueListAdapter(Context context, List<ILPIssueDef> issues) {
        this.context = context;
        this.issues = issues;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SectionViewHolder viewHolder;

        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // stored as the tag; otherwise the holder from an earlier call is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(AppResources.LayoutIds.issue_list_row, null);
            viewHolder = new SectionViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(AppResources.ViewIds.issue_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SectionViewHolder) convertView.getTag();
        }

        ILPIssueDef issue = (ILPIssueDef) getItem(position);
        viewHolder.titleView.setText(issue.getTitle());
        boolean isTransient = issue instanceof ILPTransientIssueDef;
        // The non-short-circuit & runs both CourseAccess calls for every issue, even when the
        // first returns false.
        if (CourseAccess.canAccessIssue(issue) & CourseAccess.hasIssueContent(issue) & !isTransient) {
            viewHolder.titleView.setTextColor(Color.BLACK);
            ILPIssueDef currentIssue = BookSession.getInstance().getIssue();
            // With no current issue in the session, every accessible row stays normal weight.
            if (currentIssue == null || !currentIssue.equals(issue)) {
                viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
            } else {
                viewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }
        } else {
            if (isTransient) {
                UIColor color = AppProperties.getInstance().getStyle("ILPView.color.sectionIssue", "#000000");
                viewHolder.titleView.setTextColor(color.toArgb());
            } else {
                viewHolder.titleView.setTextColor(Color.GRAY);
            }
            // Colour, typeface and size are set on every branch because a recycled row still
            // carries the style of the issue it showed before.
            viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
        }

        // Read before this call changes the size further down.
        if (defaultTextSize == 0f) {
            defaultTextSize = viewHolder.titleView.getTextSize();
        }
        if (isTransient) {
            // Example: a 40 px base gives 52 px for transient issues, while other rows are reset
            // to 40 px.
            viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * 1.3f);
        } else {
            viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return issues.size();
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal item, so duplicates share the earlier position as id:
        // for [A, B, A], position 2 gives 0.
        return issues.indexOf(getItem(position));
    }

    @Override
    public Object getItem(int position) {
        return issues.get(position);
    }
}
