package de.seltatec.android.core.search.books;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import p6.a_2;
import p6.c_2;

/**
 * Response body of the editions search. The fields are bound to the keys named in the annotations.
 */
public class BookSearchOnlineResult {

	@a_2
	@c_2("hasMoreResults")
	public boolean hasMoreResults;
	
	@a_2
	@c_2("results")
	public List<BookSearchOnlineResultEntry> results;

	/**
	 * Defaults to an empty list.
	 */
	public BookSearchOnlineResult() {
		results = new ArrayList<BookSearchOnlineResultEntry>();
	}
	
	public static class BookSearchOnlineResultEntry {
		
		@a_2
		@c_2("customId")
		public String customId;
		
		@a_2
		@c_2("title")
		public String title;
		
		@a_2
		@c_2("image")
		public String image;
		
		@a_2
		@c_2("validFrom")
		public Date validFrom;
		
		@a_2
		@c_2("textPassages")
		public List<BookSearchOnlineResultTextPassage> textPassages;
		
		public BookSearchOnlineResultEntry() {
			textPassages = new ArrayList<BookSearchOnlineResultTextPassage>();
		}
	}

	public static class BookSearchOnlineResultTextPassage {
		
		@a_2
		@c_2("pageIndex")
		public int pageIndex;
		
		@a_2
		@c_2("extract")
		public String extract;
	}
}
