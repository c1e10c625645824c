/*
 * Wraps a MediaCodec H.264 encoder whose input is a Surface. The constructor reads the first
 * matching encoder's capabilities to choose a bitrate mode and profile/level, then configures and
 * starts the codec and creates the input Surface. drainEncoder pulls encoded output and hands
 * every non-empty buffer to the internal callback; non-config frames go on to putVideoFrame. Audio
 * produced elsewhere enters through putAudioFormat and putAudioFrame. When a muxer is present, the
 * track indices, the started flag and the two postponed queues are shared state: the muxer starts
 * only after the video track exists and, if audio is enabled, the audio track too, and audio
 * frames are queued until the next video frame is written.
 */
package veg.mediacapture.sdk.recordmc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureConfig;

/**
 * Surface-input H.264 encoder; encoded frames go to InternalDataCallback and, if a muxer exists, to the muxer.
 */
public class VideoEncoderCore {

    private static final String TAG = "VideoEncoderCore";
    private static final boolean VERBOSE = false;           // lots of logging

    public static final int LOG_LEVEL = 2;
    static MLog Log = new MLog(TAG, LOG_LEVEL);


    public static final boolean MUXER_ENABLED = false;      // -> file

    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding
    private static final int FRAME_RATE = 30;               // 30fps
    private static final int IFRAME_INTERVAL = 1;           // 1 секунда между I-фреймами

    private Surface mInputSurface;

    private MediaMuxer mMuxer;
    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * -1 means the track has not been added yet. putVideoFormat and putAudioFormat test these
     * values against -1 to decide when the muxer may start.
     */
    private int mTrackIndexV = -1;
    private int mTrackIndexA = -1;
    /**
     * Set once the muxer is started. It decides whether putVideoFrame writes or queues, and
     * whether a format change in drainEncoder throws.
     */
    private boolean mMuxerStarted;


    public boolean isMuxStarted() {
        return mMuxerStarted;
    }

    /**
     * Besides logging, this also builds the stream id passed to the callback: width 1280 gives id
     * 1280 for the primary encoder and 1281 for the secondary.
     */
    private int mWidth = 0;         // for logging only
    /**
     * Chooses the secondary profile and bitrate-mode getters in the constructor and adds 1 to the
     * callback stream id.
     */
    private boolean mIsSecondary = false;
    private Context mContext;
    private MediaCaptureConfig mConfig;     // shortcut link
    private InternalDataCallback mCallback_internal = null;         // internal
    /**
     * Copied from the config in the constructor. When it is false, putVideoFormat starts the muxer
     * without waiting for an audio track.
     */
    private boolean is_audio_enabled = true;

    /**
     * Holds a heap copy of an encoded frame plus its own BufferInfo, so the codec's buffer can be
     * handed back before the copy is written.
     */
    public class RecorderMCFrame {
        public ByteBuffer frame = null;
        public MediaCodec.BufferInfo frame_info = null;
    }

    /**
     * Drained in insertion order by putVideoFrame once the muxer has started. CopyOnWriteArrayList
     * lets that for-each loop iterate a snapshot.
     */
    private CopyOnWriteArrayList<RecorderMCFrame> video_postponed = new CopyOnWriteArrayList<RecorderMCFrame>();            // video frames waiting for the muxer to start
    private CopyOnWriteArrayList<RecorderMCFrame> audio_postponed = new CopyOnWriteArrayList<RecorderMCFrame>();            // audio frames (no codec config) waiting to be written


    /**
     * Returns the first encoder in MediaCodecList order that lists mimeType, compared
     * case-insensitively, or null if none does.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Configures encoder and muxer state, and prepares the input Surface.
     */
    @SuppressLint("NewApi")
    public VideoEncoderCore(Context context, MediaCaptureConfig config, InternalDataCallback callback_internal,
                            int width, int height, int bitRate, int fps, int iframe_interval, File outputFile, boolean is_secondary) throws IOException {
        mContext = context;
        mConfig = config;
        mCallback_internal = callback_internal;
        is_audio_enabled = mConfig.isCaptureAudio();
        mWidth = width;  // for logging
        mIsSecondary = is_secondary;

        mBufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        // Used only for capability queries. If it is null, no bitrate mode, profile or level is
        // set, and the codec defaults apply.
        MediaCodecInfo enc_info = selectCodec(MIME_TYPE);

        // Stays -1 when no profileLevels entry matches the requested profile. In that case neither
        // KEY_LEVEL nor KEY_PROFILE is written.
        int nlevel = -1;

        boolean isSupportedCBR = false;
        boolean isSupportedVBR = false;
        boolean isSupportedCQ = false;

        // choose the profile and find a level the encoder supports for it
        int nprofile = is_secondary ? config.getVideoSecAVCProfile() : config.getVideoAVCProfile();
        if (enc_info != null) {
            MediaCodecInfo.EncoderCapabilities ecap = enc_info.getCapabilitiesForType(MIME_TYPE).getEncoderCapabilities();
            MediaCodecInfo.CodecCapabilities ccap = enc_info.getCapabilitiesForType(MIME_TYPE);
            Log.d("isBitrateModeSupported: CBR=" + ecap.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
                            + " VBR=" + ecap.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                            + " CQ=" + ecap.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)
                            + " getComplexityRange=" + ecap.getComplexityRange() + " isFeatureSupported(FEATURE_IntraRefresh)=" + ccap.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_IntraRefresh));

            isSupportedCBR = ecap.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            isSupportedVBR = ecap.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            isSupportedCQ  = ecap.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);

            // The last matching entry wins. If the list holds the requested profile at one level
            // and later at a higher level, nlevel ends as the later one.
            for (MediaCodecInfo.CodecProfileLevel level : ccap.profileLevels) {
                Log.d("=VideoEncoderCore level=" + level.level + " profile=" + level.profile);
                if (level.profile == nprofile) {
                    nlevel = level.level;
                }
            }
        } else {
            Log.d("isBitrateModeSupported: err. enc_info==null!");
        }

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // -1 or CBR selects CBR when supported. VBR and CQ are used only when requested exactly
        // and supported. Otherwise KEY_BITRATE_MODE is left unset. For example, -1 on an encoder
        // without CBR matches neither VBR nor CQ, so it falls through to the default.
        int bitrate_mode = mIsSecondary ? config.getVideoSecBitrateMode() : config.getVideoBitrateMode();
        // CBR | -1 if compatible
        if (isSupportedCBR && (bitrate_mode == -1 || bitrate_mode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {          // -1 if compatible
            format.setInteger(MediaFormat.KEY_BITRATE_MODE    , MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            Log.d("force set bitrate mode MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR is_sec=" + mIsSecondary);
        } else {
            if (isSupportedVBR && bitrate_mode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR) {
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                Log.d("force set bitrate mode MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR is_sec=" + mIsSecondary);
            } else if (isSupportedCQ && bitrate_mode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ) {
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
                Log.d("force set bitrate mode MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ is_sec=" + mIsSecondary);
            } else {
                Log.d("use default bitrate mode=" + bitrate_mode);
            }
        }

        // Frame rate and I-frame interval come from the parameters, not from the FRAME_RATE and
        // IFRAME_INTERVAL constants.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframe_interval);

        // setup profile
        if (nlevel != -1) {
            Log.d("=VideoEncoderCore set level=" + nlevel + " profile=" + nprofile);
            format.setInteger(MediaFormat.KEY_LEVEL, nlevel);
            format.setInteger(MediaFormat.KEY_PROFILE, nprofile);
        } else {
            Log.w("=VideoEncoderCore warn: level NOT FOUND for profile=" + nprofile);
        }
        Log.d("format: " + format);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        try {
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires createInputSurface after configure and before start. The caller
            // renders frames into this Surface.
            mInputSurface = mEncoder.createInputSurface();
            mEncoder.start();
        } catch (RuntimeException e) {
            // Releases the codec so it is not leaked when configure, createInputSurface or start
            // fails, then rethrows the original exception.
            mEncoder.release();
            throw e;
        }

        // Every muxer path checks mMuxer. While it is null, the format methods and putVideoFrame
        // return -1, and putAudioFrame only calls the callback.
        mMuxer = null;
        mTrackIndexV = -1;
        mTrackIndexA = -1;
        mMuxerStarted = false;
        Log.e("Encoder created " + mEncoder);
    }


    /**
     * Returns the encoder's input surface.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }


    /**
     * Releases encoder resources.
     */
    @SuppressLint("NewApi")
    public void release() {
        // stop can throw IllegalStateException depending on the codec's state. It is caught so
        // that release still runs and the field is cleared.
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            try {
                // TODO: stop() throws an exception if you haven't fed it any data.  Keep track
                //       of frames submitted, and don't call stop() if we haven't written anything.
                mMuxer.stop();
                mMuxer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMuxer = null;
        }
        // Resets the track and start state so that later format calls begin from "no tracks".
        mTrackIndexV = -1;
        mTrackIndexA = -1;
        mMuxerStarted = false;
    }


    /**
     * extract the audio format when it becomes available, and update muxer
     */
    @SuppressLint("NewApi")
    public int putAudioFormat(MediaFormat audio_format) {
        // Without a muxer the audio format is ignored and -1 is returned.
        if (mMuxer==null) {
            return -1;
        }

        Log.v("=>putAudioFormat w=" + mWidth + " audio_format=" + audio_format + " mTrackIndexA=" + mTrackIndexA);
        // Each call adds another track. Once the muxer has started, MediaMuxer.addTrack throws
        // IllegalStateException, so this must arrive before start.
        mTrackIndexA = mMuxer.addTrack(audio_format);
        Log.v("=putAudioFormat w=" + mWidth + " audio_format=" + audio_format + " mTrackIndexA=" + mTrackIndexA);

        // start the muxer once the video track is added too
        if (!mMuxerStarted && mTrackIndexV != -1) {
            mMuxer.start();
            mMuxerStarted = true;
            Log.v("=putAudioFormat muxer.start() w=" + mWidth);
        }

        Log.v("<=putAudioFormat w=" + mWidth + " audio_format=" + audio_format + " mTrackIndexA=" + mTrackIndexA);
        return 0;
    }


    /**
     * передать аудиофрейм в callback и поставить его в очередь для muxer
     */
    @SuppressLint("NewApi")
    public int putAudioFrame(ByteBuffer audio_frame, MediaCodec.BufferInfo audio_buffer_info) {
        // codec config is not written as a frame
        if ((audio_buffer_info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Codec-config buffers return -1 here and reach neither the callback nor the queue.
            return -1;
        }
        // adjust the ByteBuffer values to match BufferInfo (not needed?)
        audio_frame.position(audio_buffer_info.offset);
        audio_frame.limit(audio_buffer_info.offset + audio_buffer_info.size);

        if (mCallback_internal != null) {
            // Passes 1 as the first argument here; drainEncoder passes 0 for video.
            mCallback_internal.OnMediaCodecFrame(1,
                    mWidth + (mIsSecondary ? 1 : 0),
                    audio_frame, audio_buffer_info);
        }


        /// postponed, written together with the next video frame
        if (mMuxer != null) {
            RecorderMCFrame frame = new RecorderMCFrame();

            frame.frame_info = new MediaCodec.BufferInfo();
            frame.frame_info.set(audio_buffer_info.offset, audio_buffer_info.size, audio_buffer_info.presentationTimeUs, audio_buffer_info.flags);
            // The rewind makes the copy span bytes 0..limit, including any bytes before offset.
            // The copied BufferInfo keeps the original offset, so the muxer still reads the right
            // slice. Example: offset 16 and size 400 give limit 416; 416 bytes are copied, and
            // offset 16 selects the same 400.
            audio_frame.rewind();
            frame.frame = ByteBuffer.allocate(audio_frame.limit());
            byte[] result = new byte[audio_frame.limit()];
            audio_frame.duplicate().get(result);
            frame.frame.put(result);
            frame.frame.rewind();

            // Queued even after the muxer has started. Audio reaches the muxer only when
            // putVideoFrame writes the next video frame.
            audio_postponed.add(frame);
            return 0;
        }

        // Without a muxer the frame has already gone to the callback, and 0 is still returned.
        return 0;
    }


    /**
     * extract the format when it becomes available, and update muxer
     */
    @SuppressLint("NewApi")
    public int putVideoFormat(MediaFormat video_format) {
        // Without a muxer this returns -1. drainEncoder ignores the return value.
        if (mMuxer==null) {
            return -1;
        }
        mTrackIndexV = mMuxer.addTrack(video_format);
        Log.v("=>putVideoFormat  w=" + mWidth + " video_format=" + video_format + " mTrackIndexV=" + mTrackIndexV);

        // start the muxer once the audio track is added too (or audio is disabled)
        if (!mMuxerStarted && ((is_audio_enabled && mTrackIndexA != -1) || !is_audio_enabled)) {
            mMuxer.start();
            mMuxerStarted = true;
            Log.v("=putVideoFormat muxer.start() w=" + mWidth);
        }
        return 0;
    }


    /**
     * записать видеофрейм через muxer
     * -> postponed until the muxer is started
     */
    @SuppressLint("NewApi")
    public int putVideoFrame(ByteBuffer video_frame, MediaCodec.BufferInfo video_buffer_info) {
        // Returns -1 without a muxer. drainEncoder ignores the return value, and the callback has
        // already received the frame.
        if (mMuxer == null) {
            return -1;
        }
        // Before the muxer starts, the codec buffer cannot be kept because drainEncoder releases
        // it after this returns. A heap copy is queued instead, and -3 is returned.
        if (!mMuxerStarted) {
            RecorderMCFrame frame = new RecorderMCFrame();
            frame.frame_info = new MediaCodec.BufferInfo();
            frame.frame_info.set(video_buffer_info.offset, video_buffer_info.size, video_buffer_info.presentationTimeUs, video_buffer_info.flags);
            video_frame.rewind();
            frame.frame = ByteBuffer.allocate(video_frame.limit());
            byte[] result = new byte[video_frame.limit()];
            video_frame.duplicate().get(result);
            Log.d("=mux w=" + mWidth + " V" + " limit=" + video_frame.limit() + " position=" + video_frame.position() + " remaining=" + video_frame.remaining());
            frame.frame.put(result);
            frame.frame.rewind();

            video_postponed.add(frame);
            Log.d("=mux w=" + mWidth + " V add postponed size=" + video_postponed.size());
            return -3; // postponed
        } else {
            // The count is taken once, so audio appended while this loop runs waits for the next
            // video frame. Queued audio is written before any video of this call.
            if (audio_postponed.size() != 0) {
                int cnt = audio_postponed.size();
                while (cnt-- > 0) {                             /// write queued audio first
                    RecorderMCFrame frame = audio_postponed.get(0);
                    Log.d("=>mux w=" + mWidth + " A P " + frame.frame_info.size + " pts=" + frame.frame_info.presentationTimeUs / 1000);
                    mMuxer.writeSampleData(mTrackIndexA, frame.frame, frame.frame_info);
                    Log.d("<=mux w=" + mWidth + " A P " + frame.frame_info.size + " pts=" + frame.frame_info.presentationTimeUs / 1000);
                    audio_postponed.remove(0);
                }
            }
            // Queued video frames are written in arrival order ahead of the current frame, which
            // keeps video timestamps increasing, then the queue is emptied.
            if (video_postponed.size() != 0) {
                for (RecorderMCFrame frame : video_postponed) {
                    String firstBytes = String.format("%02x %02x %02x %02x %02x %02x %02x", frame.frame.get(0), frame.frame.get(1), frame.frame.get(2), frame.frame.get(3), frame.frame.get(4), frame.frame.get(5), frame.frame.get(6));
                    Log.d("=>mux w=" + mWidth + " V P" + frame.frame_info.size + " pts=" + frame.frame_info.presentationTimeUs / 1000 + " sss=" + firstBytes + " frame.frame_info=" + frame.frame_info);
                    mMuxer.writeSampleData(mTrackIndexV, frame.frame, frame.frame_info);
                    Log.d("<=mux w=" + mWidth + " V P" + frame.frame_info.size + " pts=" + frame.frame_info.presentationTimeUs / 1000 + " sss=" + firstBytes + " frame.frame_info=" + frame.frame_info);
                }
                video_postponed.clear();
            }
        }

        Log.d("=>mux w=" + mWidth + " V " + video_buffer_info.size + " pts=" + video_buffer_info.presentationTimeUs / 1000);
        // The current frame is written straight from the codec's buffer without a copy. This works
        // because drainEncoder releases the buffer only after this call returns.
        mMuxer.writeSampleData(mTrackIndexV, video_frame, video_buffer_info);
        Log.d("<=mux w=" + mWidth + " V " + video_buffer_info.size + " pts=" + video_buffer_info.presentationTimeUs / 1000);

        return 0;
    }


    /**
     * Extracts all pending data from the encoder.
     * <p>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
     * Calling this with endOfStream set should be done once, right before stopping the muxer.
     */
    @SuppressLint("NewApi")
    public void drainEncoder(boolean endOfStream) {
        // A zero timeout makes dequeueOutputBuffer non-blocking. With endOfStream set,
        // INFO_TRY_AGAIN_LATER does not break, so the loop keeps polling until the EOS buffer
        // appears.
        final int TIMEOUT_USEC = 0;

        if (endOfStream) {
            // signalEndOfInputStream is the end-of-input call for Surface-input encoders; it is
            // made once before draining.
            mEncoder.signalEndOfInputStream();
        }
        // The array is indexed by the buffer index returned from dequeueOutputBuffer. It is
        // refetched on INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    // Пока просто выходим...
                    break;      // out of while (
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // change in the format?
                if (mMuxerStarted) {
                    // This throws only when the muxer has already started. Without a muxer,
                    // mMuxerStarted stays false, so a repeated format change is passed to
                    // putVideoFormat again.
                    throw new RuntimeException("format changed twice");
                }
                // output format carries SPS/PPS
                MediaFormat newFormat = mEncoder.getOutputFormat();

                Log.d("encoder output format changed: " + newFormat);
                // Adds the video track and may start the muxer, depending on the audio track
                // state.
                putVideoFormat(newFormat);

            } else if (encoderStatus < 0) {
                Log.w("unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                // let's ignore it
            } else {
                // Non-negative status values are output buffer indices into encoderOutputBuffers.
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                // SPS/PPS in the buffer; codec config is taken from the output format instead
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                }

                // Zero-size buffers, such as a bare end-of-stream marker, skip both the callback
                // and the muxer, but they are still released and checked for EOS below.
                if (mBufferInfo.size != 0) {
                    // adjust the ByteBuffer values to match BufferInfo (not needed?)
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);


                    if (mCallback_internal != null) {
                        // The callback gets every non-empty buffer, codec config included, with
                        // first argument 0. Only non-config frames reach putVideoFrame.
                        mCallback_internal.OnMediaCodecFrame(0,
                                mWidth + (mIsSecondary ? 1 : 0),
                                encodedData, mBufferInfo);
                    }

                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        putVideoFrame(encodedData, mBufferInfo);
                    }
                }

                try {
                    // The buffer goes back to the codec here, so the callback and putVideoFrame
                    // must finish with encodedData before this line.
                    mEncoder.releaseOutputBuffer(encoderStatus, false);
                } catch (Exception e) {
                    // codec may already be released
                }
                // The end-of-stream flag ends the loop whether or not it was requested. An
                // unrequested one is only logged.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w("reached end of stream unexpectedly");
                    }
                    break;      // out of while (
                }
            }
        }
    }


    // not audio
    public void setBitrate(int bitrate) {
        // The argument is multiplied by 1000 before being applied: 2000 becomes 2,000,000 for
        // PARAMETER_KEY_VIDEO_BITRATE.
        if (mEncoder == null) {
            Log.w("<=setBitrate mEncoder == null");
            return;
        }
        // setParameters exists only from KitKat on. On older versions the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bundle bitrateBundle = new Bundle();
            bitrateBundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate * 1000);
            mEncoder.setParameters(bitrateBundle);
        }
    }


    public void setScalingMode(int mode) {
        if (mEncoder == null) {
            Log.w("<=setScalingMode mEncoder == null");
            return;
        }
        // 1 selects scale-to-fit and 2 scale-to-fit-with-cropping. Any other value leaves the mode
        // unchanged.
        if (mode == 1) {
            mEncoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } else  if (mode == 2) {
            mEncoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }
    }


}
