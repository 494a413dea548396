/*
 * Runs the YBX printer plugin through the engine and reads the layout PrinterManager logs: a page
 * 384 wide, then one line per text, line or barcode item. printer parses the bill JSON, starts
 * PrintBillService and lays out 29 items. A receiver registered by startReceiver turns
 * "android.prnt.message" broadcasts into toasts per "ret" value until pauseReceiver. doPrint is
 * reached directly through "@invoke" to check barcode sizes per symbology code.
 */
package com.obradex.ybxprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.sytavik.wbpalmstar.example.Engine;

@RunWith(RobolectricTestRunner.class)
public class EUExYBXPrinterTest {

    private static final String BILL = "uexYBXPrinter.printer\t{\"printDate\":\"d1\",\"flightDate\":\"d2\","
            + "\"flightNumber\":\"MU5101\",\"planeNumber\":\"B-6125\",\"bridgeLocation\":\"215\",\"planeDepTime\":\"09:30\"}";
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        // PrinterUtils keeps the first context for the process: each test starts its own.
        ReflectionHelpers.setStaticField(PrinterUtils.class, "printerUtils", null);
        engine = new Engine();
        engine.run("@wait\t0"); // what the start showed
    }

    @Test
    public void printerLaysOutAndPrintsTheBill() {
        // BILL carries all six fields; nothingPrintedOnBadInput shows that renaming one of them
        // stops printing.
        List<String> out = engine.run(BILL);
        assertTrue(out.contains("service: com.obradex.ybxprinter.PrintBillService"));
        assertTrue(out.contains("log: PrinterManager: page 384x-1, 29 items"));
        // Items stack downward. The flight number sits at y 183 and the plane number at y 275, 92
        // apart, and field values keep the leading spaces shown.
        for (String item : new String[] {"text (110,0) size 55, 55 high: 发车单", "text (160,55) size 18, 18 high: 打印于d1",
                "text (90,103) size 40, 40 high:     d2", "text (85,183) size 52, 52 high:     MU5101",
                "text (85,275) size 52, 52 high:     B-6125", "text (115,367) size 52, 52 high:   215",
                "text (90,459) size 40, 40 high:     09:30", "line (2,519)-(382,519) width 2",
                "text (10,1161) size 26, 52 high: --------------------------------------------------------"}) {
            assertTrue(item, out.contains("log: PrinterManager:   " + item));
        }
    }

    @Test
    public void resultsShowWhileTheReceiverIsRegistered() {
        engine.run("uexYBXPrinter.startReceiver");
        // The result toast "0" appears only while the receiver is registered; after pauseReceiver
        // the bill is still laid out but no toast follows.
        assertTrue(engine.run(BILL).contains("toast: 0"));
        engine.run("uexYBXPrinter.pauseReceiver");
        List<String> out = engine.run(BILL);
        assertTrue(out.contains("log: PrinterManager: page 384x-1, 29 items"));
        assertFalse(out.contains("toast: 0"));
    }

    @Test
    public void resultWordsPerStatus() {
        engine.run("uexYBXPrinter.startReceiver");
        String[][] expected = {{"0"}, {"-1", "缺纸！！！"}, {"-2", "过热！！！"}, {"-3", "电压过低！！！"}, {"-4", "打印机正忙！！！"}};
        // ret runs 0, -1 … -4, and expected[-ret] picks its row. For example, ret -2 gives
        // expected[2]: a toast "-2" followed by its message. ret 0 gives the single toast "0".
        for (int ret = 0; ret >= -4; ret--) {
            engine.app.sendBroadcast(new Intent("android.prnt.message").putExtra("ret", ret));
            List<String> out = engine.run("@wait\t100");
            String[] words = expected[-ret];
            for (int i = 0; i < words.length; i++) {
                assertEquals("toast: " + words[i], out.get(i));
            }
            // Also fails if any toast beyond the expected ones arrives.
            assertEquals(Arrays.toString(words), words.length, out.size());
        }
    }

    @Test
    public void nothingPrintedOnBadInput() {
        // An empty argument, then a bill whose planeDepTime key is renamed.
        for (String line : new String[] {"uexYBXPrinter.printer\t", BILL.replace("\"planeDepTime\"", "\"depTime\"")}) {
            List<String> out = engine.run(line);
            assertFalse(line, out.toString().contains("PrinterManager"));
            assertFalse(line, out.toString().contains("service:"));
        }
    }

    @Test
    public void doPrintLaysOutABarcodePerSymbology() {
        String[] items = {"20 (25,5) module 3 height 60", "55 (25,5) module 3 height 60",
                "58 (50,20) module 8 height 120", "71 (50,20) module 8 height 120"};
        for (String item : items) {
            // The first two characters are the symbology code handed to doPrint, e.g. "58" from
            // "58 (50,20) module 8 height 120".
            String symbology = item.substring(0, 2);
            // Calls PrinterUtils.doPrint with 1, MU5101 and the code; the output must be exactly
            // the page line plus one barcode item.
            List<String> out = engine.run("@invoke\tcom.obradex.ybxprinter.PrinterUtils\tdoPrint\t1\tMU5101\t" + symbology);
            assertEquals(Arrays.asList("log: PrinterManager: page 384x-1, 1 items",
                    "log: PrinterManager:   barcode " + item + ": MU5101"), out);
        }
    }
}
