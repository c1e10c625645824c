/*
 * Records short clips through MediaRec and reads them back with FFmpeg through TestMedia.read,
 * which reports the packet count and last pts in ms for each codec. A recording needs this call
 * order: setUrl, setVideoParams, setAudioParams, start, putHeaderVideo, then audio and video
 * interleaved, then stop.
 */
package veg.mediacapture.sdk;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaRecTest {
    /**
     * Writes one second of media: 25 audio packets at pts 0, 40, …, 960 ms and the first 25
     * encoded frames. A good file therefore reads back as "25 960" for each codec. The last audio
     * parameter picks the audio codec.
     */
    static void record(String file, int rate, int codec) {
        MediaRec rec = new MediaRec();
        rec.setUrl(file);
        rec.setVideoParams(64, 64, 25, 300000);
        rec.setAudioParams(true, rate, TestMedia.AUDIO_CONFIG, codec);
        assertEquals(0, rec.start());
        rec.putHeaderVideo(TestMedia.spsPps);
        for (int i = 0; i < 25; i++) {
            assertEquals(0, rec.putAudio(TestMedia.audio(i * 40)));
            assertEquals(0, rec.putVideo(TestMedia.video.get(i)));
        }
        rec.stop();
    }

    /** Job 14, recording: H.264 with AAC into .mp4, and with G.711 into .mkv (renamed). */
    @Test
    public void recordsMp4AndMkv() throws Exception {
        File dir = Files.createTempDirectory("rec").toFile();
        record(dir + "/a.mp4", 44100, 86018);
        assertEquals("aac 25 960, h264 25 960", TestMedia.read(dir + "/a.mp4", false));
        record(dir + "/b.mp4", 8000, 65542);
        // Read back from b.mkv although it was recorded to b.mp4, so with this audio codec the
        // recorder writes the file under another extension.
        assertEquals("h264 25 960, pcm_mulaw 25 960", TestMedia.read(dir + "/b.mkv", false));
    }

    /** Each file waits for its own header: audio before it is dropped, video refused; audio turned on late is ignored. */
    @Test
    public void waitsForHeaderEachFile() throws Exception {
        File dir = Files.createTempDirectory("rec").toFile();
        MediaRec rec = new MediaRec();
        rec.setVideoParams(64, 64, 25, 300000);
        for (int run = 0; run < 2; run++) {
            rec.setUrl(dir + "/" + run + ".mp4");
            // On run 1, audio is off at start and turned on only after start, so the second file
            // holds video alone.
            rec.setAudioParams(run == 0, 44100, TestMedia.AUDIO_CONFIG, 86018);
            assertEquals(0, rec.start());
            rec.setAudioParams(true, 44100, TestMedia.AUDIO_CONFIG, 86018);
            assertEquals(0, rec.putAudio(TestMedia.audio(0)));
            // Before putHeaderVideo the frame is refused with -2, while the audio call above still
            // returns 0. Neither adds to the 25 packets read back.
            assertEquals(-2, rec.putVideo(TestMedia.video.get(0)));
            rec.putHeaderVideo(TestMedia.spsPps);
            for (int i = 0; i < 25; i++) {
                assertEquals(0, rec.putAudio(TestMedia.audio(i * 40)));
                assertEquals(0, rec.putVideo(TestMedia.video.get(i)));
            }
            rec.stop();
        }
        assertEquals("aac 25 960, h264 25 960", TestMedia.read(dir + "/0.mp4", false));
        assertEquals("h264 25 960", TestMedia.read(dir + "/1.mp4", false));
    }
}
