// Stand-in for the print spooler and its dialog: PrintManager.print plays the spooler's part once
// the user picked the input's "printer" (media size constant name and dpi, no margins): onStart,
// onLayout, onWrite of all pages into a file under target/print-jobs, onFinish. It prints one line
// per job and returns null, as Robolectric's PrintManager does.
package host;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintSpooler {
  /** What the spooler did with one job; pageCount is -1 when the layout failed. */
  public static final class Job {
    public String name;
    public PrintDocumentAdapter adapter;
    public int pageCount = -1;
    public PageRange[] written;
    public String failure;
    public File file;

    @Override
    public String toString() {
      return "print job \"" + name + "\": " + (failure != null ? "failed: " + failure
          : pageCount + " page(s), wrote " + Arrays.toString(written) + " to " + file);
    }
  }

  public static JSONObject printer = new JSONObject();
  public static final List<Job> jobs = new ArrayList<>();

  @Implementation
  protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) throws Exception {
    Job job = new Job();
    job.name = printJobName;
    job.adapter = adapter;
    PrintAttributes.Builder chosen = new PrintAttributes.Builder()
        .setMediaSize((PrintAttributes.MediaSize) PrintAttributes.MediaSize.class.getField(printer.optString("media", "NA_LETTER")).get(null))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
    int dpi = printer.optInt("dpi");
    if (dpi > 0) chosen.setResolution(new PrintAttributes.Resolution("dpi" + dpi, dpi + " dpi", dpi, dpi));
    adapter.onStart();
    adapter.onLayout(null, chosen.build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override
      public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        job.pageCount = info.getPageCount();
      }

      @Override
      public void onLayoutFailed(CharSequence error) {
        job.failure = String.valueOf(error);
      }
    }, null);
    if (job.failure == null) {
      File folder = new File("target/print-jobs");
      folder.mkdirs();
      job.file = new File(folder, printJobName.replaceAll("[^A-Za-z0-9]+", "-") + ".txt");
      ParcelFileDescriptor destination = ParcelFileDescriptor.open(job.file,
          ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
      adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
        @Override
        public void onWriteFinished(PageRange[] pages) {
          job.written = pages;
        }

        @Override
        public void onWriteFailed(CharSequence error) {
          job.failure = String.valueOf(error);
        }
      });
    }
    adapter.onFinish();
    jobs.add(job);
    System.out.println(job);
    return null;
  }
}
