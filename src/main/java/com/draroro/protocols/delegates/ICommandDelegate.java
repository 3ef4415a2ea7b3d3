/*
 * Receives a command's outcome, success or failure, along with the command itself.
 */
package com.draroro.protocols.delegates;

import com.draroro.protocols.command.BaseCommand;

public interface ICommandDelegate {
	public void commandFailed(BaseCommand com, Exception ex);
	public void commandFinished(BaseCommand com);
}
