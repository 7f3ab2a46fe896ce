/*
 * Draws a reduced amplitude graph of a raw 16-bit little-endian audio file on a SurfaceView.
 * loadWaveform first tries a cache file named after the audio file plus ".waveform" in the
 * AudioFileHelper cache path. Without a cache file it averages consecutive samples in chunks into
 * 1000 values, records the largest one and writes the cache. maxAmplitude is set to 1.25 times the
 * largest value, so the peak reaches 80% of half the view height. dispatchDraw paints the
 * background and then the graph on every draw.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import audio.AudioFileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.core.DebugLog;

/**
 * Zeichnet Waveform.
 */
public class CAWaveformView
        extends SurfaceView {

    /**
     * Divisor that scales sample values to half the view height; it is replaced after each load.
     */
    private float maxAmplitude = 0x7FFF;
    private Paint paint;
    /**
     * Reduced sample values; null until a load assigns them, and then only the background is
     * drawn.
     */
    private short[] samples;

    public CAWaveformView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Zeichnet Wave-Form Grafik.
     *
     * @param canvas Canvas.
     */
    private void drawWaveform(final Canvas canvas) {

        float width, half;
        float lastX, lastY;
        float nextX;
        float v, tv;

        canvas.drawColor(Color.parseColor("#68a8d0"));
        if (samples == null) {
            return;
        }

        if (paint == null) {
            // Created lazily on the first draw that has samples; its color is set again below on
            // each draw.
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(0);
            paint.setAntiAlias(true);
        }

        width = getWidth();
        half = getHeight() / 2.0f;
        paint.setColor(Color.parseColor("#256192"));
        lastX = lastY = -1.0f;
        for (int i = 0; i < width; i++) {
            nextX = i;
            // Maps each pixel column to a sample index; example: width 500 and 1000 samples put
            // column 250 at index 500.
            v = (samples[(int) (nextX / width * samples.length)]) / maxAmplitude * half + half;
            // Same sample mirrored around the vertical middle, so the graph is symmetric.
            tv = (-1.0f * samples[(int) (nextX / width * samples.length)]) / maxAmplitude * half + half;
            // -1 marks that there is no previous point yet, so the first column only records its
            // position.
            if (lastX != -1) {
                // draw
                canvas.drawLine(lastX, lastY, nextX, v, paint);
                // Both lines start from the previous upper point, because lastY is always taken
                // from v.
                canvas.drawLine(lastX, lastY, nextX, tv, paint);
            }
            lastX = nextX;
            lastY = v;
        }
    }

    /**
     * Gibt den Namen für den Cache-Ordner zurück.
     *
     * @return Name Ordner.
     */
    private String getAudioCacheFolder() {
        AudioFileHelper fs;

        fs = new AudioFileHelper();
        return fs.getCachePath();
    }

    /**
     * Lädt die Waveform-Daten aus dem Cache.
     *
     * @param audioFile Zu ladene Datei.
     * @return Gibt true zurück wenn die Datei geladen wurde.
     */
    private boolean loadWaveformCache(final File audioFile) {
        FileInputStream fileStream;
        int lc;
        byte[] chunk;
        short ns, ls, hs;

        String folderName = this.getAudioCacheFolder();
        String fileName = String.format("%s.waveform", audioFile.getName());
        File folder = new File(folderName, fileName);

        // prüfen ob es diese Datei schon gibt.
        if (!folder.exists()) {
            return false;
        }

        try {
            fileStream = new FileInputStream(folder);
            lc = (int) folder.length();
            chunk = new byte[lc];
            // Two bytes per stored sample, so the sample count is half the file length.
            samples = new short[lc / 2];
            fileStream.read(chunk);
            lc = 0;
            while (lc < chunk.length) {
                ns = ((short) (((int) chunk[lc + 1]) & 0xFF));
                ls = (short) (ns << 8);
                hs = ((short) (((int) chunk[lc]) & 0xFF));
                // Low byte first; example: bytes 0x34 then 0x12 give 0x1234, matching the order
                // saveWaveformCache writes.
                samples[lc / 2] = (short) (ls | hs);
                lc += 2;
            }

            // max des zeichnen speichern.
            float max = 0;
            for (int i = 0; i < samples.length; i++) {
                float v = samples[i];
                max = max > v ? max : v;
            }
            // Recomputed from the cached samples because the cache file holds only sample values.
            maxAmplitude = max * 1.25f;

            fileStream.close();
            return true;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    /**
     * Speichert die Wave-Form-Daten in eine Cache-Datei ab.
     *
     * @param audioFile  Audio-Datei.
     * @param samples    Samples.
     * @param maxAmlpiut max Lautstärke.
     */
    private void saveWaveformCache(final File audioFile, final short[] samples, final float maxAmlpiut) {
        String folderName = this.getAudioCacheFolder();
        String fileName = String.format("%s.waveform", audioFile.getName());
        try {
            FileOutputStream fileOutputStream;

            File folder = new File(folderName, fileName);

            fileOutputStream = new FileOutputStream(folder);
            byte[] buffer = new byte[samples.length * 2];

            for (int i = 0; i < buffer.length; i += 2) {
                short thisValue = samples[i / 2];
                // The low byte is written first, followed by the high byte from an arithmetic
                // shift.
                buffer[i] = (byte) thisValue;
                buffer[i + 1] = (byte) (thisValue >> 8);
            }
            fileOutputStream.write(buffer);
            fileOutputStream.close();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Lädt die Waveform-Daten.
     *
     * @param audioFile Audio-Datei.
     */
    public void loadWaveform(final File audioFile) {
        int sampleRate_hz, duration_s;
        FileInputStream in = null;


        // Falls die verorherigen daten des waveform wurden schon
        // in dieser Dateie Funktion berechnet, den Cache verwenden.
        // wenn nicht Berechnen und wenn berechnet dann im Cache
        // speichern.
        if (this.loadWaveformCache(audioFile)) {
            DebugLog.log("Load wavecache from file.");
            return;
        }


        // Clipping auf 1000 Werte.
        sampleRate_hz = 22050;
        duration_s = 1000;

        // Daten berechnen.
        int chunkSize = (int) (audioFile.length() / 2 / duration_s); // 16bit pro sample.
        byte[] buf = new byte[sampleRate_hz];
        float tv = 0;
        int tc = 0;

        // weiter verfahren mit dem Laden der Sound-Daten.
        samples = new short[duration_s];
        int sc = 0;
        float maxvalue = 0.0f;

        try {
            in = new FileInputStream(audioFile);

            // die Daten auslesen (raw daten sind Little-Endian 16bit).
            int readed;
            // Reads in blocks of 22050 bytes and stops as soon as all 1000 output values are
            // filled.
            while (sc < samples.length && (readed = in.read(buf)) != -1) {

                int lc = 0;
                while (lc < readed) {
                    // Builds a signed little-endian sample and adds it to the running sum of the
                    // current chunk.
                    tv += (short) (((((int) buf[lc + 1]) & 0xFF) << 8) | (((int) buf[lc]) & 0xFF));
                    tc++;
                    if (tc == chunkSize) {
                        // clip abschließen.
                        tv = tv / chunkSize;
                        samples[sc] = (short) tv;
                        maxvalue = maxvalue > samples[sc] ? maxvalue : samples[sc];
                        sc++;
                        tc = 0;
                        lc += 2;
                        tv = 0;
                    } else {
                        lc += 2;
                    }
                    if (sc >= samples.length) {
                        break;
                    }
                }
            }

            // tatsaechlich gefunden Maxwert.
            maxAmplitude = maxvalue * 1.25f;

            // Written only when reading finished without an exception, so a failed read leaves no
            // cache file.
            saveWaveformCache(audioFile, samples, maxAmplitude);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children on each draw call, using the samples loaded last.
        drawWaveform(canvas);
    }
}
