/*
 * Receives download byte counts as increments: bytes received and bytes expected.
 */
package com.draroro.protocols.delegates;

public interface IProgressDelegate {
	
	public void incrementDownloadProgress(long bytes);
	public void incrementDownloadTotal(long bytes);
	
}
