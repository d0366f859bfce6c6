package de.seltatec.android.core.search;

/**
 * Progress of a Search, reported on the main thread.
 */
public interface SearchListener {

    void onSearchStarted();

    /**
     * Search.getCurrentTitle() changed, e.g. the book being searched.
     */
    void onCurrentTitleChanged();

    /**
     * Search.getResult() has new entries.
     */
    void onResultsChanged();

    void onSearchFinished(boolean cancelled);
}
