/*
 * Holds the shared state of a paged search and gives read access to it. Subclasses fill the result
 * sections, keep the searching, cancelled and more-results flags, and report progress through the
 * listener. start begins a fresh search, and doSearch fetches the next page of results.
 */
package de.seltatec.android.core.search;

public abstract class Search {

	protected boolean searching;
	protected boolean cancelled;
	/**
	 * Set by subclasses to tell callers whether another doSearch call can yield further results.
	 */
	protected boolean hasMore;
	protected String query = ""; 
	protected SearchResult result = new SearchResult(); 
	protected SearchListener listener;
	protected String currentTitle = null;
	protected String language;
	protected String message;
	
	public abstract void start(String query, int pageSize);
	public abstract void doSearch();
	public abstract void cancel();
	public abstract void onInputChanged(String newInput);
	
	public String getCurrentTitle() {
		return currentTitle;
	}

	public SearchResult getResult() {
		return result;
	}
	
	public String getQuery() {
		return query;
	}
	
	public boolean getHasMore() {
		return hasMore;
	}

	public boolean getSearching() {
		return searching;
	}
	
	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Progress text a subclass may set while searching; null when it has none.
	 */
	public String getMessage() {
		return message;
	}
}
