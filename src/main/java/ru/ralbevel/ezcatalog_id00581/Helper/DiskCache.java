/*
 * Subclasses Volley's DiskBasedCache without changes, passing the root folder and byte limit
 * straight to it.
 */
package ru.ralbevel.ezcatalog_id00581.Helper;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Volley's disk cache under the app's cache folder, shared by the data and image request queues.
 */
public class DiskCache extends DiskBasedCache {
    public DiskCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }
}
