/*
 * Shows the preview images of one stored book full-screen, one per page, in a swipeable pager. The
 * book is looked up in the activity's Realm by the id extra. Its list of image URLs feeds an
 * anonymous pager adapter, which builds an image view per page on demand.
 */
package de.seltatec.android.view.books;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.BasicActivity;

import eu.toa.toaeurope.R;

import java.util.List;

/**
 * Pages through the preview images of the book named by the extra "bookId", starting at the
 * extra "initialImageIndex".
 */
public class BookPreviewActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BasicActivity.onCreate opens the realm, so the Realm query below must come after this
        // call.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_preview);

        Book book = realm.where(Book.class).equalTo("id", getIntent().getStringExtra("bookId")).findFirst();
        final List<String> imageUrls = book.getPreviewImages();

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager_book_preview);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageUrls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView itself, so the pager matches pages to
                // views by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                GlideApp.with(BookPreviewActivity.this).load(imageUrls.get(position)).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // A dropped page is removed; instantiateItem builds a fresh view if the user
                // swipes back to it.
                container.removeView((View) object);
            }
        });
        // ViewPager clamps an index past the last image to the last page; the default 0 opens the
        // first.
        pager.setCurrentItem(getIntent().getIntExtra("initialImageIndex", 0));
    }
}
