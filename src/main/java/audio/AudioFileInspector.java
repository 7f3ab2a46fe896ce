/*
 * Uses MediaExtractor to check whether a file's first track with a channel count is AAC at 22050
 * or 44100 Hz. Also locates the audiocache directory that AudioController mixes into.
 */
package audio;

import app.core.FileManager;
import app.core.DebugLog;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Locale;

public class AudioFileInspector {

    /**
     * Use MediaExtractor functionality to check if audio is supported.
     *
     * @param fd Filedescriptor
     * @return boolean
     * @throws IOException File not valid
     */
    public boolean isSupportedFile(FileDescriptor fd, String filename) throws IOException {
        // Other mime types or sample rates return false. A missing mime throws
        // IllegalArgumentException, and a file with no track carrying a channel count throws
        // InvalidParameterException from selectAudioTrack. The extractor is released in the
        // finally block even when these throw.
        boolean result = false;
        MediaExtractor mex = new MediaExtractor();
        try {
            mex.setDataSource(fd);
            MediaFormat mf = selectAudioTrack(mex);
            String mime = mf.getString(MediaFormat.KEY_MIME);
            if (mime != null) {
                int sample_rate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // TODO: Check if there is something different to AAC encoded audio!
                if (mime.equals("audio/mp4a-latm")) {
                    // A name that doesn't end in .m4a is only logged; it does not change the
                    // result.
                    if (!filename.toLowerCase(Locale.ROOT).endsWith(".m4a")) {
                        DebugLog.log("File suffix for audio file is wrong. Should be m4a!");
                    }

                    if (sample_rate == 22050 || sample_rate == 44100) {
                        result = true;
                    }
                }
            } else {
                throw new IllegalArgumentException("No mime type found.");

            }
        } finally {
            mex.release();
        }

        return result;
    }

    private MediaFormat selectAudioTrack(MediaExtractor mediaExtractor) {
        // The first track whose format has a channel count is taken as the audio track and
        // selected on the extractor.
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            MediaFormat format = mediaExtractor.getTrackFormat(i);
            String key = MediaFormat.KEY_CHANNEL_COUNT;
            if (format.containsKey(key)) {
                mediaExtractor.selectTrack(i);
                return format;
            }
        }
        throw new InvalidParameterException("File contains no audio track");
    }

    public String getCacheDirectory() {
        File root = FileManager.getInstance().getCacheSubdirectory("audiocache");
        return root.getPath();
    }

}
