// Stand-in for the platform's PDF renderer, as a Robolectric shadow of android.graphics.pdf.PdfDocument:
// Robolectric implements no PdfDocument (every native returns 0). Pages start, finish, write and
// close as on a device; writeTo writes a small valid PDF with one page per finished page, at the
// page's size, holding as text lines the strings drawn on that page, in order (recorded by
// Robolectric's legacy Canvas shadow). It draws nothing else.
package com.elnenex.proautodijitalgarage.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<FinishedPage> pages = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (currentPage != null) throw new IllegalStateException("Previous page not finished!");
        if (pageInfo == null) throw new IllegalArgumentException("page cannot be null");
        // The canvas covers the whole page and ignores the page info's content rectangle, unlike
        // the platform, whose page canvas is limited to that rectangle.
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888))),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) throw new IllegalArgumentException("page cannot be null");
        if (page != currentPage) throw new IllegalStateException("invalid page");
        ShadowCanvas canvas = Shadow.extract(page.getCanvas());
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) lines.add(canvas.getDrawnTextEvent(i).text);
        pages.add(new FinishedPage(page.getInfo().getPageWidth(), page.getInfo().getPageHeight(), lines));
        // The page is not marked finished, so its getCanvas still returns the canvas afterwards;
        // on the platform a finished page gives null.
        currentPage = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        if (currentPage != null) throw new IllegalStateException("Current page not finished!");
        if (out == null) throw new IllegalArgumentException("out cannot be null!");
        out.write(pdf());
    }

    @Implementation
    protected void close() {
        if (currentPage != null) throw new IllegalStateException("Current page not finished!");
        closed = true;
    }

    private void throwIfClosed() {
        if (closed) throw new IllegalStateException("document is closed!");
    }

    /** Catalog, page tree and font, then a page object and a content stream for each page. */
    private byte[] pdf() throws IOException {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages.size(); i++) {
            FinishedPage page = pages.get(i);
            // Every line is set in 12-point Helvetica, 14 points apart, starting 36 points in from
            // the top-left, whatever position, size or paint it was drawn with; the platform keeps
            // the drawing as drawn.
            StringBuilder text = new StringBuilder("BT /F1 12 Tf 14 TL 36 " + (page.height - 36) + " Td");
            for (String line : page.lines) text.append("\n(").append(escape(line)).append(") Tj T*");
            text.append("\nET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.width + " " + page.height
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    /** A PDF literal string in Latin-1: backslashes and brackets escaped, other characters as '?'. */
    private static String escape(String line) {
        StringBuilder escaped = new StringBuilder();
        for (char c : line.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') escaped.append('\\').append(c);
            else escaped.append(c < 32 || c > 255 ? '?' : c);
        }
        return escaped.toString();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static final class FinishedPage {
        final int width;
        final int height;
        final List<String> lines;

        FinishedPage(int width, int height, List<String> lines) {
            this.width = width;
            this.height = height;
            this.lines = lines;
        }
    }
}
