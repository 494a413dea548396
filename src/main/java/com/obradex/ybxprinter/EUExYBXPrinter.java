/*
 * Receives plugin calls with String array arguments through EUExBase and forwards them to the
 * shared PrinterUtils. startReceiver and pauseReceiver register and remove the receiver for print
 * results. printer turns a JSON object into a PrinterObject and queues it for printing with
 * isFirst set to true.
 */
package com.obradex.ybxprinter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;

public class EUExYBXPrinter extends EUExBase {

	private static final String TAG = "EUExYBXPrinter";
	private Context context;
	private PrinterUtils printerUtils;
	public EUExYBXPrinter(Context context, EBrowserView view) {
		super(context, view);
		this.context = context;
		// getInstance returns the singleton built with the first Context passed to it, so later
		// plugin instances share it.
		printerUtils = PrinterUtils.getInstance(context);
		Toast.makeText(context, "onresume", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * start receiver
	 */
	public void startReceiver(String[] parm){
		printerUtils.onResumeAction();
	}
	
	/**
	 * pause receiver
	 */
	public void pauseReceiver(String[] parm){
		printerUtils.onPauseAction();
	}
	
	/**
	 * @param parm
	 * 		parm[0] :JSON字符串 {"printDate":"cc",
				"flightDate":"cc","flightNumber":"cc","planeNumber":"cc","bridgeLocation":"cc","planeDepTime":"cc"}
	 */
	public void printer(String[] parm) {
		Log.d("EUE", "11111");
		// parm must hold at least one element; only the first is read.
		String json = parm[0];
		if(json!=null && !"".equals(json)){
			PrinterObject printerObject = new PrinterObject();
			Log.d(TAG, "start parser json string");
			Toast.makeText(context, "printer", Toast.LENGTH_SHORT).show();
			try{
				// getString throws JSONException if any of the six keys is missing, so nothing is
				// printed and the error is only logged below.
				JSONObject jsonObject = new JSONObject(json);
				printerObject.setPrintDate(jsonObject.getString("printDate"));
				printerObject.setFlightDate(jsonObject.getString("flightDate"));
				printerObject.setFlightNumber(jsonObject.getString("flightNumber"));
				printerObject.setPlaneNumber(jsonObject.getString("planeNumber"));
				printerObject.setBridgeLocation(jsonObject.getString("bridgeLocation"));
				printerObject.setPlaneDepTime(jsonObject.getString("planeDepTime"));
				Log.d(TAG, "end parser json string");
				// Always passes true, so each slip ends with the dashed separator line.
				printerUtils.print(printerObject, true);
			}catch(JSONException e){
				e.printStackTrace();
				Log.d(TAG, "json format error");
			}
		}else{
			Log.d(TAG, "input parm is null");
		}
	}

	@Override
	protected boolean clean() {
		return true;
	}

}
