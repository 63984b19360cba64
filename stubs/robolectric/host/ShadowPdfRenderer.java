// Stand-in for the PDF renderer behind PdfDocument: pages are started on a Robolectric canvas and
// writeTo writes a plain record of each page, its size and one line per drawing call that the
// canvas recorded (lines, rects, text), in points. It renders nothing.
package host;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import dalvik.system.CloseGuard;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfRenderer {
  @RealObject private PdfDocument document;
  private final StringBuilder record = new StringBuilder();

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, new Canvas()), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    PdfDocument.PageInfo info = page.getInfo();
    ShadowLegacyCanvas canvas = Shadow.extract(page.getCanvas());
    record.append(String.format(Locale.ROOT, "page %d: %d x %d pt%n", info.getPageNumber(), info.getPageWidth(), info.getPageHeight()));
    for (int index = 0; index < canvas.getLinePaintHistoryCount(); index++) {
      ShadowCanvas.LinePaintHistoryEvent line = canvas.getDrawnLine(index);
      record.append(String.format(Locale.ROOT, "line %.2f,%.2f %.2f,%.2f%n", line.startX, line.startY, line.stopX, line.stopY));
    }
    for (int index = 0; index < canvas.getRectPaintHistoryCount(); index++) {
      ShadowCanvas.RectPaintHistoryEvent rect = canvas.getDrawnRect(index);
      record.append(String.format(Locale.ROOT, "rect %.2f,%.2f %.2f,%.2f%n", rect.left, rect.top, rect.right, rect.bottom));
    }
    for (int index = 0; index < canvas.getTextHistoryCount(); index++) {
      ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(index);
      record.append(String.format(Locale.ROOT, "text %.2f,%.2f %s%n", text.x, text.y, text.text));
    }
  }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    out.write(record.toString().getBytes(StandardCharsets.UTF_8));
  }

  @Implementation
  protected void close() {
    // No native document to free; only the guard that the real constructor opened.
    ReflectionHelpers.<CloseGuard>getField(document, "mCloseGuard").close();
  }
}
