/*
 * Gson model of the online search response: a more-results flag and a list of books. Each book
 * carries an id, title, image, validFrom date and text passages, and each passage holds a
 * zero-based page index and an extract.
 */
package de.seltatec.android.core.search.books;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BookSearchOnlineResult {

	@Expose
	@SerializedName("hasMoreResults")
	public boolean hasMoreResults;
	
	@Expose
	@SerializedName("results")
	public List<BookSearchOnlineResultEntry> results;

	/**
	 * Gson builds the object through this constructor, so a response that omits results keeps this
	 * empty list.
	 */
	public BookSearchOnlineResult() {
		results = new ArrayList<BookSearchOnlineResultEntry>();
	}
	
	public static class BookSearchOnlineResultEntry {
		
		@Expose
		@SerializedName("customId")
		public String customId;
		
		@Expose
		@SerializedName("title")
		public String title;
		
		@Expose
		@SerializedName("image")
		public String image;
		
		@Expose
		@SerializedName("validFrom")
		public Date validFrom;
		
		@Expose
		@SerializedName("textPassages")
		public List<BookSearchOnlineResultTextPassage> textPassages;
		
		public BookSearchOnlineResultEntry() {
			textPassages = new ArrayList<BookSearchOnlineResultTextPassage>();
		}
	}

	public static class BookSearchOnlineResultTextPassage {
		
		@Expose
		@SerializedName("pageIndex")
		public int pageIndex;
		
		@Expose
		@SerializedName("extract")
		public String extract;
	}
}
