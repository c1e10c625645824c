/*
 * Holds the settings for one capture-and-stream session as a plain mutable object: what to capture
 * (camera or virtual display, audio and/or video), where to send it (RTMP publish to a stored URL
 * or a local RTSP server), and the parameters for the encoders, a secondary stream, recording,
 * transcoding, multicast and secure streaming. Capture modes, sources and streamer types are kept
 * as raw ints taken from the nested enums' val(). Resolutions are kept as enum constants, which
 * getVideoWidth and getVideoHeight turn into pixel sizes according to the orientation. setUrl both
 * stores the URL and derives streamingPort from it, and getUrl reuses that port in RTSP-server
 * mode. The no-arg constructor applies resetToDefault over the field initializers, while the copy
 * constructor copies field by field.
 */
package veg.mediacapture.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veg.mediacapture.sdk.api.Utils;

public class MediaCaptureConfig {
    private static final String TAG = "MediaPlayerConfig";

    /**
     * The values act as bit masks tested by isCaptureVideo and isCaptureAudio. -1 has every bit
     * set, so PP_MODE_ALL selects both video and audio.
     */
    public enum CaptureModes {
        PP_MODE_ALL(-1),
        PP_MODE_VIDEO(1),
        PP_MODE_AUDIO(2);
        private final int value;
        CaptureModes(int value) {
            this.value = value;
        }
        public int val(){
            return value;
        }
    }
    /**
     * Stored as a raw int, not as the enum. setCaptureMode accepts any value unchecked, and only
     * bits 1 and 2 are ever read here.
     */
    private int captureMode = CaptureModes.PP_MODE_ALL.val();

    public int getCaptureSource() {
        return captureSource;
    }

    public void setCaptureSource(int val){
        captureSource = val;
    }

    /**
     * The chosen value is kept as a raw int in captureSource. This class only stores and returns
     * it and never checks it against these constants.
     */
    public enum CaptureSources {
        PP_MODE_CAMERA(-1),
        PP_MODE_VIRTUAL_DISPLAY(1);
        private final int value;
        CaptureSources(int value) {
            this.value = value;
        }
        public int val(){
            return value;
        }
    }
    private int captureSource = CaptureSources.PP_MODE_CAMERA.val();

    public int getCaptureMode() {
        return captureMode;
    }

    public void setCaptureMode(int val){
        captureMode = val;
    }

    /**
     * Selects how getUrl builds the address. STREAM_TYPE_RTSP_SERVER makes it compose a local URL,
     * and any other value returns the stored streamingUrl.
     */
    public enum StreamerTypes {
        STREAM_TYPE_RTMP_PUBLISH(1),
        STREAM_TYPE_RTSP_SERVER(2);
        private final int value;
        StreamerTypes(int value) {
            this.value = value;
        }
        public int val(){
            return value;
        }
    }
    private int StreamerType = StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();

    public int getStreamType() {
        return StreamerType;
    }

    public void setStreamType(int val){
        StreamerType = val;
    }

    public boolean isCaptureVideo(){
        // Tests bit 1 of captureMode. The default -1 passes, 1 passes and 2 does not.
        return (captureMode & CaptureModes.PP_MODE_VIDEO.val()) != 0;
    }

    public boolean isCaptureAudio(){
        // Tests bit 2 of captureMode. Audio also reads as off whenever the primary or secondary
        // video comes from a source file, whatever the flags hold.
        return (captureMode & CaptureModes.PP_MODE_AUDIO.val()) != 0 && ! getVideoUseSrcFile() && ! getSecVideoUseSrcFile();
    }

    // Streaming
    private boolean is_streaming = true;
    /**
     * Starts empty, but the no-arg constructor replaces it through resetToDefault. It is assigned
     * only by setUrl, resetToDefault and the copy constructor.
     */
    private String streamingUrl = "";
    /**
     * Derived rather than set directly. setUrl parses it out of the URL, and it keeps its last
     * value (5540 at first) when a URL carries no parsable port.
     */
    private int streamingPort = 5540;
    public void setStreaming(boolean enable){
        is_streaming = enable;
    }
    public boolean isStreaming(){
        return is_streaming;
    }

    // Secure streaming
    private boolean secure_enabled = false;
    /**
     * cert and key are written only together with secure_enabled, through setSecureStreaming.
     */
    private String cert = "";
    private String key = "";

    // Audio/Video formats
    public static final String TYPE_AUDIO_AAC = "audio/mp4a-latm";
    public static final String TYPE_AUDIO_AMR_N = "audio/3gpp";
    public static final String TYPE_AUDIO_AMR_WB = "audio/amr-wb";
    public static final String TYPE_AUDIO_AC3 = "audio/ac3";
    public static final String TYPE_AUDIO_EAC3 = "audio/eac3";
    public static final String TYPE_AUDIO_FLAC = "audio/flac";
    public static final String TYPE_AUDIO_G711_ALAW = "audio/g711-alaw";
    public static final String TYPE_AUDIO_G711_MLAW = "audio/g711-mlaw";
    public static final String TYPE_AUDIO_MPEG = "audio/mpeg";
    public static final String TYPE_AUDIO_MSGSM = "audio/gsm";
    public static final String TYPE_AUDIO_OPUS = "audio/opus";
    public static final String TYPE_AUDIO_QCELP = "audio/qcelp";
    public static final String TYPE_AUDIO_RAW = "audio/raw";
    public static final String TYPE_AUDIO_VORBIS = "audio/vorbis";

    /**
     * MIME type strings. videoFormat defaults to TYPE_VIDEO_AVC, and trans_video_format defaults
     * to TYPE_VIDEO_RAW.
     */
    public static final String TYPE_VIDEO_AVC = "video/avc";
    public static final String TYPE_VIDEO_H263 = "video/3gpp";
    public static final String TYPE_VIDEO_HEVC = "video/hevc";
    public static final String TYPE_VIDEO_MPEG2 = "video/mpeg2";
    public static final String TYPE_VIDEO_MPEG4 = "video/mp4v-es";
    public static final String TYPE_VIDEO_RAW = "video/raw";
    public static final String TYPE_VIDEO_VP8 = "video/x-vnd.on2.vp8";
    public static final String TYPE_VIDEO_VP9 = "video/x-vnd.on2.vp9";

    public static final String TYPE_TEXT_CEA_608 = "text/cea-608";
    public static final String TYPE_TEXT_VTT = "text/vtt";


    /**
     *  Common
     */

    public String getUrl() {

        // In RTSP-server mode the address is composed on every call from Utils.getIPAddress(true),
        // the port last parsed by setUrl and the fixed path /ch0. With the initial port 5540, for
        // example, the result ends in :5540/ch0.
        if(StreamerType == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()){
            return "rtsp://" + Utils.getIPAddress(true) + ":" + getPort() + "/ch0";
        }
        return streamingUrl;
    }
    public void setUrl(String url) {
        streamingUrl = url;
        String s = streamingUrl;
        int i = s.indexOf("://");
        if (i >= 0) {
            s = s.substring(i+3);
        }
        // With no ':' after the scheme, the port step is skipped and streamingPort keeps its
        // previous value. A null url throws NullPointerException at the first indexOf, after
        // streamingUrl has already been assigned.
        i = s.indexOf(':');
        if (i >= 0) {
            s = s.substring(i+1);
            i = s.indexOf('/');
            // The test is i > 0 rather than >= 0, so a '/' directly after the colon leaves the
            // text uncut, and the parse below then fails.
            if (i > 0) s = s.substring(0, i);
            Log.d(TAG, "=setUrl port="+s);
            // A colon that is not followed by digits, as in host/app:x, leaves non-numeric text
            // here. The exception is only printed, so streamingUrl is updated while streamingPort
            // keeps its old value.
            try {
                streamingPort = Integer.parseInt(s);
            }
            catch (NumberFormatException e){
                e.printStackTrace();
            }
        }
    }
    public int getPort(){
        return streamingPort;
    }
    // All audio formats
    public String[] AudioFormatMC = { TYPE_AUDIO_AAC, TYPE_AUDIO_AC3, TYPE_AUDIO_AMR_N,
            TYPE_AUDIO_AMR_WB, TYPE_AUDIO_EAC3, TYPE_AUDIO_FLAC, TYPE_AUDIO_G711_ALAW,
            TYPE_AUDIO_G711_MLAW, TYPE_AUDIO_MPEG, TYPE_AUDIO_MSGSM/*GSM*/, TYPE_AUDIO_OPUS,
            TYPE_AUDIO_QCELP, TYPE_AUDIO_RAW, TYPE_AUDIO_VORBIS
    };

    // All video formats
    public String[] VideoFormatMC = { TYPE_VIDEO_AVC, TYPE_VIDEO_H263, TYPE_VIDEO_HEVC, TYPE_VIDEO_MPEG2,
            TYPE_VIDEO_MPEG4, TYPE_VIDEO_RAW, TYPE_VIDEO_VP8, TYPE_VIDEO_VP9
    };

    // All text formats
    public String[] TextFormatMC = { TYPE_TEXT_CEA_608, TYPE_TEXT_VTT
    };

    /**
     * The int codes are not in size order. They exist only for forValue and forType, and pixel
     * sizes come solely from getVideoWidth and getVideoHeight.
     */
    public enum CaptureVideoResolution{
        VR_1920x1080(0),
        VR_1280x720(1),
        VR_720x480(2),
        VR_320x240(3),
        VR_3840x2160(4),
        VR_720x576(5),
        VR_640x480(6),
        VR_352x288(7),
        VR_176x144(8),
        VR_640x360(9),
        VR_720x405(10),
        VR_864x486(11),
        VR_960x540(12),
        VR_4096x2160(13);
        private final int value;
        /**
         * Filled in the static block below, because enum constructors run before the enum's static
         * fields are initialized and so could not register themselves in this map.
         */
        private final static Map<Integer,CaptureVideoResolution> typesByValue = new HashMap<Integer,CaptureVideoResolution>();

        CaptureVideoResolution(int value) {
            this.value = value;
        }

        static {
            for (CaptureVideoResolution type : CaptureVideoResolution.values()) {
                typesByValue.put(type.value, type);
            }
        }

        /**
         * Returns null for a code with no constant, such as 14 or -1, so callers must check the
         * result before switching on it.
         */
        public static CaptureVideoResolution forValue(int value) {
            return typesByValue.get(value);
        }

        /**
         * Inverse of forValue. A null type throws NullPointerException.
         */
        static public int forType(CaptureVideoResolution type){
            return  type.value;
        }
    }

    /**
     * Uses the same code-to-constant mapping as CaptureVideoResolution. Here forValue returns null
     * for any code other than 0 or 1.
     */
    public enum CaptureTransType{
        VT_HW_DEC(0),
        VT_RND_WND(1);
        private final int value;
        private final static Map<Integer,CaptureTransType> typesByValue = new HashMap<Integer,CaptureTransType>();

        CaptureTransType(int value) {
            this.value = value;
        }

        static {
            for (CaptureTransType type : CaptureTransType.values()) {
                typesByValue.put(type.value, type);
            }
        }

        public static CaptureTransType forValue(int value) {
            return typesByValue.get(value);
        }

        static public int forType(CaptureTransType type){
            return  type.value;
        }
    }

    /**
     * These are the initial values. resetToDefault later writes most of them again with the same
     * values, but audioFormat, videoKeyFrameInterval and the source-file fields keep whatever
     * these initializers or the setters gave them.
     */
    private boolean is_use_avsync = true;
    private String audioFormat = TYPE_AUDIO_G711_ALAW;
    private int audioSamplingRate = 44100;
    private int audioChannels = 2;
    private int audioBitrate = 128;
    private boolean is_audioMute = false;
    private String videoFormat = TYPE_VIDEO_AVC;
    private CaptureVideoResolution videoResolution = CaptureVideoResolution.VR_1280x720;
    private int videoBitrate = 1000;
    private int videoFramerate = 30;
    /**
     * Only zero versus nonzero matters in this class. Zero keeps the landscape width and height,
     * and any other value, 180 included, swaps them.
     */
    private int videoOrientation = 0;
    private int videoKeyFrameInterval = 1;
    /**
     * When true, isCaptureAudio reports false whatever captureMode holds. The secondary flag
     * videoSecUseSrcFile has the same effect.
     */
    private boolean videoUseSrcFile = false;
    private String videoSrcFilePath = "";

    // Secondary video stream
    private boolean is_use_video_sec = false;
    private int videoSecBitrate = 1000;
    private int videoSecFramerate = 30;
    private int videoSecKeyFrameInterval = 1;
    private boolean videoSecUseSrcFile = false;
    private String videoSecSrcFilePath = "";
    /**
     * The secondary stream has its own bitrate, frame rate, key-frame interval, resolution and
     * source file. It shares videoOrientation with the primary, because getSecVideoWidth and
     * getSecVideoHeight go through the same size methods.
     */
    private CaptureVideoResolution videoSecResolution = CaptureVideoResolution.VR_320x240;

    // Recording
    private boolean is_recording = false;
    private String record_path = "";
    private int record_flags = 0;
    private int record_split_time = 0;
    private int record_split_size = 0;
    private String record_prefix = "";

    /**
     * A second, independent set of recording settings, with is_use_sec_record_control as a
     * separate flag. This class only stores them.
     */
    private boolean is_use_sec_record = false;
    private String record_path_sec = "";
    private int record_flags_sec = 0;
    private int record_split_time_sec = 0;
    private int record_split_size_sec = 0;
    private String record_prefix_sec = "";
    private boolean is_use_sec_record_control = false;
    public void setRecording(boolean enable){
        is_recording = enable;
    }
    public boolean isRecording(){
        return is_recording;
    }


    // Transcoding
    private boolean is_transcoding = false;
    /**
     * The transcoding defaults give a 256x144 output at 2 fps in TYPE_VIDEO_RAW through VT_HW_DEC.
     * trans_fps is a double, so fractional rates such as 0.5 can be held.
     */
    private int trans_width = 256;
    private int trans_height = 144;
    private double trans_fps = 2;
    private String trans_video_format = TYPE_VIDEO_RAW;
    private CaptureTransType trans_type = CaptureTransType.VT_HW_DEC;

    // Multicast
    private boolean multicast_enabled = false;
    /**
     * Written together with multicast_enabled and multicast_ttl, and only by setMulticast. The TTL
     * starts at 1.
     */
    private String multicast_ip = "";
    private int multicast_ttl = 1;


    /**
     * Stays null until setVideoSupportedRes is called. The list is held by reference, so later
     * changes the caller makes to it show through getVideoSupportedRes.
     */
    private List<CaptureVideoResolution> videoSupportedRes = null;

    public void setVideoSupportedRes(List<CaptureVideoResolution> list){videoSupportedRes = list;}
    /**
     * The field initializers run first, then resetToDefault rewrites the fields it covers,
     * streamingUrl among them.
     */
    public MediaCaptureConfig() {
        resetToDefault();
    }

    /**
     * Copies the setting fields one by one from src. The String and enum values it takes are
     * immutable, so sharing them is harmless. The format arrays are not taken from src: each
     * instance gets new arrays from its field initializers.
     */
    public MediaCaptureConfig(MediaCaptureConfig src) {
        captureMode = src.captureMode;
        captureSource = src.captureSource;
        StreamerType = src.StreamerType;
        audioFormat = src.audioFormat;
        audioSamplingRate = src.audioSamplingRate;
        audioChannels = src.audioChannels;
        audioBitrate = src.audioBitrate;
        is_audioMute = src.is_audioMute;
        videoFormat = src.videoFormat;
        videoResolution = src.videoResolution;
        videoBitrate = src.videoBitrate;
        streamingUrl = src.streamingUrl;
        streamingPort = src.streamingPort;
        videoFramerate = src.videoFramerate;
        videoOrientation = src.videoOrientation;
        videoKeyFrameInterval = src.videoKeyFrameInterval;
        is_use_video_sec = src.is_use_video_sec;
        videoSecBitrate = src.videoSecBitrate;
        videoSecFramerate = src.videoSecFramerate;
        videoSecResolution = src.videoSecResolution;
        videoSecKeyFrameInterval = src.videoSecKeyFrameInterval;
        // When src has no list, this field keeps its initial null. When src has one, both configs
        // share the same list object.
        if(src.videoSupportedRes != null)
            videoSupportedRes = src.videoSupportedRes;
        is_use_avsync = src.is_use_avsync;
        is_streaming = src.is_streaming;
        is_recording = src.is_recording;
        record_path = src.record_path;
        record_flags = src.record_flags;
        record_split_time = src.record_split_time;
        record_split_size = src.record_split_size;
        record_prefix = src.record_prefix;
        is_use_sec_record = src.is_use_sec_record;
        record_path_sec = src.record_path_sec;
        record_flags_sec = src.record_flags_sec;
        record_split_time_sec = src.record_split_time_sec;
        record_split_size_sec = src.record_split_size_sec;
        record_prefix_sec = src.record_prefix_sec;
        is_use_sec_record_control = src.is_use_sec_record_control;
        is_transcoding = src.is_transcoding;
        trans_width = src.trans_width;
        trans_height = src.trans_height;
        trans_fps = src.trans_fps;
        trans_video_format = src.trans_video_format;
        trans_type = src.trans_type;
        multicast_enabled = src.multicast_enabled;
        multicast_ip = src.multicast_ip;
        multicast_ttl = src.multicast_ttl;
        secure_enabled = src.secure_enabled;
        cert = src.cert;
        key = src.key;
        videoUseSrcFile = src.videoUseSrcFile;
        videoSrcFilePath = src.videoSrcFilePath;
        videoSecUseSrcFile = src.videoSecUseSrcFile;
        videoSecSrcFilePath = src.videoSecSrcFilePath;
    }

    public boolean isAudioMute(){ return is_audioMute; }
    public void setAudioMute(boolean mute){ is_audioMute = mute; }

    public boolean isUseAVSync(){ return is_use_avsync; }
    public void setUseAVSync(boolean av){ is_use_avsync = av; }

    public String getAudioFormat() {
        return audioFormat;
    }
    public void setAudioFormat(String n) {
        audioFormat = n;
    }

    public int getAudioSamplingRate() {
        return audioSamplingRate;
    }
    public void setAudioSamplingRate(int n) {
        audioSamplingRate = n;
    }

    public int getAudioChannels() {
        return audioChannels;
    }
    public void setAudioChannels(int n) {
        audioChannels = n;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }
    public void setAudioBitrate(int nkbps) {
        audioBitrate = nkbps;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }
    public void setVideoBitrate(int nkbps) {
        videoBitrate = nkbps;
    }

    public int getVideoFramerate() {
        return videoFramerate;
    }
    public void setVideoFramerate(int fps) {
        videoFramerate = fps;
    }

    public int getVideoKeyFrameInterval() { return videoKeyFrameInterval; }
    public void setVideoKeyFrameInterval(int interval) {videoKeyFrameInterval = interval; }

    public int getVideoOrientation() { return videoOrientation; }
    /**
     * Any angle is accepted. Changing it also changes what getSecVideoWidth and getSecVideoHeight
     * return, since both streams read this one field.
     */
    public void setvideoOrientation(int angle) { videoOrientation = angle; }

    public CaptureVideoResolution getVideoResolution() {
        return videoResolution;
    }
    public void setVideoResolution(CaptureVideoResolution vr) {
        videoResolution = vr;
    }

    /**
     * Looks up the landscape width of vr and returns the height instead when videoOrientation is
     * nonzero. For example, VR_1280x720 gives 1280 at orientation 0 and 720 at 90. Every constant
     * has a case, so the default 1 is reached only by a constant added without one, and a null vr
     * throws NullPointerException.
     */
    public int getVideoWidth(CaptureVideoResolution vr) {
        switch (vr) {
            case VR_4096x2160:
                return (videoOrientation == 0 ? 4096 : 2160);
            case VR_3840x2160:
                return (videoOrientation == 0 ? 3840 : 2160);
            case VR_1920x1080:
                return (videoOrientation == 0 ? 1920: 1080);
            case VR_1280x720:
                return (videoOrientation == 0 ? 1280: 720);
            case VR_720x480:
                return (videoOrientation == 0 ? 720: 480);
            case VR_320x240:
                return (videoOrientation == 0 ? 320: 240);
            case VR_176x144:
                return (videoOrientation == 0 ? 176: 144);
            case VR_352x288:
                return (videoOrientation == 0 ? 352: 288);
            case VR_640x480:
                return (videoOrientation == 0 ? 640: 480);
            case VR_720x576:
                return (videoOrientation == 0 ? 720: 576);
            case VR_640x360:
                return (videoOrientation == 0 ? 640: 360);
            case VR_720x405:
                return (videoOrientation == 0 ? 720: 405);
            case VR_864x486:
                return (videoOrientation == 0 ? 864: 486);
            case VR_960x540:
                return (videoOrientation == 0 ? 960: 540);
            default:
                return 1;
        }
    }
    /**
     * Gives the width of the primary stream's videoResolution under the current orientation.
     */
    public int getVideoWidth() {
        return getVideoWidth(videoResolution);
    }

    /**
     * Mirrors getVideoWidth, so the two results always form a swapped pair. For example,
     * VR_1920x1080 at a nonzero orientation gives width 1080 and height 1920.
     */
    public int getVideoHeight(CaptureVideoResolution vr) {
        switch (vr) {
            case VR_4096x2160:
                return (videoOrientation == 0 ? 2160: 4096);
            case VR_3840x2160:
                return (videoOrientation == 0 ? 2160: 3840);
            case VR_1920x1080:
                return (videoOrientation == 0 ? 1080: 1920);
            case VR_1280x720:
                return (videoOrientation == 0 ? 720: 1280);
            case VR_720x480:
                return (videoOrientation == 0 ? 480: 720);
            case VR_320x240:
                return (videoOrientation == 0 ? 240: 320);
            case VR_176x144:
                return (videoOrientation == 0 ? 144: 176);
            case VR_352x288:
                return (videoOrientation == 0 ? 288: 352);
            case VR_640x480:
                return (videoOrientation == 0 ? 480: 640);
            case VR_720x576:
                return (videoOrientation == 0 ? 576: 720);
            case VR_640x360:
                return (videoOrientation == 0 ? 360: 640);
            case VR_720x405:
                return (videoOrientation == 0 ? 405: 720);
            case VR_864x486:
                return (videoOrientation == 0 ? 486: 864);
            case VR_960x540:
                return (videoOrientation == 0 ? 540: 960);
            default:
                return 1;
        }
    }
    public int getVideoHeight() {
        return getVideoHeight(videoResolution);
    }

    public boolean getVideoUseSrcFile() {
        return videoUseSrcFile;
    }
    /**
     * Setting this or setSecVideoUseSrcFile to true turns isCaptureAudio off.
     */
    public void setVideoUseSrcFile(boolean use) {
        videoUseSrcFile = use;
    }

    public String getVideoSrcFilePath() {
        return videoSrcFilePath;
    }
    public void setVideoSrcFilePath(String path) {
        videoSrcFilePath = path;
    }

    public boolean isUseSec() {
        return is_use_video_sec;
    }
    public void setUseSec(boolean sec) {
        is_use_video_sec = sec;
    }

    public int getSecVideoBitrate() {
        return videoSecBitrate;
    }
    public void setSecVideoBitrate(int nkbps) {
        videoSecBitrate = nkbps;
    }

    public int getSecVideoFramerate() {
        return videoSecFramerate;
    }
    public void setSecVideoFramerate(int fps) {
        videoSecFramerate = fps;
    }

    public int getSecVideoKeyFrameInterval() { return videoSecKeyFrameInterval; }
    public void setSecVideoKeyFrameInterval(int interval) {videoSecKeyFrameInterval = interval; }

    public CaptureVideoResolution getSecVideoResolution() {
        return videoSecResolution;
    }
    public void setSecVideoResolution(CaptureVideoResolution vr) {
        videoSecResolution = vr;
    }

    public int getSecVideoWidth() { return getVideoWidth(videoSecResolution); }

    public int getSecVideoHeight() {
        return getVideoHeight(videoSecResolution);
    }

    /**
     * Returns the shared list, or null if none was ever set.
     */
    public List<CaptureVideoResolution> getVideoSupportedRes()  {return videoSupportedRes;}

    public boolean getSecVideoUseSrcFile() {
        return videoSecUseSrcFile;
    }
    public void setSecVideoUseSrcFile(boolean use) {
        videoSecUseSrcFile = use;
    }

    public String getSecVideoSrcFilePath() {
        return videoSecSrcFilePath;
    }
    public void setSecVideoSrcFilePath(String path) {
        videoSecSrcFilePath = path;
    }


    public String getRecordPath() {
        return record_path;
    }
    public void setRecordPath(String s) {
        record_path = s;
    }

    public int getRecordFlags() {
        return record_flags;
    }
    public void setRecordFlags(int i) {
        record_flags = i;
    }

    public int getRecordSplitTime() {
        return record_split_time;
    }
    public void setRecordSplitTime(int i) {
        record_split_time = i;
    }

    public int getRecordSplitSize() {
        return record_split_size;
    }
    public void setRecordSplitSize(int i) {
        record_split_size = i;
    }

    public String getRecordPrefix() {
        return record_prefix;
    }
    public void setRecordPrefix(String s) {
        record_prefix = s;
    }

    public boolean isUseSecRecord() {
        return is_use_sec_record;
    }
    public void setUseSecRecord(boolean sec) {
        is_use_sec_record = sec;
    }

    public boolean isUseSecControl() {
        return is_use_sec_record_control;
    }
    public void setUseSecControl(boolean control) {
        is_use_sec_record_control = control;
    }

    public String getRecordPrefixSec() {
        return record_prefix_sec;
    }
    public void setRecordPrefixSec(String s) {
        record_prefix_sec = s;
    }

    public String getRecordPathSec() {
        return record_path_sec;
    }
    public void setRecordPathSec(String s) {
        record_path_sec = s;
    }

    public int getRecordFlagsSec() {
        return record_flags_sec;
    }
    public void setRecordFlagsSec(int i) {
        record_flags_sec = i;
    }

    public int getRecordSplitTimeSec() {
        return record_split_time_sec;
    }
    public void setRecordSplitTimeSec(int i) {
        record_split_time_sec = i;
    }

    public int getRecordSplitSizeSec() {
        return record_split_size_sec;
    }
    public void setRecordSplitSizeSec(int i) {
        record_split_size_sec = i;
    }

    public void setTranscoding(boolean enable){
        is_transcoding = enable;
    }
    public boolean isTranscoding(){
        return is_transcoding;
    }
    public void setTransWidth(int width){
        trans_width = width;
    }
    public int getTransWidth(){
        return trans_width;
    }
    public void setTransHeight(int height){
        trans_height = height;
    }
    public int getTransHeight() {
        return trans_height;
    }

    public void setTransFps(double fps){
        trans_fps = fps;
    }
    public double getTransFps(){
        return trans_fps;
    }

    public void setTransFormat(String format){
        trans_video_format = format;
    }
    public String getTransFormat(){
        return trans_video_format;
    }

    public void setTransType(CaptureTransType type){
        trans_type = type;
    }
    public CaptureTransType getTransType(){
        return trans_type;
    }

    /**
     * Sets all three multicast fields at once, so changing the address also needs the enabled flag
     * and TTL passed again.
     */
    public void setMulticast(boolean enabled, String ip, int ttl){
        multicast_enabled = enabled;
        multicast_ip = ip;
        multicast_ttl = ttl;
    }
    /**
     * Uses this. because the parameters shadow the cert and key fields. The values are stored as
     * given and returned by getSSLCert and getSSLKey.
     */
    public void setSecureStreaming(boolean enabled, String cert, String key){
        secure_enabled = enabled;
        this.cert = cert;
        this.key = key;
    }
    public String getMulticastIP(){
        return multicast_ip;
    }

    public boolean getMulticastEnabled(){
        return multicast_enabled;
    }
    public int getMulticastTTL(){
        return multicast_ttl;
    }
    public boolean getSecureStreamingEnabled() { return secure_enabled; }
    public String getSSLCert() { return cert; }
    public String getSSLKey()  { return key; }

    /**
     * Restores the defaults of the encoder, secondary-stream, streaming, recording and transcoding
     * fields. It leaves as they are captureMode, captureSource, StreamerType, audioFormat, both
     * key-frame intervals, the source-file settings, videoSupportedRes and the multicast and
     * secure-streaming settings.
     */
    public void resetToDefault(){
        audioSamplingRate = 44100;
        audioChannels = 2;
        audioBitrate = 128;
        videoFormat = TYPE_VIDEO_AVC;
        videoResolution = CaptureVideoResolution.VR_1280x720;
        videoBitrate = 1000;
        videoFramerate = 30;
        videoOrientation = 0;
        // Assigned directly rather than through setUrl, so streamingPort is not re-parsed from
        // this URL and keeps its current value.
        streamingUrl = "rtmp://203.0.113.10:1937/publish_demo/ab";
        is_use_avsync = true;
        is_audioMute = false;

        is_use_video_sec = false;
        videoSecBitrate = 1000;
        videoSecFramerate = 30;
        videoSecResolution = CaptureVideoResolution.VR_320x240;

        is_streaming = true;
        is_recording = false;
        record_path = "";
        record_flags = 0;
        record_split_time = 0;
        record_split_size = 0;
        record_prefix = "";
        is_use_sec_record = false;
        record_prefix_sec = "";
        record_path_sec = "";
        record_flags_sec = 0;
        record_split_time_sec = 0;
        record_split_size_sec = 0;
        is_use_sec_record_control = false;

        is_transcoding = false;
        trans_width = 256;
        trans_height = 144;
        trans_fps = 2;
        trans_video_format = TYPE_VIDEO_RAW;
        trans_type = CaptureTransType.VT_HW_DEC;

    }

    /**
     * Logs only the sampling rate and channel count, under TAG.
     */
    public void print(){
        Log.d(TAG, "CaptureConfig: ");
        Log.d(TAG, "\taudioSamplingRate: " + audioSamplingRate);
        Log.d(TAG, "\taudioChannels: " + audioChannels);

    }

}
