/*
 * Final startup step: it makes the web view visible and shows either the index page or, after an
 * orientation change, the page last shown, keeping its anchor. It also hands http and https links
 * to an external browser and passes web view zoom changes into page script.
 */
package com.draroro.protocols.command;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.draroro.protocols.MainActivity;

import java.net.URI;

public class ApplicationReadyCommand extends BaseCommand {

	@Override
	public void execute() {
		Log.d(TAG, "Application Ready.");
		this.uiWebView.setVisibility(View.VISIBLE);
		if (MainActivity.fromOrientation) {
			MainActivity.fromOrientation = false;
			Log.d("", "Last Url: " + MainActivity.lastUrl);
			
			String lastUrl = MainActivity.lastUrl;
			
			String clean = lastUrl.split("#")[0];
			String[] parts = clean.split("/");
			String pageName = parts[parts.length - 1];
			pageName = pageName.replaceAll("\\.html", "");
			boolean foundToc = false;
			String toc = null;
			if (lastUrl.indexOf("#") != -1) {
				foundToc = true;
				toc = lastUrl.split("#")[1];
			}
			if (!foundToc) {
				displayPage(pageName);
			} else {
				displayPage(pageName,toc);
			}
		} else {
			displayPage("index");	
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Only URLs that begin with one of these schemes go to the browser; atlas and file URLs
		// fall through to the base handling.
		if (url.indexOf("http:") == 0 || url.indexOf("https:") == 0) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			this.activity.startActivity(browserIntent);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	
	@Override
	protected void handleAtlasProtocol(URI url) {
		super.handleAtlasProtocol(url);
		String method = url.getHost();
		// The "skip" command ends this step.
		if (method.equals("skip")) {
			this.finished();
		}
	}
	
	
	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		super.onScaleChanged(view, oldScale, newScale);
		
		// Stores both scales on window, then calls window.cz only if the page defines it.
		view.loadUrl("javascript:window.oldScale=" + oldScale + ";");
		view.loadUrl("javascript:window.newScale=" + newScale + ";");
		view.loadUrl("javascript:if ( window.cz ) { window.cz(); };");	
	}
}
