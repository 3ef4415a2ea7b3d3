/*
 * Removes installed content packages that the release info no longer lists. Each installed entry
 * is matched by lifecycleID against the available packages. An entry with no match has its folder,
 * named after that ID under the content path, deleted, and is dropped from the installedPackages
 * setting. The command finishes after the check, and any error is reported through failed instead.
 */
package com.draroro.protocols.command;

import android.util.Log;

import com.draroro.protocols.Util;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteUnpublishedContentCommand extends BaseCommand {

	
	
	@Override
	public void execute() {
		try {
			Log.d(this.TAG, "Checking for unpublished content to delete");
			
			JSONObject settings = Util.loadSettings();
			JSONArray packagesAvailable = this.model.getReleaseInfo().getJSONArray("packages");
			
			JSONArray installedPackages = null;
			if (settings.has("installedPackages")) {
				installedPackages = settings.getJSONArray("installedPackages");
			}
			ArrayList<JSONObject> updatedInstalledPackages  = new ArrayList<JSONObject>();
			if (installedPackages != null) {
				boolean changes = false;
				for (int i = 0; i < installedPackages.length(); i++) {
					JSONObject iPack = installedPackages.getJSONObject(i);
					int iPackID = iPack.getInt("lifecycleID");
					boolean stillAvail = false;
					// With installed IDs 5 and 7 and available IDs 5 and 9, package 5 is kept and
					// folder 7 is deleted.
					for (int j = 0; j < packagesAvailable.length(); j++) {
						JSONObject rPack = packagesAvailable.getJSONObject(j);
						int rPackID = rPack.getInt("lifecycleID");
						if (rPackID == iPackID) {
							stillAvail = true;
							break;
						}
					}
					if (stillAvail == false) {
						Log.d(this.TAG, "Deleting unpublished package '" + iPack.getString("name") + "'");
						String contentFolder = Util.getContentPath();
						String packageFolder = BaseCommand.getPath(contentFolder,""+ iPackID);
						File file = new File(packageFolder);
						// If a deletion throws, the setting is not rewritten, because it is saved
						// only after the loop.
						FileUtils.deleteDirectory(file);
						changes = true;
					} else {
						updatedInstalledPackages.add(iPack);
					}
				}
				// Settings are rewritten only when something was deleted, and surviving entries
				// keep their original order.
				if (changes) {
					this.model.setBackgroundUpdates(true);
					JSONArray arr = new JSONArray();
					for (JSONObject o : updatedInstalledPackages) {
						arr.put(o);
					}
					settings.put("installedPackages", arr);
					Util.saveSettings(settings);
				}
			}
			
			
			
			this.finished();
		} catch (Exception ex ){
			this.failed(ex);
		}
	}

	
}
