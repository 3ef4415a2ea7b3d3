/*
 * Receives a network request's result: the whole response body, or the exception.
 */
package com.draroro.protocols.delegates;

public interface IRequestDelegate {
	public void requestFailed(Exception ex);
	public void requestFinished(byte[] data);
}
