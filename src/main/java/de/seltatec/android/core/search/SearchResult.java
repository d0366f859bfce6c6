package de.seltatec.android.core.search;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {

    private final List<SearchResultSection> sections = new ArrayList<>();

    /**
     * The live list; searches add and clear sections in place.
     */
    public List<SearchResultSection> getSections() {
        return sections;
    }
}
