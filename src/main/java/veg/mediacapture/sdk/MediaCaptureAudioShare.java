package veg.mediacapture.sdk;

import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One audio source for the whole process, whose PCM packets go to every added callback through
 * OnCaptureReceiveData. Source 171 (MediaCapture.SOURCE_AUDIO_PUSH) takes the packets pushed to
 * it; any other source is read from an AudioRecord with this config, on its own thread, while at
 * least one callback is added.
 */
public class MediaCaptureAudioShare implements Runnable {
    /**
     * Created on the first getInstance call and never replaced, so every caller shares one reader
     * and one callback list.
     */
    private static MediaCaptureAudioShare instance = null;

    int audioSource;
    int sampleRate;
    int channelConfig;
    int audioFormat;
    int bufferSize;

    /**
     * Copy-on-write lets pushAudioPacket iterate without the lock while callbacks are added or
     * removed. A loop already running finishes over its own snapshot.
     */
    private final CopyOnWriteArrayList<MediaCaptureCallback> callbacks = new CopyOnWriteArrayList<MediaCaptureCallback>();
    /**
     * Volatile because run() polls it without the lock. Setting it to null, or to a newer thread,
     * is what stops a reader.
     */
    private volatile Thread thread = null;

    public static synchronized MediaCaptureAudioShare getInstance() {
        if (instance == null)
            instance = new MediaCaptureAudioShare();
        return instance;
    }

    /** A reader already running keeps the config it started with. */
    public synchronized void setConfig(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.bufferSize = bufferSize;
    }

    public synchronized int addAudioShare(MediaCaptureCallback callback) {
        callbacks.addIfAbsent(callback);
        // A push source never starts a reader. Any other source starts one only if none is
        // running.
        if (audioSource != MediaCapture.SOURCE_AUDIO_PUSH && thread == null) {
            thread = new Thread(this, "MediaCaptureAudioShare");
            thread.start();
        }
        return 0;
    }

    /** -1 if the callback was not added; the reader stops with the last one removed. */
    public synchronized int removeAudioShare(MediaCaptureCallback callback) {
        if (!callbacks.remove(callback))
            return -1;
        if (callbacks.isEmpty())
            thread = null;
        return 0;
    }

    public int pushAudioPacket(ByteBuffer buffer, int frame_size, long ts) {
        for (MediaCaptureCallback c : callbacks) {
            // All callbacks get the same buffer, so the position goes back to 0 before each one.
            // The limit set by the reader stays.
            buffer.rewind();
            c.OnCaptureReceiveData(buffer, frame_size, 0, ts);
        }
        return 0;
    }

    /** Reads the AudioRecord and hands each packet on, stamped in microseconds. */
    @Override
    public void run() {
        Thread me = Thread.currentThread();
        AudioRecord record;
        ByteBuffer buffer;
        synchronized (this) {
            record = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
            buffer = ByteBuffer.allocateDirect(bufferSize);
        }
        try {
            record.startRecording();
            while (thread == me) {
                buffer.clear();
                int n = record.read(buffer, buffer.capacity());
                if (n < 0)
                    break;
                buffer.limit(n);
                // Zero-byte reads are skipped. The stamp uses the monotonic nanoTime clock, so
                // 2,500,000,000 ns gives 2,500,000.
                if (n > 0)
                    pushAudioPacket(buffer, n, System.nanoTime() / 1000);
            }
            record.stop();
        } finally {
            record.release();
            synchronized (this) {
                // Only clear the field if it still names this thread, so a reader started by a
                // later add is not dropped.
                if (thread == me)
                    thread = null;
            }
        }
    }
}
