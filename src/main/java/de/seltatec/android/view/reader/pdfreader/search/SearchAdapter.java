/*
 * Backs the search result list. SearchFragment adds hits one at a time, clears them, and sets the
 * query so each row can mark it. getView recycles rows through a ViewHolder tag and shows an HTML
 * excerpt with the query highlighted, plus the page number in the localized page format.
 */
package de.seltatec.android.view.reader.pdfreader.search;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.toa.toaeurope.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchAdapter extends BaseAdapter {
	private Activity activity;
	private List<SearchFragment.SearchResult> results = new ArrayList<SearchFragment.SearchResult>();
	private String q = "";

	public SearchAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Each add notifies the list, so a hit appears as soon as it is posted.
	 */
	public void addResult(SearchFragment.SearchResult result) {
		results.add(result);
		notifyDataSetChanged();
	}

	public void clearResults() {
		results.clear();
		notifyDataSetChanged();
	}

	public List<SearchFragment.SearchResult> getResults() {
		return results;
	}

	/**
	 * This does not refresh the list; the new query only affects rows bound afterwards.
	 */
	public void setQuery(String q) {
		this.q = q;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across clearResults.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.reader_search_list_item, null);

			viewHolder = new ViewHolder();			
			viewHolder.excerptView = (TextView) view.findViewById(R.id.textview_reader_search_excerpt);
			viewHolder.pageNumberView = (TextView) view.findViewById(R.id.textview_reader_search_page_number);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The query is HTML-encoded before quoting because it is matched against the encoded
		// excerpt: the query "a&b" becomes "a&amp;b", which matches the encoded form of "a&b" in
		// the excerpt.
		SearchFragment.SearchResult result = results.get(position);

		// highlight every occurrence of the query, ignoring case
		String excerpt = 
				"... " + 
				TextUtils.htmlEncode(result.getExcerpt().replace("\"", "").replace("\ufffe", "")).replaceAll("(?i)(" + Pattern.quote(TextUtils.htmlEncode(q)) + ")","<font color='red'>$1</font>") + 
				" ...";

		// The excerpt's own text is escaped, so only the highlight is markup. Pattern.quote makes
		// the query match literally, and $1 keeps the excerpt's own case:
		// query "haus" in "HAUS" becomes <font color='red'>HAUS</font>, which Html.fromHtml
		// renders in red.
		viewHolder.excerptView.setText(Html.fromHtml(excerpt));
		viewHolder.pageNumberView.setText(
				String.format(activity.getResources().getString(R.string.lvb_reader_toc_page), 
						Integer.toString(result.getPage())));

		view.requestLayout();

		return view;
	}


	protected class ViewHolder {
		TextView excerptView;
		TextView pageNumberView;
	}
}
