package ch.miretec.ilp.book.ui;

import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Keeps track of the last visited pages for back and forward navigation
 * 
 */
public class NavigationHistory {
	private static Logger logger = Logger.getLogger(NavigationHistory.class);
	
	/*
	 * Vars
	 */
	private Stack<Object> backStack;
	private Stack<Object> forwardStack;
	private int maxSize;
	
	
	/*
	 * init
	 */
	public NavigationHistory() {
		this.backStack = new Stack<Object>();				
		this.forwardStack = new Stack<Object>();
		setMaxSize(20);
	}
	
	
	/*
	 * Methods
	 */
	public void push(Object url) {
		if (url == null) { return; }

		// The trim runs before the push, so the stack holds at most maxSize + 1 entries, which is
		// 21 with the default of 20.
		if (backStack.size() > getMaxSize()) {
			backStack.remove(0);
		}
		
		// get the last stored url
		Object currentUrl = null;
		if (!backStack.isEmpty()) {
			currentUrl = backStack.peek();
		}
		Object currentFoward = null;
		if (!forwardStack.isEmpty()) {
			currentFoward = forwardStack.peek();
		}
		
		// An url equal to the top of either stack is not pushed, so revisiting the current or next
		// page adds no duplicate.
		if (!(url.equals(currentUrl) || url.equals(currentFoward))) {
			backStack.push(url);		
		}
		
	} // method
	

	/**
	 * Moves the current page to the forward stack and also removes the previous page, which
	 * returns to the back stack only when pushed again. Returns null when fewer than two entries
	 * remain.
	 */
	public Object goBack() {

		// check for undo
		if (backStack.size() > 0) {
			
			// Push current url to foward list
			Object currentUrl = backStack.pop();
	
	        // check for maxSize
			if (forwardStack.size() > getMaxSize()) {
				forwardStack.remove(0);
			}
			forwardStack.push(currentUrl);
			
			// now get the last stored url
	        return (backStack.size() > 0) ? backStack.pop() : null;
		} else {
			return null;
		}
		
	} // method
	
	
	/**
	 * Moves the newest forward entry back onto the back stack and returns it. The same size trim
	 * as in push applies.
	 */
	public Object goForward() {
		if (forwardStack.size() > 0) {
			// now get the last stored url
			Object url = forwardStack.pop();
			if (backStack.size() > getMaxSize()) {
				backStack.remove(0);
			}
			
			backStack.push(url);
			
			return url; 
		} else {
			return null;
		}
	} // method
	

	public Object removeBack() {
		return (backStack.size() > 0) ? backStack.pop() : null;		
	} // method
	

	public Object peekForward() {
		return (forwardStack.size() > 0) ? forwardStack.peek() : null;		
	} // method
	
	
	public boolean hasBack() {
		return (backStack.size() > 0);		
	} // method


	public boolean hasForward() {
		return (forwardStack.size() > 0);		
	} // method
	
	
	public void clearForward() {
		forwardStack.clear();
	} // method


	/*
	 * Getters / Setters
	 */
	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	
} // class
