package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import app.core.DebugLog;
import audio.AudioFileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class to handle waveform iamge of audio file.
 *
 */
public class CAWaveformView extends SurfaceView {
    /**
     * Sample value drawn at full half-height. Loading sets it to 1.25 times the largest positive
     * sample.
     */
    private float maxAmplitude = Short.MAX_VALUE;
    private short[] samples;
    private Paint paint;

    public CAWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draw the waveform.
     *
     * @param canvas
     */
    private void drawWaveform(Canvas canvas) {
        // background color
        canvas.drawColor(Color.parseColor("#68a8d0"));

        // if no samples are loaded, we are done.
        if (this.samples == null) {
            return;
        }

        // initialize the paint if not set.
        if (this.paint == null) {
            this.paint = new Paint();
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(Color.WHITE);
            this.paint.setStrokeWidth(0);
            this.paint.setAntiAlias(true);
        }

        // get total size.
        float totalWidth = getWidth();
        float totalHeight = getHeight() / 2.0f;
        float lastX = -1;
        float lastY = -1;

        // Draw the samples.
        this.paint.setColor(Color.parseColor("#256192"));
        // One point per pixel column. With width 500 and 1000 samples, every second sample is
        // used.
        for (float x = 0; x < totalWidth; x++) {
            int index = (int) ((x / totalWidth) * this.samples.length);
            // yTop and yBottom mirror the sample around the vertical centre.
            float yTop = (this.samples[index] / this.maxAmplitude * totalHeight) + totalHeight;
            float yBottom = (-1.0f * this.samples[index] / this.maxAmplitude * totalHeight) + totalHeight;
            if (lastX != -1) {
                // Draws two lines per column, from the previous top point to this top and bottom,
                // skipping the first column.
                canvas.drawLine(lastX, lastY, x, yTop, this.paint);
                canvas.drawLine(lastX, lastY, x, yBottom, this.paint);
            }
            lastX = x;
            lastY = yTop;
        }
    }

    /**
     * Save waveform file to cache, by using filename.waveform
     * each sample is stored as a short value, low byte first.
     *
     * @param audioFile
     * @param samples
     */
    private void saveWaveformCache(File audioFile, short[] samples, float maxAmplitude) {
        // The cache is keyed only by the audio file name, so two files with the same name share
        // one cache file.
        String cacheFolder = this.getAudioCacheFolder();
        String cacheFilename = String.format("%s.waveform", audioFile.getName());

        try {
            // write to file
            File fileWaveCache = new File(cacheFolder, cacheFilename);
            FileOutputStream fos = new FileOutputStream(fileWaveCache);
            // Two bytes per sample, low byte first, so -2 (0xFFFE) is written as FE FF.
            byte[] data = new byte[samples.length * 2];
            for (int i = 0; i < data.length; i += 2) {
                data[i] = (byte) (samples[i / 2] & 0xff);
                data[i + 1] = (byte) ((samples[i / 2] >> 8) & 0xff);
            }
            fos.write(data);
            fos.close();
        } catch (Exception ex) {
            // Could not write to file.
            DebugLog.logException(ex);
        }

    }

    /**
     * Load from cached, if exists and valid.
     * @param audioFile
     * @return check if wavecache file is present.
     */
    private boolean loadWaveformCache(File audioFile) {
        String cacheFolder = this.getAudioCacheFolder();
        String cacheFilename = String.format("%s.waveform", audioFile.getName());
        File fileWaveCache = new File(cacheFolder, cacheFilename);
        if (!fileWaveCache.exists()) {
            return false;
        }

        try {
            // read from file
            FileInputStream fis = new FileInputStream(fileWaveCache);
            // The cache has no header. The sample count is the file length halved.
            int size = (int)fileWaveCache.length();

            byte[] dataShort = new byte[size];
            this.samples = new short[size / 2];


            fis.read(dataShort);

            for (int i = 0; i < size; i+=2) {
                this.samples[i / 2] = (short) ((short)(dataShort[i] & 0xff) | (short)((dataShort[i + 1] & 0xff) << 8));
            }

            // get the highest sample.
            float maxAmplitude = 0.0f;
            for(int i = 0; i < this.samples.length; i++) {
                if (maxAmplitude < this.samples[i]) {
                    maxAmplitude = this.samples[i];
                }
            }
            // A peak sample of 16000 gives 20000, so the highest point reaches 80% of the half
            // height. Only positive samples count toward the peak.
            this.maxAmplitude = maxAmplitude * 1.25f;
            fis.close();
            return true;
        } catch (Exception ex) {
            // Could not read the file.
            DebugLog.logException(ex);
        }
        return false;
    }

    /**
     * Get the name of the AUDIO cache folder.
     *
     * @return Path of the audio cache folder.
     */
    private String getAudioCacheFolder() {
        return new AudioFileHelper().getCachePath();
    }

    /**
     * Load the audio sample and generate the image.
     *
     * @param fileSource WAV
     */
    public void loadAudio(File fileSource) {

        // Check if we can load the iamge from cache
        if (this.loadWaveformCache(fileSource)) {
            DebugLog.log("Load wavecache from file.");
            return;
        }

        FileInputStream fis = null;
        try {
            int MAX_SAMPLES = 1000;

            float dataAverage = 0;
            int datAverageCount = 0;

            float maxAmplitude = 0.0f;
            // Number of 16-bit samples averaged into each of the 1000 points. A 2,000,000 byte
            // file has 1,000,000 samples, so each point averages 1000. Files under 2000 bytes give
            // 0, so no block completes and all points stay 0.
            int blockNumber = (int) ((fileSource.length() / 2) / (float) MAX_SAMPLES);
            this.samples = new short[MAX_SAMPLES];
            int currentSampleIndex = 0;

            byte[] fourShort = new byte[2];

            fis = new FileInputStream(fileSource);

            // Even size, so a full read never splits a sample's two bytes.
            byte data[] = new byte[22050];
            int bytesRead;

            // stop reading once all samples are filled
            while (currentSampleIndex < samples.length && (bytesRead = fis.read(data)) != -1) {
                // buffer contains a sequence of samples
                for (int i = 0; i < bytesRead; i += 2) {

                    // convert to short
                    fourShort[0] = data[i];
                    fourShort[1] = data[i + 1];
                    short sample = (short) ((short) (fourShort[0] & 0xff) | ((short) (fourShort[1] & 0xff) << 8));
                    dataAverage += sample;
                    datAverageCount++;

                    // check if we need to group samples.
                    if (datAverageCount == blockNumber) {
                        // The block average, truncated to a short.
                        sample = (short) (dataAverage / blockNumber);
                        samples[currentSampleIndex] = sample;

                        // check for max value
                        if (maxAmplitude < sample) {
                            maxAmplitude = sample;
                        }

                        currentSampleIndex++;
                        dataAverage = 0;
                        datAverageCount = 0;
                    }

                    // Stops mid-buffer once 1000 points are filled. The rest of the file is not
                    // read.
                    if (currentSampleIndex >= samples.length) {
                        break;
                    }
                }
            }

            this.maxAmplitude = maxAmplitude * 1.25f;
            // Cached only after the whole loop finishes. An exception before this writes no cache
            // file.
            this.saveWaveformCache(fileSource, this.samples, this.maxAmplitude);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The waveform is drawn after the default dispatch, on top of anything it draws.
        this.drawWaveform(canvas);
    }
}
