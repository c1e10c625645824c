package veg.mediacapture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static veg.mediacapture.sdk.MediaCapture.PlayerRecordStat.*;

import android.app.Activity;
import android.media.MediaCodec;
import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import veg.mediacapture.sdk.MediaCapture.CaptureState;
import veg.mediacapture.sdk.MediaCapture.PlayerRecordFlags;
import veg.mediacapture.sdk.MediaCapture.PlayerRecordStat;
import veg.mediacapture.sdk.MediaCaptureConfig.StreamerTypes;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/** Jobs 2 and 4-7 through MediaCapture as an application uses it, the test playing GL thread and video encoder. */
@RunWith(RobolectricTestRunner.class)
public class MediaCaptureStreamRecordTest implements MediaCaptureCallback {
    static final int RTMP = StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
    static final int RTSP = StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();
    static final int DURATION = PlayerRecordStat.forType(PP_RECORD_STAT_DURATION);
    final List<Integer> codes = new CopyOnWriteArrayList<>();
    final MediaCaptureConfig config = new MediaCaptureConfig();
    final ExecutorService listeners = Executors.newCachedThreadPool();
    MediaCapture capture;
    CameraSurfaceRenderer renderer;
    long base;
    int fed;

    public int OnCaptureStatus(int status) {
        // CAP_TIME is left out so the lists of codes can be compared exactly.
        if (status != 705) codes.add(status); // CAP_TIME
        return 0;
    }

    public int OnCaptureReceiveData(ByteBuffer b, int size, int flags, long pts) {
        return 0;
    }

    @Before
    public void setUp() {
        TestMedia.microphone();
        config.setAudioFormat("audio/mp4a-latm");
        config.setAudioChannels(1);
    }

    @After
    public void tearDown() {
        if (capture != null) capture.Close();
        listeners.shutdownNow();
    }

    /** The view in an Activity, Open, the layout that makes the GL view, and the GL thread's onSurfaceCreated. */
    void open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        capture = new MediaCapture(activity, null);
        activity.setContentView(capture);
        assertEquals(0, capture.Open(config, this));
        shadowOf(Looper.getMainLooper()).idle();
        renderer = CameraSurfaceRenderer.sCSRenderer;
        renderer.onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The GL thread's next frame: it starts the encoders once Start or a Start* method asked for them. */
    /** Records into a new folder, which it returns, and feeds 30 frames. */
    File recordThirtyFrames(String name) throws Exception {
        File dir = Files.createTempDirectory(name).toFile();
        config.setRecordPath(dir.getPath());
        open();
        capture.Start();
        capture.StartRecording();
        draw();
        feed(30);
        return dir;
    }

    void draw() {
        renderer.onDrawFrame(null);
    }

    /** Plays the video encoders: SPS/PPS, then n frames 40 ms apart (main, and secondary when used). */
    void feed(int n) throws Exception {
        // base is set once. fed counts across calls, so each call's pts carry on from the last:
        // frame k is at base + k × 40 ms.
        if (base == 0) base = System.nanoTime() / 1000;
        // SPS/PPS take the pts of the frame that follows.
        frame(TestMedia.spsPps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, fed * 40000L);
        for (int end = fed + n; fed < end; fed++) {
            // Frames past the end of TestMedia.video repeat from its start.
            VideoFrame v = TestMedia.video.get(fed % TestMedia.video.size());
            frame(v.framebuf, v.is_key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, fed * 40000L);
            // The 40 ms sleep makes frames arrive at the pace of their pts, in step with the
            // captured audio.
            Thread.sleep(40);
        }
    }

    void frame(ByteBuffer b, int flags, long pts) {
        b = (ByteBuffer) b.duplicate().rewind(); // other tests leave the shared buffers read
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, b.remaining(), base + pts, flags);
        capture.OnMediaCodecFrame(0, config.getVideoWidth(), b.duplicate(), info);
        // the secondary encoder reports its width plus one
        if (config.isUseSec()) capture.OnMediaCodecFrame(0, config.getSecVideoWidth() + 1, b.duplicate(), info);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 × 20 ms, about 10 s. It then asserts once more so a timeout fails
        // the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    static String rtmpUrl() throws Exception {
        return "rtmp://127.0.0.1:" + TestMedia.freePort() + "/live/x";
    }

    /** An RTMP listener at url, given a moment to bind; it returns what it read once the publisher ends. */
    Future<String> listen(String url) throws Exception {
        Future<String> got = listeners.submit(() -> TestMedia.read(url, true));
        // Gives the listener 200 ms to bind before the publisher connects.
        Thread.sleep(200);
        return got;
    }

    static boolean workerAlive() {
        // Finds the capture's worker thread by its name.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("MediaCaptureThread"));
    }

    /** Job 2: the states and the CAP_* codes the worker delivers; Close ends the worker and allows a new Open. */
    @Test(timeout = 60000)
    public void openStartStopClose() throws Exception {
        open();
        // A second Open on an open capture is refused.
        assertEquals(-1, capture.Open(config, this));
        // Open leaves the state as the constructor set it; no copy of the code ever sets Opened
        assertEquals(CaptureState.Closed, capture.getState());
        capture.Start();
        assertEquals(CaptureState.Started, capture.getState());
        await(() -> codes.contains(701));
        capture.Stop();
        assertEquals(CaptureState.Stopped, capture.getState());
        await(() -> codes.contains(702));
        capture.Close();
        assertEquals(CaptureState.Closed, capture.getState());
        // SURFACE_CREATED, STARTED, STOPPED, and SURFACE_DESTROYED from Close
        assertEquals("[706, 701, 702, 707]", codes.toString());
        await(() -> !workerAlive());
        // Once the worker has ended, the same capture opens again.
        assertEquals(0, capture.Open(config, this));
    }

    /** Job 5: a stream start that fails again the same way backs off again, with one CAP_ERROR. */
    @Test(timeout = 60000)
    public void repeatedStartFailureBacksOff() throws Exception {
        config.setUrl(RTMP, rtmpUrl()); // nothing listens there
        open();
        capture.Start();
        draw();
        // the second try, 10 s after the first, fails with the same -5
        feed(290);
        assertEquals(2, capture.getStatReconnectCount());
        assertEquals(-5, capture.getStreamStatus());
        // Two failures with the same status give one CAP_ERROR.
        assertEquals(1, Collections.frequency(codes, 704));
    }

    /** Job 7: AAC captured at 48 kHz is recorded with its config saying 48 kHz. */
    @Test(timeout = 60000)
    public void aacRecordedAtItsSamplingRate() throws Exception {
        config.setAudioSamplingRate(48000);
        File dir = recordThirtyFrames("rate");
        // Waits for over 500 ms of recording so the file holds audio.
        await(() -> capture.getPropLong(DURATION) > 500);
        capture.StopRecording();
        AVFormatContext ic = new AVFormatContext(null);
        assertEquals(0, avformat_open_input(ic, dir + "/" + dir.list()[0], null, null));
        int rate = 0;
        // Takes the highest rate over the streams, because the video stream's sample_rate is 0.
        for (int i = 0; i < ic.nb_streams(); i++) rate = Math.max(rate, ic.streams(i).codecpar().sample_rate());
        avformat_close_input(ic);
        assertEquals(48000, rate);
    }

    /** Job 4: Start in audio-only capture before any Open, so with no session, refuses to run and throws nothing. */
    @Test(timeout = 60000)
    public void audioOnlyStartWithoutSession() throws Exception {
        capture = new MediaCapture(Robolectric.buildActivity(Activity.class).setup().get(), null);
        capture.getConfig().setCaptureMode(MediaCaptureConfig.CaptureModes.PP_MODE_AUDIO.val());
        capture.getConfig().setUrl(RTMP, rtmpUrl());
        capture.Start();
        // The state reads Started even though nothing runs.
        assertEquals(CaptureState.Started, capture.getState());
    }

    /** Job 5: main and secondary RTMP publishing reach their listeners; the getters while it runs; a restart after StopStreaming. */
    @Test(timeout = 60000)
    public void publishMainAndSecondary() throws Exception {
        config.setUrl(RTMP, rtmpUrl());
        config.setUseSec(true);
        config.setUseSecControl(true);
        config.setUrlSec(RTMP, rtmpUrl());
        Future<String> main = listen(config.getUrl(RTMP)), sec = listen(config.getUrlSec(RTMP));
        open();
        capture.Start();
        capture.StartStreaming();
        capture.StartStreamingSec();
        draw();
        feed(50);
        // Both packet queues are empty, so every frame has gone out.
        await(() -> capture.getVideoPackets() == 0 && capture.getVideoPackets(RTMP, true) == 0);
        assertEquals(0, capture.getStreamStatus());
        assertEquals(0, capture.getStreamStatusSec());
        // The last of 50 frames is at 49 × 40 = 1960 ms.
        assertTrue(capture.getLastVideoPTS() > 1900);
        assertTrue(capture.getLastVideoPTS(RTMP, true) > 1900);
        assertTrue(capture.getLastAudioPTS() > 0 && capture.getLastAudioPTS(RTMP, true) > 0);
        // One connection per stream, with no retry.
        assertEquals(1, capture.getStatReconnectCount());
        capture.StopStreamingSec();
        assertTrue(sec.get(10, TimeUnit.SECONDS).matches("aac \\d+ \\d+, h264 50 \\d+"));
        capture.StopStreaming();
        assertTrue(main.get(10, TimeUnit.SECONDS).matches("aac \\d+ \\d+, h264 50 \\d+"));
        assertEquals(0, capture.getVideoPackets());
        // Lets the encoders start over before the next StartStreaming.
        draw();

        // the same threads start again, on a new listener at the same URL; the encoders start over
        main = listen(config.getUrl(RTMP));
        capture.StartStreaming();
        draw();
        // Restarts the pts at 0 for the new encoder run.
        base = fed = 0;
        feed(25);
        // The last of 25 frames is at 960 ms.
        await(() -> capture.getVideoPackets() == 0 && capture.getLastVideoPTS() > 900);
        assertEquals(0, capture.getStreamStatus());
        capture.StopStreaming();
        assertTrue(main.get(10, TimeUnit.SECONDS).matches("aac \\d+ \\d+, h264 25 \\d+"));
    }

    /** Jobs 5 and 7 with the default audio format, G.711 A-law: the stream and the recorded .mkv carry it beside H.264. */
    @Test(timeout = 60000)
    public void defaultG711StreamedAndRecorded() throws Exception {
        File dir = Files.createTempDirectory("g711").toFile();
        // A fresh config gives the default audio format, which setUp replaced.
        config.setAudioFormat(new MediaCaptureConfig().getAudioFormat());
        config.setUrl(RTMP, rtmpUrl());
        config.setRecordPath(dir.getPath());
        Future<String> main = listen(config.getUrl(RTMP));
        open();
        capture.Start();
        capture.StartStreaming();
        capture.StartRecording();
        draw();
        feed(50);
        await(() -> capture.getVideoPackets() == 0 && capture.getPropLong(DURATION) > 1500);
        capture.StopRecording();
        capture.StopStreaming();
        assertTrue(main.get(10, TimeUnit.SECONDS).matches("h264 50 \\d+, pcm_alaw \\d+ \\d+"));
        String[] files = dir.list();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].endsWith(".mkv"));
        assertTrue(TestMedia.read(dir + "/" + files[0], false).matches("h264 \\d+ \\d+, pcm_alaw \\d+ \\d+"));
    }

    /** Job 6: the RTSP server listens on the URL's port and lists a client connected to it. */
    @Test(timeout = 60000)
    public void rtspServerListsClient() throws Exception {
        int port = TestMedia.freePort();
        config.setStreamType(RTSP);
        config.setUrl(RTSP, "rtsp://@:" + port);
        open();
        // The server's address ends in the URL's port and "/ch0".
        assertTrue(capture.getRTSPAddr(), capture.getRTSPAddr().endsWith(":" + port + "/ch0"));
        capture.Start();
        draw();
        feed(10);
        await(() -> capture.getStreamStatus() == 0);
        try (Socket client = new Socket("127.0.0.1", port)) {
            // A client is listed as "address:port", the port being its local one.
            await(() -> Arrays.asList(capture.getRTSPClients(0)).contains("127.0.0.1:" + client.getLocalPort()));
        }
        capture.StopStreaming(RTSP);
        assertEquals(0, capture.getRTSPClients(0).length);
    }

    /**
     * Job 7 and the error path of job 5: main and secondary recording, a new segment on request and a split
     * by time, while the stream to a port nothing listens on reports its error and keeps retrying.
     */
    @Test(timeout = 90000)
    public void recordSegmentsWhileStreamRetries() throws Exception {
        File dir = Files.createTempDirectory("rec").toFile();
        config.setUrl(RTMP, rtmpUrl());
        config.setRecordPath(dir.getPath());
        config.setRecordPrefix("main");
        config.setRecordFlags(PlayerRecordFlags.forType(PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME));
        config.setRecordSplitTime(10);
        config.setUseSec(true);
        config.setUseSecControl(true);
        config.setRecordPrefixSec("sec");
        open();
        capture.Start();
        capture.StartRecording();
        capture.StartRecordingSec();
        draw();
        // 55 frames = 2.2 s, past the key frame at 2 s.
        feed(55);
        // RECORD_STARTED (710, secondary 712) and, from the stream, CAP_ERROR (704)
        await(() -> codes.contains(710) && codes.contains(712) && codes.contains(704));
        assertEquals(-5, capture.getStreamStatus());
        String first = capture.getPropString(PlayerRecordStat.forType(PP_RECORD_STAT_FILE_NAME));
        // Names are prefix_digits_digits_segment.mp4, and the first segment is 0.
        assertTrue(first, first.matches(dir + "/main_\\d+_\\d+_0.mp4"));
        // once the recorder is past the key frame at 2 s, a new segment starts at the next one, 3 s; that file
        // is split by time at the first key frame past 10 s of it, 15 s
        await(() -> capture.getPropLong(DURATION) > 2000);
        capture.SetRecordingNewSegment();
        // 420 frames in all, 16.8 s. The stream keeps retrying meanwhile.
        feed(365);
        assertTrue(capture.getStatReconnectCount() > 1);
        await(() -> Collections.frequency(codes, 710) == 3 && capture.getPropLong(DURATION) > 1500);
        capture.StopRecordingSec();
        capture.StopRecording();
        capture.Stop();
        // Three main segments and one secondary, each started and completed.
        assertEquals(3, Collections.frequency(codes, 710));
        assertEquals(3, Collections.frequency(codes, 711));
        assertEquals(1, Collections.frequency(codes, 712));
        assertEquals(1, Collections.frequency(codes, 713));
        String[] files = dir.list();
        Arrays.sort(files);
        assertEquals(4, files.length);
        // Sorted, main_ comes before sec_, so files[0] is the first main segment.
        assertEquals(first, dir + "/" + files[0]);
        // frames 0-74, 75-374, then the rest
        String[] video = {"75", "300", "\\d+", "\\d+"};
        for (int i = 0; i < 4; i++) {
            assertTrue(files[i], files[i].matches((i < 3 ? "main" : "sec") + "_\\d+_\\d+_" + (i < 3 ? i : 0) + ".mp4"));
            assertTrue(TestMedia.read(dir + "/" + files[i], false).matches("aac \\d+ \\d+, h264 " + video[i] + " \\d+"));
        }
        // The file stopped last is the third main segment.
        assertEquals(dir + "/" + files[2], capture.getPropString(PlayerRecordStat.forType(PP_RECORD_STAT_FILE_NAME_STOPPED)));
    }

    /**
     * Job 7, the timeshift: frames fed after Start and before StartRecording are buffered from a key frame,
     * trimmed to the window, and open the file that StartRecording writes.
     */
    @Test(timeout = 60000)
    public void timeshiftPreRecord() throws Exception {
        File dir = Files.createTempDirectory("ts").toFile();
        config.setRecordPath(dir.getPath());
        // Keeps a 1 s window before the newest key frame.
        config.setRecordTimeshift(1);
        open();
        capture.Start();
        draw();
        // key frames each second: at the one at 3 s the buffer drops the frames before the key frame at 1 s
        feed(100);
        capture.StartRecording();
        // the key frame at 4 s starts the recorder, which writes the buffer before it
        feed(1);
        // The file runs from the key frame at 1 s to the one at 4 s.
        await(() -> capture.getPropLong(DURATION) == 3000);
        capture.StopRecording();
        String[] files = dir.list();
        assertEquals(1, files.length);
        // Frames 25 to 100 inclusive make 76.
        assertTrue(TestMedia.read(dir + "/" + files[0], false).matches("aac \\d+ \\d+, h264 76 \\d+"));
    }
    /** Job 7: a write the muxer refuses (a video frame at the time of the one before) completes the file, and the next one opens. */
    @Test(timeout = 60000)
    public void recordWriteErrorCompletesTheFile() throws Exception {
        File dir = recordThirtyFrames("err");
        // Repeats the pts of the frame before, which the muxer refuses.
        frame(TestMedia.video.get(1).framebuf, 0, (fed - 1) * 40000L);
        await(() -> codes.contains(704));
        feed(45);
        // The next key frame opens a second file.
        await(() -> Collections.frequency(codes, 710) == 2 && capture.getPropLong(DURATION) > 500);
        capture.StopRecording();
        String[] files = dir.list();
        assertEquals(Arrays.toString(files), 2, files.length);
        // With no prefix set, names begin with "_". The segment numbers are 0 and 1.
        for (String f : files) assertTrue(f, f.matches("_\\d+_\\d+_[01].mp4"));
    }

    /**
     * Jobs 5-7: the RTSP server stops when the secondary RTMP stream, the last streaming output, stops while
     * recording goes on; StopStreaming stops the secondary stream tied to it, not the secondary recorder.
     */
    @Test(timeout = 60000)
    public void rtspServerStopsWithTheLastStream() throws Exception {
        int port = TestMedia.freePort();
        config.setUrl(RTSP, "rtsp://@:" + port);
        config.setUseSec(true);
        config.setUrlSec(RTMP, rtmpUrl());
        config.setRecordPath(Files.createTempDirectory("rtsp").toString());
        config.setRecordPrefixSec("sec");
        open();
        // StartStreaming and StartStreamingSec run without Start.
        capture.StartStreaming(RTSP);
        capture.StartStreamingSec(RTMP);
        capture.StartRecording();
        capture.StartRecordingSec();
        draw();
        feed(10);
        await(() -> capture.getStreamStatus(RTSP) == 0);
        try (Socket client = new Socket("127.0.0.1", port)) {
            await(() -> capture.getRTSPClients(0).length == 1);
            capture.StopStreaming(RTSP);
            capture.StopStreamingSec(RTMP);
            // Once both streams have stopped, the server has no clients.
            assertEquals(0, capture.getRTSPClients(0).length);
        }
        // again, and StopStreaming stops the secondary stream tied to it, and the server with it
        capture.StartStreaming(RTSP);
        capture.StartStreamingSec(RTMP);
        feed(30);
        try (Socket client = new Socket("127.0.0.1", port)) {
            await(() -> capture.getRTSPClients(0).length == 1);
            await(() -> codes.contains(712));
            capture.StopStreaming();
            assertEquals(0, capture.getRTSPClients(0).length);
            // The secondary recorder must still run, so it has not reported completion.
            assertFalse(codes.contains(713));
        }
        capture.StopRecording();
    }
}
