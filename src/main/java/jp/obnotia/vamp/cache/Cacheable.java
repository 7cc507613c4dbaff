package jp.obnotia.vamp.cache;

/**
 * Marker interface with no members; CacheManager2 implements it.
 */
public interface Cacheable {
}
