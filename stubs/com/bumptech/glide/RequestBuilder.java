/*
 * Stand-in for com.bumptech.glide.RequestBuilder (Glide 4). A request reads its URL (http, https or file) on a
 * worker thread, decodes it at its own size with BitmapFactory and hands the result on the main thread to its
 * listener and then, unless the listener took it, to the ImageView. Decoded images are kept in memory unless
 * skipMemoryCache(true); the source bytes of remote images, or of any image with DiskCacheStrategy.DATA, are kept
 * in the app's cache folder and read from there next time. A view shows only the last request made into it.
 */
package com.bumptech.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Unlike Glide, nothing here fits the image to the view's scale type or turns it by its EXIF
 * orientation: the view gets the bitmap exactly as BitmapFactory decodes it.
 */
public class RequestBuilder<TranscodeType> {
    /**
     * The memory cache is fixed at an eighth of the heap, counted in bitmap bytes, whereas Glide
     * sizes its memory cache from the screen and the device's memory class.
     */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "glide-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<ImageView, Object> LAST_REQUEST = new WeakHashMap<>();

    private final Activity activity;
    private final boolean asBitmap;
    private String model;
    private RequestListener<TranscodeType> listener;
    private boolean skipMemoryCache;
    private DiskCacheStrategy diskCacheStrategy;

    RequestBuilder(Activity activity, boolean asBitmap) {
        this.activity = activity;
        this.asBitmap = asBitmap;
    }

    public RequestBuilder<TranscodeType> load(String string) {
        model = string;
        return this;
    }

    /** Target.SIZE_ORIGINAL is the only size the SDK asks for, and the size this stand-in always decodes at. */
    public RequestBuilder<TranscodeType> override(int size) {
        return this;
    }

    public RequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        listener = requestListener;
        return this;
    }

    public RequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        skipMemoryCache = skip;
        return this;
    }

    public RequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        diskCacheStrategy = strategy;
        return this;
    }

    public void into(ImageView view) {
        Object request = new Object();
        LAST_REQUEST.put(view, request);
        start(new Target<TranscodeType>() {}, resource -> {
            if (LAST_REQUEST.get(view) == request) {
                if (resource instanceof Bitmap) {
                    view.setImageBitmap((Bitmap) resource);
                } else {
                    view.setImageDrawable((BitmapDrawable) resource);
                }
            }
        });
    }

    public void preload() {
        start(new Target<TranscodeType>() {}, resource -> { });
    }

    private void start(Target<TranscodeType> target, Consumer<TranscodeType> delivery) {
        Bitmap cached = skipMemoryCache || model == null ? null : MEMORY.get(model);
        if (cached != null) {
            ready(cached, DataSource.MEMORY_CACHE, target, delivery);
            return;
        }
        WORKERS.execute(() -> {
            try {
                URL url = new URL(model);
                File disk = new File(new File(activity.getCacheDir(), "image_manager_disk_cache"), key(model));
                DataSource source = disk.isFile() ? DataSource.DATA_DISK_CACHE
                        : "file".equals(url.getProtocol()) ? DataSource.LOCAL : DataSource.REMOTE;
                byte[] data;
                if (source == DataSource.DATA_DISK_CACHE) {
                    data = Files.readAllBytes(disk.toPath());
                } else {
                    try (InputStream in = url.openStream()) {
                        data = in.readAllBytes();
                    }
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    throw new GlideException("Could not decode " + model);
                }
                if (source != DataSource.DATA_DISK_CACHE && (source == DataSource.REMOTE || diskCacheStrategy == DiskCacheStrategy.DATA)) {
                    disk.getParentFile().mkdirs();
                    Files.write(disk.toPath(), data);
                }
                if (!skipMemoryCache) {
                    MEMORY.put(model, bitmap);
                }
                new Handler(Looper.getMainLooper()).post(() -> ready(bitmap, source, target, delivery));
            } catch (Exception e) {
                GlideException failure = e instanceof GlideException ? (GlideException) e : new GlideException("Failed to load " + model, e);
                // The listener's return value is ignored and nothing reaches the view on failure,
                // unlike Glide, which passes the failure on to the target when the listener
                // returns false.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onLoadFailed(failure, model, target, true);
                    }
                });
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void ready(Bitmap bitmap, DataSource source, Target<TranscodeType> target, Consumer<TranscodeType> delivery) {
        TranscodeType resource = (TranscodeType) (asBitmap ? bitmap : new BitmapDrawable(activity.getResources(), bitmap));
        if (listener == null || !listener.onResourceReady(resource, model, target, source, true)) {
            delivery.accept(resource);
        }
    }

    private static String key(String model) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(model.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest));
    }
}
