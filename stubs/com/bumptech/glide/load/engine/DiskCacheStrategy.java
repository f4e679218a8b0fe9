/* Stand-in for com.bumptech.glide.load.engine.DiskCacheStrategy (Glide 4): DATA keeps a request's source bytes on disk. */
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {
    public static final DiskCacheStrategy DATA = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}
