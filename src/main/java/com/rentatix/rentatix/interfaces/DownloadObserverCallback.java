/*
 * Reports success or failure in fetching an aura of one of three kinds: happening, anywhere or
 * shared.
 */
package com.rentatix.rentatix.interfaces;

public interface DownloadObserverCallback {
	public void onAuraRetrieved(ObservableAuraType type);
	public void onAuraFailed(ObservableAuraType type);
	public enum ObservableAuraType {
		TYPE_HAPPENING,
		TYPE_ANYWHERE,
		TYPE_SHARED
	}
}
