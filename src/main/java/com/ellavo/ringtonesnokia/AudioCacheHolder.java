/*
 * Declares the uri-keyed cache-entry store: setters for each field of an entry, queries for one
 * uri, and naming that maps a uri to a file under the cache directory.
 */
package com.ellavo.ringtonesnokia;

import com.ellavo.ringtonesnokia.CacheItem.CacheItemState;

/** The audio cache's entries, keyed by uri. */
public interface AudioCacheHolder {
    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(AudioCacheListener listener);

    void setItemIndex(String uri, int index);

    void setItemStateAt(String uri, int index, CacheItemState state);

    void setItemState(String uri, CacheItemState state);

    void setItemPath(String uri, String path);

    void setItemFlag(String uri, boolean flag);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItemState getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    /**
     * In AudioCacheMap this joins getCacheDirectory and getFileName; neither the file nor the
     * directory is created.
     */
    String createFilePath(String uri);
}
