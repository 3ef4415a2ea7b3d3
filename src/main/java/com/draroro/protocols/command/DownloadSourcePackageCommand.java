/*
 * Downloads the single sources zip named by sourcePackage and unzips it into a new folder from
 * Util.newAppPath. It then deletes the zip and the previous app folder. setSourcePackage must be
 * called before execute. If the unzip fails, the folder that Util.getAppPath returns is removed
 * and the 'apppath' setting is pointed back at the old folder's name before the failure is
 * reported.
 */
package com.draroro.protocols.command;

import android.util.Log;

import com.draroro.protocols.Util;
import com.draroro.protocols.ZipUtils;
import com.draroro.protocols.delegates.IProgressDelegate;
import com.draroro.protocols.delegates.IRequestDelegate;
import com.draroro.protocols.delegates.IZipDelegate;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class DownloadSourcePackageCommand extends BaseCommand implements IRequestDelegate, IZipDelegate, IProgressDelegate {
	
	private JSONObject sourcePackage;
	private long currentDownloadSize;
	private long currentDownloadBytes;
	private String oldAppPath;
	
	@Override
	public void execute() {
		try {
			String url = sourcePackage.getString("packageURL");
			Log.d(TAG, url);
			// Counters start at zero and grow through the IProgressDelegate callbacks.
			currentDownloadSize = 0;
			currentDownloadBytes = 0;
			Util.load(url, this);
		} catch (Exception ex) {
			failed(ex);
		}
	}
	
	@Override
	public void requestFinished(byte[] zipData) {
		try {
			Log.d(TAG, "Downloaded.");
			// Shows the download as complete, e.g. 4096 of 4096, whatever the progress callbacks
			// reached.
			currentDownloadBytes = currentDownloadSize;
			dispatchProgress();
			
			String basePath = Util.getBasePath();
			String appPath = Util.getAppPath();
			String zipFilePath = getPath(basePath, "sources.zip");
			
			Util.writeToFile(zipData, zipFilePath);
			
			Log.d(TAG, "Zip: " + zipFilePath);
			
			// The old sources stay until the new ones are unzipped, so a failed unzip falls back
			// to them.
			oldAppPath = appPath;
			
			appPath = Util.newAppPath();
			
			Log.d("", "PATH: " + appPath);
			
			new File(appPath).mkdir();
			
			Log.d(TAG, "Unzipping...");
			ZipUtils.extract(new File(zipFilePath), new File(appPath), this);
			
		} catch(Exception ex) {
			failed(ex);
		}
	}
	
	@Override
	public void unzipComplete() {
		Log.d(TAG, "Unzipped.");
		String zipFilePath = getPath(Util.getBasePath(), "sources.zip");
		FileUtils.deleteQuietly(new File(zipFilePath));
		// The previous sources are removed only after a successful unzip.
		FileUtils.deleteQuietly(new File(oldAppPath));
		finished();
	}
	
	@Override
	public void unzipFailed(Exception ex) {
		try {
			// Removes the folder Util.getAppPath now returns, then stores the old folder's last
			// path segment as 'apppath'.
			FileUtils.deleteDirectory(new File(Util.getAppPath()));
			JSONObject settings = Util.loadSettings();
			settings.put("apppath", new File(oldAppPath).getName());
			Util.saveSettings(settings);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The unzip exception is reported even if this cleanup threw.
		failed(ex);
	}
	
	@Override
	public void requestFailed(Exception ex) {
		failed(ex);
	}

	public JSONObject getSourcePackage() {
		return sourcePackage;
	}

	public void setSourcePackage(JSONObject sourcePackage) {
		this.sourcePackage = sourcePackage;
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
	
	/**
	 * The sources are one package, so the page is told package 1 of 1.
	 */
	private void dispatchProgress() {
		final String js = "javascript:setProgress(1, 1, " + currentDownloadBytes + ", " + currentDownloadSize + ");";
		activity.runOnUiThread(new Runnable() {
			public void run() {
				uiWebView.loadUrl(js);
			}
		});
	}
	
}
