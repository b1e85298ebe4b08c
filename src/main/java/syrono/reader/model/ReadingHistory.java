/*
 * Keeps an ordered list of publication thumb IDs, most recently read first, in a lazily created
 * singleton. The list is loaded from history.dat in the app data directory when the instance is
 * built and rewritten in full after every add or remove. getHistory resolves the IDs back to
 * Publication objects through AppConfig.
 */
package syrono.reader.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import syrono.reader.utility.FileLogger;

public class ReadingHistory {

	/**
	 * No ID appears twice; index 0 is the most recent.
	 */
	private ArrayList<String> historyIds;
	private static ReadingHistory instance;
	
	public ReadingHistory(){
		
		historyIds = new ArrayList<String>();
		loadHistory();
	}
	
	public static ReadingHistory getInstance(){
		if (instance != null)
			return instance;
		
		instance = new ReadingHistory();
		return instance;
	}
	
	public void addToHistory(Publication publication){
		
		// A known ID is moved to the front: [A, B, C] after adding C becomes [C, A, B].
		if (historyIds.contains(publication.getThumbId())){
			historyIds.remove(publication.getThumbId());
			historyIds.add(0, publication.getThumbId());
		}else{
			historyIds.add(0, publication.getThumbId());
		}
			
		saveHistory();
	}
	
	public void removeFromHistory(Publication publication){
		// Passing a String selects remove(Object), which drops the matching entry; a missing ID
		// still leads to a save.
		if (historyIds.contains(publication.getThumbId()))
			historyIds.remove(publication.getThumbId());
		
		saveHistory();
	}
	
	public ArrayList<Publication> getHistory(){
		ArrayList<Publication> publications = new ArrayList<Publication>();
		
		for(String id : historyIds)
		{    
			// IDs AppConfig no longer finds are left out of the result but stay in the stored
			// list.
			Publication publication = AppConfig.getInstance().findPublicationByThumbId(id);
			if (publication != null)
				publications.add(publication);
		}
		
		return publications;
	}
	
	
	private String getHistoryFilePath() {
		File file = new File(AppSettings.getAppDataDir() + "/history.dat");
		return file.getPath();
	}
	
	/**
	 * Overwrites the file with {"items": [...]}; any failure is logged and the in-memory list is
	 * kept as it is.
	 */
	private void saveHistory(){
		try{
			JSONObject jsonObj = new JSONObject();
					
			JSONArray jsonHistories = new JSONArray();
			for(String id: historyIds){
				jsonHistories.put(id);
			}
			
			jsonObj.put("items", jsonHistories);
			
			OutputStream os;
			os = new FileOutputStream(getHistoryFilePath());
			try {
				// getBytes uses the platform default charset, the same one the InputStreamReader
				// in loadHistory uses.
				os.write(jsonObj.toString().getBytes());
			} finally {
				os.close();
			}
            
		} catch (Exception ex) {
			ex.printStackTrace();
			FileLogger.logObject(this, "fail to save history");
		}
	}
	
	private void loadHistory(){
		try{
			// A missing or unreadable file is logged and leaves the empty list made in the
			// constructor.
			FileInputStream is = new FileInputStream(getHistoryFilePath());
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			reader.close();
			
			JSONObject jsonObj = new JSONObject(builder.toString());
			
			JSONArray jsonItems = jsonObj.getJSONArray("items");
			// The list is replaced only once "items" is found; a non-string entry makes the cast
			// throw, keeping the entries read before it.
			historyIds = new ArrayList<String>();
			for (int i = 0; i < jsonItems.length(); i++) {
				String history = (String) jsonItems.get(i);				
				historyIds.add(history);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			FileLogger.logObject(this, "fail to load history");
		}
	}
}
