package veg.mediacapture.example;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import veg.mediacapture.sdk.TestMedia;

/**
 * Runs CaptureExample with Robolectric as its Android host: an RTMP listener on 127.0.0.1 to publish
 * to, a microphone that hears silence in real time, and the Activity's lifecycle.
 * -Dexample.url=rtmp://127.0.0.1:PORT/live/NAME, -Dexample.path=DIR, -Dexample.seconds=N.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test(timeout = 120000)
    public void run() throws Exception {
        // The publisher and the listener share this URL, so the listener binds the port named in
        // it.
        String url = System.getProperty("example.url", "rtmp://127.0.0.1:19350/live/example");
        File path = new File(System.getProperty("example.path", "target/example")).getAbsoluteFile();
        // Created up front so the recorder has a directory. mkdirs returns false when the
        // directory already exists.
        path.mkdirs();
        // Runs on a pool thread because avformat_open_input blocks until a publisher connects or
        // the listen timeout expires.
        CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> listen(url));
        // Gives the listener time to start listening before the Activity connects.
        Thread.sleep(300);

        TestMedia.microphone();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureExample.class)
                .putExtra(CaptureExample.EXTRA_URL, url).putExtra(CaptureExample.EXTRA_PATH, path.getPath());
        // setup() drives create, start, resume and visible, so Open, Start, StartStreaming and
        // StartRecording all run here.
        ActivityController<CaptureExample> activity = Robolectric.buildActivity(CaptureExample.class, intent).setup();
        // Capture time in seconds, 3 by default. The main looper runs for that long.
        run(1000 * Integer.getInteger("example.seconds", 3));
        // pause() runs CaptureExample.onPause, which prints the statistics and stops every output.
        activity.pause().stop();
        run(500); // the capture's worker reports the stop within 200 ms
        activity.destroy();

        // Waits up to 40 s, longer than the listener's 30 s timeout, so a listener that saw no
        // publisher still answers.
        System.out.println("host: the RTMP listener at " + url + " received " + received.get(40, TimeUnit.SECONDS));
        // listFiles returns null when the path is not a readable directory.
        File[] files = path.listFiles();
        if (files == null || files.length == 0) System.out.println("host: " + path + " holds no recording");
        else for (File f : files) System.out.println("host: recorded " + f + ", " + f.length() + " bytes");
    }

    /** The host's main thread runs its looper for ms, its clock going with the real one. */
    static void run(int ms) throws InterruptedException {
        // Runs ms/50 whole steps: 3000 gives 60, and a remainder under 50 ms is not run.
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            // Advances the main looper's clock by the real time just slept, so posted messages
            // fire at their due time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** FFmpeg's RTMP listener: reads what is published to url until its end; per codec, the packets. */
    static String listen(String url) {
        AVFormatContext ic = new AVFormatContext(null);
        AVDictionary o = new AVDictionary(null);
        // "listen" makes FFmpeg's RTMP protocol accept one incoming publisher instead of
        // connecting out.
        av_dict_set(o, "listen", "1", 0);
        // The listen timeout, in seconds.
        av_dict_set(o, "timeout", "30", 0);
        // Forces the flv demuxer, since RTMP carries FLV. A negative result means no publisher
        // arrived.
        if (avformat_open_input(ic, url, av_find_input_format("flv"), o) < 0) return "nothing (no publisher)";
        Map<String, Integer> got = new TreeMap<>();
        AVPacket p = av_packet_alloc();
        while (av_read_frame(ic, p) >= 0) {
            // Counts packets per codec name. The TreeMap keeps the names sorted in the result.
            got.merge(avcodec_get_name(ic.streams(p.stream_index()).codecpar().codec_id()).getString(), 1, Integer::sum);
            // Unreferenced so the same packet can be reused by the next read.
            av_packet_unref(p);
        }
        // The read loop ends at end of stream or on an error. Either way, the counts so far are
        // returned.
        av_packet_free(p);
        avformat_close_input(ic);
        return got.isEmpty() ? "no packets" : got + " packets";
    }
}
