package com.ellavo.ringtonesnokia;

/** Told of every state set on a cache item. */
public interface AudioCacheListener {
    void onStatusChanged(String uri, CacheItem.CacheItemState state);
}
