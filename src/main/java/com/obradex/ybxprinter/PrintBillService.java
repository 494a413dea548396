/*
 * Lays out and prints one slip per intent on a page 384 dots wide using the device PrinterManager,
 * then broadcasts the result. IntentService runs onHandleIntent on a worker thread, one intent at
 * a time, so queued slips never interleave on the printer. The PrinterObject and isFirst flag come
 * as extras from PrinterUtils.print. The printPage result goes out under action
 * android.prnt.message, which the PrinterUtils receiver shows as toasts.
 */
package com.obradex.ybxprinter;

import android.app.IntentService;
import android.content.Intent;
import android.device.PrinterManager;
import android.util.Log;

public class PrintBillService extends IntentService {

	private static final String TAG = "PrintBillService";

	public PrintBillService() {
		super("bill");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since onCreate precedes onHandleIntent.
		printer = new PrinterManager();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "intent receive object");
		// The intent must carry this extra; without it printerObject is null and the first getter
		// call below throws.
		PrinterObject printerObject = (PrinterObject) intent.getSerializableExtra("printerObject");
		Log.d(TAG, "intent receive object success");
		boolean isFirst = intent.getBooleanExtra("isFirst", false);
		Log.d(TAG, "start setupPage");
		printer.setupPage(384, -1);
		// The return values of drawTextEx and drawLine are summed into ret. ret plus a fixed,
		// growing offset is then the y position of each following row.
		int ret = printer.drawTextEx("发车单", 110, 0, 384, -1, "arial",
				55, 0, 0, 0);
		ret += printer.drawTextEx("打印于" + printerObject.getPrintDate(), 160,
				ret, 384, -1, "arial", 18, 0, 1, 1);
		ret += printer.drawLine(2, ret + 10, 382, ret + 10, 2);
		// The two vertical borders add nothing to ret, so they do not shift the rows below them.
		printer.drawLine(2, ret + 10, 2, ret + 405, 2);// 竖左航班表格
		printer.drawLine(382, ret + 10, 382, ret + 405, 2);// 竖右航班表格
		// 日期表格
		printer.drawTextEx("日期:", 10, ret + 30, 384, -1, "arial",
				34, 0, 1, 1);
		// The label above is drawn at the same y but its return is not added; only the value call
		// moves ret, so each row adds one step.
		ret += printer.drawTextEx("    " + printerObject.getFlightDate(), 90, ret + 30,
				384, -1, "arial", 40, 0, 1, 1);
		ret += printer.drawLine(2, ret + 50, 382, ret + 50, 2);
		// 航班表格
		printer.drawTextEx("航班:　　　 　　　　□", 10, ret + 70, 384,
				-1, "arial", 34, 0, 1, 1);
		ret += printer.drawTextEx("    " + printerObject.getFlightNumber(), 85, ret + 70,
				384, -1, "arial", 52, 0, 1, 1);
		ret += printer.drawLine(2, ret + 90, 382, ret + 90, 2);// 横
		// 机号表格
		printer.drawTextEx("机号:　　　　 　　　□", 10, ret + 110, 384,
				-1, "arial", 34, 0, 1, 1);
		ret += printer.drawTextEx("    " + printerObject.getPlaneNumber(), 85, ret + 110,
				384, -1, "arial", 52, 0, 1, 1);
		ret += printer.drawLine(2, ret + 130, 382, ret + 130, 2);
		// 停机位表格
		printer.drawTextEx("停机位:　　　　 　　□", 10, ret + 150, 384,
				-1, "arial", 34, 0, 1, 1);
		ret += printer.drawTextEx("  " + printerObject.getBridgeLocation(), 115, ret + 150,
				384, -1, "arial", 52, 0, 1, 1);
		ret += printer.drawLine(2, ret + 170, 382, ret + 170, 2);
		// 计离表格
		printer.drawTextEx("计离:", 10, ret + 190, 384, -1,
				"arial", 34, 0, 1, 1);
		ret += printer.drawTextEx("    " + printerObject.getPlaneDepTime(), 90, ret + 190,
				384, -1, "arial", 40, 0, 1, 1);
		ret += printer.drawLine(2, ret + 210, 382, ret + 210, 2);
		// 摆渡用表格
		ret += printer.drawTextEx("  摆 □  贵 □  散 □ ", 10, ret + 260,
				384, -1, "arial", 34, 0, 1, 1);
		// 超件号表格
		ret += printer.drawTextEx("超规件数: _ _ _ _ _ _ _ _ _ _ _ _", 10, ret + 280,
				384, -1, "arial", 34, 0, 1, 1);
		// 旅服表格
		ret += printer.drawTextEx("旅服中心（发）: _ _ _ _ _ _ _ _ _ _ _ _", 10, ret + 300,
				384, -1, "arial", 34, 0, 1, 1);
		ret += printer.drawTextEx("旅服中心（接）: _ _ _ _ _ _ _ _ _ _ _ _", 10, ret + 320,
				384, -1, "arial", 34, 0, 1, 1);
		ret += printer.drawTextEx("驾 驶 员: _ _ _ _ _ _ _ _ _ _ _ _", 10, ret + 340,
				384, -1, "arial", 34, 0, 1, 1);

		ret += printer.drawTextEx("发车时间: _ _ _ _ _ _ _ _ _ _ _ _", 10, ret + 360,
				384, -1, "arial", 34, 0, 1, 1);

		ret += printer.drawTextEx("\n \n", 150, ret + 390,
				384, -1, "arial", 26, 0, 1, 1);

		// Only the first copy gets the dashed separator; the caller in EUExYBXPrinter always sets
		// it.
		if (isFirst) {
			ret += printer.drawTextEx(
					"--------------------------------------------------------",
					10, ret + 400, 384, -1, "arial", 26, 0,
					1, 1);
		}
		ret += printer.drawTextEx("\n \n", 150, ret + 400,
				384, -1, "arial", 26, 0, 1, 1);

		// The result is broadcast whether or not printing succeeded; it is shown only while
		// PrinterUtils has its receiver registered.
		int printResult = printer.printPage(0);
		Intent i = new Intent("android.prnt.message");
		i.putExtra("ret", printResult);
		sendBroadcast(i);
	}
	
	private PrinterManager printer;
}
