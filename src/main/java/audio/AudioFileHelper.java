/*
 * Checks whether a file holds a supported audio track using Android's MediaExtractor, and manages
 * a cache subdirectory obtained from FileManager. The check opens the descriptor, selects the
 * first track that reports a channel count, then tests that track's MIME type and sample rate. The
 * extractor is released even when a step throws.
 */
package audio;

import app.core.DebugLog;
import app.core.FileManager;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Locale;

public class AudioFileHelper {

    /**
     * Picks the first track whose format has a channel count and selects it on the extractor so
     * later reads come from that track; throws InvalidParameterException if no track qualifies.
     */
    private MediaFormat selectAudioTrack(MediaExtractor extractor) {
        MediaFormat format = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat f = extractor.getTrackFormat(i);
            if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                format = f;
                extractor.selectTrack(i);
                break;
            }
        }
        if (format == null) {
            throw new InvalidParameterException("File contains no audio track");
        }
        return format;
    }

    public void clearCache() {
        String cachePath = getCachePath();
        FileManager manager = FileManager.getInstance();
        manager.deleteRecursively(new File(cachePath));
    }

    public String getCachePath() {
        FileManager manager = FileManager.getInstance();
        return manager.getCacheSubdirectory("audiocache").getPath();
    }

    /**
     * Returns true only for AAC tracks at 22050 or 44100 Hz, and false for any other MIME type. A
     * missing audio track or MIME type throws instead of returning false, and a file name not
     * ending in .m4a is only logged.
     */
    public boolean isValidAudioFile(FileDescriptor fd, String fileName) throws IOException {

        boolean result = false;
        MediaExtractor extractor = new MediaExtractor();

        try {
            extractor.setDataSource(fd);
            MediaFormat inputFormat = selectAudioTrack(extractor);
            String mime = inputFormat.getString(MediaFormat.KEY_MIME);
            if (mime == null) {
                throw new IllegalArgumentException("No mime type found.");
            }

            int sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

            // The sampleRate for aac should be 22050 or 44100
            if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                if (!fileName.toLowerCase(Locale.ROOT).endsWith(".m4a")) {
                    DebugLog.logDebug("File suffix for audio file is wrong. Should be m4a!");
                }
                result = sampleRate == 22050 || sampleRate == 44100;
            }
        } finally {
            extractor.release();
        }

        return result;
    }
}
