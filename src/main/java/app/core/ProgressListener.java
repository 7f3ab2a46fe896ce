package app.core;

/**
 * Receives progress updates, such as those ZipExtractor sends after each extracted file.
 */
public interface ProgressListener {
    /**
     * Called when a progress event occurs.
     *
     * @param progressValue The progress value, usually a percentage or a specific metric.
     */
    void onProgress(float progressValue);
}
