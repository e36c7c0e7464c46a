/*
 * Plain holder for a navigation entry's position, title and icon. The no-argument constructor
 * gives index -1 with no title or icon.
 */
package ch.miretec.ilp.android.base.helper;

import android.graphics.drawable.Drawable;

public class NavItem {

	/**
	 * -1 marks an entry with no position, and both constructors set it explicitly.
	 */
	private int index = -1;
	private String title;
	private boolean active;
	private Drawable icon; 
	
	public NavItem() {
		this(-1, null, null);
	}

	public NavItem(int index, String title, Drawable icon) {
		this.title = title;
		this.icon = icon;
		this.index = index;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return this.title;
	}

	public Drawable getIcon() {
		return icon;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public boolean getActive() {
		return this.active;
	}
}
