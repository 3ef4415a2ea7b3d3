/*
 * Shows the disclaimer page until the user has agreed to its current version. The number read from
 * disclaimer.json under versionKey is compared with the agreedToDisclaimerVersion setting.
 * Agreeing on the page stores that number and finishes; declining exits the process.
 */
package com.draroro.protocols.command;

import android.util.Log;

import com.draroro.protocols.Util;

import java.net.URI;

import org.json.JSONObject;

public class CheckForDisclaimerCommand extends BaseCommand {

	@Override
	public void execute() {
		try {
			final String versionKey = "version_113";
			JSONObject settings = Util.loadSettings();
			String disclaimerFile = BaseCommand.getPath(Util.getAppPath(), "disclaimer.json");
			JSONObject disclaimer = Util.readJSON(disclaimerFile);
			int currentDisclaimerVersion = disclaimer.getInt(versionKey);
			// Zero when the user never agreed, so a stored 0 against a file version of 3 shows the
			// page, and so does a stored 2 against 3.
			int agreedToDisclaimerVersion = 0;
			if (settings.has("agreedToDisclaimerVersion")) {
				agreedToDisclaimerVersion = settings.getInt("agreedToDisclaimerVersion");
			}			
			 
			if (agreedToDisclaimerVersion != currentDisclaimerVersion) {
				Log.d(this.TAG, "Displaying disclaimer");
				this.displayPage("disclaimer");
			} else {
				Log.d(this.TAG, "User agreed to disclaimer (" + agreedToDisclaimerVersion + ")");
				this.finished();
			}
		} catch (Exception ex) {
			this.failed(ex);
		}
	}

	@Override
	protected void handleAtlasProtocol(URI url) {
		super.handleAtlasProtocol(url);
		Log.d(this.TAG, "Handling Atlas Protocol (disclaimer)");
		try {
			String method = url.getHost();
			if (method.equals("agree")) {

				Log.d(this.TAG, "Agreed To Disclaimer!");
				// The file is read again when the user agrees, so the stored value is whatever
				// disclaimer.json holds at that moment.
				final String versionKey = "version_113";
				JSONObject settings = Util.loadSettings();
				String disclaimerFile = BaseCommand.getPath(Util.getAppPath(), "disclaimer.json");
				JSONObject disclaimer = Util.readJSON(disclaimerFile);
				int currentDisclaimerVersion = disclaimer.getInt(versionKey);
				settings.put("agreedToDisclaimerVersion", currentDisclaimerVersion);
				Util.saveSettings(settings);
				this.finished();
			} else if (method.equals("decline")) {
				Log.d(this.TAG, "Declined Disclaimer!");
				System.exit(0);
			}
		} catch (Exception ex) {
			this.failed(ex);
		}
	}

}
