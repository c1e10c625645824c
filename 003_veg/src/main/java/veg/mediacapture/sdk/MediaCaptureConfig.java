package veg.mediacapture.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veg.mediacapture.sdk.api.Utils;

// Class to define Media capture config
public class MediaCaptureConfig {
    private static final String TAG = "MediaPlayerConfig";

    // Define type of capture modes
    public enum CaptureModes {
        /**
         * Values are bit masks: VIDEO is bit 1 and AUDIO is bit 2. ALL is -1, which has every bit
         * set, so both capture checks return true.
         */
        PP_MODE_ALL(-1),
        PP_MODE_VIDEO(1),
        PP_MODE_AUDIO(2),
        ;

        private final int value;

        CaptureModes(int n) {
            this.value = n;
        }
        public int val() { return value; }
    }
    /**
     * The mode is stored as a plain int, so a mode of 3 (1 | 2) also means video plus audio.
     */
    private int captureMode = CaptureModes.PP_MODE_ALL.val();
    // Return capture mode
    public int getCaptureMode(){ return this.captureMode; }
    // Set capture mode
    public void setCaptureMode(int n){ this.captureMode = n; }

    //--------------------------------------------
    // Define type of streaming type
    public enum StreamerTypes {
        STREAM_TYPE_RTMP_PUBLISH(1),
        STREAM_TYPE_RTSP_SERVER(2),
        ;

        private final int value;

        StreamerTypes(int n) {
            this.value = n;
        }
        public int val() { return value; }
    }
    private int StreamerType = StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
    // Return stream type
    public int getStreamType(){ return this.StreamerType; }
    // Set stream type
    public void setStreamType(int n){ this.StreamerType = n; }


    //--------------------------------------------
    // Check if capture is video
    public boolean isCaptureVideo() {
        // The test is a bitwise one, so any mode with bit 1 set counts as video, including -1.
        if ((captureMode & CaptureModes.PP_MODE_VIDEO.val()) != 0) {
            return true;
        }
        return false;
    }

    // Check if capture is audio
    public boolean isCaptureAudio() {
        if ((captureMode & CaptureModes.PP_MODE_AUDIO.val()) != 0) {
            return true;
        }
        return false;
    }

    //--------------------------------------------
    //
    // Streaming
    //
    //--------------------------------------------
    // streaming setting
    private boolean is_streaming = true;
    private String streamingUrl = "";
    private int streamingPort = 5540;

    // Set streaming
    public void setStreaming(boolean b) {
        is_streaming = b;
    }

    // Check if set streaming
    public boolean isStreaming() {
        return is_streaming;
    }

    // Return output url path if set
    public String getUrl() {
        if(this.StreamerType == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
            return "rtsp://" + Utils.getIPAddress(true) + ":" + getPort() + "/ch0";
        else
            return streamingUrl;
    }

    // Set a streaming URL path
    public void setUrl(String s) {
        // The whole string is kept as the URL, whether or not a port can be read from it.
        streamingUrl = s;

        // Extract port from url
        String r = streamingUrl;
        // Drop the scheme so the colon in "://" is not mistaken for the port separator.
        int i = r.indexOf("://");
        if(i >= 0) {
            r = r.substring(i+3);
        }
        // Everything after the first remaining colon must be a bare number. "host:1937" sets the
        // port to 1937. "host:1937/app" fails to parse, so the previous port is kept. A URL with
        // no colon leaves the port as it was.
        i = r.indexOf(':');
        if(i >= 0) {
            r = r.substring(i+1);
            try {
                streamingPort = Integer.parseInt(r);
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts at 5540 and changes only through setUrl(); resetToDefault() does not touch it.
     */
    public int getPort()
    {
        return streamingPort;
    }
    
    //--------------------------------------------
    //
    // Audio and Video format and codec
    //
    //--------------------------------------------
    // Types for AAC audio.
    public static final String TYPE_AUDIO_AAC    = "audio/mp4a-latm";

    // Types for AMR-NB audio.
    public static final String TYPE_AUDIO_AMR_N    = "audio/3gpp";

    // Types for AMR-WB audio.
    public static final String TYPE_AUDIO_AMR_WB   = "audio/amr-wb";

    // Types for MPEG audio.
    public static final String TYPE_AUDIO_MPEG     = "audio/mpeg";

    // Types for audio/raw.
    public static final String TYPE_AUDIO_RAW      = "audio/raw";

    // Types for vorbis audio.
    public static final String TYPE_AUDIO_VORBIS   = "audio/vorbis";

    // Types for g711 alaw audio.
    public static final String TYPE_AUDIO_G711_ALAW = "audio/g711-alaw";

    // Types for ac3 audio.
    public static final String TYPE_AUDIO_AC3 = "audio/ac3";

    // Types for enhanced ac3 audio.
    public static final String TYPE_AUDIO_EAC3 = "audio/eac3";

    // Types for opus audio.
    public static final String TYPE_AUDIO_OPUS = "audio/opus";

    // Types for g711 mlaw audio.
    public static final String TYPE_AUDIO_G711_MLAW = "audio/g711-mlaw";

    // Types for MSGSM audio.
    public static final String TYPE_AUDIO_MSGSM    = "audio/gsm";

    // Types for QCELP audio.
    public static final String TYPE_AUDIO_QCELP = "audio/qcelp";

    // Types for FLAC audio.
    public static final String TYPE_AUDIO_FLAC = "audio/flac";

    // Types for H263 video.
    public static final String TYPE_VIDEO_H263    = "video/3gpp";

    // Types for AVC/h.264 video.
    public static final String TYPE_VIDEO_AVC     = "video/avc";

    // Types for HEVC/h.265 video.
    public static final String TYPE_VIDEO_HEVC    = "video/hevc";

    // Types for mpeg2 video.
    public static final String TYPE_VIDEO_MPEG2   = "video/mpeg2";

    // Types for mpeg4 video.
    public static final String TYPE_VIDEO_MPEG4   = "video/mp4v-es";

    // Types for raw video.
    public static final String TYPE_VIDEO_RAW     = "video/raw";

    // Types for vp8 video.
    public static final String TYPE_VIDEO_VP8     = "video/x-vnd.on2.vp8";

    // Types for vp9 video.
    public static final String TYPE_VIDEO_VP9     = "video/x-vnd.on2.vp9";

    // Types for timed text subtitles.
    public static final String TYPE_TEXT_VTT = "text/vtt";

    // Types for CEA-608 subtitles.
    public static final String TYPE_TEXT_CEA_608 = "text/cea-608";

    /**
     * MediaCodec MIME strings offered for selection. The order is alphabetical, so a position in
     * one of these arrays does not match the declaration order above.
     */
    public String AudioFormatMC[] = new String[] {
            TYPE_AUDIO_AAC,
            TYPE_AUDIO_AC3,
            TYPE_AUDIO_AMR_N,
            TYPE_AUDIO_AMR_WB,
            TYPE_AUDIO_EAC3,
            TYPE_AUDIO_FLAC,
            TYPE_AUDIO_G711_ALAW,
            TYPE_AUDIO_G711_MLAW,
            TYPE_AUDIO_MPEG,
            TYPE_AUDIO_MSGSM,
            TYPE_AUDIO_OPUS,
            TYPE_AUDIO_QCELP ,
            TYPE_AUDIO_RAW,
            TYPE_AUDIO_VORBIS,
    };

    public String VideoFormatMC[] = new String[] {
            TYPE_VIDEO_AVC,
            TYPE_VIDEO_H263,
            TYPE_VIDEO_HEVC,
            TYPE_VIDEO_MPEG2,
            TYPE_VIDEO_MPEG4,
            TYPE_VIDEO_RAW,
            TYPE_VIDEO_VP8,
            TYPE_VIDEO_VP9,
    };

    public String TextFormatMC[] = new String[] {
            TYPE_TEXT_CEA_608,
            TYPE_TEXT_VTT,
    };


    private boolean is_use_avsync = true;

    // audio setting
    private String audioFormat = TYPE_AUDIO_G711_ALAW;
    /**
     * Sampling rate in Hz and bitrate in kbps; 44100 and 128 are the values resetToDefault()
     * restores.
     */
    private int    audioSamplingRate = 44100;
    private int    audioChannels = 2;
    private int    audioBitrate = 128;
    private boolean is_audioMute = false;

    // Set audio format
    public void setAudioFormat(String n) { this.audioFormat = n; }

    // Return audio format
    public String getAudioFormat() { return this.audioFormat; }

    // Set audio sampling rate
    public void setAudioSamplingRate(int n) { this.audioSamplingRate = n; }

    // Return audio sampling rate
    public int getAudioSamplingRate() { return this.audioSamplingRate; }

    // Set audio channels
    public void setAudioChannels(int n) { this.audioChannels = n; }

    // Return audio channels
    public int getAudioChannels() { return this.audioChannels; }

    // Set audio bit rate
    public void setAudioBitrate(int nkbps) { this.audioBitrate = nkbps; }

    // Return audio bit rate
    public int getAudioBitrate() { return this.audioBitrate; }

    // Set audio mute
    public void setAudioMute(boolean b) {
        is_audioMute = b;
    }

    // Check if use audio mute
    public boolean isAudioMute() {
        return is_audioMute;
    }

    // Set use av sync
    public void setUseAVSync(boolean b) {
        is_use_avsync = b;
    }

    // Check if use av sync
    public boolean isUseAVSync() {
        return is_use_avsync;
    }

    // Video capture resolutions
    public enum CaptureVideoResolution {
        /**
         * Each value code must be unique, because typesByValue keys on it and a duplicate would
         * replace the earlier entry.
         */
        VR_1920x1080(0), // 16:9
        VR_1280x720(1),  // 16:9
        VR_720x480(2),   // 3:2
        VR_320x240(3),   // 4:3
        VR_3840x2160(4), // 4K
        VR_720x576(5),   // PAL
        VR_640x480(6),   // 4:3
        VR_352x288(7),   // CIF
        VR_176x144(8),   // QCIF
        ;
        private final int value;
        private CaptureVideoResolution(int val) { value = val; }
        private static final Map<Integer,CaptureVideoResolution> typesByValue =
                new HashMap<Integer,CaptureVideoResolution>();
        static {
            for (CaptureVideoResolution type : CaptureVideoResolution.values()) {
                typesByValue.put(type.value, type);
            }
        }

        /**
         * Returns null for a code that no constant uses, for example 9.
         */
        public static CaptureVideoResolution forValue(int val) { return typesByValue.get(val); }

        public static int forType(CaptureVideoResolution type) { return type.value; }
    }

    // video setting
    private String videoFormat = TYPE_VIDEO_AVC;
    private CaptureVideoResolution videoResolution = CaptureVideoResolution.VR_1280x720;
    /**
     * Bitrate is in kbps, so 1*1000 means 1000 kbps, which is 1 Mbps.
     */
    private int videoBitrate = 1*1000; // target bit rate in kbps
    private int videoFramerate = 30;  // target frame rate
    /**
     * Any nonzero value, such as 90, is treated as portrait.
     */
    private int videoOrientation = 0; // 0-landscape, otherwise portrait
    private int videoKeyFrameInterval = 1; // sec between I frames

    // Set video bit rate
    public void setVideoBitrate(int nkbps) { this.videoBitrate = nkbps; }

    // Return video bit rate
    public int getVideoBitrate() { return this.videoBitrate; }

    // Set video frame rate
    public void setVideoFramerate(int fps) { this.videoFramerate = fps; }

    // Return video frame rate
    public int getVideoFramerate() { return this.videoFramerate; }

    // Set key frame interval
    public void setVideoKeyFrameInterval(int interval) { this.videoKeyFrameInterval = interval; }

    // Return key frame interval
    public int getVideoKeyFrameInterval() { return this.videoKeyFrameInterval; }

    // Set video orientation
    public void setvideoOrientation(int angle) { this.videoOrientation = angle; }

    // Return video Orientation
    public int getVideoOrientation() { return this.videoOrientation; }

    // Set video resolution
    public void setVideoResolution(CaptureVideoResolution vr) { this.videoResolution = vr; }

    // Return video resolution
    public CaptureVideoResolution getVideoResolution() { return this.videoResolution; }

    // Return video width
	public int getVideoWidth(CaptureVideoResolution vr) {
		// Portrait swaps the two sides. VR_1280x720 gives a width of 1280 in landscape and 720
		// otherwise. Every constant has a case, so the default of 1 is only a fallback. A null vr
		// throws NullPointerException in the switch.
		switch (vr) {
            case VR_3840x2160:
                return this.videoOrientation == 0 ? 3840 : 2160;
            case VR_1920x1080:
                return this.videoOrientation == 0 ? 1920 : 1080;
			case VR_1280x720:
                return this.videoOrientation == 0 ? 1280 : 720;
			case VR_720x480:
                return this.videoOrientation == 0 ? 720 : 480;
			case VR_320x240:
                return this.videoOrientation == 0 ? 320 : 240;
            case VR_176x144:
                return this.videoOrientation == 0 ? 176 : 144;
            case VR_352x288:
                return this.videoOrientation == 0 ? 352 : 288;
			case VR_640x480:
                return this.videoOrientation == 0 ? 640 : 480;
			case VR_720x576:
                return this.videoOrientation == 0 ? 720 : 576;
			default:
				return 1;
		}
	}

	public int getVideoWidth() {
		return getVideoWidth(this.videoResolution);
	}

    // Return video height
	public int getVideoHeight(CaptureVideoResolution vr) {
		// This mirrors getVideoWidth: in portrait, the height takes the value of the long side.
		switch (vr) {
            case VR_3840x2160:
                return this.videoOrientation == 0 ? 2160 : 3840;
            case VR_1920x1080:
                return this.videoOrientation == 0 ? 1080 : 1920;
			case VR_1280x720:
                return this.videoOrientation == 0 ? 720 : 1280;
			case VR_720x480:
                return this.videoOrientation == 0 ? 480 : 720;
			case VR_320x240:
                return this.videoOrientation == 0 ? 240 : 320;
            case VR_176x144:
                return this.videoOrientation == 0 ? 144 : 176;
            case VR_352x288:
                return this.videoOrientation == 0 ? 288 : 352;
            case VR_640x480:
                return this.videoOrientation == 0 ? 480 : 640;
			case VR_720x576:
                return this.videoOrientation == 0 ? 576 : 720;
			default:
				return 1;
		}
	}

	public int getVideoHeight() {
		return getVideoHeight(this.videoResolution);
	}

    // video Secondary setting
    private boolean is_use_video_sec = false;
    /**
     * The secondary stream has its own bitrate, rate and size, but it shares videoOrientation with
     * the primary one.
     */
    private int videoSecBitrate = 1*1000; 
	private int videoSecFramerate = 30;
    private int videoSecKeyFrameInterval = 1;
    private CaptureVideoResolution videoSecResolution = CaptureVideoResolution.VR_320x240;

    // Set use secondary video
    public void setUseSec(boolean sec) {
        is_use_video_sec = sec;
    }

    // Check if use secondary video
    public boolean isUseSec() {
        return is_use_video_sec;
    }

    // Set video bit rate
    public void setSecVideoBitrate(int nkbps) { this.videoSecBitrate = nkbps; }

    // Return video bit rate
    public int getSecVideoBitrate() { return this.videoSecBitrate; }

    // Set video frame rate
    public void setSecVideoFramerate(int fps) { this.videoSecFramerate = fps; }

    // Return video frame rate
    public int getSecVideoFramerate() { return this.videoSecFramerate; }

    // Set key frame interval
    public void setSecVideoKeyFrameInterval(int interval) { this.videoSecKeyFrameInterval = interval; }

    // Return key frame interval
    public int getSecVideoKeyFrameInterval() { return this.videoSecKeyFrameInterval; }

    // Set video resolution
    public void setSecVideoResolution(CaptureVideoResolution vr) { this.videoSecResolution = vr; }

    // Return video resolution
    public CaptureVideoResolution getSecVideoResolution() { return this.videoSecResolution; }

    // Return video width
    public int getSecVideoWidth() {
        // The primary orientation is applied here, so both streams rotate together.
        return getVideoWidth(this.videoSecResolution);
    }

    // Return video height
    public int getSecVideoHeight() {
        return getVideoHeight(this.videoSecResolution);
    }

    // video supported resolution list
    private List<CaptureVideoResolution> videoSupportedRes = null;
    // Return video supported resolution
    public List<CaptureVideoResolution> getVideoSupportedRes() { return this.videoSupportedRes; }
    // Set video supported resolution
    public void setVideoSupportedRes(List<CaptureVideoResolution> videoSuppRes) { this.videoSupportedRes = videoSuppRes; }

    //--------------------------------------------
    //
    // Recording
    //
    //--------------------------------------------
    // recording setting
    private boolean is_recording = false;
    private String record_path = "";
    private int record_flags = 0;
    /**
     * Split time and split size default to 0; the units and the meaning of 0 are decided by the
     * code that reads these values.
     */
    private int record_split_time = 0;
    private int record_split_size = 0;
    private String record_prefix = "";

    // Set recording
    public void setRecording(boolean b) {
        is_recording = b;
    }

    // Check if set recording
    public boolean isRecording() {
        return is_recording;
    }

    // Return record path
    public String getRecordPath()
    {
        return record_path;
    }

    // Set a record path
    public void setRecordPath(String path) {
        record_path = path;
    }

    // Return record flags
    public int getRecordFlags()
    {
        return record_flags;
    }

    // Set a record flags
    public void setRecordFlags(int flags) {
        record_flags = flags;
    }

    // Return record split time
    public int getRecordSplitTime()
    {
        return record_split_time;
    }

    // Set a record split time
    public void setRecordSplitTime(int tm) {
        record_split_time = tm;
    }

    // Return record split size
    public int getRecordSplitSize()
    {
        return record_split_size;
    }

    // Set a record split size
    public void setRecordSplitSize(int size) {
        record_split_size = size;
    }

    // Return record prefix
    public String getRecordPrefix()
    {
        return record_prefix;
    }

    // Set a record prefix
    public void setRecordPrefix(String path) {
        record_prefix = path;
    }

    //--------------------------------------------
    //
    // Transcoding
    //
    //--------------------------------------------
    // transcoding setting
    private boolean is_transcoding = false;
    /**
     * Transcoding defaults to 256x144 raw video at 2 frames per second.
     */
    private int trans_width = 256;
    private int trans_height = 144;
    private double trans_fps = 2.0;
    private String trans_video_format = TYPE_VIDEO_RAW;

    // Set transcoding
    public void setTranscoding(boolean b) {
        is_transcoding = b;
    }

    // Check if set transcoding
    public boolean isTranscoding() {
        return is_transcoding;
    }

    // Set transcoding width
    public void setTransWidth(int width) {
        this.trans_width = width;
    }

    // Return transcoding width
    public int getTransWidth()
    {
        return this.trans_width;
    }

    // Set transcoding height
    public void setTransHeight(int height) {
        this.trans_height = height;
    }

    // Return transcoding height
    public int getTransHeight()
    {
        return this.trans_height;
    }

    // Set transcoding fps
    public void setTransFps(double fps) {
        this.trans_fps = fps;
    }

    // Return transcoding fps
    public double getTransFps()
    {
        return this.trans_fps;
    }

    // Set transcoding format
    public void setTransFormat(String format) { this.trans_video_format = format; }

    // Return transcoding format
    public String getTransFormat() { return this.trans_video_format; }

    /////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////
    public MediaCaptureConfig() {
        // Explicit fields are reset here, on top of the field initializers.
        resetToDefault();
    }
    // Copy constructor
    public MediaCaptureConfig(MediaCaptureConfig src)
    {
        // videoSupportedRes, when the source's is null, keeps this object's initializer value.
        captureMode =           src.captureMode;
        StreamerType =          src.StreamerType;
        audioFormat =           src.audioFormat;
        audioSamplingRate =     src.audioSamplingRate;
        audioChannels =         src.audioChannels;
        audioBitrate =          src.audioBitrate;
        is_audioMute  =         src.is_audioMute;
        videoFormat =           src.videoFormat;
        videoResolution =       src.videoResolution;
        videoBitrate =          src.videoBitrate;
        streamingUrl =          src.streamingUrl;
        streamingPort =         src.streamingPort;
        videoFramerate =        src.videoFramerate;
        videoOrientation =      src.videoOrientation;
        videoKeyFrameInterval  = src.videoKeyFrameInterval;

        is_use_video_sec =      src.is_use_video_sec;
        videoSecBitrate =       src.videoSecBitrate;
        videoSecFramerate =     src.videoSecFramerate;
        videoSecResolution =    src.videoSecResolution;
        videoSecKeyFrameInterval  = src.videoSecKeyFrameInterval;
        if(src.videoSupportedRes != null) {
            // The list reference is shared, not copied, so changes made through one config's list
            // show in the other.
            videoSupportedRes = src.videoSupportedRes;
        }

        is_use_avsync =         src.is_use_avsync;
        is_streaming =          src.is_streaming;

        is_recording =          src.is_recording;
        record_path =           src.record_path;
        record_flags =          src.record_flags;
        record_split_time =     src.record_split_time;
        record_split_size =     src.record_split_size;
        record_prefix =         src.record_prefix;

        is_transcoding  =       src.is_transcoding;
        trans_width     =       src.trans_width;
        trans_height    =       src.trans_height;
        trans_fps       =       src.trans_fps;
        trans_video_format =    src.trans_video_format;
    }

    /**
     * This leaves captureMode, StreamerType, streamingPort, audioFormat and both key frame
     * intervals unchanged.
     */
    public void resetToDefault()
    {
        audioSamplingRate = 44100;
        audioChannels = 2;
        audioBitrate = 128;
        videoFormat = TYPE_VIDEO_AVC;
        videoResolution = CaptureVideoResolution.VR_1280x720;
        videoBitrate = 1*1000; // target bit rate in kbps
        videoFramerate = 30;
        videoOrientation = 0;
        // streamingPort is set directly rather than through setUrl(), so the 1937 in this URL does
        // not change getPort().
        streamingUrl = "rtmp://203.0.113.10:1937/publish_demo/ab";
        is_use_avsync = true;
        is_audioMute = false;

        is_use_video_sec = false;
        videoSecBitrate = 1*1000;
        videoSecFramerate = 30;
        videoSecResolution = CaptureVideoResolution.VR_320x240;

        is_streaming = true;

        is_recording = false;
        record_path = "";
        record_flags = 0;
        record_split_time = 0;
        record_split_size = 0;
        record_prefix = "";

        is_transcoding = false;
        trans_width = 256;
        trans_height = 144;
        trans_fps = 2.0;
        trans_video_format = TYPE_VIDEO_RAW;
    }

    /**
     * Only the sampling rate and the channel count are logged, at debug level.
     */
    public void print()
    {
        Log.d(TAG, "CaptureConfig: ");
        Log.d(TAG, "\taudioSamplingRate: " + audioSamplingRate);
        Log.d(TAG, "\taudioChannels: " + audioChannels);

    }

}
