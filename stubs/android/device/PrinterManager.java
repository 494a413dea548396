/*
 * Stand-in for the handheld's thermal printer API (android.device.PrinterManager), which only the
 * device's firmware has. Nothing is printed: it records what is laid out on the page (text, lines,
 * barcodes with their positions) and, when the page is printed, logs each item at INFO so a run
 * can show the page. The printer is always ready, so printPage answers 0.
 */
package android.device;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PrinterManager {

    private static final String TAG = "PrinterManager";
    private final List<String> items = new ArrayList<String>();
    private int width, height;

    /** Darkness and speed of the print head: nothing to show on a recorded page. */
    public void setGrayLevel(int level) {
    }

    public void prn_setSpeed(int level) {
    }

    /** Starts a new, empty page; a height of -1 leaves the length open. */
    public int setupPage(int width, int height) {
        this.width = width;
        this.height = height;
        items.clear();
        return 0;
    }

    /** Lays out text at (x, y) within the width; returns the height it takes (lines x font size). */
    public int drawTextEx(String text, int x, int y, int width, int height, String fontName,
            int fontSize, int rotate, int style, int format) {
        int lines = 0;
        for (String line : text.split("\n", -1)) {
            int w = 0;
            lines++;
            for (char c : line.toCharArray()) {
                int cw = c < 0x100 ? fontSize / 2 : fontSize;
                if (w + cw > width - x) {
                    lines++;
                    w = 0;
                }
                w += cw;
            }
        }
        items.add("text (" + x + "," + y + ") size " + fontSize + ", " + lines * fontSize + " high: "
                + text.replace("\n", "\\n"));
        return lines * fontSize;
    }

    /** Lays out a line; it takes no room of its own, so 0. */
    public int drawLine(int x0, int y0, int x1, int y1, int lineWidth) {
        items.add("line (" + x0 + "," + y0 + ")-(" + x1 + "," + y1 + ") width " + lineWidth);
        return 0;
    }

    public int prn_drawBarcode(String data, int x, int y, int symbology, int moduleWidth, int barHeight,
            int rotate) {
        items.add("barcode " + symbology + " (" + x + "," + y + ") module " + moduleWidth + " height "
                + barHeight + ": " + data);
        return 0;
    }

    /** Prints the page: logs it item by item and returns the printer's status (0: printed). */
    public int printPage(int rotate) {
        Log.i(TAG, "page " + width + "x" + height + ", " + items.size() + " items");
        for (String item : items) {
            Log.i(TAG, "  " + item);
        }
        return 0;
    }
}
