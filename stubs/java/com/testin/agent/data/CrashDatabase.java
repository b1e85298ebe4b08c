// Stand-in for the Testin crash SDK's com.testin.agent.data.CrashDatabase (SDK not available): SQLite cache of
// reports that could not be sent.
package com.testin.agent.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.testin.agent.model.CrashInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashDatabase extends SQLiteOpenHelper {
	/** highest row id returned by the last getCachedCrashInfo */
	private int lastId;

	public CrashDatabase(Context context) {
		super(context, "testin_crash.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE crash (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, content TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void save(String type, String content) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("content", content);
		getWritableDatabase().insert("crash", null, values);
		close();
	}

	/** All cached reports as one entry {"type":"cached","content":[{"type":..,"content":{..}},..]}, or null if none. */
	public synchronized CrashInfo getCachedCrashInfo() {
		JSONArray reports = new JSONArray();
		Cursor c = getReadableDatabase().rawQuery("SELECT id, type, content FROM crash ORDER BY id", null);
		while (c.moveToNext()) {
			lastId = c.getInt(0);
			JSONObject report = new JSONObject();
			try {
				report.put("type", c.getString(1));
				report.put("content", new JSONObject(c.getString(2)));
			} catch (JSONException e) {
				continue;
			}
			reports.put(report);
		}
		c.close();
		close();
		if (reports.length() == 0) {
			return null;
		}
		CrashInfo info = new CrashInfo();
		info.setType("cached");
		info.setContent(reports);
		return info;
	}

	/** Deletes cached reports up to row id; -1 = those returned by the last getCachedCrashInfo. */
	public synchronized void deleteCached(int id) {
		getWritableDatabase().delete("crash", "id <= ?", new String[] { String.valueOf(id < 0 ? lastId : id) });
		close();
	}

	/** Keeps only the newest max cached reports; -1 = keep them all. */
	public synchronized void retainCached(int max) {
		if (max < 0) {
			return;
		}
		getWritableDatabase().delete("crash", "id NOT IN (SELECT id FROM crash ORDER BY id DESC LIMIT ?)",
				new String[] { String.valueOf(max) });
		close();
	}
}
