package jp.obnotia.vamp.cache;

/**
 * Marker interface with no members; CacheManager implements it.
 */
public interface Cacheable {
}
