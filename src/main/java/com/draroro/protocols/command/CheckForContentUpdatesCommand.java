/*
 * Decides whether content packages need downloading by comparing the release info's package list
 * with the packages the settings record as installed. With nothing installed it shows the
 * initial-download page, and with any outdated package it shows the updates page; otherwise it
 * finishes at once. The page answers with atlas commands: download or retry runs a
 * DownloadLatestContentCommand child with this as delegate. The child's success ends this command,
 * and its failure shows the error page.
 */
package com.draroro.protocols.command;

import android.util.Log;

import com.draroro.protocols.Util;
import com.draroro.protocols.delegates.ICommandDelegate;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckForContentUpdatesCommand extends BaseCommand implements ICommandDelegate {

	@Override
	public void execute() {
		try {
			JSONObject settings = Util.loadSettings();
			// Relies on release info already held by the shared model, which
			// CheckForUpdatesCommand sets earlier in the startup chain.
			JSONArray packagesAvailable = model.getReleaseInfo().getJSONArray("packages");
			
			JSONArray installedPackages = null;
			if (settings.has("installedPackages")) {
				installedPackages = settings.getJSONArray("installedPackages");

			}
			
			if (installedPackages != null) {
				Log.d(this.TAG, "Installed Packages:");
				for (int i = 0; i < installedPackages.length(); i++) {
					JSONObject o = installedPackages.getJSONObject(i);
					Log.d(this.TAG, o.getString("name"));
				}
			} else {
				Log.d(this.TAG, "None.");
			}
			
			if (installedPackages != null) {
				
				boolean anyUpdates = false;
				
				// Stops at the first package whose latest version is not installed; one such
				// package is enough to offer the update page.
				for (int i = 0; i < packagesAvailable.length(); i++) {
					JSONObject p = packagesAvailable.getJSONObject(i);
					if (Util.isLatestPackageInstalled(p) == false) {
						anyUpdates = true;
						break;
					}
				}
				
				// Once a page is shown, the command stays open until the page sends an atlas
				// command.
				if (anyUpdates) {
					this.displayPage("content-updates");
					this.model.setBackgroundUpdates(true);
				} else {
					Log.d(this.TAG, "Content up-to-date.");
					this.finished();
				}
				
			} else {
				Log.d(this.TAG, "No packages installed, needs update.");
				this.displayPage("content-initialdownload");
				this.model.setBackgroundUpdates(true);
			}
		} catch (Exception ex ){
			this.failed(ex);
		}
	}

	@Override
	protected void handleAtlasProtocol(URI url) {
		super.handleAtlasProtocol(url);
		String method = url.getHost();
		if (method.equals("download")) {
			this.downloadContent();
		} else if (method.equals("skip")) {
			this.finished();
		} else if (method.equals("retry")) {
			this.downloadContent();
		} else if (method.equals("exit")) {
			System.exit(0);
		}
	}

	private void downloadContent() {
		DownloadLatestContentCommand cmd = new DownloadLatestContentCommand();
		cmd.setDelegate(this);
		cmd.populate(this);
		cmd.execute();
	}
	
	@Override
	public void commandFinished(BaseCommand cmd) {
		Log.d(TAG, "Latest content downloaded");
		this.finished();
	}

	@Override
	public void commandFailed(BaseCommand cmd, Exception ex) {
		Log.d(TAG, "Error downloading latest content");
		this.displayPage("content-error");
	}

}
