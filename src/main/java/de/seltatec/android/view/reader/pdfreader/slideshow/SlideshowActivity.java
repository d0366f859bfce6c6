/*
 * Pages through the pictures of a slideshow hotspot, one picture per swipe. The hotspot, book id
 * and download folder come from fields of the application object, so they must be set before the
 * activity starts. The ViewPager's adapter builds an ImageView for a picture when the pager asks
 * for it and removes it when the pager gives it up.
 */
package de.seltatec.android.view.reader.pdfreader.slideshow;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.book.hotspots.HotspotSlideshow;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.view.BasicActivity;

import java.util.List;

/**
 * Shows the pictures of the HotspotSlideshow held in app.lastHotspot, one per swipe page.
 */
public class SlideshowActivity extends BasicActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any other kind of hotspot in lastHotspot makes this cast fail.
        final List<File> images = ((HotspotSlideshow) application.lastHotspot).getImages();
        // The book folder is the download directory joined with the book id.
        final String bookPath = application.downloadDirectory + java.io.File.separator + application.lastBookId;
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                // instantiateItem returns the ImageView itself as the item key, so an identity
                // check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                ImageView imageView = new ImageView(SlideshowActivity.this);
                File image = images.get(position);
                // ONLINE pictures load from their URL, the others from the book folder
                GlideApp.with(SlideshowActivity.this).load(image.getLocation() == File.Location.ONLINE ? image.getUrl() : new java.io.File(bookPath, image.getFileName())).into(imageView);
                // The adapter must add the view to the container itself; the pager does not do it.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                // Removes the view that instantiateItem added, so only the pages the pager keeps
                // stay in memory.
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }
}
