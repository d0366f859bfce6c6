/*
 * Fills a dialog with the title, text and image of the info popup stored in app.lastHotspot.
 * onCreateView binds the two texts and waits for the first global layout before it loads the
 * image, so loadImage can read the image view's measured size. loadImage reads the image from the
 * book's download folder when its location is OFFLINE. Otherwise it fetches the image by URL and
 * scales the result to that size. When the popup has no image reference, the view is hidden.
 */
package de.seltatec.android.view.reader.pdfreader.enrichments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.domain.book.hotspots.HotspotInfoPopup;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.view.common.DefaultDialogFragment;

import eu.toa.toaeurope.R;

import com.androidquery.AQuery;

import com.androidquery.callback.BitmapAjaxCallback;

import com.androidquery.callback.AjaxStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the title, text and optional image of the HotspotInfoPopup held in app.lastHotspot;
 * the cast means this dialog must only open for that hotspot type.
 */
public class HotspotInfoPopupDialogFragment extends DefaultDialogFragment {

	private ImageView imageView;

	/**
	 * The arguments are empty, and the content comes from the shared app.lastHotspot when the view
	 * is created, so that field must be set before the dialog is shown.
	 */
	public static HotspotInfoPopupDialogFragment newInstance() {
		HotspotInfoPopupDialogFragment fragment = new HotspotInfoPopupDialogFragment();

		// Apply arguments
		Bundle args = new Bundle();		
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		HotspotInfoPopup infoPopup = (HotspotInfoPopup)app.lastHotspot;

		View view = inflateDialogView(inflater, container, savedInstanceState, R.layout.reader_info_popup_dialog, "Detailinformationen");

		TextView titleTextView = (TextView) view.findViewById(R.id.textview_infopopup_title);
		TextView longtextTextView = (TextView) view.findViewById(R.id.textview_infopopup_longtext);

		titleTextView.setText(infoPopup.getTitle());		
		longtextTextView.setText(infoPopup.getText());

		imageView = (ImageView) view.findViewById(R.id.image_infopopup);

		// the image can only be scaled once the view has been measured
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				
				// Removing the listener first means the image is loaded once, not again on every
				// later layout pass.
				imageView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
				loadImage();
				
			}
		} );	

		return view;
	}

	private void loadImage() {
		final HotspotInfoPopup item = ((HotspotInfoPopup)app.lastHotspot);
		File image = item.getImage();

		final ImageView imageView = this.imageView;

		// An image counts as present when it has either a URL or a file name; with neither, or
		// with no image at all, the view is set to GONE.
		if (image!=null && (!StringUtils.isEmpty(image.getUrl()) || !StringUtils.isEmpty(image.getFileName()))) {
			imageView.setVisibility( View.VISIBLE );

			// These are captured as finals so the asynchronous callback below scales to the size
			// read right after layout.
			final int width = imageView.getWidth();
			final int height = imageView.getMeasuredHeight();

			if (image.getLocation() == File.Location.OFFLINE) {  

				String bookFilesDir = app.downloadDirectory+java.io.File.separator+app.lastBookId; 

				// Offline images come from the book's own folder, downloadDirectory/bookId/fileName.
				java.io.File localImageFile = new java.io.File(bookFilesDir + "/"+image.getFileName()); 

				AQuery imageLoader = new AQuery(imageView).id(imageView); 
				imageLoader.image(localImageFile, 250);

			} else {
				AQuery imageLoader = new AQuery(imageView).id(imageView);


				int placeHolderResourceId;

				placeHolderResourceId = R.drawable.blank;

				// AQuery arguments: no memory cache, file cache on, the view width as target
				// width, and the blank drawable shown until the download arrives.
				imageLoader.image( image.getUrl(), false, true, width, placeHolderResourceId, 
						new BitmapAjaxCallback() {

					@Override
					public void callback(String imageUrl, ImageView view, Bitmap loadedImage, AjaxStatus loadResult) {
						Bitmap thumbBitmap = ImageUtils.scaleBitmap(loadedImage, width, height);

						// show image in view
						view.setImageBitmap( thumbBitmap );
					}
				});
			}
		} else {
			imageView.setVisibility( View.GONE );
		}		
	}

}
