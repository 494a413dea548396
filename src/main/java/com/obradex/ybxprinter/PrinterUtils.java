/*
 * Wraps PrinterManager in one shared helper; getInstance builds it once with the first Context and
 * applies gray level and speed. print hands a PrinterObject to PrintBillService, while doPrint
 * draws and prints a barcode directly. A receiver registered by onResumeAction and removed by
 * onPauseAction turns codes broadcast under PRNT_ACTION into toasts. onPauseAction must follow a
 * matching onResumeAction, because unregistering a receiver that is not registered throws
 * IllegalArgumentException.
 */
package com.obradex.ybxprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.PrinterManager;
import android.util.Log;
import android.widget.Toast;

public class PrinterUtils {
	private static final String TAG = "PrinterUtils";
	PrinterManager printer = new PrinterManager();
	/**
	 * Later getInstance calls ignore their Context and return this instance.
	 */
	private static PrinterUtils printerUtils;
	private Context context;
	/**
	 * 最小亮度
	 */
	private static final int MIN_PRINTER_HUE_VALUE = 0;
	/**
	 * 最大亮度
	 */
	private static final int MAX_PRINTER_HUE_VALUE = 4;
	/**
	 * 默认亮度
	 */
	private static final int DEF_PRINTER_HUE_VALUE = 2;
	/**
	 * 最小速度
	 */
	private static final int MIN_PRINTER_SPEED_VALUE = 0;
	/**
	 * 最大速度
	 */
	private static final int MAX_PRINTER_SPEED_VALUE = 9;
	/**
	 * 默认速度
	 */
	private static final int DEF_PRINTER_SPEED_VALUE = 9;
	private static final String PRNT_ACTION = "android.prnt.message";

	private int mPrinterBlack = DEF_PRINTER_HUE_VALUE;
	/**
	 * Starts at 0, the minimum; init passes it to prn_setSpeed.
	 */
	private int mPrinterSpeed = MIN_PRINTER_SPEED_VALUE;
	
	private BroadcastReceiver mPrtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0. Every code is first shown as a raw number, and -1 to -4
			// each add a specific warning toast.
			int ret = intent.getIntExtra("ret", 0);
			Toast.makeText(context, String.valueOf(ret), Toast.LENGTH_SHORT).show();
			Log.d("PrintUtilReceiver", String.valueOf(ret));
			if (ret == -1) {
				Toast.makeText(context, "缺纸！！！", Toast.LENGTH_SHORT).show();
			} else if (ret == -2) {
				Toast.makeText(context, "过热！！！", Toast.LENGTH_SHORT).show();
			} else if (ret == -3) {
				Toast.makeText(context, "电压过低！！！", Toast.LENGTH_SHORT).show();
			} else if (ret == -4) {
				Toast.makeText(context, "打印机正忙！！！", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	public PrinterUtils(Context context){
		this.context = context;
		init();
	}
	
	public static PrinterUtils getInstance(Context context) {
		if (printerUtils == null) {
			printerUtils = new PrinterUtils(context);
		}
		Log.d(TAG, "init PrinterUtils");
		return printerUtils;
	}
	
	private void init() {
		// Failures in printer setup are only logged, so construction still completes.
		try {
			if (printer == null) {
				printer = new PrinterManager();
			}
			printer.setGrayLevel(mPrinterBlack);
			printer.prn_setSpeed(mPrinterSpeed);
		} catch (Exception e) {
			Log.d(TAG, "init error");
		}
	}
	
	public void onResumeAction(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(PRNT_ACTION);
		context.registerReceiver(mPrtReceiver, filter);
	}
	
	public void onPauseAction(){
		context.unregisterReceiver(mPrtReceiver);
	}

	/**
	 * print
	 * 
	 * @param method
	 *            :1 draws a barcode of the given symbology
	 */
	public void doPrint(int method, String data, int symbology) {
		printer.setupPage(384, -1);
		Intent i;
		int ret;
		// Only method 1 draws anything. Other methods, and symbologies other than 20, 55, 58 and
		// 71, still print the empty page set up above.
		switch (method) {
		case 1:
			switch (symbology) {
			case 20:
				printer.prn_drawBarcode(data, 25, 5, symbology, 3,
						3 * 20, 0);
				break;
			case 55:
				printer.prn_drawBarcode(data, 25, 5, symbology, 3,
						3 * 20, 0);
				break;
			case 58:
			case 71:
				printer.prn_drawBarcode(data, 50, 20, symbology, 8,
						15 * 8, 0);
				break;
			}
			break;
		}
		ret = printer.printPage(0);
		// This action differs from PRNT_ACTION, so mPrtReceiver does not receive this result.
		i = new Intent("urovo.prnt.message");
		i.putExtra("ret", ret);
		Log.d("PrintUtilSend", String.valueOf(ret));
		context.sendBroadcast(i);
	}
	
	/**
	 * print via PrintBillService
	 * @param printerObject
	 * @param isFirst
	 */
	public  void print(PrinterObject printerObject, boolean isFirst){
		Log.d(TAG,  "start PrintBillService");
		Intent intentService = new Intent(context, PrintBillService.class);
		// PrintBillService reads this back with getSerializableExtra, so PrinterObject must be
		// Serializable.
		intentService.putExtra("printerObject", printerObject);
		intentService.putExtra("isFirst", isFirst);
		// Each call queues an intent; PrintBillService handles them one after another.
		context.startService(intentService);
	}

}
