/*
 * Holds the settings for one capture session as plain fields behind getters and setters. These
 * cover the capture mode and source, and audio and video encoder parameters for a main and a
 * secondary video channel. They also cover RTMP and RTSP URLs and ports, recording, transcoding,
 * multicast and secure-streaming values. Streaming endpoints live in two-element arrays indexed by
 * slot: slot 1 is the RTSP server type and slot 0 is every other value. setUrl and setUrlSec parse
 * a port out of the URL text, and getUrl and getUrlSec rebuild a non-empty RTSP URL from the
 * device IP and that port. The no-arg constructor ends in resetToDefault, while the copy
 * constructor clones the per-slot arrays. print logs the resulting state.
 */
package veg.mediacapture.sdk;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veg.mediacapture.sdk.api.Utils;

/**
 * Setters store whatever they are given with no range or null checks, so valid ranges are decided
 * by whatever code reads this config.
 */
public class MediaCaptureConfig {
    private static final String TAG = "MediaCaptureConfig";
    private static final boolean VERBOSE = false;

    public final static int LOG_LEVEL = 2;
    /**
     * One static logger shared by all instances; in this class only print writes through it.
     */
    static MLog Log = new MLog(TAG, LOG_LEVEL);

    /* Capture Modes */
    public enum CaptureModes {
        /**
         * -1 has every bit set in two's complement, so PP_MODE_ALL passes both the video test (bit
         * 1) and the audio test (bit 2).
         */
        PP_MODE_ALL (-1),
        PP_MODE_VIDEO (0x00000001),
        PP_MODE_AUDIO (0x00000002);
        
        private final int value;
        CaptureModes(int value) { this.value = value; }
        public int val() { return value; }
    }
    /**
     * Kept as a raw int rather than the enum, so combinations such as 3 (VIDEO | AUDIO) can be
     * stored; CaptureModes has no reverse lookup for such values.
     */
    private int captureMode = CaptureModes.PP_MODE_ALL.val();
    public int getCaptureMode() { return captureMode; }
    public void setCaptureMode(int val) { captureMode = val; }

    /* Capture Sources */
    public enum CaptureSources {
        PP_MODE_CAMERA (-1),
        PP_MODE_VIRTUAL_DISPLAY (1),
        PP_MODE_SURFACE (2),
        PP_MODE_OFFSCREEN_SURFACE (4);

        private final int value;
        /**
         * Filled by the static block below, which runs after all constants are constructed, so
         * values() already returns the complete set.
         */
        private static final Map<Integer, CaptureSources> typesByValue = new HashMap<Integer, CaptureSources>();
        static {
            for (CaptureSources type : CaptureSources.values()) {
                typesByValue.put(type.value, type);
            }
        }
        CaptureSources(int value) { this.value = value; }
        /**
         * Returns null for any int that is not exactly one of the four values; for example, 3 or 0
         * give null.
         */
        public static CaptureSources forValue(int value) { return typesByValue.get(value); }
        public int val() { return value; }
    }
    /**
     * Stored as an int; print turns it back into a constant name through forValue.
     */
    private int captureSource = CaptureSources.PP_MODE_CAMERA.val();
    public int getCaptureSource() { return captureSource; }
    public void setCaptureSource(int val) { captureSource = val; }

    /* Streamer Types */
    public static final int MAX_STREAMER_TYPES = 2;
    /**
     * The values are single bits 1 and 2, but slot selection elsewhere compares for equality with
     * the RTSP value, so a combined value such as 3 lands in slot 0 with RTMP.
     */
    public enum StreamerTypes {
        STREAM_TYPE_RTMP_PUBLISH (1 << 0),
        STREAM_TYPE_RTSP_SERVER (1 << 1);

        private final int value;
        private static final Map<Integer, StreamerTypes> typesByValue = new HashMap<Integer, StreamerTypes>();
        static {
            for (StreamerTypes type : StreamerTypes.values()) {
                typesByValue.put(type.value, type);
            }
        }
        StreamerTypes(int value) { this.value = value; }
        /**
         * Returns null for values other than 1 and 2, which print then logs as "null".
         */
        public static StreamerTypes forValue(int value) { return typesByValue.get(value); }
        public int val() {return value; }
    }
    /**
     * The type that the no-argument getUrl and getUrlSec, and the deprecated setUrl, getPort,
     * setUrlSec and getPortSec overloads, pass on.
     */
    private int streamerType = StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
    public int getStreamType() { return streamerType; }
    public void setStreamType(int val) { streamerType = val; }

    public boolean isCaptureVideo() {
        // With the default captureMode of -1, -1 & 1 is 1, so this is true; with captureMode 2, 2
        // & 1 is 0, so it is false.
        return (captureMode & CaptureModes.PP_MODE_VIDEO.val()) != 0;
    }
    public boolean isCaptureAudio() {
        // Audio also needs both source-file flags off: with the default mode -1 and
        // setVideoUseSrcFile(true), this returns false even though the audio bit is set.
        return ((captureMode & CaptureModes.PP_MODE_AUDIO.val()) != 0) && !getVideoUseSrcFile() && !getSecVideoUseSrcFile();
    }

    private boolean is_streaming = true;
    /**
     * Index 0 holds the RTMP publish slot and index 1 the RTSP server slot, the same mapping that
     * getUrl and setUrl compute. Java starts these arrays as null strings, zero ports and false
     * flags; resetToDefault then puts "" into both URL slots.
     */
    private String[] streamingUrl = new String[MAX_STREAMER_TYPES];
    private int[] streamingPort = new int[MAX_STREAMER_TYPES];
    private boolean[] streamingMainOn = new boolean[MAX_STREAMER_TYPES];
    /**
     * Secondary-channel counterparts of the three arrays above, indexed by the same slot mapping.
     */
    private String[] streamingUrlSec = new String[MAX_STREAMER_TYPES];
    private int[] streamingPortSec = new int[MAX_STREAMER_TYPES];
    private boolean[] streamingSecOn = new boolean[MAX_STREAMER_TYPES];
    public void setStreaming(boolean enable) {
        is_streaming = enable;
    }
    public boolean isStreaming() {
        return is_streaming;
    }

    /**
     * These three values are written together only by setSecureStreaming and are read back
     * unchanged by the getters near the end of the class.
     */
    private boolean secure_enabled = false;
    private String cert = "";
    private String key = "";

    private String licenseFileName = "license";

    /**
     * Per-channel switches for the main channel; resetToDefault sets both back to true.
     */
    private boolean is_use_main_streaming = true;
    private boolean is_use_main_recording = true;

    /**
     * The same MIME strings as the MediaFormat constants they alias. The AudioFormatMC,
     * VideoFormatMC and TextFormatMC lists below collect them.
     */
    public static final String TYPE_AUDIO_AAC = MediaFormat.MIMETYPE_AUDIO_AAC;
    public static final String TYPE_AUDIO_AC3 = MediaFormat.MIMETYPE_AUDIO_AC3;
    public static final String TYPE_AUDIO_AMR_N = MediaFormat.MIMETYPE_AUDIO_AMR_NB;
    public static final String TYPE_AUDIO_AMR_WB = MediaFormat.MIMETYPE_AUDIO_AMR_WB;
    public static final String TYPE_AUDIO_EAC3 = MediaFormat.MIMETYPE_AUDIO_EAC3;
    public static final String TYPE_AUDIO_FLAC = MediaFormat.MIMETYPE_AUDIO_FLAC;
    public static final String TYPE_AUDIO_G711_ALAW = MediaFormat.MIMETYPE_AUDIO_G711_ALAW;
    public static final String TYPE_AUDIO_G711_MLAW = MediaFormat.MIMETYPE_AUDIO_G711_MLAW;
    public static final String TYPE_AUDIO_MPEG = MediaFormat.MIMETYPE_AUDIO_MPEG;
    public static final String TYPE_AUDIO_MSGSM = MediaFormat.MIMETYPE_AUDIO_MSGSM;
    public static final String TYPE_AUDIO_OPUS = MediaFormat.MIMETYPE_AUDIO_OPUS;
    public static final String TYPE_AUDIO_QCELP = MediaFormat.MIMETYPE_AUDIO_QCELP;
    public static final String TYPE_AUDIO_RAW = MediaFormat.MIMETYPE_AUDIO_RAW;
    public static final String TYPE_AUDIO_VORBIS = MediaFormat.MIMETYPE_AUDIO_VORBIS;

    public static final String TYPE_TEXT_CEA_608 = MediaFormat.MIMETYPE_TEXT_CEA_608;
    public static final String TYPE_TEXT_VTT = MediaFormat.MIMETYPE_TEXT_VTT;

    public static final String TYPE_VIDEO_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    public static final String TYPE_VIDEO_H263 = MediaFormat.MIMETYPE_VIDEO_H263;
    public static final String TYPE_VIDEO_HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC;
    public static final String TYPE_VIDEO_MPEG2 = MediaFormat.MIMETYPE_VIDEO_MPEG2;
    public static final String TYPE_VIDEO_MPEG4 = MediaFormat.MIMETYPE_VIDEO_MPEG4;
    public static final String TYPE_VIDEO_RAW = MediaFormat.MIMETYPE_VIDEO_RAW;
    public static final String TYPE_VIDEO_VP8 = MediaFormat.MIMETYPE_VIDEO_VP8;
    public static final String TYPE_VIDEO_VP9 = MediaFormat.MIMETYPE_VIDEO_VP9;

    /**
     * For the RTSP server type, a non-empty stored URL is replaced by one rebuilt from the device
     * address. Any other type returns the stored slot 0 text unchanged.
     */
    public String getUrl(int streamer_type) {
        // Only an exact match with the RTSP value selects slot 1; RTMP, 0, 3 or any unknown value
        // all read slot 0.
        int slot = (streamer_type == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) ? 1 : 0;
        if (slot == 1) {
            // An empty RTSP URL, the state after resetToDefault, is returned as the empty string
            // with no rebuilding.
            if (streamingUrl[slot].length() < 1) {
                return streamingUrl[slot];
            } else {
                streamingUrl[slot] = "rtsp://" + Utils.getIPAddress(true) + ":" + getPort(streamer_type) + "/ch0";
                return streamingUrl[slot];
            }
        }
        return streamingUrl[slot];
    }
    /**
     * Reads the slot chosen by the current streamerType.
     */
    public String getUrl() { return getUrl(streamerType); }

    /**
     * Stores the URL text first, then extracts a port from it. The URL must not be null, since
     * indexOf is called on it right after it is stored.
     */
    public void setUrl(int streamer_type, String url) {
        int slot = (streamer_type == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) ? 1 : 0;
        streamingUrl[slot] = url;
        String s = streamingUrl[slot];
        // Drops everything up to and including "://" so that the scheme's own colon is not taken
        // for the port separator.
        int i = s.indexOf("://");
        if (i >= 0) {
            s = s.substring(i+3);
        }
        i = s.indexOf(':');
        if (i >= 0) {
            s = s.substring(i+1);
            i = s.indexOf('/');
            // Cuts the path at the first slash, so "1935/live/key" becomes "1935". A slash at
            // index 0 is not cut, and parsing then fails.
            if (i > 0) {
                s = s.substring(0, i);
            }
            try {
                // On a NumberFormatException, for example "host:abc", the trace is printed and the
                // slot keeps its previous port, while the new URL text stays stored.
                streamingPort[slot] = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            // A URL with no colon after the scheme, including the empty string, sets port 5540.
            // That is why both main ports read 5540 after resetToDefault.
            streamingPort[slot] = 5540;
        }
    }
    public int getPort(int streamer_type) {
        // Same slot mapping as getUrl: RTSP server reads slot 1, and every other value reads slot
        // 0.
        int slot = (streamer_type == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) ? 1 : 0;
        return streamingPort[slot];
    }
    @Deprecated
    public void setUrl(String url) { setUrl(streamerType, url); }
    @Deprecated
    public int getPort() { return getPort(streamerType); }
    /**
     * Works like getUrl but uses the secondary URL array and the path /ch1.
     */
    public String getUrlSec(int streamer_type) {
        int slot = (streamer_type == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) ? 1 : 0;
        if (slot == 1) {
            if (streamingUrlSec[slot].length() < 1) {
                return streamingUrlSec[slot];
            } else {
                // The port comes from getPort, the main-channel port, not from getPortSec. The
                // rebuilt main and secondary RTSP URLs therefore differ only in /ch0 versus /ch1.
                streamingUrlSec[slot] = "rtsp://" + Utils.getIPAddress(true) + ":" + getPort(streamer_type) + "/ch1";
                return streamingUrlSec[slot];
            }
        }
        return streamingUrlSec[slot];
    }
    public String getUrlSec() { return getUrlSec(streamerType); }

    /**
     * Parses the port just as setUrl does, but into streamingPortSec.
     */
    public void setUrlSec(int streamer_type, String url) {
        int slot = (streamer_type == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) ? 1 : 0;
        streamingUrlSec[slot] = url;
        String s = streamingUrlSec[slot];
        int i = s.indexOf("://");
        if (i >= 0) {
            s = s.substring(i+3);
        }
        i = s.indexOf(':');
        // There is no else branch here, so a URL without a colon leaves the secondary port as it
        // was. On a new instance that is 0, which resetToDefault does not change.
        if (i >= 0) {
            s = s.substring(i+1);
            i = s.indexOf('/');
            if (i > 0) {
                s = s.substring(0, i);
            }
            try {
                streamingPortSec[slot] = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
    public int getPortSec(int streamer_type) {
        // Returns the port last parsed by setUrlSec for that slot. It is 0 if none was ever parsed
        // on this instance.
        int slot = (streamer_type == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) ? 1 : 0;
        return streamingPortSec[slot];
    }
    @Deprecated
    public void setUrlSec(String url) { setUrlSec(streamerType, url); }
    @Deprecated
    public int getPortSec() { return getPortSec(streamerType); }
    /**
     * Records whether a given channel is currently streaming on a given slot; is_sec selects the
     * secondary flag array instead of the main one. These flags are separate from is_streaming:
     * setStreaming leaves them alone, and resetToDefault clears all four.
     */
    public void _setStreamingOn(int streamer_type, boolean is_sec, boolean set_on) {
        int slot = (streamer_type == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) ? 1 : 0;
        if (is_sec) {
            streamingSecOn[slot] = set_on;
        } else {
            streamingMainOn[slot] = set_on;
        }
    }
    /**
     * Reads the flag stored by _setStreamingOn, using the same slot and channel selection.
     */
    public boolean _getStreamingOn(int streamer_type, boolean is_sec) {
        int slot = (streamer_type == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) ? 1 : 0;
        return is_sec ? streamingSecOn[slot] : streamingMainOn[slot];
    }

    /**
     * Public arrays created per instance by the field initializers. The copy constructor does not
     * copy them, so a copy starts with fresh default lists.
     */
    public String[] AudioFormatMC = {TYPE_AUDIO_AAC, TYPE_AUDIO_AC3, TYPE_AUDIO_AMR_N, TYPE_AUDIO_AMR_WB, TYPE_AUDIO_EAC3,
            TYPE_AUDIO_FLAC, TYPE_AUDIO_G711_ALAW, TYPE_AUDIO_G711_MLAW, TYPE_AUDIO_MPEG, TYPE_AUDIO_MSGSM, TYPE_AUDIO_OPUS,
            TYPE_AUDIO_QCELP, TYPE_AUDIO_RAW, TYPE_AUDIO_VORBIS
    };
    public String[] VideoFormatMC = {TYPE_VIDEO_AVC, TYPE_VIDEO_H263, TYPE_VIDEO_HEVC, TYPE_VIDEO_MPEG2, TYPE_VIDEO_MPEG4,
            TYPE_VIDEO_RAW, TYPE_VIDEO_VP8, TYPE_VIDEO_VP9
    };
    public String[] TextFormatMC = {TYPE_TEXT_CEA_608, TYPE_TEXT_VTT
    };

    /**
     * Aliases of the MediaCodecInfo.CodecProfileLevel AVC profile constants. Both channels default
     * to Baseline.
     */
    public final static int AVCProfileBaseline = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
    public final static int AVCProfileMain = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
    public final static int AVCProfileHigh = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;

    /**
     * -1 is not one of the three MediaCodecInfo encoder modes below. It is the default mode for
     * both channels.
     */
    public final static int BITRATE_MODE_ADAPTIVE = -1;
    public final static int BITRATE_MODE_VBR = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
    public final static int BITRATE_MODE_CBR = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
    public final static int BITRATE_MODE_CQ = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ;

    /**
     * getVideoWidth and getVideoHeight treat only the exact value 0 as landscape. Any other stored
     * angle, 90 or otherwise, swaps width and height.
     */
    public static final int MC_ORIENTATION_LANDSCAPE = 0;
    public static final int MC_ORIENTATION_PORTRAIT = 90;

    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private int cameraFacing = CAMERA_FACING_BACK;
    public int getCameraFacing() { return cameraFacing; }
    public void setCameraFacing(int i) { cameraFacing = i; }

    /**
     * Single-bit flags that can be combined with |: FLIP_X | CUSTOM_FRAGMENT_SHADER is 5.
     */
    public static final int CAMERA_FILTER_NONE = 0;
    public static final int CAMERA_FILTER_FLIP_X = 0x0001;
    public static final int CAMERA_FILTER_CUSTOM_VERTEX_SHADER = 0x0002;
    public static final int CAMERA_FILTER_CUSTOM_FRAGMENT_SHADER = 0x0004;

    private int cameraFilter = CAMERA_FILTER_NONE;
    public int getCameraFilter() { return cameraFilter; }
    public void setCameraFilter(int i) { cameraFilter = i; }

    /**
     * The custom vertex and fragment shader sources are held as plain strings, both empty by
     * default, and resetToDefault clears them.
     */
    private String cameraCustomVertexShader = "";
    public String getCameraCustomVertexShader() { return cameraCustomVertexShader; }
    public void setCameraCustomVertexShader(String s) { cameraCustomVertexShader = s; }

    private String cameraCustomFragmentShader = "";
    public String getCameraCustomFragmentShader() { return cameraCustomFragmentShader; }
    public void setCameraCustomFragmentShader(String s) { cameraCustomFragmentShader = s; }

    private boolean is_use_avsync = true;
    /**
     * Audio defaults are G.711 A-law, 44100 Hz and two channels at 128 kbps. resetToDefault
     * restores all of these except the format.
     */
    private String audioFormat = TYPE_AUDIO_G711_ALAW;
    private int audioSamplingRate = 44100;
    private int audioChannels = 2;
    private int audioBitrate = 128; //kbps
    private boolean is_audioMute = false;
    /**
     * Holds a MediaRecorder.AudioSource constant; the default is the microphone.
     */
    private int audioSource = MediaRecorder.AudioSource.MIC;

    private String videoFormat = TYPE_VIDEO_AVC;
    /**
     * The main channel defaults to 1280x720 at 1000 kbps and 30 fps. Its pixel size comes from
     * getVideoWidth and getVideoHeight combined with videoOrientation.
     */
    private CaptureVideoResolution videoResolution = CaptureVideoResolution.VR_1280x720;
    private int videoBitrate = 1000; //kbps
    private int videoFramerate = 30;
    private int videoOrientation = MC_ORIENTATION_LANDSCAPE;
    private int videoKeyFrameInterval = 1;
    /**
     * When this flag or its secondary twin is set, isCaptureAudio reports false.
     */
    private boolean videoUseSrcFile = false;
    private String videoSrcFilePath = "";
    private int videoAVCProfile = AVCProfileBaseline;
    private int videoBitrateMode = BITRATE_MODE_ADAPTIVE;
    private int videoMaxLatency = 0;

    /**
     * Secondary-channel settings; its resolution defaults to 320x240 but shares the main channel's
     * orientation.
     */
    private boolean is_use_video_sec = false;
    private boolean is_use_sec_control_separated = false;
    private boolean is_use_sec_streaming = false;
    private int videoSecBitrate = 1000; //kbps
    private int videoSecFramerate = 30;
    private int videoSecKeyFrameInterval = 1;
    private boolean videoSecUseSrcFile = false;
    private String videoSecSrcFilePath = "";
    private CaptureVideoResolution videoSecResolution = CaptureVideoResolution.VR_320x240;
    private int videoSecAVCProfile = AVCProfileBaseline;
    private int videoSecBitrateMode = BITRATE_MODE_ADAPTIVE;
    private int videoSecMaxLatency = 0;
    /**
     * Null until setVideoSupportedRes is called, and resetToDefault does not clear it.
     */
    private List<CaptureVideoResolution> videoSupportedRes = null;

    /**
     * Keeps the caller's list reference without copying it, so later changes to that list show
     * through getVideoSupportedRes.
     */
    public void setVideoSupportedRes(List<CaptureVideoResolution> videoSupportedRes) {
        this.videoSupportedRes = videoSupportedRes;
    }

    /**
     * Main-channel recording settings. Their units and flag meanings are not interpreted by this
     * class; resetToDefault zeroes the numbers and empties the strings.
     */
    private boolean is_recording = false;
    private String record_path = "";
    private int record_flags = 0;
    private int record_split_time = 0;
    private int record_split_size = 0;
    private String record_prefix = "";
    private int record_timeshift = 0;

    /**
     * Secondary-channel recording settings, reset in the same way as the main ones.
     */
    private boolean is_use_sec_record = false;
    private String record_path_sec = "";
    private int record_flags_sec = 0;
    private int record_split_time_sec = 0;
    private int record_split_size_sec = 0;
    private String record_prefix_sec = "";
    private int record_timeshift_sec = 0;


    public void setRecording(boolean enable) { is_recording = enable; }
    public boolean isRecording() { return is_recording; }

    /**
     * The numbers are stable ids, not an order by size; VR_3840x2160 is 4, after VR_320x240. Pixel
     * dimensions come from getVideoWidth and getVideoHeight, not from these ids.
     */
    public enum CaptureVideoResolution {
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
        VR_4096x2160(13), //4k
        VR_1920x1200(14), //desktop
        ;
        private final int value;
        /**
         * Built in the static block once all constants exist; forValue returns null for an id with
         * no entry, such as 15.
         */
        private static final Map<Integer, CaptureVideoResolution> typesByValue = new HashMap<>();
        static {
            for (CaptureVideoResolution type : CaptureVideoResolution.values()) {
                typesByValue.put(type.value, type);
            }
        }

        CaptureVideoResolution(int val) {
            this.value = val;
        }


        public static CaptureVideoResolution forValue(int value) {
            return typesByValue.get(value);
        }

        /**
         * Reads the id of the given constant; a null argument throws a NullPointerException.
         */
        public static int forType(CaptureVideoResolution type) {
            return type.value;
        }
    };

    /**
     * Uses the same id-to-constant lookup pattern as CaptureVideoResolution. VT_HW_DEC, id 0, is
     * the default.
     */
    public enum CaptureTransType {
        VT_HW_DEC(0),
        VT_RND_WND(1),
        ;

        private final int value;
        private static final Map<Integer, CaptureTransType> typesByValue = new HashMap<>();
        static {
            for (CaptureTransType type : CaptureTransType.values()) {
                typesByValue.put(type.value, type);
            }
        }

        CaptureTransType(int val) {
            this.value = val;
        }


        /**
         * Returns null for any id other than 0 and 1.
         */
        public static CaptureTransType forValue(int value) {
            return typesByValue.get(value);
        }

        public static int forType(CaptureTransType type) {
            return type.value;
        }
    };

    /**
     * Transcoding defaults are off, 256x144 at 2 fps, raw video format and VT_HW_DEC.
     * resetToDefault restores them all.
     */
    private boolean is_transcoding = false;
    private int trans_width = 256;
    private int trans_height = 144;
    private double trans_fps = 2.;
    private String trans_video_format = TYPE_VIDEO_RAW;
    private CaptureTransType trans_type = CaptureTransType.VT_HW_DEC;

    /**
     * The address, TTL and enabled flag are written together only by setMulticast; resetToDefault
     * does not touch them.
     */
    private boolean multicast_enabled = false;
    private String multicast_ip = "";
    private int multicast_ttl = 1;

    private int previewScaleType = 1;

    /**
     * Field initializers run first, then resetToDefault fills both URL slots with "", which sets
     * both main ports to 5540.
     */
    public MediaCaptureConfig() {
        resetToDefault();
    }

    /** Copy ctor */
    public MediaCaptureConfig(MediaCaptureConfig src) {
        if (src == null) {
            resetToDefault();
            return;
        }
        audioSamplingRate = src.audioSamplingRate;
        audioChannels = src.audioChannels;
        audioBitrate = src.audioBitrate;
        is_audioMute = src.is_audioMute;
        audioFormat = src.audioFormat;
        audioSource = src.audioSource;

        videoOrientation = src.videoOrientation;

        previewScaleType = src.previewScaleType;

        licenseFileName = src.licenseFileName;
        captureSource = src.captureSource;
        streamerType = src.streamerType;
        captureMode = src.captureMode;
        cameraFacing = src.cameraFacing;
        cameraFilter = src.cameraFilter;
        cameraCustomVertexShader = src.cameraCustomVertexShader;
        cameraCustomFragmentShader = src.cameraCustomFragmentShader;

        is_use_avsync = src.is_use_avsync;
        is_streaming = src.is_streaming;
        // The arrays are cloned so that setUrl or _setStreamingOn on one config does not change
        // the other. A shallow clone is enough because the String elements are immutable.
        streamingUrl = src.streamingUrl.clone();
        streamingPort = src.streamingPort.clone();
        is_use_main_streaming = src.is_use_main_streaming;
        is_use_main_recording = src.is_use_main_recording;
        videoFormat = src.videoFormat;
        videoResolution = src.videoResolution;
        videoBitrate = src.videoBitrate;
        videoFramerate = src.videoFramerate;
        videoKeyFrameInterval = src.videoKeyFrameInterval;
        videoAVCProfile = src.videoAVCProfile;
        videoBitrateMode = src.videoBitrateMode;
        videoMaxLatency = src.videoMaxLatency;

        is_use_video_sec = src.is_use_video_sec;
        is_use_sec_control_separated = src.is_use_sec_control_separated;
        is_use_sec_streaming = src.is_use_sec_streaming;
        videoSecBitrate = src.videoSecBitrate;
        streamingUrlSec = src.streamingUrlSec.clone();
        streamingPortSec = src.streamingPortSec.clone();
        videoSecFramerate = src.videoSecFramerate;
        videoSecResolution = src.videoSecResolution;
        videoSecKeyFrameInterval = src.videoSecKeyFrameInterval;
        // The list reference is shared with src, not copied. If src has none, this copy keeps its
        // own initial null.
        if (src.videoSupportedRes != null) videoSupportedRes = src.videoSupportedRes;
        videoSecAVCProfile = src.videoSecAVCProfile;
        videoSecBitrateMode = src.videoSecBitrateMode;
        videoSecMaxLatency = src.videoSecMaxLatency;

        is_recording = src.is_recording;

        record_path = src.record_path;
        record_flags = src.record_flags;
        record_split_time = src.record_split_time;
        record_split_size = src.record_split_size;
        record_prefix = src.record_prefix;
        record_timeshift = src.record_timeshift;

        is_use_sec_record = src.is_use_sec_record;

        record_path_sec = src.record_path_sec;
        record_flags_sec = src.record_flags_sec;
        record_split_time_sec = src.record_split_time_sec;
        record_split_size_sec = src.record_split_size_sec;
        record_prefix_sec = src.record_prefix_sec;
        record_timeshift_sec = src.record_timeshift_sec;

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
        videoSecAVCProfile = src.videoSecAVCProfile;

        // Cloned for the same reason as the URL and port arrays: the per-slot on flags must not be
        // shared between configs.
        streamingMainOn = src.streamingMainOn.clone();
        streamingSecOn = src.streamingSecOn.clone();
    }

    public boolean isAudioMute() { return is_audioMute; }
    public void setAudioMute(boolean mute) { is_audioMute = mute; }
    public boolean isUseAVSync() { return is_use_avsync; }
    public void setUseAVSync(boolean av) { is_use_avsync = av; }

    public String getAudioFormat() { return audioFormat; }
    public void setAudioFormat(String n) { audioFormat = n; }
    public int getAudioSamplingRate() { return audioSamplingRate; }
    public void setAudioSamplingRate(int n) { audioSamplingRate = n; }
    public int getAudioChannels() { return audioChannels; }
    public void setAudioChannels(int n) { audioChannels = n; }
    public int getAudioBitrate() { return audioBitrate; }
    public void setAudioBitrate(int nkbps) { audioBitrate = nkbps; }
    public int getAudioSource() { return audioSource; }
    public void setAudioSource(int audioSource) { this.audioSource = audioSource; }
    public int getVideoBitrate() { return videoBitrate; }
    public void setVideoBitrate(int nkbps) { videoBitrate = nkbps; }
    public int getVideoFramerate() { return videoFramerate; }
    public void setVideoFramerate(int fps) { videoFramerate = fps; }
    public int getVideoKeyFrameInterval() { return videoKeyFrameInterval; }
    public void setVideoKeyFrameInterval(int interval) { videoKeyFrameInterval = interval; }

    public int getVideoOrientation() { return videoOrientation; }
    public void setvideoOrientation(int angle) { videoOrientation = angle; }

    public CaptureVideoResolution getVideoResolution() { return videoResolution; }
    public void setVideoResolution(CaptureVideoResolution vr) { videoResolution = vr; }

    /**
     * Picks the landscape width for orientation 0, and otherwise the smaller side. For example,
     * VR_1280x720 gives 1280 at orientation 0 and 720 at 90. A null argument throws a
     * NullPointerException from the switch.
     */
    public int getVideoWidth(CaptureVideoResolution vr) {
        switch (vr) {
            case VR_4096x2160: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 4096 : 2160;
            case VR_3840x2160: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 3840 : 2160;
            case VR_1920x1200: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 1920 : 1200;
            case VR_1920x1080: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 1920 : 1080;
            case VR_1280x720: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 1280 : 720;
            case VR_720x480: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 720 : 480;
            case VR_320x240: return  videoOrientation == MC_ORIENTATION_LANDSCAPE ? 320 : 240;
            case VR_176x144: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 176 : 144;
            case VR_352x288: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 352 : 288;
            case VR_640x480: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 640 : 480;
            case VR_720x576: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 720 : 576;
            case VR_640x360: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 640 : 360;
            case VR_720x405: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 720 : 405;
            case VR_864x486: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 864 : 486;
            case VR_960x540: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 960 : 540;
        }
        // Every current constant has a case above, so 1 is returned only for a constant added
        // without one.
        return 1;
    }

    /**
     * Uses the main resolution with the shared videoOrientation.
     */
    public int getVideoWidth() { return getVideoWidth(videoResolution); }

    /**
     * The mirror of getVideoWidth: for example, VR_1280x720 gives a height of 720 at orientation 0
     * and 1280 at 90.
     */
    public int getVideoHeight(CaptureVideoResolution vr) {
        switch (vr) {
            case VR_4096x2160: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 2160 : 4096;
            case VR_3840x2160: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 2160 : 3840;
            case VR_1920x1200: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 1200 : 1920;
            case VR_1920x1080: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 1080 : 1920;
            case VR_1280x720: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 720 : 1280;
            case VR_720x480: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 480 : 720;
            case VR_320x240: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 240 : 320;
            case VR_176x144: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 144 : 176;
            case VR_352x288: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 288 : 352;
            case VR_640x480: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 480 : 640;
            case VR_720x576: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 576 : 720;
            case VR_640x360: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 360 : 640;
            case VR_720x405: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 405 : 720;
            case VR_864x486: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 486 : 864;
            case VR_960x540: return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 540 : 960;
        }
        // As in getVideoWidth, 1 is reached only by a constant that has no case.
        return 1;
    }

    public int getVideoHeight() { return getVideoHeight(videoResolution); }

    public boolean getVideoUseSrcFile() { return videoUseSrcFile; }
    public void setVideoUseSrcFile(boolean use) { videoUseSrcFile = use; }
    public String getVideoSrcFilePath() { return videoSrcFilePath; }
    public void setVideoSrcFilePath (String path) { videoSrcFilePath = path; }

    public int getVideoAVCProfile() { return videoAVCProfile; }
    public void setVideoAVCProfile(int profile) { videoAVCProfile = profile; }

    public int getVideoBitrateMode() { return videoBitrateMode; }
    public void setVideoBitrateMode(int bitrate_mode) { videoBitrateMode = bitrate_mode; }

    public int getVideoMaxLatency() { return videoMaxLatency; }
    public void setVideoMaxLatency(int ms) { videoMaxLatency = ms; }

    public boolean isUseMainStreaming() { return is_use_main_streaming; }
    public void setUseMainStreaming(boolean b) { is_use_main_streaming = b; }

    public boolean isUseMainRecording() { return is_use_main_recording; }
    public void setUseMainRecording(boolean b) { is_use_main_recording = b; }

    public boolean isUseSec() { return is_use_video_sec; }
    public void setUseSec(boolean sec) { is_use_video_sec = sec; }

    public boolean isUseSecStreaming() { return is_use_sec_streaming; }
    public void setUseSecStreaming(boolean sec) { is_use_sec_streaming = sec; }

    public int getSecVideoBitrate() { return videoSecBitrate; }
    public void setSecVideoBitrate(int nkbps) { videoSecBitrate = nkbps; }
    public int getSecVideoFramerate() { return videoSecFramerate; }
    public void setSecVideoFramerate(int fps) { videoSecFramerate = fps; }
    public int getSecVideoKeyFrameInterval() { return videoSecKeyFrameInterval; }
    public void setSecVideoKeyFrameInterval(int interval) { videoSecKeyFrameInterval = interval; }

    public CaptureVideoResolution getSecVideoResolution() { return videoSecResolution; }
    public void setSecVideoResolution(CaptureVideoResolution vr) { videoSecResolution = vr; }

    /**
     * The secondary size uses the main videoOrientation, so a 90 setting swaps both channels:
     * VR_320x240 gives 240x320.
     */
    public int getSecVideoWidth() { return getVideoWidth(videoSecResolution); }
    public int getSecVideoHeight() { return getVideoHeight(videoSecResolution); }

    public int getVideoSecAVCProfile() { return videoSecAVCProfile; }
    public void setVideoSecAVCProfile(int profile) { videoSecAVCProfile = profile; }

    public int getVideoSecBitrateMode() { return videoSecBitrateMode; }
    public void setVideoSecBitrateMode(int bitrate_mode) { videoSecBitrateMode = bitrate_mode; }

    public int getVideoSecMaxLatency() { return videoSecMaxLatency; }
    public void setVideoSecMaxLatency(int ms) { videoSecMaxLatency = ms; }

    /**
     * Returns the stored reference itself, which is null unless setVideoSupportedRes was called.
     */
    public List<CaptureVideoResolution> getVideoSupportedRes() { return videoSupportedRes; }

    public boolean getSecVideoUseSrcFile() { return videoSecUseSrcFile; }
    public void setSecVideoUseSrcFile(boolean use) { videoSecUseSrcFile = use; }
    public String getSecVideoSrcFilePath() { return videoSecSrcFilePath; }
    public void setSecVideoSrcFilePath (String path) { videoSecSrcFilePath = path; }

    public String getRecordPath() { return record_path; }
    public void setRecordPath(String s) { record_path = s; }
    public int getRecordFlags() { return record_flags; }
    public void setRecordFlags(int i) { record_flags = i; }
    public int getRecordSplitTime() { return record_split_time; }
    public void setRecordSplitTime(int i) { record_split_time = i; }
    public int getRecordSplitSize() { return record_split_size; }
    public void setRecordSplitSize(int i) { record_split_size = i; }
    public String getRecordPrefix() { return record_prefix; }
    public void setRecordPrefix(String s) { record_prefix = s; }
    public int getRecordTimeshift() { return record_timeshift; }
    public void setRecordTimeshift(int i) { record_timeshift = i; }

    public boolean isUseSecRecord() { return is_use_sec_record; }
    public void setUseSecRecord(boolean sec) { is_use_sec_record = sec; }
    public boolean isUseSecControl() { return is_use_sec_control_separated; }
    public void setUseSecControl(boolean control) { is_use_sec_control_separated = control; }

    public String getRecordPrefixSec() { return record_prefix_sec; }
    public void setRecordPrefixSec(String s) { record_prefix_sec = s; }
    public int getRecordTimeshiftSec() { return record_timeshift_sec; }
    public void setRecordTimeshiftSec(int i) { record_timeshift_sec = i; }
    public String getRecordPathSec() { return record_path_sec; }
    public void setRecordPathSec(String s) { record_path_sec = s; }
    public int getRecordFlagsSec() { return record_flags_sec; }
    public void setRecordFlagsSec(int i) { record_flags_sec = i; }
    public int getRecordSplitTimeSec() { return record_split_time_sec; }
    public void setRecordSplitTimeSec(int i) { record_split_time_sec = i; }
    public int getRecordSplitSizeSec() { return record_split_size_sec; }
    public void setRecordSplitSizeSec(int i) { record_split_size_sec = i; }

    public void setTranscoding(boolean enable) { is_transcoding = enable; }
    public boolean isTranscoding() { return is_transcoding; }
    public void setTransWidth(int width) { trans_width = width; }
    public int getTransWidth() { return trans_width; }
    public void setTransHeight(int height) { trans_height = height; }
    public int getTransHeight() { return trans_height; }
    public void setTransFps(double fps) { trans_fps = fps; }
    public double getTransFps() { return trans_fps; }
    public void setTransFormat(String format) { trans_video_format = format; }
    public String getTransFormat() { return trans_video_format; }
    public void setTransType(CaptureTransType type) { trans_type = type; }
    public CaptureTransType getTransType() { return trans_type; }

    /**
     * Replaces all three multicast values at once; there are no separate setters for them.
     */
    public void setMulticast(boolean enabled, String ip, int ttl) {
        multicast_enabled = enabled;
        multicast_ip = ip;
        multicast_ttl = ttl;
    }

    /**
     * Stores the flag and both strings as given; the getters below return them unchanged.
     */
    public void setSecureStreaming(boolean enabled, String cert, String key) {
        secure_enabled = enabled;
        this.cert = cert;
        this.key = key;
    }
    public String getMulticastIP() { return multicast_ip; }
    public boolean getMulticastEnabled() { return multicast_enabled; }
    public int getMulticastTTL() { return multicast_ttl; }

    public boolean getSecureStreamingEnabled() { return secure_enabled; }
    public String getSSLCert() { return cert; }
    public String getSSLKey() { return key; }

    public void setPreviewScaleType(int scaleType) { previewScaleType = scaleType; }
    public int getPreviewScaleType() { return previewScaleType; }
    public String getLicenseFileName() { return licenseFileName; }
    public void setLicenseFileName(String name) { licenseFileName = name; }

    /**
     * Restores defaults for most fields. It leaves captureMode, captureSource, streamerType,
     * audioFormat, both key-frame intervals, both source-file settings, multicast,
     * secure-streaming values and videoSupportedRes untouched. On a reused object those keep their
     * current values.
     */
    public void resetToDefault() {
        for (int i = 0; i < MAX_STREAMER_TYPES; ++i) {
            // With MAX_STREAMER_TYPES at 2, i+1 gives 1 and 2, exactly the RTMP and RTSP values,
            // so both slots are cleared. setUrl("") also sets each main port to 5540.
            // setUrlSec("") leaves the secondary ports unchanged.
            setUrl(i+1,"");
            setUrlSec(i+1,"");
            streamingMainOn[i] = false;
            streamingSecOn[i] = false;
        }

        cameraFacing = CAMERA_FACING_BACK;
        cameraFilter = CAMERA_FILTER_NONE;
        cameraCustomVertexShader = "";
        cameraCustomFragmentShader = "";

        audioSamplingRate = 44100;
        audioChannels = 2;
        audioBitrate = 128;
        audioSource = MediaRecorder.AudioSource.MIC;

        videoFormat = TYPE_VIDEO_AVC;
        videoResolution = CaptureVideoResolution.VR_1280x720;
        videoBitrate = 1000; // Kbps
        videoFramerate = 30;
        videoOrientation = MC_ORIENTATION_LANDSCAPE;
        videoMaxLatency = 0;
        is_use_avsync = true;
        is_audioMute = false;

        is_use_video_sec = false;
        videoSecBitrate = 1000;
        videoSecFramerate = 30;
        videoSecResolution = CaptureVideoResolution.VR_320x240;
        videoAVCProfile = AVCProfileBaseline;
        videoSecAVCProfile = AVCProfileBaseline;
        videoBitrateMode = BITRATE_MODE_ADAPTIVE;
        videoSecBitrateMode = BITRATE_MODE_ADAPTIVE;
        videoSecMaxLatency = 0;

        is_use_main_streaming = true;
        is_use_main_recording = true;
        is_streaming = true;
        is_recording = false;

        record_path = "";
        record_flags = 0;
        record_split_time = 0;
        record_split_size = 0;
        record_prefix = "";
        record_timeshift = 0;
        record_timeshift_sec = 0;

        is_use_sec_record = false;
        is_use_sec_streaming = false;

        record_prefix_sec = "";

        record_path_sec = "";
        record_flags_sec = 0;
        record_split_time_sec = 0;
        record_split_size_sec = 0;

        is_use_sec_control_separated = false;
        is_transcoding = false;
        trans_width = 256;
        trans_height = 144;
        trans_fps = 2.;
        trans_video_format = TYPE_VIDEO_RAW;
        trans_type = CaptureTransType.VT_HW_DEC;
        previewScaleType = 1;
        licenseFileName = "license";
    }

    /**
     * Not read-only: its getUrl and getUrlSec calls for the RTSP type rewrite a non-empty stored
     * RTSP URL from the current device address.
     */
    public void print() {
        Log.d("=>");
        Log.d("MediaCaptureConfig: ");
        Log.d("  State: isStreaming=" + isStreaming() + " isRecording=" + isRecording() + " isTranscoding=" + isTranscoding());
        Log.d("  Source:");
        Log.d("    getCaptureMode=" + getCaptureMode() + " isCaptureVideo=" + isCaptureVideo() + " isCaptureAudio=" + isCaptureAudio());
        // forValue gives null for an unrecognized int, which is logged as "null".
        Log.d("    getCaptureSource=" + CaptureSources.forValue(getCaptureSource()));
        Log.d("    getStreamType=" + StreamerTypes.forValue(getStreamType()));
        Log.d("    getVideoOrientation=" + getVideoOrientation());
        Log.d("    getCameraFacing=" + getCameraFacing() + " getCameraFilter=" + getCameraFilter());
        Log.d("  Channels:");
        Log.d("    Main:");
        Log.d("      getVideoBitrate=" + getVideoBitrate() + " getVideoBitrateMode=" + getVideoBitrateMode());
        Log.d("      getVideoFramerate=" + getVideoFramerate() + " getVideoKeyFrameInterval=" + getVideoKeyFrameInterval());
        Log.d("      getVideoResolution=" + getVideoResolution());
        Log.d("      getVideoUseSrcFile=" + getVideoUseSrcFile() + " getVideoSrcFilePath=" + getVideoSrcFilePath());
        Log.d("      getVideoAVCProfile=" + getVideoAVCProfile());
        Log.d("      getVideoMaxLatency=" + getVideoMaxLatency());
        Log.d("      isUseMainStreaming=" + isUseMainStreaming());
        Log.d("      RTMP Main URL=" + getUrl(StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()));
        // This call can replace the stored RTSP main URL, as described in getUrl.
        Log.d("      RTSP Main URL=" + getUrl(StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()));
        Log.d("      isUseMainRecording=" + isUseMainRecording());
        Log.d("      getRecordPath=" + getRecordPath());
        Log.d("      getRecordFlags=" + getRecordFlags());
        Log.d("      getRecordSplitTime=" + getRecordSplitTime());
        Log.d("      getRecordSplitSize=" + getRecordSplitSize());
        Log.d("      getRecordPrefix=" + getRecordPrefix());
        Log.d("      getRecordTimeshift=" + getRecordTimeshift());
        Log.d("    Secondary:");
        Log.d("      isUseSec=" + isUseSec());
        Log.d("      isUseSecControl=" + isUseSecControl());
        Log.d("      getSecVideoBitrate=" + getSecVideoBitrate() + " getVideoSecBitrateMode=" + getVideoSecBitrateMode());
        Log.d("      getSecVideoFramerate=" + getSecVideoFramerate() + " getSecVideoKeyFrameInterval=" + getSecVideoKeyFrameInterval());
        Log.d("      getSecVideoResolution=" + getSecVideoResolution());
        Log.d("      getSecVideoUseSrcFile=" + getSecVideoUseSrcFile() + " getSecVideoSrcFilePath=" + getSecVideoSrcFilePath());
        Log.d("      getVideoSecAVCProfile=" + getVideoSecAVCProfile());
        Log.d("      getVideoSecMaxLatency=" + getVideoSecMaxLatency());
        Log.d("      isUseSecStreaming="  + isUseSecStreaming());
        Log.d("      RTMP Sec URL=" + getUrlSec(StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()));
        // This call can replace the stored RTSP secondary URL, as described in getUrlSec.
        Log.d("      RTSP Sec URL=" + getUrlSec(StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()));
        Log.d("      isUseSecRecord="  + isUseSecRecord());
        Log.d("      getRecordPathSec=" + getRecordPathSec());
        Log.d("      getRecordFlagsSec=" + getRecordFlagsSec());
        Log.d("      getRecordSplitTimeSec=" + getRecordSplitTimeSec());
        Log.d("      getRecordSplitSizeSec=" + getRecordSplitSizeSec());
        Log.d("      getRecordPrefixSec=" + getRecordPrefixSec());
        Log.d("      getRecordTimeshiftSec=" + getRecordTimeshiftSec());
        Log.d("  Streaming isStreaming()=" + isStreaming() + ". Actual only in CaptureState.Started");
        // Logs the per-slot flags kept by _setStreamingOn, separately from isStreaming.
        Log.d("    RTMP Main=" + _getStreamingOn(StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) +
                " Sec=" + _getStreamingOn(StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true));
        Log.d("    RTSP Main=" + _getStreamingOn(StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false) +
                " Sec=" + _getStreamingOn(StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true));
        Log.d("  Audio:");
        Log.d("    isCaptureAudio="  + isCaptureAudio());
        Log.d("    isAudioMute="  + isAudioMute());
        Log.d("    isUseAVSync="  + isUseAVSync());
        Log.d("    getAudioFormat=" + getAudioFormat() + " getAudioSamplingRate=" + getAudioSamplingRate());
        Log.d("    getAudioChannels=" + getAudioChannels() + " getAudioBitrate=" + getAudioBitrate());
        Log.d("    getAudioSource=" + getAudioSource());
        Log.d("  Transcoding:");
        Log.d("    isTranscoding="  + isTranscoding());
        // Logs the enum constant's name, which is the transcoding type set by setTransType.
        Log.d("    getTransType=" + getTransType());
        Log.d("    getTransWidth=" + getTransWidth() + " getTransHeight=" + getTransHeight());
        Log.d("    getTransFps=" + getTransFps()+ " getTransFormat=" + getTransFormat());
        Log.d("<=");
    }
}
