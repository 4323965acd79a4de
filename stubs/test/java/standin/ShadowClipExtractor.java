package standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's media extractor under Robolectric (stubs/; used by runs and tests
 * alone): Robolectric's own shadow has no sample times and cannot seek. A clip added here is one
 * track of raw bytes spread evenly over its format's KEY_DURATION, read in samples of a tenth of
 * a second; a read leaves the buffer as the device does, positioned at the offset and limited to
 * the sample.
 */
@Implements(MediaExtractor.class)
public class ShadowClipExtractor {
    private static final long SAMPLE_US = 100_000;
    private static final Map<String, Clip> clips = new HashMap<>();

    private Clip clip;
    private boolean selected;
    private int sample;

    public static void addTrack(String path, MediaFormat format, byte[] data) {
        clips.put(path, new Clip(format, data));
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        clip = clips.get(path);
        if (clip == null) {
            throw new IOException("no clip at " + path);
        }
    }

    @Implementation
    protected int getTrackCount() {
        // Always one track, even before setDataSource; Android counts the tracks the file really
        // holds.
        return 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return clip.format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected = false;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode is ignored and any time lands on the tenth-second sample holding it (250000 µs
        // gives sample 2), where Android honours the mode's sync-sample rules.
        sample = (int) (timeUs / SAMPLE_US);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int start = sample * clip.sampleSize;
        if (!selected || start >= clip.data.length) {
            return -1;
        }
        int size = Math.min(clip.sampleSize, clip.data.length - start);
        buffer.clear();
        buffer.position(offset);
        buffer.put(clip.data, start, size);
        buffer.limit(offset + size);
        buffer.position(offset);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        return sample * clip.sampleSize < clip.data.length ? sample * SAMPLE_US : -1;
    }

    @Implementation
    protected boolean advance() {
        sample++;
        return sample * clip.sampleSize < clip.data.length;
    }

    @Resetter
    public static void reset() {
        clips.clear();
    }

    private static final class Clip {
        final MediaFormat format;
        final byte[] data;
        final int sampleSize;

        Clip(MediaFormat format, byte[] data) {
            this.format = format;
            this.data = data;
            long samples = Math.max(1, format.getLong(MediaFormat.KEY_DURATION) / SAMPLE_US);
            this.sampleSize = (int) Math.max(1, data.length / samples);
        }
    }
}
