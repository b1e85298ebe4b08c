// Stand-in for the Testin crash SDK's com.testin.agent.model.CrashInfo (SDK not available): one entry of the
// JSON array posted to /cpi/crash, {"type": ..., "content": ...}.
package com.testin.agent.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashInfo {
	private String type;
	private Object content;

	public void setType(String type) {
		this.type = type;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("content", content);
		} catch (JSONException e) {
			// keys are never null
		}
		return json;
	}
}
