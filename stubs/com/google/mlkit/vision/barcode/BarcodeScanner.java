// Stand-in for ML Kit's BarcodeScanner (barcode-scanning, not served): hands on to ZXing core, which decodes
// every barcode of the chosen formats in the frame.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.oned.MultiFormatOneDReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes with ZXing on the calling thread and returns a task that is already finished, unlike ML
 * Kit, whose process runs detection in the background and completes the task later.
 */
public class BarcodeScanner implements Closeable {
    /** The ZXing format of each ML Kit format flag, flag 1 << i at index i. */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if (options.formats == 0 || (options.formats & (1 << i)) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }

    /** Decodes at once; the task holds every barcode found (none: an empty list). */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new MlKitException("This detector is already closed!"));
        }
        Bitmap bitmap = image.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        List<Barcode> barcodes = new ArrayList<>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binary, hints)) {
                barcodes.add(new Barcode(result.getText(), boundingBox(result, binary)));
            }
        } catch (NotFoundException e) {
            // no barcode in this frame
        }
        return Tasks.forResult(barcodes);
    }

    /** The box around the result's points; a 1-D code is read on one row, so its box grows over the rows that read the same. */
    private Rect boundingBox(Result result, BinaryBitmap binary) {
        Rect box = null;
        for (ResultPoint point : result.getResultPoints()) {
            if (point == null) {
                continue;
            }
            if (box == null) {
                box = new Rect((int) point.getX(), (int) point.getY(), (int) point.getX(), (int) point.getY());
            } else {
                box.union((int) point.getX(), (int) point.getY());
            }
        }
        if (box != null && box.height() == 0) {
            while (box.top > 0 && readsRow(binary, box.top - 1, result.getText())) {
                box.top--;
            }
            while (box.bottom < binary.getHeight() - 1 && readsRow(binary, box.bottom + 1, result.getText())) {
                box.bottom++;
            }
            box.bottom++;
        }
        return box;
    }

    private boolean readsRow(BinaryBitmap binary, int row, String text) {
        try {
            return new MultiFormatOneDReader(hints).decodeRow(row, binary.getBlackRow(row, null), hints).getText().equals(text);
        } catch (ReaderException e) {
            return false;
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
