// STAND-IN for android.graphics.pdf.PdfDocument's native part, which Robolectric's host lacks (its
// documents are closed from the start). A Robolectric shadow of the members that the app's
// descargarReportePdf calls: each started page hands out a Canvas of the page's size, and writeTo
// writes a valid PDF with one blank page per finished page, at that page's size. It renders
// nothing: what was drawn does not reach the file. The constructor and close stay Android's own.
// Registered for every run on the host in src/test/resources/robolectric.properties.

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<PageInfo> paginas = new ArrayList<>();

    @Implementation
    protected Page startPage(PageInfo info) {
        Canvas lienzo = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.callConstructor(Page.class,
                ClassParameter.from(Canvas.class, lienzo), ClassParameter.from(PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(Page page) {
        paginas.add(page.getInfo());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // Objects: 1 catalog, 2 page tree, 3.. one per page; the xref table gives each one's offset.
        List<String> objetos = new ArrayList<>();
        StringBuilder hijos = new StringBuilder();
        for (int i = 0; i < paginas.size(); i++) hijos.append(i + 3).append(" 0 R ");
        objetos.add("<< /Type /Catalog /Pages 2 0 R >>");
        objetos.add("<< /Type /Pages /Kids [ " + hijos + "] /Count " + paginas.size() + " >>");
        for (PageInfo p : paginas) {
            objetos.add("<< /Type /Page /Parent 2 0 R /Resources << >> /MediaBox [0 0 "
                    + p.getPageWidth() + " " + p.getPageHeight() + "] >>");
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objetos.size() + 1) + "\n0000000000 65535 f \n");
        escribir(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objetos.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.size()));
            escribir(pdf, (i + 1) + " 0 obj\n" + objetos.get(i) + "\nendobj\n");
        }
        int inicioXref = pdf.size();
        escribir(pdf, xref + "trailer\n<< /Size " + (objetos.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + inicioXref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void escribir(ByteArrayOutputStream pdf, String texto) {
        pdf.writeBytes(texto.getBytes(StandardCharsets.US_ASCII));
    }
}
