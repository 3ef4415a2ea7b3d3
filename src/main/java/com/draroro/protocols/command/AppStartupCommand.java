/*
 * Runs a chain of startup commands one after another, with this object as each child's delegate.
 * initCommands builds the list only when a network connection is available. It sets each child's
 * delegate and copies this command's activity, views and model into it. execute or
 * backgroundExecute then starts the first child. Each commandFinished runs the next one, an empty
 * list ends this command through finished, and any child failure is passed straight up through
 * failed.
 */
package com.draroro.protocols.command;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.draroro.protocols.Util;
import com.draroro.protocols.delegates.ICommandDelegate;

import java.util.ArrayList;

public class AppStartupCommand extends BaseCommand implements ICommandDelegate {

	private ConnectivityManager manager;
	private ArrayList<BaseCommand> startupCommands;
	
	public AppStartupCommand(Object connectivityService) {
		super();
		startupCommands = new ArrayList<BaseCommand>();
		manager = (ConnectivityManager)connectivityService;
	}
	
	/**
	 * A null active network, as when there is no connection, counts as unavailable.
	 */
	private boolean isNetworkAvailable() {
		NetworkInfo networkInfo = this.manager.getActiveNetworkInfo();
	    return networkInfo != null && networkInfo.isConnected();
	}
	
	private void initCommands() {
		String base = Util.getBasePath();
		Log.d(this.TAG, "Base: " +base + ", exists: " + (Util.exists(base)?"true":"false"));
		if (this.isNetworkAvailable()) {
			Log.d(TAG, "Internet Connection Available!");
			this.startupCommands.add(new CheckForUpdatesCommand());
			this.startupCommands.add(new CheckForDisclaimerCommand());
			this.startupCommands.add(new DeleteUnpublishedContentCommand());
			this.startupCommands.add(new CheckForContentUpdatesCommand());
		} else {
			// With no network the list stays empty, so executeNextCommand finishes this command at
			// once, even on a first run where the require-internet alert is shown.
			if (Util.isFirstRun()) {
				// Must have internet for first run
				this.activity.showRequireInternetAlert();
			} else {
				Log.d(TAG, "No Internet Connection Available!");
			}
		}
		// Children receive this command's fields by reference, so those fields must be set before
		// execute is called.
		for (BaseCommand cmd : this.startupCommands) {
			cmd.setDelegate(this);
			cmd.populate(this);
		}
	}
	
	@Override
	public void execute() {
		this.initCommands();
		this.executeNextCommand();
	}

	/**
	 * The flag is set after initCommands because populate copies inBackground from this command
	 * and would otherwise reset it.
	 */
	public void backgroundExecute() {
		this.initCommands();
		for (BaseCommand command : this.startupCommands) {
			command.setInBackground(true);
		}
		this.executeNextCommand();
	}
	
	/**
	 * Removing from the front consumes the list, so each child runs once, in insertion order; with
	 * four children, the fifth call finishes this command.
	 */
	private void executeNextCommand() {
		if (this.startupCommands.size() > 0) {
			BaseCommand next = this.startupCommands.remove(0);
			next.execute();
		} else {
			this.finished();
		}
	}
	
	@Override
	public void commandFinished(BaseCommand cmd) {
		this.executeNextCommand();
	}

	@Override
	public void commandFailed(BaseCommand cmd,Exception ex) {
		this.failed(ex);
	}

}
