/*
 * Downloads and installs, one after another, every content package in the release info that Util
 * does not report as installed at its latest version, and shows progress on the page. Each step
 * runs in a callback. execute prepares the content folder and builds the queue, and
 * downloadNextPackage starts a load. requestFinished saves the zip and starts unzipping.
 * unzipComplete records the install and loops back until the queue is empty. The fields hold the
 * queue and counters that all callbacks and dispatchProgress share, so only one package is in
 * flight at a time.
 */
package com.draroro.protocols.command;

import android.util.Log;

import com.draroro.protocols.Util;
import com.draroro.protocols.ZipUtils;
import com.draroro.protocols.delegates.IProgressDelegate;
import com.draroro.protocols.delegates.IRequestDelegate;
import com.draroro.protocols.delegates.IZipDelegate;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadLatestContentCommand extends BaseCommand implements IRequestDelegate, IZipDelegate, IProgressDelegate {
	
	/**
	 * Queue of packages still to fetch; downloadNextPackage takes from the front, so the queue
	 * shrinks by one per package.
	 */
	private ArrayList<JSONObject> packagesToDownload;
	private JSONObject downloadingPackage;
	private int totalPackages;
	/**
	 * Zero-based index of the package in flight; it starts at -1 so the first increment gives 0,
	 * and progress shows it plus one.
	 */
	private int currentPackage;
	/**
	 * Bytes expected and bytes received for the current package only; both are reset before each
	 * download.
	 */
	private long currentDownloadSize;
	private long currentDownloadBytes;

	@Override
	public void execute() {
		try {
			displayPage("content-downloading");

			// make content folder
			String contentFolder = Util.getContentPath();
			if (!Util.exists(contentFolder)) {
				new File(contentFolder).mkdir();
			}

			determineContentToDownload();
		} catch (Exception ex) {
			failed(ex);
		}
	}

	private void determineContentToDownload() {
		try {

			ArrayList<JSONObject> packages = new ArrayList<JSONObject>();
			JSONArray availPackages = model.getReleaseInfo().getJSONArray("packages");
			
			for (int i = 0; i < availPackages.length(); i++) {
				JSONObject p = availPackages.getJSONObject(i);
				// Only packages that are not already installed at their latest version are queued.
				if (!Util.isLatestPackageInstalled(p)) {
					packages.add(p);
				}
			}

			packagesToDownload = packages;
			totalPackages = packages.size();
			currentPackage = -1;
			
			downloadNextPackage();
			
		} catch (Exception ex) {
			failed(ex);
		}
	}
	
	private void downloadNextPackage() {
		// An empty queue, including an empty release list, ends the command through finished().
		if (packagesToDownload.size() > 0) {
			try {
					
				currentDownloadSize = 0;
				currentDownloadBytes = 0;
				currentPackage++;
				
				JSONObject pack = packagesToDownload.get(0);
				
				Log.d(TAG, "Downloading content package (id: " + pack.getInt("lifecycleID") + " / " + pack.getString("version") + ")");

				downloadingPackage = pack;
				// The package leaves the queue before the load starts, and downloadingPackage
				// keeps it for the callbacks that follow.
				packagesToDownload.remove(0);
				
				String url = pack.getString("packageURL");
				Util.load(url, this);
				
			} catch(Exception ex) {
				failed(ex);
			}
		} else {
			finished();
		}
	}
	
	@Override
	public void requestFinished(byte[] data) {
		try {
			Log.d(TAG, "Downloaded.");

			int lifecycleID = downloadingPackage.getInt("lifecycleID");
			String basePath = Util.getBasePath();
			String contentFolder = Util.getContentPath();
			String packageFolder = getPath(contentFolder, "" + lifecycleID);
			String zipFile = getPath(basePath, "content.zip");
			
			Util.writeToFile(data, zipFile);
			
			// Move the installed folder aside until the new one is unzipped
			if (Util.exists(packageFolder)) {
				// Any earlier backup is cleared first because FileUtils.moveDirectory throws if
				// the destination already exists.
				FileUtils.deleteDirectory(new File(packageFolder + ".old"));
				FileUtils.moveDirectory(new File(packageFolder), new File(packageFolder + ".old"));
			}
			
			new File(packageFolder).mkdir();
			
			// Forces the bar to full, e.g. 2048 of 2048 bytes, whatever the progress callbacks
			// reached.
			currentDownloadBytes = currentDownloadSize;
			dispatchProgress();
			
			Log.d(TAG, "Unzipping");
			ZipUtils.extract(new File(zipFile), new File(packageFolder), this);
			
			
		} catch(Exception ex) {
			failed(ex);
		}
	}
	
	@Override
	public void unzipComplete() {
		try {
			Log.d(TAG, "Unzipped.");
			
			JSONObject pack = downloadingPackage;
			int lifecycleID = pack.getInt("lifecycleID");
			
			// Delete the zip - we dont need it
			String basePath = Util.getBasePath();
			String zipFile = getPath(basePath, "content.zip");
			FileUtils.deleteQuietly(new File(zipFile));
			// The backup of the previous content is dropped only once the new content has
			// unzipped.
			FileUtils.deleteQuietly(new File(getPath(Util.getContentPath(), lifecycleID + ".old")));
			
			Log.d(TAG, "Installed " + pack.getString("name") + " (" + pack.getString("version") + ")");
			
			// Reset installed packages
			JSONObject settings = Util.loadSettings();
			ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
			
			if (settings.has("installedPackages")) {
				JSONArray installed = settings.getJSONArray("installedPackages");
				for (int i = 0; i < installed.length(); i++) {
					JSONObject p = installed.getJSONObject(i);
					// Any earlier entry with the same lifecycleID is dropped and the new package
					// is appended, so each ID appears once.
					if (p.getInt("lifecycleID") != lifecycleID) {
						arr.add(p);
					}
				}
			}
			arr.add(pack);
			
			JSONArray installedArray = new JSONArray();
			for (JSONObject o : arr) {
				installedArray.put(o);
			}
			
			settings.put("installedPackages", installedArray);
			
			Util.saveSettings(settings);
			
			// Loops back to the queue; this chain of callbacks is how the packages proceed one at
			// a time.
			downloadNextPackage();
			
		} catch(Exception ex) {
			failed(ex);
		}
	}
		
	@Override
	public void unzipFailed(Exception ex) {
		try {
			String packageFolder = getPath(Util.getContentPath(), "" + downloadingPackage.getInt("lifecycleID"));
			FileUtils.deleteDirectory(new File(packageFolder));
			// Puts the previous content back; if there was no backup, renameTo just returns false.
			new File(packageFolder + ".old").renameTo(new File(packageFolder));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The unzip exception is reported even if the restore itself threw.
		failed(ex);
	}
	
	@Override
	public void requestFailed(Exception ex) {
		failed(ex);
	}
	
	@Override
	public void incrementDownloadProgress(long bytes) {
		currentDownloadBytes += bytes;
		dispatchProgress();
	}

	@Override
	public void incrementDownloadTotal(long bytes) {
		currentDownloadSize += bytes;
		dispatchProgress();
	}
	
	private void dispatchProgress() {
		// Built now, on the download thread, so the page gets the counts of this moment.
		final StringBuilder js = new StringBuilder();
		js.append("javascript:setProgress(");
		// E.g. the second of three packages at 512 of 2048 bytes gives javascript:setProgress(2,
		// 3, 512, 2048);.
		js.append(currentPackage + 1).append(", ");
		js.append(totalPackages).append(", ");
		js.append(currentDownloadBytes).append(", ");
		js.append(currentDownloadSize).append(");");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				uiWebView.loadUrl(js.toString());
			}
		});
	}
	
}
