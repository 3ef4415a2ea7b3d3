/*
 * Receives the end of an unzip: completion, or the exception that stopped it.
 */
package com.draroro.protocols.delegates;

public interface IZipDelegate {
	public void unzipComplete();
	public void unzipFailed(Exception ex);
}
