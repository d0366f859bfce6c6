/*
 * Shows a fixed list of two scanner modes: position 0 is "Barcode" (rectangular) and position 1 is
 * "QR-Code" (square). A check mark is shown only on the row that matches the scanning mode given
 * to the constructor. Each row view is inflated once, and a ViewHolder kept in the view's tag lets
 * recycled views be refilled without looking up their child views again.
 */
package de.seltatec.android.view.basket.internal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.toa.toaeurope.R;

/**
 * Adapter für Darstellung der Scanner-Optionen
 */
public class ScannerOptionsAdapter extends BaseAdapter {

    private final BarcodeScannerProcessor.ScanningMode scanningMode;
    private LayoutInflater inflater;
    private Activity activity;

    ScannerOptionsAdapter(Activity activity, BarcodeScannerProcessor.ScanningMode scanningMode) {
        this.activity = activity;
        this.scanningMode = scanningMode;
        this.inflater = activity.getLayoutInflater();
    }


    @Override
    public int getCount() {
        // The count is fixed at two, and getView treats every position other than 0 as the QR
        // entry.
        return 2;
    }

    @Override
    public Object getItem(int i) {
        // No item objects exist, so a caller can tell the choices apart only by position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.scanner_options_list_item, null);

            viewHolder.titleView = view.findViewById(R.id.textview_scanner_options_title);
            viewHolder.descriptionView = view.findViewById(R.id.textview_scanner_options_description);
            viewHolder.checkedView = view.findViewById(R.id.imageview_scanner_options_checked);
            view.setTag(viewHolder);
        } else {
            // A recycled view always carries the holder set on the branch above, so this cast
            // relies on every row being created by this method.
            viewHolder = (ViewHolder) view.getTag();
        }

        String titleString = position == 0 ? "Barcode" : "QR-Code";
        String descriptionString = position == 0 ? "Rechteckig" : "Quadratisch";
        // Worked example: with mode QR, position 0 gives false and position 1 gives true. A mode
        // that is neither BARCODE nor QR checks no row.
        boolean isChecked = (position == 0 && scanningMode == BarcodeScannerProcessor.ScanningMode.BARCODE ||
                position == 1 && scanningMode == BarcodeScannerProcessor.ScanningMode.QR);

        viewHolder.titleView.setText(titleString);
        viewHolder.descriptionView.setText(descriptionString);
        // INVISIBLE rather than GONE keeps the icon's space, so checked and unchecked rows stay
        // aligned.
        viewHolder.checkedView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);

        return view;
    }


    public class ViewHolder {
        private TextView titleView;
        private TextView descriptionView;
        private ImageView checkedView;
    }
}
