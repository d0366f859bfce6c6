package de.seltatec.android.core.xml;

import android.graphics.Color;
import android.util.Pair;
import android.util.Size;
import android.util.Xml;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.domain.book.BookPage;
import de.seltatec.android.domain.book.BookSection;
import de.seltatec.android.domain.book.BookVolume;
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
import de.seltatec.android.domain.book.hotspots.Position;
import de.seltatec.android.model.resources.File;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a book's xml/book.xml and xml/page_N.xml into the book.
 *
 * <book width="595" height="842" pageSplitting="false" printing="true" downloads="true" sharing="true"
 *       hotspotsVisible="true" iconPrimaryColor="#ffffffff" iconFillColor="#ff444444" iconBorderColor="#ff000000"
 *       backgroundColor="#4dcccccc" frameColor="#4d444444">
 *   <volume id="b1-v1" title="..">
 *     <section id="b1-s1" title=".." pdfPage="1">
 *       <chapter id="b1-c1" title=".." target="1"> <chapter id="b1-c2" title=".." target="2"/> </chapter>
 *     </section>
 *   </volume>
 *   <page print="U1"> hotspots </page>   one per page, in page order; print is the printed page number
 * </book>
 *
 * With pageSplitting="true" the <page> elements stay empty and page_N.xml holds the hotspots of
 * page N as <page> hotspots </page>, read when the page is first shown. A hotspot:
 *   <hotspot type=".." position="x,y,w,h" iconPosition="x,y,w,h" icon="3" ../>  (icon only with iconPosition)
 * with, by type: article epubLocation; linkInternal target (page number); linkExternal url (http(s),
 * mailto: or a path in the book folder); productLink url (product URL, the code after its last "="); phonecall number;
 * infoPopup title, text and an image; audio a file; video youtubeId or a file; slideshow
 * <image/> children. A media file is file="<path in the book folder>" or url="<online URL>".
 * Sizes and positions are in the book's page units. A feature switch or colour missing from
 * <book> is taken from the "Reader" object of the app settings, else the book keeps its own.
 */
public class BookXmlParser {

    private final Book book;
    private final InputStream in;
    private final JSONObject defaults;

    public BookXmlParser(Book book, InputStream in, JSONObject config) {
        this.book = book;
        this.in = in;
        JSONObject reader = config != null ? config.optJSONObject("Reader") : null;
        this.defaults = reader != null ? reader : new JSONObject();
    }

    /**
     * Replaces the book's pages and volumes. Runs inside a write transaction of realm, the Realm
     * that holds the book: the new volumes are stored as they are added to the book.
     */
    public void parseBook(Realm realm) {
        List<RealmObject> old = new ArrayList<>();
        for (BookVolume volume : book.getVolumes()) {
            old.add(volume);
            for (BookSection section : volume.getSections()) {
                old.add(section);
                for (Pair<BookChapter, Integer> chapter : section.chapterList(true)) {
                    old.add(chapter.first);
                }
            }
        }
        for (RealmObject object : old) {
            object.deleteFromRealm();
        }
        List<BookPage> pages = new ArrayList<>();
        List<String> pageNumbersPrint = new ArrayList<>();
        List<BookVolume> volumes = new ArrayList<>();
        Deque<BookChapter> chapters = new ArrayDeque<>();
        BookSection section = null;
        Hotspot hotspot = null;
        try {
            XmlPullParser parser = open();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && parser.getName().equals("chapter")) {
                    chapters.pop();
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "book":
                        book.setSizePages(new Size(Integer.parseInt(parser.getAttributeValue(null, "width")), Integer.parseInt(parser.getAttributeValue(null, "height"))));
                        book.setPageSplittingEnabled(flag(parser, "pageSplitting", book.isPageSplittingEnabled()));
                        book.setPrintingEnabled(flag(parser, "printing", book.isPrintingEnabled()));
                        book.setDownloadsEnabled(flag(parser, "downloads", book.isDownloadsEnabled()));
                        book.setSharingEnabled(flag(parser, "sharing", book.isSharingEnabled()));
                        book.setHotspotsInitiallyVisible(flag(parser, "hotspotsVisible", book.isHotspotsInitiallyVisible()));
                        book.setHotspotIconsPrimaryColor(color(parser, "iconPrimaryColor", book.getHotspotIconsPrimaryColor()));
                        book.setHotspotIconsFillColor(color(parser, "iconFillColor", book.getHotspotIconsFillColor()));
                        book.setHotspotIconsBorderColor(color(parser, "iconBorderColor", book.getHotspotIconsBorderColor()));
                        book.setHotspotBackgroundColor(color(parser, "backgroundColor", book.getHotspotBackgroundColor()));
                        book.setHotspotFrameColor(color(parser, "frameColor", book.getHotspotFrameColor()));
                        break;
                    case "volume":
                        BookVolume volume = new BookVolume();
                        volume.setId(parser.getAttributeValue(null, "id"));
                        volume.setTitle(parser.getAttributeValue(null, "title"));
                        volumes.add(volume);
                        break;
                    case "section":
                        section = new BookSection();
                        section.setId(parser.getAttributeValue(null, "id"));
                        section.setTitle(parser.getAttributeValue(null, "title"));
                        section.setPdfPage(parser.getAttributeValue(null, "pdfPage"));
                        volumes.get(volumes.size() - 1).getSections().add(section);
                        break;
                    case "chapter":
                        BookChapter chapter = new BookChapter();
                        chapter.setId(parser.getAttributeValue(null, "id"));
                        chapter.setTitle(parser.getAttributeValue(null, "title"));
                        chapter.setTarget(parser.getAttributeValue(null, "target"));
                        chapter.setSection(section);
                        chapter.setParent(chapters.peek());
                        (chapters.isEmpty() ? section.getChapters() : chapters.peek().getSubchapters()).add(chapter);
                        chapters.push(chapter);
                        break;
                    case "page":
                        BookPage page = new BookPage(pages.size());
                        page.setContentInitialized(!book.isPageSplittingEnabled());
                        pages.add(page);
                        String print = parser.getAttributeValue(null, "print");
                        pageNumbersPrint.add(print != null ? print : Integer.toString(pages.size()));
                        break;
                    default:
                        hotspot = readHotspotPart(parser, pages.get(pages.size() - 1), hotspot);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("could not read book.xml of book " + book.getId(), e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        book.setPages(pages);
        book.setPageNumbersPrint(pageNumbersPrint.toArray(new String[0]));
        // added when complete: a stored list takes a copy of what is added
        book.getVolumes().addAll(volumes);
    }

    /** Reads the hotspots of page_N.xml into the page at pageIndex (0-based). */
    public void parsePage(int pageIndex) {
        BookPage page = book.getPages().get(pageIndex);
        Hotspot hotspot = null;
        try {
            XmlPullParser parser = open();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && !parser.getName().equals("page")) {
                    hotspot = readHotspotPart(parser, page, hotspot);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("could not read page_" + (pageIndex + 1) + ".xml of book " + book.getId(), e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        page.setContentInitialized(true);
    }

    private XmlPullParser open() throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        return parser;
    }

    /**
     * A <hotspot> is added to the page and returned; an <image> goes to the slideshow hotspot
     * before it.
     */
    private Hotspot readHotspotPart(XmlPullParser parser, BookPage page, Hotspot previous) {
        if (parser.getName().equals("image")) {
            ((HotspotSlideshow) previous).getImages().add(file(parser));
            return previous;
        }
        Hotspot hotspot;
        switch (parser.getAttributeValue(null, "type")) {
            case "article":
                HotspotArticle article = new HotspotArticle();
                article.setEpubLocation(parser.getAttributeValue(null, "epubLocation"));
                hotspot = article;
                break;
            case "linkInternal":
                HotspotLinkInternal linkInternal = new HotspotLinkInternal();
                linkInternal.setTargetPageNumber(Integer.parseInt(parser.getAttributeValue(null, "target")));
                hotspot = linkInternal;
                break;
            case "linkExternal":
                HotspotLinkExternal linkExternal = new HotspotLinkExternal();
                linkExternal.setUrl(parser.getAttributeValue(null, "url"));
                hotspot = linkExternal;
                break;
            case "productLink":
                HotspotProductLink productLink = new HotspotProductLink();
                productLink.setUrl(parser.getAttributeValue(null, "url"));
                hotspot = productLink;
                break;
            case "phonecall":
                HotspotPhonecall phonecall = new HotspotPhonecall();
                phonecall.setNumber(parser.getAttributeValue(null, "number"));
                hotspot = phonecall;
                break;
            case "infoPopup":
                HotspotInfoPopup infoPopup = new HotspotInfoPopup();
                infoPopup.setTitle(parser.getAttributeValue(null, "title"));
                infoPopup.setText(parser.getAttributeValue(null, "text"));
                infoPopup.setImage(file(parser));
                hotspot = infoPopup;
                break;
            case "audio":
                HotspotAudioPlayer audio = new HotspotAudioPlayer();
                audio.setFile(file(parser));
                hotspot = audio;
                break;
            case "video":
                HotspotVideoPlayer video = new HotspotVideoPlayer();
                video.setYoutubeId(parser.getAttributeValue(null, "youtubeId"));
                video.setFileMP4(file(parser));
                hotspot = video;
                break;
            case "slideshow":
                hotspot = new HotspotSlideshow();
                break;
            default:
                throw new IllegalArgumentException("unknown hotspot type " + parser.getAttributeValue(null, "type"));
        }
        hotspot.setPageNumber(page.getPageIndex() + 1);
        hotspot.setPosition(new Position(parser.getAttributeValue(null, "position")));
        hotspot.setShapePointsFromPosition();
        if (parser.getAttributeValue(null, "iconPosition") != null) {
            hotspot.setIconPosition(new Position(parser.getAttributeValue(null, "iconPosition")));
            hotspot.setIcon(Integer.parseInt(parser.getAttributeValue(null, "icon")));
        }
        if (hotspot instanceof HotspotArticle) {
            page.getHotspotsArticles().add((HotspotArticle) hotspot);
        } else {
            page.getHotspots().add(hotspot);
        }
        return hotspot;
    }

    /** null when the element names no file. */
    private static File file(XmlPullParser parser) {
        String url = parser.getAttributeValue(null, "url");
        String path = parser.getAttributeValue(null, "file");
        if (url == null && path == null) {
            return null;
        }
        return new File(url != null ? File.Location.ONLINE : File.Location.OFFLINE, url, path, path);
    }

    /** The attribute, else the app settings' reader default of that name, else null. */
    private String setting(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : defaults.optString(name, null);
    }

    private boolean flag(XmlPullParser parser, String name, boolean current) {
        String value = setting(parser, name);
        return value != null ? Boolean.parseBoolean(value) : current;
    }

    private int color(XmlPullParser parser, String name, int current) {
        String value = setting(parser, name);
        return value != null ? Color.parseColor(value) : current;
    }
}
