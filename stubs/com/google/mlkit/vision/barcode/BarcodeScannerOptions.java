// Stand-in for ML Kit's BarcodeScannerOptions (barcode-scanning, not served): the barcode formats to look for,
// as ML Kit's format flags (Barcode.FORMAT_CODE_128 = 1 ... FORMAT_AZTEC = 4096; none set = all formats).
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) {
                formats |= more;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
