/*
 * Runs a worker thread that feeds queued H.264 frames into a MediaCodec decoder, drops decoded
 * frames that come sooner than the transcode rate allows, and scales the rest to I420. Each scaled
 * frame goes to the callback, or through an encoder whose output goes there. The volatile thread
 * field is the run flag: start sets it, stop clears it, and the worker loops only while it still
 * names itself. The SPS/PPS set by putSPSPPS are fed once, as codec config, before any frame.
 */
package veg.mediacapture.sdk;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/**
 * The VT_HW_DEC transcoder: decodes the main H.264 stream with a MediaCodec decoder and hands the
 * frames, scaled to the config's transcode width and height and thinned to its transcode frame
 * rate, to the callback's OnCaptureReceiveData. Format video/raw gives I420 frames; any other
 * transcode format is encoded to that type first.
 */
public class TranscodeVideo implements Runnable {
    private final MLog Log = new MLog("TranscodeVideo", 2);

    private final MediaCaptureConfig mConfig;
    private final MediaCaptureCallback mCallback;
    /**
     * Filled by putFrame on other threads and drained by the worker; it has no bound.
     */
    private final LinkedBlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<VideoFrame>();
    /**
     * Guarded by this; the worker reads it under the same lock.
     */
    private ByteBuffer spspps = null;
    private volatile Thread thread = null;
    private long duration = 0;

    public TranscodeVideo(Context context, MediaCaptureConfig config, MediaCaptureCallback callback) {
        mConfig = config;
        mCallback = callback;
    }

    /**
     * After the copy, spspps sits at its end; feed rewinds it before queueing.
     */
    public synchronized void putSPSPPS(ByteBuffer header) {
        header.rewind();
        spspps = ByteBuffer.allocate(header.remaining());
        spspps.put(header);
    }

    /** duration is the stream's length in ms; 0 when unknown, and then it runs until stop(). */
    public synchronized void start(long duration) {
        // A start while running is ignored and keeps the earlier duration.
        if (thread != null)
            return;
        this.duration = duration;
        // Frames left from an earlier run are dropped so a new run starts clean.
        frames.clear();
        thread = new Thread(this, "TranscodeVideo");
        thread.start();
    }

    public void putFrame(VideoFrame vf) {
        // Frames that come before start or after stop are dropped.
        if (thread != null)
            frames.add(vf);
    }

    public boolean is_started() {
        return thread != null;
    }

    public void stop() {
        Thread t = thread;
        thread = null;
        // Called on the worker itself, for instance from the callback, it returns at once, since
        // joining itself would hang.
        if (t == null || t == Thread.currentThread())
            return;
        try {
            // Waits at most 10 seconds; a worker still busy after that keeps running until it sees
            // the cleared flag.
            t.join(10000);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void run() {
        Thread me = Thread.currentThread();
        MediaCodec decoder = null, encoder = null;
        // Output size and format are read once, when the run begins.
        int w = mConfig.getTransWidth(), h = mConfig.getTransHeight();
        String format = mConfig.getTransFormat();
        Log.v("=>TranscodeVideo " + w + "x" + h + " fps=" + mConfig.getTransFps() + " format=" + format);
        try {
            decoder = MediaCodec.createDecoderByType(MediaCaptureConfig.TYPE_VIDEO_AVC);
            // Configured with no surface, so decoded frames come back in output buffers for
            // scaleI420 to read.
            decoder.configure(MediaFormat.createVideoFormat(MediaCaptureConfig.TYPE_VIDEO_AVC,
                    mConfig.getVideoWidth(), mConfig.getVideoHeight()), null, null, 0);
            decoder.start();
            // video/raw needs no encoder, and frames go to the callback as I420.
            if (!MediaCaptureConfig.TYPE_VIDEO_RAW.equals(format)) {
                MediaFormat ef = MediaFormat.createVideoFormat(format, w, h);
                // Planar YUV 4:2:0 matches the I420 layout that scaleI420 produces.
                ef.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                // The config bitrate is scaled by 1000 to give KEY_BIT_RATE its bits per second.
                ef.setInteger(MediaFormat.KEY_BIT_RATE, mConfig.getVideoBitrate() * 1000);
                ef.setFloat(MediaFormat.KEY_FRAME_RATE, (float) mConfig.getTransFps());
                // Asks the encoder for a key frame every second.
                ef.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                encoder = MediaCodec.createEncoderByType(format);
                encoder.configure(ef, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
            }
            // The SPS/PPS go in first, as codec config; a key frame can start it before they came.
            synchronized (this) {
                while (spspps != null && !feed(decoder, spspps, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG) && thread == me) ;
            }
            // The spacing of frames handed on, in microseconds: 25 fps gives 40000.
            long period = (long) (1000000 / mConfig.getTransFps());
            // The earliest presentation time, in microseconds, that the next frame handed on may
            // have.
            long next = 0;
            VideoFrame pending = null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (thread == me) {
                // A frame the decoder had no room for stays pending and is retried first, so
                // frames are neither lost nor reordered.
                if (pending == null)
                    pending = frames.poll(10, TimeUnit.MILLISECONDS);
                if (pending != null) {
                    // Duplicated so the frame's shared buffer keeps its position; bytes 0 to
                    // frame_size are fed, and pts in ms becomes µs.
                    ByteBuffer b = pending.framebuf.duplicate();
                    b.rewind();
                    b.limit(pending.frame_size);
                    if (feed(decoder, b, pending.pts * 1000, pending.is_key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0))
                        pending = null;
                }
                // A timeout of 0 never blocks; negative results, such as format changes or no
                // buffer ready, are skipped.
                int o = decoder.dequeueOutputBuffer(info, 0);
                if (o >= 0) {
                    // Decoded frames closer than one period to the last one handed on are dropped.
                    if (info.size > 0 && info.presentationTimeUs >= next) {
                        // With period 40000 and next 0: pts 0 passes and next becomes 40000; pts
                        // 33000 is dropped; pts 66000 passes and next becomes 80000. If the pts
                        // lags far behind, e.g. 500000, next becomes that pts.
                        next = Math.max(next, info.presentationTimeUs - period) + period;
                        // The output format is read per frame, so stride and slice height follow
                        // any change the decoder reports.
                        ByteBuffer frame = scaleI420(decoder.getOutputBuffer(o), info.offset, decoder.getOutputFormat(), w, h);
                        if (encoder == null) {
                            if (mCallback != null)
                                mCallback.OnCaptureReceiveData(frame, frame.remaining(), info.flags, info.presentationTimeUs);
                        } else {
                            feed(encoder, frame, info.presentationTimeUs, 0);
                        }
                    }
                    // Released only after scaleI420 has copied the pixels out of the decoder's
                    // buffer.
                    decoder.releaseOutputBuffer(o, false);
                    // duration is in ms and pts in µs; once a frame reaches the end the loop ends
                    // and the worker clears its own flag.
                    if (duration > 0 && info.presentationTimeUs >= duration * 1000)
                        break;
                }
                if (encoder != null) {
                    // Drains every encoded packet ready now, without waiting.
                    while ((o = encoder.dequeueOutputBuffer(info, 0)) >= 0) {
                        ByteBuffer b = encoder.getOutputBuffer(o);
                        // Narrows the buffer to the packet's bytes so the callback reads exactly
                        // info.size bytes.
                        b.position(info.offset);
                        b.limit(info.offset + info.size);
                        if (mCallback != null)
                            mCallback.OnCaptureReceiveData(b, info.size, info.flags, info.presentationTimeUs);
                        // The buffer returns to the encoder here, so the callback must not keep
                        // it.
                        encoder.releaseOutputBuffer(o, false);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, thrown ones from feed included, ends the run; the codecs are still
            // released below.
            Log.e("=TranscodeVideo " + e);
        }
        if (decoder != null)
            decoder.release();
        if (encoder != null)
            encoder.release();
        // Clears the flag only if no new start has since put another thread in it.
        if (thread == me)
            thread = null;
        Log.v("<=TranscodeVideo");
    }

    /** Queues data whole into the codec; false if no input buffer came free within 10 ms. */
    private static boolean feed(MediaCodec codec, ByteBuffer data, long ptsUs, int flags) {
        // Waits up to 10000 µs, that is 10 ms, for a free input buffer.
        int i = codec.dequeueInputBuffer(10000);
        if (i < 0)
            return false;
        ByteBuffer in = codec.getInputBuffer(i);
        in.clear();
        // Rewound so the whole buffer from 0 to its limit is queued, whatever its position.
        data.rewind();
        int size = data.remaining();
        // The data must fit the input buffer; if it does not, put throws and run ends.
        in.put(data);
        codec.queueInputBuffer(i, 0, size, ptsUs, flags);
        return true;
    }

    /**
     * Nearest-neighbour scale of a decoded YUV 4:2:0 frame (planar, or semi-planar when the format
     * says so) into a w x h I420 frame.
     */
    private static ByteBuffer scaleI420(ByteBuffer src, int off, MediaFormat f, int w, int h) {
        int sw = f.getInteger(MediaFormat.KEY_WIDTH), sh = f.getInteger(MediaFormat.KEY_HEIGHT);
        // Without stride or slice height in the format, rows are taken as packed at the picture's
        // width and height.
        int stride = f.containsKey(MediaFormat.KEY_STRIDE) ? f.getInteger(MediaFormat.KEY_STRIDE) : sw;
        int slice = f.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? f.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : sh;
        boolean semi = f.containsKey(MediaFormat.KEY_COLOR_FORMAT)
                && f.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        // Chroma starts after the luma plane: 1280 stride times 720 slice puts U 921600 bytes
        // after off.
        int uBase = off + stride * slice;
        // Semi-planar V sits one byte after each U; planar V follows a U plane of 640 times 360,
        // that is 230400 bytes.
        int vBase = semi ? uBase + 1 : uBase + (stride / 2) * (slice / 2);
        int cStride = semi ? stride : stride / 2, cStep = semi ? 2 : 1;
        // Odd output sizes round the chroma planes down, e.g. 641 wide gives 320 chroma columns.
        int cw = w / 2, ch = h / 2;
        // Y, then U, then V: for 640x360 that is 230400 plus two planes of 57600.
        byte[] dst = new byte[w * h + 2 * cw * ch];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                dst[y * w + x] = src.get(off + (y * sh / h) * stride + x * sw / w);
        for (int y = 0; y < ch; y++)
            for (int x = 0; x < cw; x++) {
                // Chroma coordinates scale by the same ratio as luma, since both planes are halved
                // in source and output.
                int s = (y * sh / h) * cStride + (x * sw / w) * cStep;
                dst[w * h + y * cw + x] = src.get(uBase + s);
                dst[w * h + cw * ch + y * cw + x] = src.get(vBase + s);
            }
        // The wrapped buffer starts at 0, so remaining() is the whole frame size given to the
        // callback.
        return ByteBuffer.wrap(dst);
    }
}
