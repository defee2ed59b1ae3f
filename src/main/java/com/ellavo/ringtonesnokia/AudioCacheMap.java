/*
 * Holds the cache entries in insertion order and moves them between components. AudioCacheLoader
 * builds a map with readFrom, AudioCacheSaver persists one with writeTo, and intents carry it as a
 * Parcelable. Reads and entry edits lock on the map, while state setters call the listener after
 * releasing that lock. getItem returns a copy, so callers don't hold the stored CacheItem objects.
 */
package com.ellavo.ringtonesnokia;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ellavo.ringtonesnokia.CacheItem.CacheItemState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file. Setters create a missing entry; state changes are passed
 * to the listener, which is neither parcelled nor saved.
 */
public class AudioCacheMap implements AudioCacheHolder, Parcelable {
    /** Stands for "no map"; never changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order means writeTo and writeToParcel emit entries in the order they were first
     * set, and a reloaded map keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * readFrom and createFromParcel overwrite this default with the stored directory.
     */
    private String cacheDirectory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.ellavo.ringtonesnokia/cache/audio").getAbsolutePath();
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates and stores an entry on first use. Callers must hold the map's lock; every caller
     * here either is synchronized or works on a map not yet handed out.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Only reading the listener is locked. The callback runs without the map's lock, so it may
     * call back into the map without holding up other callers.
     */
    private void notifyState(String uri, CacheItemState state) {
        AudioCacheListener current;
        synchronized (this) {
            current = listener;
        }
        if (current != null) {
            current.onStatusChanged(uri, state);
        }
    }

    /**
     * Null and empty uris are ignored by all setters, so the setters never create an entry with
     * such a key.
     */
    private static boolean isKey(String uri) {
        return uri != null && uri.length() > 0;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets a fresh entry (state NONE, path "", index 0) rather than null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    @Override
    public synchronized String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public synchronized void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemIndex(String uri, int index) {
        if (isKey(uri)) {
            entry(uri).index = index;
        }
    }

    @Override
    public void setItemStateAt(String uri, int index, CacheItemState state) {
        if (isKey(uri)) {
            synchronized (this) {
                CacheItem item = entry(uri);
                item.index = index;
                item.state = state;
            }
            // Runs after the lock is released, passing the state just set, even if another thread
            // changes it before the listener runs.
            notifyState(uri, state);
        }
    }

    @Override
    public void setItemState(String uri, CacheItemState state) {
        if (isKey(uri)) {
            synchronized (this) {
                entry(uri).state = state;
            }
            notifyState(uri, state);
        }
    }

    @Override
    public synchronized void setItemPath(String uri, String path) {
        if (isKey(uri)) {
            entry(uri).path = path;
        }
    }

    @Override
    public synchronized void setItemFlag(String uri, boolean flag) {
        if (isKey(uri)) {
            entry(uri).downloaded = flag;
        }
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        // Depends only on the downloaded flag; the file at path is not checked here.
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItemState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItemState.NONE;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.path != null ? item.path : "";
    }

    /** The MD5 of the uri in hex, with the extension of the uri's path when it has a short one. */
    @Override
    public String getFileName(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            // Each digest byte becomes two lowercase hex digits, giving 32 in all; & 0xff turns
            // byte -1 into 255, written "ff".
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so these exceptions are wrapped
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String path = android.net.Uri.parse(uri).getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot >= 0 && path.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            name.append(path.substring(dot));
        }
        return name.toString();
    }

    @Override
    public String createFilePath(String uri) {
        return new File(getCacheDirectory(), getFileName(uri)).getAbsolutePath();
    }

    /** Writes the directory and the entries to a cache file. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Format version 1: readFrom rejects any other value, so a change to this layout must
        // change both methods.
        out.writeInt(1);
        out.writeUTF(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeInt(item.index);
            // States are stored by enum name; a name that no longer exists reads back as NONE
            // through state().
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Reads the fields in exactly the order writeTo writes them. A uri repeated in the stream
     * reuses the same entry, so the later values win.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != 1) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        map.cacheDirectory = in.readUTF();
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            item.index = in.readInt();
            item.state = state(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    /**
     * An unknown name gives NONE instead of failing the whole load or unparcel.
     */
    private static CacheItemState state(String name) {
        try {
            return CacheItemState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItemState.NONE;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The field order must mirror createFromParcel. The listener is left out, so an
        // unparcelled map notifies no one until setListener is called.
        dest.writeString(cacheDirectory);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.index);
            dest.writeString(item.state.name());
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            map.cacheDirectory = source.readString();
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = map.entry(source.readString());
                item.index = source.readInt();
                item.state = state(source.readString());
                item.path = source.readString();
                item.downloaded = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
