package ch.miretec.ilp.book.mo;

/**
 * Handles the filter handling base for different filters. Every filter should
 * derive from this class and implement the save and load settings methods.
 */
public class ILPBaseSettingsFilter extends ILPTocBaseContentFilter {

	/**
	 * Starts as "", not null. hasFilterText treats both null and "" as no filter, but whitespace
	 * counts as filter text.
	 */
	protected String searchText	= "";	
	protected boolean bookmarked = false;
	
	private String selectedWord;
	
	public ILPBaseSettingsFilter() {		
	}
		
	/**
	 * Does nothing here; subclasses override this method and saveSettings to persist their own
	 * fields.
	 */
	public void loadSettings() {	
	}
	
	public void saveSettings() {
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String filterText) {
		this.searchText = filterText;
	}
	
	
	public String getSelectedWord() {
		return selectedWord;
	}

	
	public void setSelectedWord(String filterWord) {
		this.selectedWord = filterWord;
    }
	
	public boolean hasFilterText() {		
		if (this.searchText == null || this.searchText.isEmpty())
			return false;
		else
			return true;   		
	}

	public boolean isWordSelected() {		
		if (this.selectedWord == null || this.selectedWord.isEmpty())
			return false;
		else
			return true;   		
	}
	
	public boolean isBookmarkedSelected() {		
		return this.bookmarked;   		
	}

	public void setBookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;
	}


}
