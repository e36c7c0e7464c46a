/*
 * A RadioGroup that gives its children segment backgrounds once inflated: first, then middle, then
 * last. When its id is segmentedGroup, it also makes each child clickable only while the group is
 * enabled.
 */
package ch.miretec.ilp.android.base.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import ch.miretec.ilp.android.base.ResourceIds;

public class SegmentedRadioGroup extends RadioGroup implements
		View.OnClickListener {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		styleChildren();
		// onClick ignores its argument. It is called here so children match the group's enabled
		// state right after inflation.
		onClick(getRootView());
	}

	private void styleChildren() {
		int childCount = super.getChildCount();
		// A single child is left unstyled. With two children the middle loop runs zero times, so
		// only first and last are set.
		if (childCount > 1) {
			View v = super.getChildAt(0);
			v.setBackgroundResource(ResourceIds.DrawableIds.segmentFirst);

			for (int i = 1; i < childCount - 1; i++) {
				v = super.getChildAt(i);
				v.setBackgroundResource(ResourceIds.DrawableIds.segmentMiddle);
			}

			v = super.getChildAt(childCount - 1);
			v.setBackgroundResource(ResourceIds.DrawableIds.segmentLast);
		}
	}

	@Override
	public void onClick(View v) {
		if (getId() == ResourceIds.ItemIds.segmentedGroup) {
			int childCount = super.getChildCount();
			boolean checked = this.isEnabled();
			if (checked) {
				for (int i = 0; i < childCount; i++) {
					super.getChildAt(i).setClickable(true);
				}
			} else {
				for (int i = 0; i < childCount; i++) {
					super.getChildAt(i).setClickable(false);
				}
			}
		}
	}
}
