/*
 * Remembers a single SSL socket factory with the secure flag and config it was stored for; matches
 * compares the config by reference, so an equal but distinct SslConfig misses.
 */
package EvleBex;

import javax.net.ssl.SSLSocketFactory;

class SslSocketFactoryCache {

	private SSLSocketFactory socketFactory_ = null;

	private SslConfig key_ = null;

	private boolean secure_ = false;

	public SSLSocketFactory getSocketFactory() {
		return socketFactory_;
	}

	public boolean matches(boolean secure, SslConfig key) {
		return ((socketFactory_ != null) && (secure_ == secure) && (key_ == key));
	}

	public void store(SSLSocketFactory socketFactory, boolean secure, SslConfig key) throws CloneNotSupportedException {
		socketFactory_ = socketFactory;
		secure_ = secure;
		key_ = key;
	}
}
