/*
 * Fetches the latest release information, stores it on the shared model and on disk, then brings
 * the desktop sources up to date. In foreground mode it first swaps the web view for the image
 * view, and the request answers through requestFinished or requestFailed. On a first run, or when
 * the desktop version differs from the sourceVersion setting, a DownloadSourcePackageCommand child
 * runs with this as delegate, and its success records the new version. Failures fall back to the
 * old sources, except on a first run, where the sources error page or the native alert is shown
 * and the page's retry runs execute again.
 */
package com.draroro.protocols.command;

import android.util.Log;
import android.view.View;

import com.draroro.protocols.Util;
import com.draroro.protocols.delegates.ICommandDelegate;
import com.draroro.protocols.delegates.IRequestDelegate;

import java.net.URI;

import org.json.JSONObject;

public class CheckForUpdatesCommand extends BaseCommand implements ICommandDelegate, IRequestDelegate {

	
	@Override
	public void execute() {
		try {
			if (this.isInBackground() == false) {
				Log.d(this.TAG, "Checking for  updates...");
				this.activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						uiWebView.setVisibility(View.INVISIBLE);
						uiImageView.setVisibility(View.VISIBLE);
						uiImageView.setImageURI(null);
					}
					
				});
			} else {
				Log.d(this.TAG, "Checking for updates... (background)");
			}
			
			// A cached copy from an earlier run goes into the model first, so release info is
			// present even if the request below fails.
			String releaseInfoFile = BaseCommand.getPath(Util.getBasePath(), "releaseinfo.json");
			if (Util.exists(releaseInfoFile)) {
				JSONObject info = Util.readJSON(releaseInfoFile);
				this.model.setReleaseInfo(info);
			}
			
			String url = "https://updates.example/public/protocols/releaseinfo_113.json";
			Log.d(this.TAG, "URL: " + url );
			Util.load(url,this);
		} catch(Exception ex) {
			this.failed(ex);
		}
	}
		
	/**
	 * true shows the image view and hides the web view; false does the reverse, always on the UI
	 * thread.
	 */
	private void changeVisibility(final boolean imageVisible) {
		this.activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if (imageVisible) {
					uiWebView.setVisibility(View.INVISIBLE);
					uiImageView.setVisibility(View.VISIBLE);
				} else {
					uiWebView.setVisibility(View.VISIBLE);
					uiImageView.setVisibility(View.INVISIBLE);
				}
			}
		});	
	}
	
	@Override
	public void requestFinished(byte[] data) {
		try {
			String json = new String(data, "UTF-8");
			JSONObject info = new JSONObject(json);
			
			// The response replaces both the model's release info and the cached file before any
			// version check, so later commands such as the content check read this copy.
			this.model.setReleaseInfo(info);
			String filePath = BaseCommand.getPath(Util.getBasePath(), "releaseinfo.json");
			Util.saveJSON(info, filePath);
			
			JSONObject sources = info.getJSONObject("sources");
			JSONObject desktopSource = sources.getJSONObject("desktop");

			String latestSourceVersion = desktopSource.getString("version");
			
			// A first run downloads regardless of the stored version and without showing the
			// updating page.
			if (Util.isFirstRun()) {
				Log.d(this.TAG, "First run, downloading latest sources...");
				this.downloadSources(desktopSource);
				this.model.setBackgroundUpdates(true);
			} else {
				JSONObject settings = Util.loadSettings();
				// Stays empty when no version was ever stored, so any non-empty published version
				// differs and triggers a download.
				String currentSourceVersion = "";
				if (settings.has("sourceVersion")) {
					currentSourceVersion = settings.getString("sourceVersion");
				}
				Log.d(this.TAG, "Latest sources: " + latestSourceVersion + " (Current Version: " + currentSourceVersion + ")");
				
				if (latestSourceVersion.equals(currentSourceVersion) == false) {
					Log.d(this.TAG, "Downloading latest sources...");
					this.changeVisibility(false);
					this.displayPage("sources-updating");
					this.downloadSources(desktopSource);
					this.model.setBackgroundUpdates(true);
				} else {
					Log.d(this.TAG, "Sources up-to-date");
					this.changeVisibility(false);
					this.finished();
				}
			}
		} catch (Exception ex) {
			// Any parse, file or missing-key error in the response is handled the same way as a
			// failed request.
			this.requestFailed(ex);
		}
	}

	@Override
	public void requestFailed(Exception ex) {
		Log.d(this.TAG, "Error loading latest release information",ex);
		if (Util.isFirstRun()) {
			this.sourcesError();
		} else {
			Log.d(this.TAG, "Error downloading latest sources. Continuing with old sources/content");
			this.changeVisibility(false);
			this.finished();
		}
	}

	private void downloadSources(JSONObject sourcePackage) {
		DownloadSourcePackageCommand cmd = new DownloadSourcePackageCommand();
		cmd.setDelegate(this);
		cmd.populate(this);
		cmd.setSourcePackage(sourcePackage);
		cmd.execute();
	}
	
	@Override
	public void commandFinished(BaseCommand cmd) {
		try {
			// The version is read again from the model, which requestFinished set before the
			// download started.
			String latestSourceVersion = this.model.getReleaseInfo().getJSONObject("sources").getJSONObject("desktop").getString("version");
			JSONObject settings = Util.loadSettings();
			settings.put("sourceVersion", latestSourceVersion);
			Util.saveSettings(settings);
			Log.d(this.TAG, "Sources Updated (" + latestSourceVersion + ")");
			this.changeVisibility(false);
			this.finished();
		} catch (Exception ex) {
			this.failed(ex);
		}
	}

	@Override
	public void commandFailed(BaseCommand cmd, Exception ex) {
		if (Util.isFirstRun()) {
			this.sourcesError();	
		} else {
			Log.d(this.TAG, "Error downloading latest sources. Continuing with old sources/content");
			this.changeVisibility(false);
			this.finished();
		}
	}

	private void sourcesError() {
		// displayPage returns false when the sources-error HTML file is not present under the app
		// path.
		if (this.displayPage("sources-error") == false) {
			// No sources-error page available, fall back to the native alert
			this.activity.showRequireInternetAlert();
		} else {
			this.changeVisibility(false);
		}
	}
	
	@Override
	protected void handleAtlasProtocol(URI url) {
		super.handleAtlasProtocol(url);
		String method = url.getHost();
		if (method.equals("retry")) {
			// Retry reruns the whole check, including the request.
			this.execute();
		} else if (method.equals("exit")) {
			System.exit(0);
		}
	}

}
