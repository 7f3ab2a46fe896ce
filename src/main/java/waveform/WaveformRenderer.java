/*
 * Reduces a 16-bit little-endian PCM file to 1000 averaged, normalised levels in load(), then
 * draws them as a shape mirrored about the horizontal centre line. The drawing goes either into
 * the view through onDraw or into a new bitmap through render(). Both paths read the levels kept
 * by the last successful load, so until a load succeeds onDraw draws nothing and render() returns
 * null.
 */
package waveform;

import app.core.SizeD;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Draws the waveform of a 16-bit mono PCM file (raw, or a WAV whose 44-byte header is skipped)
 * as 1000 averaged levels, scaled so the loudest reaches 80% of the half height.
 */
public class WaveformRenderer extends View {

	private static final int BUCKETS = 1000;

	public int padding = 10;
	private float[] levels;
	private int lineColor = Color.DKGRAY;
	private int fillColor = Color.GRAY;

	public WaveformRenderer(Context context) {
		super(context);
	}

	public WaveformRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** False when the file is missing or cannot be read. */
	public boolean load(File file) {
		if (file == null || !file.exists()) return false;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			long length = file.length();
			byte[] head = new byte[4];
			// Marking before the 4-byte peek lets reset() return to the first byte in both
			// branches; a RIFF header is then skipped whole and its 44 bytes taken off the data
			// length.
			in.mark(8);
			if (in.read(head) == 4 && new String(head, "US-ASCII").equals("RIFF")) {
				in.reset();
				in.skipBytes(44);
				length -= 44;
			} else {
				in.reset();
			}
			// Kept at least 1 so the bucket index below never divides by zero; with 2000 samples,
			// samples 0 and 1 fall in bucket 0 and sample 1999 in bucket 999.
			long samples = Math.max(length / 2, 1);
			float[] sums = new float[BUCKETS];
			int[] counts = new int[BUCKETS];
			for (long i = 0; i < samples && in.available() >= 2; i++) {
				int lo = in.read(), hi = in.read();
				// Low byte first, then high byte; the cast to short restores the sign before the
				// absolute value is scaled to 0 to 1.
				short v = (short) ((hi << 8) | lo);
				int b = (int) (i * BUCKETS / samples);
				sums[b] += Math.abs(v) / 32768f;
				counts[b]++;
			}
			float max = 0;
			for (int b = 0; b < BUCKETS; b++) {
				if (counts[b] > 0) sums[b] /= counts[b];
				max = Math.max(max, sums[b]);
			}
			// Brings the loudest bucket to 0.8: a maximum of 0.4 gives a scale of 2. Silence gives
			// a scale of 0, and every level stays 0.
			float scale = max > 0 ? 1f / (max * 1.25f) : 0;
			for (int b = 0; b < BUCKETS; b++) sums[b] *= scale;
			levels = sums;
			postInvalidate();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void setAudioFile(File file) {
		load(file);
	}

	public Bitmap render(SizeD size, int lineColor, int fillColor, int backgroundColor) {
		if (levels == null || size.getWidth() < 1 || size.getHeight() < 1) return null;
		Bitmap bitmap = Bitmap.createBitmap((int) size.getWidth(), (int) size.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(backgroundColor);
		draw(canvas, bitmap.getWidth(), bitmap.getHeight(), lineColor, fillColor);
		return bitmap;
	}

	public Bitmap createBitmap(SizeD size, int lineColor, int fillColor, int backgroundColor) {
		return render(size, lineColor, fillColor, backgroundColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (levels != null) draw(canvas, getWidth(), getHeight(), lineColor, fillColor);
	}

	private void draw(Canvas canvas, int width, int height, int line, int fill) {
		float w = width - 2f * padding, mid = height / 2f, half = height / 2f - padding;
		if (w <= 0 || half <= 0) return;
		Path path = new Path();
		path.moveTo(padding, mid);
		// Top edge left to right, then the lower edge back. Column x reads bucket x*1000/w,
		// clamped to 999 for the last column: with w = 200, x = 1 reads bucket 5 and x = 200 reads
		// bucket 999.
		for (int x = 0; x <= w; x++) path.lineTo(padding + x, mid - levels[Math.min(BUCKETS - 1, (int) (x * BUCKETS / w))] * half);
		for (int x = (int) w; x >= 0; x--) path.lineTo(padding + x, mid + levels[Math.min(BUCKETS - 1, (int) (x * BUCKETS / w))] * half);
		path.close();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(fill);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		paint.setColor(line);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint);
	}
}
