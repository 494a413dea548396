/*
 * Uploads locally stored events to the address in UrlConfig and keeps retrying on a ten-second
 * cycle. Each start command resets the shared failure counter and schedules a send. Each send
 * reads all events and their key/value pairs from TalkingDataDb and posts them as one JSON array.
 * The rows are deleted only when the server replies 200 with body "ok". After every attempt the
 * timer thread messages the main-thread handler, which schedules the next send until failCount
 * reaches 4.
 */
package com.obradex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.obradex.db.TalkingDataDb;
import com.obradex.db.TalkingDataEventInfo;
import com.obradex.db.TalkingDataKvInfo;
import com.obradex.utils.UrlConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TalkingDataHttpService extends Service {
	private static final String TAG = "TalkingDataHttpService";
	/**
	 * Static, so it is shared by every send chain. It counts consecutive non-OK replies and is
	 * reset by onStartCommand and by a successful upload. An exception is logged without counting
	 * as a failure.
	 */
	private static int failCount = 0;
	private Handler handler;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, so the Handler is bound to the main thread's looper; timer threads
		// post what=1 here to start the next round.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==1){
					postSend();
				}
			}
		};
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Resetting lets a new start command revive retries that stopped at 4 failures; each call
		// also starts its own chain of sends.
		failCount = 0;
		postSend();
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void postSend(){
		// A fresh Timer per round runs the task on its own background thread after 10*1000 ms = 10
		// s, keeping the database and network work off the main thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					List<TalkingDataEventInfo> eventInfoList = TalkingDataDb.findAllEvent();
					if(eventInfoList!=null && eventInfoList.size()>0){		
						JSONArray jsonArr = new JSONArray();
						for(TalkingDataEventInfo eventInfo : eventInfoList){
							List<TalkingDataKvInfo> kvInfoList = eventInfo.getTalkingDataKvInfoList(TalkingDataDb.db);
							// Every stored event is sent, with its id, label and key/value pairs,
							// so the rows deleted after a successful upload are the ones sent.
							JSONObject jsonObj = new JSONObject();
							// Key/value pairs are put first, so a pair whose key is "event_id" or
							// "label" is replaced by the event's own fields below.
							if(kvInfoList!=null && kvInfoList.size()>0){
								for(TalkingDataKvInfo kvInfo :kvInfoList){
									jsonObj.put(kvInfo.getKey(), kvInfo.getValue());
								}
							}
							jsonObj.put("event_id", eventInfo.getEventId());
							jsonObj.put("label", eventInfo.getLabel());
							jsonArr.put(jsonObj);
						}
						if(jsonArr.length()!=0){		
							String paramJsonStr = jsonArr.toString();	
							Log.d(TAG, "jsonObj:"+paramJsonStr);
							Log.d(TAG, "paramJsonArrLength="+jsonArr.length());
							HttpPost httpPost = new HttpPost(new URI(UrlConfig.url));
							List<NameValuePair> list = new ArrayList<NameValuePair>();
							// The whole array travels as the single URL-encoded UTF-8 form field
							// "jsonObj".
							list.add(new BasicNameValuePair("jsonObj", paramJsonStr));	
							UrlEncodedFormEntity paramentity = new UrlEncodedFormEntity(list, "UTF-8");
							httpPost.setEntity(paramentity);
							HttpResponse updateResponse  = new DefaultHttpClient().execute(httpPost);
							if(updateResponse!=null && updateResponse.getStatusLine()!=null){
								String responseData=EntityUtils.toString(updateResponse.getEntity(),"UTF-8");	
								Log.d(TAG, "responseCode="+updateResponse.getStatusLine().getStatusCode());
								Log.d(TAG, "responseData="+responseData);
								// Success needs both status 200 and a body exactly equal to "ok";
								// only the list read at the start is deleted, so events stored
								// during the upload wait for the next round.
								if(updateResponse.getStatusLine().getStatusCode()==200 && "ok".equals(responseData)){
									TalkingDataDb.delEventInfoList(eventInfoList);
									failCount=0;
								}else{
									failCount++;
								}
							}else{
								failCount++;
							}
						}
					}
				}catch (Exception resultException) {
					Log.d(TAG, "resultException="+resultException.toString());
				}finally{
					// Runs after success, failure, an empty table or an exception alike; for
					// example, after three failures in a row failCount is 3 and a round is still
					// scheduled, while the fourth makes it 4 and the chain stops.
					if(failCount<4){handler.sendEmptyMessage(1); }
				}
			}
		}, 10*1000);
	}
}
