// Stand-in for PdfiumAndroid's PdfiumCore (native pdfium, cannot load on the JVM), including the text search
// of the pdfium fork the app was built with (searchPage). Hands on to Apache PDFBox: PDFRenderer draws the
// pages, PDFTextStripper gives the text positions of the search hits.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {
    /** Characters of page text kept on each side of a search hit in its excerpt. */
    private static final int EXCERPT_CONTEXT = 40;

    public PdfiumCore(Context context) {
        // pdfium takes the context for the screen density; PDFBox needs none
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        return new PdfDocument(PDDocument.load(new FileInputStream(fd.getFileDescriptor())), fd);
    }

    /** PDFBox needs no opened page; this checks that the page exists (IndexOutOfBoundsException otherwise). */
    public void openPage(PdfDocument doc, int pageIndex) {
        doc.document.getPage(pageIndex);
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY at (startX, startY) over the bitmap's pixels; where the
     * page is transparent the bitmap keeps its content. Annotations are drawn only with renderAnnot.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) throws IOException {
        PDPage page = doc.document.getPage(pageIndex);
        boolean turned = page.getRotation() % 180 != 0;
        float pageWidth = turned ? page.getCropBox().getHeight() : page.getCropBox().getWidth();
        float pageHeight = turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
        BufferedImage pageImage = new BufferedImage(drawSizeX, drawSizeY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pageGraphics = pageImage.createGraphics();
        pageGraphics.setBackground(new Color(0, true));
        PDFRenderer renderer = new PDFRenderer(doc.document);
        renderer.setAnnotationsFilter(annotation -> renderAnnot);
        renderer.renderPageToGraphics(pageIndex, pageGraphics, drawSizeX / pageWidth, drawSizeY / pageHeight);
        pageGraphics.dispose();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D graphics = image.createGraphics();
        graphics.drawImage(pageImage, startX, startY, null);
        graphics.dispose();
        image.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Finds the query on the page, ignoring case. Each hit is "x,y,w,h,excerpt": the box around the hit's
     * characters (top left origin) scaled to a width x height page, then the page text around the hit.
     */
    public List<String> searchPage(PdfDocument doc, int pageIndex, String query, int width, int height)
            throws IOException {
        StringBuilder text = new StringBuilder();
        List<TextPosition> positions = new ArrayList<>(); // one per char of text, null for separators
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String string, List<TextPosition> textPositions) {
                for (TextPosition position : textPositions) {
                    for (int i = 0; i < position.getUnicode().length(); i++) {
                        text.append(position.getUnicode().charAt(i));
                        positions.add(position);
                    }
                }
            }

            @Override
            protected void writeWordSeparator() {
                text.append(' ');
                positions.add(null);
            }

            @Override
            protected void writeLineSeparator() {
                text.append('\n');
                positions.add(null);
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(pageIndex + 1);
        stripper.setEndPage(pageIndex + 1);
        stripper.writeText(doc.document, new StringWriter());

        List<String> hits = new ArrayList<>();
        for (int start = 0; !query.isEmpty() && start + query.length() <= text.length(); start++) {
            if (!text.substring(start, start + query.length()).equalsIgnoreCase(query)) {
                continue;
            }
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            float scaleX = 0, scaleY = 0;
            for (TextPosition p : positions.subList(start, start + query.length())) {
                if (p != null) {
                    left = Math.min(left, p.getXDirAdj());
                    right = Math.max(right, p.getXDirAdj() + p.getWidthDirAdj());
                    top = Math.min(top, p.getYDirAdj() - p.getHeightDir());
                    bottom = Math.max(bottom, p.getYDirAdj());
                    scaleX = width / p.getPageWidth();
                    scaleY = height / p.getPageHeight();
                }
            }
            if (left > right) {
                continue; // the hit is only word or line separators: it has no box
            }
            String excerpt = text.substring(Math.max(0, start - EXCERPT_CONTEXT),
                    Math.min(text.length(), start + query.length() + EXCERPT_CONTEXT));
            hits.add(Math.round(left * scaleX) + "," + Math.round(top * scaleY) + ","
                    + Math.round((right - left) * scaleX) + "," + Math.round((bottom - top) * scaleY) + "," + excerpt);
        }
        return hits;
    }

    /** As pdfium's, it throws no checked exception: a failed close is only logged. */
    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
            doc.fd.close();
        } catch (IOException e) {
            System.err.println("could not close the document: " + e);
        }
    }
}
