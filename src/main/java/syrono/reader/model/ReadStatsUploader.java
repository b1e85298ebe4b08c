/*
 * Gathers per-page reading time for each issue as JSON records, keeps them in SharedPreferences
 * under "appReadData", and uploads them to the statistics endpoint one record at a time. start
 * must be called first, on a thread with a looper: it sends the one-time install registration,
 * loads the stored records, creates the Handler and starts the first upload. Each upload ends by
 * rescheduling itself five minutes later. recordPageTime adds time to the first record for the
 * issue that is not being uploaded, or creates one.
 */
package syrono.reader.model;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import syrono.reader.utility.DeviceInfo;
import syrono.reader.utility.FileLogger;

public class ReadStatsUploader {

	protected static ReadStatsUploader instance = null;
	
	protected JSONArray readRecords;
	/**
	 * 5 * 60 * 1000 = 300000 ms, i.e. five minutes between upload rounds.
	 */
	protected final int uploadInterval = 5 * 60 * 1000;
	
	protected Handler handler;
	protected Runnable uploadRunnable;

	public static ReadStatsUploader getInstance(){
		if(instance != null)
			return instance;
		instance = new ReadStatsUploader();
		return instance;
	}

	public ReadStatsUploader(){
		
	}

	/**
	 * Registers the device once. The "appInstalled" flag is only set after the server answers
	 * succeeded true, so every start retries until then.
	 */
	protected void installApp(){
		SharedPreferences preferences = AppSettings.getInstance().context.getSharedPreferences(AppConfig.getInstance().getAppName(), Context.MODE_PRIVATE);
		if(preferences.getBoolean("appInstalled", false) == true){
			FileLogger.logObject(this, "app is already installed");
			return;
		}
		
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		
		DeviceInfo di = new DeviceInfo(AppSettings.context);
		
		params.add("userToken", AppSettings.getInstance().getApiKey());
		params.add("appToken", AppSettings.appToken);
		params.add("appName", AppConfig.getInstance().getAppName());
		params.add("deviceType", "android");
		params.add("deviceBrand", di.getBrand());
		params.add("deviceModel", di.getModel());
		params.add("deviceId", di.getSerial());
		params.add("osVersion", di.getReleaseVersion());
		params.add("appVersion", di.getAppVersionName());
				
		client.post(AppSettings.defaultBase + "/syrono/app/install", params, new com.loopj.android.http.AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		    	String responseBody = new String(response);
		    	FileLogger.logObject(this, "http : " + responseBody);
		    	
				try{
			    	JSONObject jsonResponse = new JSONObject(responseBody);			
	
			    	// A missing "succeeded" key throws and is logged in the catch, leaving the
			    	// flag unset.
			    	if(jsonResponse.getBoolean("succeeded")){
			    		FileLogger.logObject(this, "instal succeeded");
			    		
		        		//store again
		        		SharedPreferences appData = AppSettings.getInstance().context.getSharedPreferences(AppConfig.getInstance().getAppName(), Context.MODE_PRIVATE);
		        		appData.edit().putBoolean("appInstalled", true).commit();
			    	}
				}catch(Exception err){
					FileLogger.logObject(this, "fail to install " + err.getMessage());
				}
		    }

			@Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				FileLogger.logObject(this, "fail to post install app");
			}
		});	
	}
	
	/**
	 * Order matters: readRecords must exist before it is logged and uploaded, and uploadRunnable
	 * must exist before uploadRecords calls scheduleUpload.
	 */
	public void start(){
		
		installApp();
		
		loadRecords();
		
		FileLogger.logObject(this, readRecords.toString());
		
		handler = new Handler();
		uploadRunnable = new Runnable(){
			@Override
			public void run(){
                // This locks the Runnable instance, not the uploader.
                synchronized(this){
            		uploadRecords();
                }
			}
		};
		
		uploadRecords();
	}
	

	/**
	 * Any stored "uploading" flag is reset to false, so records saved mid-upload can again be
	 * found and resent. Unparsable stored data is replaced by an empty array.
	 */
	protected void loadRecords(){
		try {
    		SharedPreferences appData = AppSettings.getInstance().context.getSharedPreferences(AppConfig.getInstance().getAppName(), Context.MODE_PRIVATE);
    		String readData = appData.getString("appReadData", "");
    		
    		//parse data
    		if(readData.length() > 0){
    			this.readRecords = new JSONArray(readData);
    			for(int i = 0; i < this.readRecords.length(); i++){
    				JSONObject record = this.readRecords.getJSONObject(i);
    				if(record.has("uploading"))
    					record.put("uploading", false);
    			}
    		} else {
    			this.readRecords = new JSONArray();
    		}
		} catch (Exception e) {
			this.readRecords = new JSONArray();
		}
	}
	
	protected void saveRecords(){
		try {
			SharedPreferences preferences = AppSettings.getInstance().context.getSharedPreferences(AppConfig.getInstance().getAppName(), Context.MODE_PRIVATE);
			preferences.edit().putString("appReadData", this.readRecords.toString()).commit();
		} catch (Exception e) {
			FileLogger.logObject(this, "fail to save app read statistics data");
		}
	}
	
	/**
	 * Removing the pending callback first keeps at most one scheduled upload.
	 */
	protected void scheduleUpload(){
		handler.removeCallbacks(uploadRunnable);
		handler.postDelayed(uploadRunnable, this.uploadInterval);
	}
	
	/**
	 * Sends only the head record. Flagging it "uploading" makes findRecord skip it, so time
	 * recorded during the request goes into a new record instead of one being sent.
	 */
	protected void uploadRecords(){
		FileLogger.logObject(this, "start upload");
		FileLogger.logObject(this, this.readRecords.toString());
		if(this.readRecords.length() == 0){
			scheduleUpload();
			return;
		}
		
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		
		params.add("userToken", AppSettings.getInstance().getApiKey());
		JSONObject record = null;
		try{
			record = this.readRecords.getJSONObject(0);
			record.put("uploading", true);
			params.add("data", record.toString());
		}catch(Exception err){
			
		}
		final JSONObject finalRecord = record;
				
		client.post(AppSettings.defaultBase + "/syrono/app/statistics/read", params, new com.loopj.android.http.AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		    	String responseBody = new String(response);
		    	FileLogger.logObject(this, "http : " + responseBody);
		    	
				try{
			    	JSONObject jsonResponse = new JSONObject(responseBody);			
	
			    	if(jsonResponse.getBoolean("succeeded")){
			    		FileLogger.logObject(this, "uplaod read data succeeded");
			    		
			    		// Rebuilds the array without index 0. New records are only appended at the
			    		// tail, so the head is still the record that was sent.
			    		ArrayList<JSONObject> newRecords = new ArrayList<JSONObject>();
			    		for(int i = 1; i < readRecords.length(); i++){
			    			newRecords.add(readRecords.getJSONObject(i));
			    		}
			            
			    		readRecords = new JSONArray();
			    		for(int i = 0; i < newRecords.size(); i++){
			    			readRecords.put(newRecords.get(i));
			    		}
			            
			            //store
			            saveRecords();
			            
			            // Sends the next record at once. The scheduleUpload below then resets the
			            // five-minute timer.
			            if(readRecords.length() > 0)
			            	uploadRecords();
			    	} else {
			    		// A refused upload clears the flag, so the record can gain more time and
			    		// is retried in the next round.
			    		finalRecord.put("uploading", false);
			    	}
				}catch(Exception err){
					FileLogger.logObject(this, "fail to upload read data " + err.getMessage());
				}
				
				scheduleUpload();
		    }

			@Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				FileLogger.logObject(this, "fail to upload read data");
				try{
					finalRecord.put("uploading", false);
		    	}catch(Exception err){
					
				}
				
				scheduleUpload();
			}
		});	
	}
	
	/**
	 * Returns the first record with this issue's thumb id that is not being uploaded. A read error
	 * returns null, which makes the caller create a new record.
	 */
	protected JSONObject findRecord(Publication publication){
		try{
    		for(int i = 0; i < readRecords.length(); i++){
    			JSONObject record = this.readRecords.getJSONObject(i);
    			if(record.has("uploading") && record.getBoolean("uploading"))
    				continue;
    			
	    		String issueToken = record.getString("issueToken");
	    		if(issueToken.equals(publication.getThumbId())){
	    			return record;
	    		}
	    	}
		}catch(Exception err){
			FileLogger.logObject(this, err.getMessage());
			return null;
		}
				
		return null;
	}
	
	/**
	 * Time adds up per page, e.g. 10 then 5 for page 4 stores timeElapsed 15. The whole array is
	 * saved after every call.
	 */
	public void recordPageTime(Publication publication, int pageNumber, int timeElapsed){
		//check exist
		JSONObject record = findRecord(publication);
		
		try {
			if(record == null){
				//create new
				record = new JSONObject();
				
				//add values
				DeviceInfo di = new DeviceInfo(AppSettings.context);
				
				record.put("appToken", AppSettings.appToken);
				record.put("appName", AppConfig.getInstance().getAppName());
				record.put("magazineToken", AppConfig.getInstance().getKey());
				record.put("magazineName", AppConfig.getInstance().getAppName());
				record.put("issueToken", publication.getThumbId());
				record.put("issueName", publication.getTitle());
				record.put("deviceType", "android");
				record.put("deviceBrand", di.getBrand());
				record.put("deviceModel", di.getModel());
				record.put("deviceId", di.getSerial());
				
				//add to records
				this.readRecords.put(record);
			}
			
			//find page value
			JSONArray readData = null;
			// Records created here have no "readData" until the first page is added, so the array
			// is created on demand.
			if(record.has("readData"))
				readData = record.getJSONArray("readData");
			if(readData == null){
				readData = new JSONArray();
				record.put("readData", readData);
			}
			
			boolean hasPage = false;
			for(int i = 0; i < readData.length(); i++){
				JSONObject readPage = readData.getJSONObject(i);
				
				if(readPage.getInt("pageNumber") == pageNumber){
					int timeSum = readPage.getInt("timeElapsed");
					timeSum += timeElapsed;
					readPage.put("timeElapsed", timeSum);
					
					hasPage = true;
					break;
				}
			}
			
			//add page
			if(!hasPage){
				JSONObject readPage = new JSONObject();
				
				readPage.put("pageNumber", pageNumber);
				readPage.put("timeElapsed", timeElapsed);
				
				readData.put(readPage);
			}
			
			//store
			saveRecords();
		} catch (Exception e) {
			FileLogger.logObject(this, "fail to add read data" + e.getMessage());
		}

	}	
}
