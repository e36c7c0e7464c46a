/*
 * Provides the common base for popup dialog fragments that show a frameless, dimmed window
 * anchored at the top-left of the screen. A subclass supplies its content through
 * createContentView, which onCreateView calls before it positions and sizes the dialog window.
 * Position defaults are scaled by screen density, and the "x" and "y" float arguments override
 * them. Subclasses that override onCreateView call this version first and work with the view it
 * returns.
 */
package ch.miretec.ilp.android.actionmenu;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import ch.miretec.ilp.android.app.AppResources;
import ch.miretec.ilp.android.base.helper.UpdateChecker;

public abstract class AbstractPopupDialog extends DialogFragment {

	/**
	 * Holds the view returned by createContentView and is reassigned on every onCreateView call.
	 */
	protected View ctntView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style has to be set here in onCreate, before the fragment builds its dialog, or it
		// has no effect.
		setStyle(DialogFragment.STYLE_NO_FRAME, AppResources.StyleIds.DIALOG_STYLE);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctntView= createContentView(inflater, container);
        
        // Position defaults, overridable through the "x" and "y" arguments
        float scale= getResources().getDisplayMetrics().density;
        // 40 is in density-independent units, so at a density of 2.0 the default x offset is 80
        // px.
        float x= 40*scale;
        float y= getResources().getDimension(AppResources.DimenIds.DIALOG_TOP_OFFSET);
        if (getArguments()!=null) {
        	Bundle extras= getArguments();
        	// getFloat falls back to the given default for a missing key, so a bundle with only
        	// "x" keeps the default y.
        	x= extras.getFloat("x", x);
        	y= extras.getFloat("y", y);
        }
        Window window= getDialog().getWindow();
        
		WindowManager.LayoutParams wlp= window.getAttributes();
		// Asks for the soft keyboard to be shown whenever the dialog window gets focus.
		wlp.softInputMode= WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE      
						 | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED;  	
		// The casts truncate toward zero, so an offset of 80.7 px becomes 80.
		wlp.x= (int)x;
		wlp.y= (int)y;
		// The width is fixed at 400 dp, which is 800 px at a density of 2.0, while the height
		// follows the content.
		wlp.width= (int)(400*scale);
		wlp.height= WindowManager.LayoutParams.WRAP_CONTENT;
		// Plain assignment replaces any flags already present, leaving only the dim-behind flag
		// set.
		wlp.flags= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.dimAmount= UpdateChecker.SCALE_FACTOR;
		// With top-left gravity, wlp.x and wlp.y act as offsets from the top-left corner of the
		// screen.
		window.setGravity(Gravity.TOP | Gravity.LEFT);
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setAttributes(wlp);
		
        return ctntView;
    }
	
	
	/** Inflates the dialog's content into the given container. */
	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

	
}
