/*
 * Holds shared app state: the release info JSON, whose 'packages' array drives content downloads,
 * and a background-updates flag. The release info is null and the flag false until their setters
 * run.
 */
package com.draroro.protocols.model;

import org.json.JSONObject;

// App model
public class ApplicationModel {
	private JSONObject releaseInfo = null;
	private boolean backgroundUpdates = false;
	
	public JSONObject getReleaseInfo() {
		return releaseInfo;
	}
	public void setReleaseInfo(JSONObject releaseInfo) {
		this.releaseInfo = releaseInfo;
	}
	public boolean isBackgroundUpdates() {
		return backgroundUpdates;
	}
	public void setBackgroundUpdates(boolean backgroundUpdates) {
		this.backgroundUpdates = backgroundUpdates;
	}
}
