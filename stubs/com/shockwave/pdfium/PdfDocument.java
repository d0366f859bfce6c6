// Stand-in for PdfiumAndroid's PdfDocument (native pdfium, cannot load on the JVM): an open PDFBox document
// and the file descriptor it was read from, both closed by PdfiumCore.closeDocument.
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {
    final PDDocument document;
    final ParcelFileDescriptor fd;

    PdfDocument(PDDocument document, ParcelFileDescriptor fd) {
        this.document = document;
        this.fd = fd;
    }
}
