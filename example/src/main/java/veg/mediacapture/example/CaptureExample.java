/*
 * An audio-only capture Activity that builds a MediaCaptureConfig from its intent extras in
 * onCreate and opens a MediaCapture that is also its content view, registering itself as the
 * callback. onResume starts the capture, then streaming, then recording. onPause prints statistics
 * and then stops them in reverse order. onDestroy closes the capture, pairing the Open in
 * onCreate.
 */
package veg.mediacapture.example;

import android.app.Activity;
import android.os.Bundle;

import java.nio.ByteBuffer;

import veg.mediacapture.sdk.MediaCapture;
import veg.mediacapture.sdk.MediaCapture.CaptureNotifyCodes;
import veg.mediacapture.sdk.MediaCapture.PlayerRecordStat;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;

/**
 * The library's example: an Activity that captures the microphone, publishes it over RTMP, asks to
 * record it (the recorder needs video, so audio alone makes no file), and prints the capture codes
 * and statistics. Extras: "url" (RTMP) and "path" (records).
 */
public class CaptureExample extends Activity implements MediaCaptureCallback {
    public static final String EXTRA_URL = "url", EXTRA_PATH = "path";
    MediaCapture capture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaCaptureConfig config = new MediaCaptureConfig();
        config.setCaptureMode(MediaCaptureConfig.CaptureModes.PP_MODE_AUDIO.val());
        config.setAudioFormat("audio/mp4a-latm");
        config.setAudioChannels(1);
        config.setStreamType(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val());
        // getStringExtra gives null when the extra is absent, and that null goes into the config
        // as is.
        config.setUrl(getIntent().getStringExtra(EXTRA_URL));
        config.setRecordPath(getIntent().getStringExtra(EXTRA_PATH));
        config.setRecordPrefix("example");
        // The same object is capture engine and view, so setContentView must follow its
        // construction.
        capture = new MediaCapture(this, null);
        setContentView(capture);
        // Passing this as the callback routes status codes to OnCaptureStatus and data to
        // OnCaptureReceiveData; Open's return code is printed.
        print("Open", capture.Open(config, this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The capture starts before streaming and recording; onPause undoes these three in reverse
        // order.
        capture.Start();
        capture.StartStreaming();
        capture.StartRecording();
        System.out.println("example: started, state " + capture.getState());
    }

    @Override
    protected void onPause() {
        // The figures are read while everything still runs, before the stops below.
        print("getStreamStatus", capture.getStreamStatus());
        print("getRECStatus", capture.getRECStatus());
        print("getDuration", capture.getDuration());
        print("getVideoPackets", capture.getVideoPackets());
        print("getAudioPackets", capture.getAudioPackets());
        print("getLastVideoPTS", capture.getLastVideoPTS());
        print("getLastAudioPTS", capture.getLastAudioPTS());
        print("getStatReconnectCount", capture.getStatReconnectCount());
        // Record statistics are asked by type through the generic getPropLong and getPropString.
        print("record duration", capture.getPropLong(PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION)));
        System.out.println("example: record file '"
                + capture.getPropString(PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME)) + "'");
        capture.StopRecording();
        capture.StopStreaming();
        capture.Stop();
        System.out.println("example: stopped, state " + capture.getState());
        // super.onPause comes last, after the capture has stopped.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        capture.Close();
        System.out.println("example: closed, state " + capture.getState());
        super.onDestroy();
    }

    /**
     * int results widen to long, so one printer serves every statistic.
     */
    static void print(String what, long value) {
        System.out.println("example: " + what + " = " + value);
    }

    @Override
    public int OnCaptureStatus(int status) {
        // When forValue knows no code for the status it gives null, and the raw number is printed
        // instead.
        CaptureNotifyCodes code = CaptureNotifyCodes.forValue(status);
        // CAP_TIME notifications are skipped; every other status is printed.
        if (code != CaptureNotifyCodes.CAP_TIME) System.out.println("example: " + (code != null ? code : status));
        return 0;
    }

    @Override
    public int OnCaptureReceiveData(ByteBuffer buffer, int frameSize, int flags, long presentationTimeUs) {
        // Received data is ignored; 0 is returned for every packet.
        return 0;
    }
}
