/*
 * Searches a book page by page and lists the hits. onViewCreated reads the book id, page size and
 * page count from the restored state or the arguments, wires the list to the selection listener
 * and starts a SearchTask on each query submit. The task opens each page file with Pdfium on a
 * background thread, turns every raw hit into a SearchResult and posts it to the UI thread. There
 * the hit is added to the SearchAdapter and the empty state is refreshed. The listener is told
 * about selected results and about a cleared query.
 */
package de.seltatec.android.view.reader.pdfreader.search;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.PdfDocument;

import de.seltatec.android.SeltatecAndroidApplication;

import eu.toa.toaeurope.R;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class SearchFragment extends Fragment {
	private SearchView searchView;
	private ListView resultList;
	private TextView emptyView;
	/**
	 * The adapter is public and is replaced by a new one each time onViewCreated runs.
	 */
	public SearchAdapter adapter;
	private String bookId;
	/**
	 * Width and height are passed to Pdfium's page search alongside the query.
	 */
	private int bookWidth;
	private int bookHeight;
	private int pageCount;
	private String bookPath;
	private SearchResultSelectionListener selectionListener;
	private SearchTask searchTask;

	public static SearchFragment newInstance(String bookId, int bookWidth, int bookHeight, int pageCount) {
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putString("BOOK_ID", bookId);
		args.putInt("BOOK_WIDTH", bookWidth);
		args.putInt("BOOK_HEIGHT", bookHeight);
		args.putInt("numberOfPages", pageCount);
		fragment.setArguments(args);
		return fragment;
	}	

	private void updateEmptyState() {
		// The hint shows only when there are no hits and the query is blank; a submitted query
		// with zero hits leaves the empty list visible instead.
		boolean noSearchResults = adapter.getCount() == 0 && StringUtils.isBlank( searchView.getQuery() ); 

		resultList.setVisibility( noSearchResults ? View.GONE : View.VISIBLE );
		emptyView.setVisibility( noSearchResults ? View.VISIBLE : View.GONE	);
	}

	/**
	 * SearchResult is a non-static inner class, so a result can only be created with an enclosing
	 * SearchFragment, as SearchTask does. bounds holds the first four comma fields of a raw Pdfium
	 * hit.
	 */
	public class SearchResult {
		private String bounds;
		private String excerpt;
		private int page;

		public SearchResult(int page, String bounds, String excerpt) {
			this.page = page;
			this.bounds = bounds;
			this.excerpt = excerpt;
		}

		public String getBounds() {
			return bounds;
		}

		public String getExcerpt() {
			return excerpt;
		}

		public int getPage() {
			return page;
		}

	}

	public interface SearchResultSelectionListener {

		/** Called when a user selected a search result. */
		void onResultSelected(SearchResult result);

		/** Called when the search query was cleared. */
		void onSearchCleared();
	}

	public void setSelectionListener(SearchResultSelectionListener listener) {
		selectionListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reader_menu_search, null);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		// A restored state that has BOOK_ID wins. Otherwise the arguments are used and
		// savedInstanceState is repointed to them, so numberOfPages below is read from the same
		// bundle either way.
		if (savedInstanceState != null && savedInstanceState.containsKey("BOOK_ID")) {
			bookId = savedInstanceState.getString("BOOK_ID");
			bookWidth = savedInstanceState.getInt("BOOK_WIDTH");
			bookHeight = savedInstanceState.getInt("BOOK_HEIGHT");
		} else {
			bookId = getArguments().getString("BOOK_ID");
			bookWidth = getArguments().getInt("BOOK_WIDTH");
			bookHeight = getArguments().getInt("BOOK_HEIGHT");
			savedInstanceState = getArguments();
		}
		pageCount = savedInstanceState.getInt("numberOfPages");
		// Page files live under downloadDirectory/bookId/downloads/seite_N.pdf, as built in
		// SearchTask.
		bookPath = ((SeltatecAndroidApplication)getActivity().getApplication()).downloadDirectory + File.separator + bookId;

		adapter = new SearchAdapter(getActivity());
		resultList = (ListView) v.findViewById(R.id.listview_reader_search);
		resultList.setAdapter(adapter);

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (selectionListener != null) {
					SearchResult result = (SearchResult) adapter.getItem(position);
					selectionListener.onResultSelected(result);
				}
			}
		});

		searchView = (SearchView) v.findViewById(R.id.searchview_reader);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String query) {

				// Results are cleared only when a listener is set. Returning false leaves the
				// SearchView's default handling in place.
				if (selectionListener != null && StringUtils.isEmpty( query ) ) {
					adapter.clearResults();
					updateEmptyState();
					
					selectionListener.onSearchCleared();
				}

				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				adapter.setQuery(query);
				// onPreExecute clears the previous hits on the UI thread before the background
				// search starts; a search still running is cancelled, so its hits stay out.
				if (searchTask != null) {
					// cancel(false) does not interrupt the thread; the running task stops at its
					// next page check.
					searchTask.cancel(false);
				}
				searchTask = new SearchTask(getActivity());
				searchTask.execute(query);
				return false;
			}
		});

		emptyView = (TextView) v.findViewById(R.id.textview_reader_search_empty);
	}

	// add the results to the result list one by one from background thread
	private class SearchTask extends AsyncTask<String, SearchResult, Void> {

		Activity ac;

		public SearchTask(Activity ctx) {
			ac = ctx;
		}

		@Override
		protected Void doInBackground(String... args) {
			try {
				String query = args[0];

				PdfiumCore pdfiumCore = new PdfiumCore(ac);

				// Pages are numbered from 1, and cancellation is checked once per page, so a
				// cancelled search can still finish the page it is on.
				for (int i = 1; i <= pageCount && !isCancelled(); i++) {
					String filePath = bookPath + File.separator + "downloads" + File.separator
							+ "seite_" + i + ".pdf";

					// a page that cannot be read is skipped, and its document is closed in any case
					PdfDocument pdfDocument = null;
					try {
						pdfDocument = pdfiumCore.newDocument(ParcelFileDescriptor.open(
								new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY));
						pdfiumCore.openPage(pdfDocument, 0);

						for (String rawResult : pdfiumCore.searchPage(
								pdfDocument, 0, query, bookWidth, bookHeight)) {
							// A raw hit is four bounds followed by the text. For example,
							// "10,20,30,40,foo, bar" gives bounds "10,20,30,40" and text "foo,
							// bar". The text keeps its own commas because it is cut after the
							// rebuilt bounds prefix.
							String[] rawBounds = StringUtils.split(rawResult, ",");

							String bounds = rawBounds[0] + "," + rawBounds[1] + "," + rawBounds[2] + "," + rawBounds[3];
							String text = StringUtils.substringAfter(rawResult, bounds + ",");
							// Line breaks become spaces and normalizeSpace then collapses runs of
							// whitespace, so each excerpt is a single line.
							text = text.trim().replaceAll("\\r\\n|\\r|\\n", " ");
							String excerpt = StringUtils.normalizeSpace(text);

							publishProgress(new SearchResult(i, bounds, excerpt));
						}
					} catch (Exception e) {
						Log.e("SELTATEC", "search failed on page " + i + ": " + e.getMessage());
					} finally {
						if (pdfDocument != null) {
							pdfiumCore.closeDocument(pdfDocument);
						}
					}
				}
			} catch (Exception e) {
				Log.e("SELTATEC", "search failed: " + e.getMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// AsyncTask skips onPostExecute for a cancelled task, so only a finished search
			// refreshes the state here.
			updateEmptyState();
		}

		@Override
		protected void onProgressUpdate (SearchResult... progress) {
			// a hit posted before the task was cancelled is dropped
			if (isCancelled()) {
				return;
			}
			adapter.addResult(progress[0]);
			updateEmptyState();
		}
		
		@Override
		protected void onPreExecute() {
			adapter.clearResults();
		}
	}
}
