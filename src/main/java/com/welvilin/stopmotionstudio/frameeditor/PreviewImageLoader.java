/*
 * Builds preview bitmaps on a background thread and delivers them on the main looper. Callers
 * submit requests, and only the newest waiting request is kept. A request without its own single
 * image inherits the single image of the request it replaces. A daemon worker waits on the lock,
 * takes that request, and loads the single image first and then the batch. It abandons the batch
 * as soon as newer work or shutdown appears. Bitmaps are cached by frame id, type, size and
 * filter, and reused only while the backing cache file's timestamp and length are unchanged. Frame
 * ids passed to invalidatePreview lose their entries when the next request starts.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import app.project.Frame;

import app.core.DebugLog;
import app.core.SizeD;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

final class PreviewImageLoader {

    /**
     * onBatchLoaded receives an array aligned with the request's batch frames, holding null where
     * a frame was null or failed to load.
     */
    interface PreviewImageCallback {
        void onImageLoaded(Bitmap image);
        void onBatchLoaded(Bitmap[] bitmaps);
    }

    /**
     * hasSingle marks whether a single image is wanted at all; a wanted single with a null frame
     * posts a null bitmap.
     */
    static final class PreviewRequest {
        final boolean hasSingle;
        final Frame singleFrame;
        final ImageProducer.ImageProducerType singleType;
        final Frame[] batchFrames;
        final ImageProducer.ImageProducerType batchType;
        final SizeD size;
        final int filterId;

        PreviewRequest(boolean hasSingle, Frame singleFrame, ImageProducer.ImageProducerType singleType,
                       Frame[] batchFrames, ImageProducer.ImageProducerType batchType, SizeD size,
                       int filterId) {
            this.hasSingle = hasSingle;
            this.singleFrame = singleFrame;
            this.singleType = singleType;
            this.batchFrames = batchFrames;
            this.batchType = batchType;
            this.size = size;
            this.filterId = filterId;
        }
    }

    /**
     * Records the file's timestamp and length at load time, to detect a changed file later.
     */
    private static final class CachedPreview {
        final Bitmap bitmap;
        final long lastModified;
        final long fileLength;

        CachedPreview(Bitmap bitmap, long lastModified, long fileLength) {
            this.bitmap = bitmap;
            this.lastModified = lastModified;
            this.fileLength = fileLength;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ImageProducer producer;
    private final String cacheDirectory;
    private final PreviewImageCallback callback;
    private final LruCache<String, CachedPreview> cache;
    /**
     * Kept outside the lock so any thread can queue ids; only the worker drains the queue.
     */
    private final ConcurrentLinkedQueue<String> pendingKeys = new ConcurrentLinkedQueue<>();
    private final Object lock = new Object();
    /**
     * Guarded by lock; at most one request waits at a time.
     */
    private PreviewRequest pendingRequest;
    private volatile boolean stopped;

    PreviewImageLoader(ImageProducer producer, String cacheDirectory, PreviewImageCallback callback) {
        this.producer = producer;
        this.cacheDirectory = cacheDirectory;
        this.callback = callback;
        // Budget in bytes: the smaller of 24 MiB and an eighth of the heap. A 128 MiB heap gives
        // 16 MiB, and a 512 MiB heap is capped at 24 MiB.
        final int maxCacheSize = (int) Math.min(24 * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, CachedPreview>(maxCacheSize) {
            @Override
            protected int sizeOf(String key, CachedPreview value) {
                // Measured in bytes so entries match the byte budget.
                return value.bitmap.getAllocationByteCount();
            }
        };
        Thread thread = new Thread(this::workerLoop, "CAPreviewImageLoader");
        // As a daemon, the worker does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void postBitmap(Bitmap bitmap) {
        mainHandler.post(() -> {
            // stopped is checked when the runnable runs, so results posted just before shutdown
            // are dropped.
            if (!stopped) {
                callback.onImageLoaded(bitmap);
            }
        });
    }

    // Cache keys start with the frame id followed by "|".
    private void evictPendingKeys() {
        String key;
        while ((key = pendingKeys.poll()) != null) {
            // The trailing "|" keeps id "F7" from removing entries of id "F70".
            String prefix = key + "|";
            // Iterates a snapshot, so removing entries during the loop is allowed.
            for (String cacheKey : cache.snapshot().keySet()) {
                if (cacheKey.startsWith(prefix)) {
                    cache.remove(cacheKey);
                }
            }
        }
    }

    private boolean hasPendingWork() {
        synchronized (lock) {
            // True once a newer request has arrived or shutdown was called.
            return pendingRequest != null || stopped;
        }
    }

    private Bitmap loadPreview(Frame frame, ImageProducer.ImageProducerType type, SizeD size, int filterId) {
        // Thumbnails are not filtered, so every filter shares one thumbnail entry.
        int filterIndex = type == ImageProducer.ImageProducerType.ImageProducerTypeThumb ? 0 : filterId;
        // Produces keys such as "F7|2|320x240|0"; width and height are truncated to whole numbers.
        String cacheKey = frame.getId() + "|" + type.ordinal() + "|" + (int) size.getWidth() + "x" + (int) size.getHeight() + "|" + filterIndex;
        File file = new File(cacheDirectory, producer.buildFileName(frame, type));
        long lastModified = file.lastModified();
        // File returns 0 for both values when the file does not exist.
        long fileLength = file.length();
        CachedPreview cached = cache.get(cacheKey);
        if (cached != null && cached.lastModified == lastModified && cached.fileLength == fileLength && !cached.bitmap.isRecycled()) {
            return cached.bitmap;
        }
        try {
            // A null bitmap is not cached, so the next request tries again.
            Bitmap bitmap = producer.getImage(frame, type, size);
            if (bitmap != null) {
                cache.put(cacheKey, new CachedPreview(bitmap, lastModified, fileLength));
            }
            return bitmap;
        } catch (OutOfMemoryError error) {
            DebugLog.log("Preview decode out of memory.");
            // After running out of memory, the whole cache is dropped to free bitmaps.
            cache.evictAll();
            return null;
        } catch (Exception error) {
            DebugLog.logf("Preview decode failed: %s", error);
            return null;
        }
    }

    private void processRequest(PreviewRequest request) {
        evictPendingKeys();
        // The filter is set before any load, so the single image and the batch both use this
        // request's filter.
        producer.setFilter(request.filterId);
        if (request.hasSingle) {
            if (request.singleFrame == null) {
                postBitmap(null);
            } else {
                Bitmap bitmap = loadPreview(request.singleFrame, request.singleType, request.size, request.filterId);
                // A failed single load posts nothing and leaves the previous image in place.
                if (bitmap != null) {
                    postBitmap(bitmap);
                }
            }
        }
        if (request.batchFrames.length != 0) {
            Bitmap[] bitmaps = new Bitmap[request.batchFrames.length];
            for (int index = 0; index < bitmaps.length; index++) {
                // An abandoned batch posts nothing, but the bitmaps already loaded stay cached.
                if (hasPendingWork()) {
                    return;
                }
                Frame frame = request.batchFrames[index];
                if (frame != null) {
                    bitmaps[index] = loadPreview(frame, request.batchType, request.size, request.filterId);
                }
            }
            mainHandler.post(() -> {
                if (!stopped) {
                    callback.onBatchLoaded(bitmaps);
                }
            });
        }
    }

    private void workerLoop() {
        while (true) {
            PreviewRequest request;
            synchronized (lock) {
                // The loop condition guards against spurious wakeups.
                while (pendingRequest == null && !stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                        // An interrupt ends the worker thread for good.
                        return;
                    }
                }
                if (stopped) {
                    cache.evictAll();
                    return;
                }
                request = pendingRequest;
                // Taking and clearing the request under the lock lets processing run outside it,
                // so submitRequest never waits for decoding.
                pendingRequest = null;
            }
            processRequest(request);
        }
    }

    void shutdown() {
        synchronized (lock) {
            stopped = true;
            pendingRequest = null;
            // Wakes the worker so it clears the cache and exits.
            lock.notify();
        }
        // Drops results already posted but not yet delivered.
        mainHandler.removeCallbacksAndMessages(null);
    }

    void invalidatePreview(Frame frame) {
        if (frame != null) {
            // Takes effect when the worker starts its next request, not immediately.
            pendingKeys.add(frame.getId());
        }
    }

    void submitRequest(PreviewRequest request) {
        synchronized (lock) {
            if (stopped) {
                return;
            }
            // a request without a single image keeps the single image of the request it replaces
            PreviewRequest mergedRequest = request;
            // A batch-only request would otherwise discard a single image that has not yet been
            // delivered.
            if (!request.hasSingle && pendingRequest != null && pendingRequest.hasSingle) {
                mergedRequest = new PreviewRequest(
                        true,
                        pendingRequest.singleFrame,
                        pendingRequest.singleType,
                        request.batchFrames,
                        request.batchType,
                        request.size,
                        request.filterId);
            }
            pendingRequest = mergedRequest;
            // With a single worker thread, notify is enough to wake it.
            lock.notify();
        }
    }
}
