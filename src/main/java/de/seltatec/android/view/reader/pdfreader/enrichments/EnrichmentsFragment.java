package de.seltatec.android.view.reader.pdfreader.enrichments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.domain.book.hotspots.HotspotAudioPlayer;
import de.seltatec.android.domain.book.hotspots.HotspotInfoPopup;
import de.seltatec.android.domain.book.hotspots.HotspotLinkExternal;
import de.seltatec.android.domain.book.hotspots.HotspotLinkInternal;
import de.seltatec.android.domain.book.hotspots.HotspotPhonecall;
import de.seltatec.android.domain.book.hotspots.HotspotProductLink;
import de.seltatec.android.domain.book.hotspots.HotspotSlideshow;
import de.seltatec.android.domain.book.hotspots.HotspotVideoPlayer;

import eu.toa.toaeurope.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hotspots or articles submenu of the PDF reader: a switch for their visibility on the pages and
 * the list of those on the pages shown now, each with its kind and printed page number.
 */
public class EnrichmentsFragment extends Fragment
{
    private static final Map<Class<?>, Integer> KIND_TITLES = Map.of(
            HotspotLinkInternal.class, R.string.lvb_reader_hotspot_link_internal,
            HotspotLinkExternal.class, R.string.lvb_reader_hotspot_link_external,
            HotspotProductLink.class, R.string.lvb_reader_hotspot_product,
            HotspotSlideshow.class, R.string.lvb_reader_hotspot_slideshow,
            HotspotVideoPlayer.class, R.string.lvb_reader_hotspot_video,
            HotspotAudioPlayer.class, R.string.lvb_reader_hotspot_audio,
            HotspotInfoPopup.class, R.string.lvb_reader_hotspot_info,
            HotspotPhonecall.class, R.string.lvb_reader_hotspot_phonecall,
            HotspotArticle.class, R.string.lvb_reader_button_articles);

    private EnrichmentsSelectionListener listener;
    private ListView listView;
    private List<Hotspot> hotspots = new ArrayList<Hotspot>();

    public enum EnrichmentsMode
    {
        HOTSPOTS,
        ARTICLES
    }

    public interface EnrichmentsSelectionListener
    {
        void onHotspotsVisibilityChanged(boolean visible);

        void onArticlesVisibilityChanged(boolean visible);

        void onHotspotSelected(Hotspot hotspot);

        void onArticleSelected(HotspotArticle article);

        /** The hotspots of the pages shown now. */
        List<Hotspot> getHotspots();

        /** The articles of the pages shown now. */
        List<HotspotArticle> getArticles();
    }

    /** A null visibility means not yet chosen, which shows them. */
    public static EnrichmentsFragment newInstance(EnrichmentsMode mode, String[] pageNumbersPrint, Boolean initiallyVisible)
    {
        EnrichmentsFragment fragment = new EnrichmentsFragment();
        Bundle args = new Bundle();
        args.putSerializable("mode", mode);
        args.putStringArray("pageNumbersPrint", pageNumbersPrint);
        args.putBoolean("visible", !Boolean.FALSE.equals(initiallyVisible));
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(EnrichmentsSelectionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final boolean articles = getArguments().getSerializable("mode") == EnrichmentsMode.ARTICLES;
        View view = inflater.inflate(R.layout.reader_menu_enrichments, container, false);
        Switch visibleSwitch = (Switch) view.findViewById(R.id.switch_reader_enrichments_visible);
        visibleSwitch.setText(articles ? R.string.lvb_reader_articles_visible : R.string.lvb_reader_hotspots_visible);
        visibleSwitch.setChecked(getArguments().getBoolean("visible"));
        visibleSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            // kept in the arguments, so the switch shows the choice when the submenu opens again
            getArguments().putBoolean("visible", isChecked);
            if (articles)
                listener.onArticlesVisibilityChanged(isChecked);
            else
                listener.onHotspotsVisibilityChanged(isChecked);
        });
        listView = (ListView) view.findViewById(R.id.listview_reader_enrichments);
        listView.setOnItemClickListener((parent, itemView, position, id) ->
        {
            if (articles)
                listener.onArticleSelected((HotspotArticle) hotspots.get(position));
            else
                listener.onHotspotSelected(hotspots.get(position));
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        update();
    }

    /** Lists the hotspots or articles of the pages the reader shows now; called on every page change. */
    public void update()
    {
        // The reader also calls this while the submenu is closed; a fragment restored after a
        // configuration change has no listener until the reader opens it again.
        if (getView() == null || listener == null)
            return;
        hotspots = new ArrayList<Hotspot>(getArguments().getSerializable("mode") == EnrichmentsMode.ARTICLES ? listener.getArticles() : listener.getHotspots());
        String[] pageNumbersPrint = getArguments().getStringArray("pageNumbersPrint");
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Hotspot hotspot : hotspots)
        {
            Map<String, String> row = new HashMap<String, String>();
            row.put("kind", getString(KIND_TITLES.get(hotspot.getClass())));
            // page numbers are 1-based
            row.put("page", String.format(getString(R.string.lvb_reader_toc_page), pageNumbersPrint[hotspot.getPageNumber() - 1]));
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2, new String[]{"kind", "page"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
