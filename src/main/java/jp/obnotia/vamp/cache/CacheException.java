/*
 * Checked exception for cache errors that carries only a message.
 */
package jp.obnotia.vamp.cache;

public class CacheException extends Exception {
	public CacheException(String msg) {
		super(msg);
	}
}
