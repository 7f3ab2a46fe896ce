/*
 * Renders a three-frame project to each output format under Robolectric and reads the result back
 * with independent decoders: jcodec for MP4, ImageIO for GIF, a string search plus BitmapFactory
 * for the PDF flipbook, and ZipFile for the image archive. colouredProject builds the shared input
 * of solid red, green and blue frames, so channel() can identify each decoded frame by its
 * dominant colour. The sound tests place 22050 Hz clips on frames through soundOn and read the
 * movie's sound track back with soundOf.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.core.FileManager;
import app.core.PreferenceStore;
import app.core.ScreenSizes;
import app.core.SizeD;
import app.core.ZipExtractor;
import app.project.Frame;
import app.project.Project;
import app.project.ProjectStore;
import audio.AudioClip;
import audio.ShadowFileMediaExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderersTest {
    /**
     * The frame colours in order; a frame's index equals the channel() value of its colour.
     */
    public static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        FileManager.getInstance().init(context);
        PreferenceStore.getInstance().init(context);
        ProjectStore.getInstance().reload();
        // Gives the root path a StatFs entry of 1<<20 blocks in every count, so StatFs queries on
        // it report nonzero space under Robolectric.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    /** A saved project of three solid red, green and blue frames at 12 fps. */
    public static Project colouredProject(String name) throws Exception {
        Project project = new Project(Project.generateFolderPath(name));
        project.create();
        project.setFrameRate(12);
        List<Frame> frames = new ArrayList<>();
        for (int color : COLORS) {
            Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
            frames.add(frame);
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            // JPEG at quality 95 keeps each solid colour close enough that its dominant channel
            // survives.
            try (FileOutputStream out = new FileOutputStream(project.getFile("frame-" + frame.getName() + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        // Inserts the three frames at positions 0 to 2, in COLORS order, before the project is
        // saved.
        project.getFrameList().insertFrames(frames, Arrays.asList(0, 1, 2));
        project.save();
        return project;
    }

    private static String render(Project project, RenderFormat format) {
        Renderer renderer = new RendererFactory().findRenderer(format);
        String path = renderer.renderOutput(new RenderRequest(project, format));
        // A null path fails the test with the renderer's error as the message.
        assertNotNull(String.valueOf(renderer.error), path);
        return path;
    }

    /** Dominant channel: 0 red, 1 green, 2 blue. */
    private static int channel(int r, int g, int b) {
        // Ties go to the later channel: (200, 200, 10) gives 1, and three equal values give 2.
        return r > g && r > b ? 0 : g > b ? 1 : 2;
    }

    @Test
    @Config(shadows = ShadowFileMediaExtractor.class)
    public void movieHoldsOneVideoSamplePerFrameInColourOrderAndTheClipsSound() throws Exception {
        Project project = colouredProject("Movie");
        short[] tone = new short[2205];
        // 2205 samples last 100 ms at 22050 Hz, rising from -11000 to 11030.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (i * 10 - 11000);
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beep.wav");
        ShadowFileMediaExtractor.writeWav(wav, tone, 22050);
        project.addFile(wav, wav.getName());
        project.getFrames().get(0).setAudio(new AudioClip("beep", wav.getName(), 0, AudioClip.ClipType.SoundEffect));
        String path = render(project, new RenderFormat("HD", ScreenSizes.hd720(), "mp4", "public.mpeg-4"));

        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(path)));
        assertEquals(1, demuxer.getVideoTracks().size());
        assertEquals(3, demuxer.getVideoTrack().getMeta().getTotalFrames());
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path)));
        for (int i = 0; i < 3; i++) {
            Picture picture = grab.getNativeFrame();
            // Picture planes are Y, U, V (signed); U is blue-difference, V red-difference.
            int u = picture.getPlaneData(1)[0], v = picture.getPlaneData(2)[0];
            // The first byte of each chroma plane is the top-left pixel: a large V marks red, a
            // large U marks blue, and neither marks green.
            int expected = v > 40 ? 0 : u > 40 ? 2 : 1;
            assertEquals(i, expected);
        }
        // The sound track holds the clip's samples from the first frame on (250 ms at 22050 Hz).
        ByteBuffer pcm = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        for (Packet p; (p = demuxer.getAudioTracks().get(0).nextFrame()) != null; ) pcm.put(p.getData());
        // Three frames at 12 fps give 22050 × 0.25 = 5512.5, which rounds down to 5512 samples,
        // and the first 2205 of them must equal the tone exactly.
        assertEquals(5512, pcm.position() / 2);
        for (int i = 0; i < tone.length; i++) assertEquals(tone[i], pcm.getShort(2 * i));
    }

    /** Adds the samples as a 22050 Hz sound clip on the given frame. */
    private static AudioClip soundOn(Project project, int frame, String name, short[] samples) throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".wav");
        ShadowFileMediaExtractor.writeWav(wav, samples, 22050);
        project.addFile(wav, wav.getName());
        AudioClip clip = new AudioClip(name, wav.getName(), 0, AudioClip.ClipType.SoundEffect);
        project.getFrames().get(frame).setAudio(clip);
        return clip;
    }

    /** The movie's sound track as 16-bit samples. */
    private static ByteBuffer soundOf(String path) throws Exception {
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(path)));
        // 64 KiB holds up to 32768 samples, well above a 250 ms track of 5512; afterwards
        // position() counts the bytes written.
        ByteBuffer pcm = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        for (Packet p; (p = demuxer.getAudioTracks().get(0).nextFrame()) != null; ) pcm.put(p.getData());
        return pcm;
    }

    @Test
    @Config(shadows = ShadowFileMediaExtractor.class)
    public void movieSoundEndsAtTheClipsTrimEnd() throws Exception {
        Project project = colouredProject("Trimmed");
        short[] tone = new short[2205];
        Arrays.fill(tone, (short) 3000);
        soundOn(project, 0, "tone", tone).setStop(50);   // trimmed to its first 50 ms
        ByteBuffer pcm = soundOf(render(project, new RenderFormat("HD", ScreenSizes.hd720(), "mp4", "public.mpeg-4")));

        // Sample 1000 lies at about 45 ms, inside the 50 ms trim; sample 1500, at about 68 ms,
        // lies after it and must be silent.
        assertEquals(3000, pcm.getShort(2 * 1000));
        assertEquals(0, pcm.getShort(2 * 1500));
    }

    @Test
    @Config(shadows = ShadowFileMediaExtractor.class)
    public void movieSoundIsAtFullVolumeAfterTheFadeIn() throws Exception {
        Project project = colouredProject("FadeIn");
        // 6615 samples last 300 ms at 22050 Hz.
        short[] tone = new short[6615];
        Arrays.fill(tone, (short) 3000);
        AudioClip clip = soundOn(project, 0, "tone", tone);
        clip.setStop(300);      // the editor sets the trim together with the fades
        clip.setFadeIn(150);
        ByteBuffer pcm = soundOf(render(project, new RenderFormat("HD", ScreenSizes.hd720(), "mp4", "public.mpeg-4")));

        // The 150 ms fade covers about 3307 samples, so sample 4000 lies past it and must carry
        // the full 3000.
        assertEquals(3000, pcm.getShort(2 * 4000));   // at 181 ms
    }

    @Test
    @Config(shadows = ShadowFileMediaExtractor.class)
    public void movieSoundKeepsAClipGoingWhenAnEarlierClipEnds() throws Exception {
        Project project = colouredProject("Overlap");
        short[] click = new short[1102];   // 50 ms on the first frame
        Arrays.fill(click, (short) 500);
        soundOn(project, 0, "click", click);
        short[] ramp = new short[4410];     // 200 ms on the second frame, which the mix starts at 0 ms too
        for (int i = 0; i < ramp.length; i++) ramp[i] = (short) (i + 1);
        soundOn(project, 1, "ramp", ramp);
        ByteBuffer pcm = soundOf(render(project, new RenderFormat("HD", ScreenSizes.hd720(), "mp4", "public.mpeg-4")));

        // At sample 1000 both clips play, and ramp[1000] is 1001, so the mix must read 1501.
        assertEquals(ramp[1000] + 500, pcm.getShort(2 * 1000));
        // By sample 3000, about 136 ms, the 50 ms click has ended and the ramp alone must remain.
        assertEquals(ramp[3000], pcm.getShort(2 * 3000));
    }

    @Test
    public void gifDecodesToTheFramesInOrder() throws Exception {
        String path = render(colouredProject("Gif"), new RenderFormat("GIF", new SizeD(240, 160), "gif", "image.gif"));

        byte[] gif = Files.readAllBytes(new File(path).toPath());
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
        // Passing true lets the reader scan the whole stream to count the frames.
        assertEquals(3, reader.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            BufferedImage image = reader.read(i);
            assertEquals(240, image.getWidth());
            int c = image.getRGB(10, 10);
            assertEquals(i, channel(Color.red(c), Color.green(c), Color.blue(c)));
        }
    }

    @Test
    public void gifFramesCarryTheProjectsMovieEffect() throws Exception {
        Project project = colouredProject("Effect");
        project.setEffect(4);   // red and blue swapped
        String path = render(project, new RenderFormat("GIF", new SizeD(240, 160), "gif", "image.gif"));

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(path)));
        int c = reader.read(0).getRGB(10, 10);
        // The first frame is red in the project; with the effect applied it must decode as blue.
        assertEquals(2, channel(Color.red(c), Color.green(c), Color.blue(c)));
    }

    @Test
    public void flipbookHasOnePagePerFrame() throws Exception {
        String path = render(colouredProject("Book"), new RenderFormat("Flipbook", new SizeD(240, 160), "pdf", "application.pdf"));

        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets and getBytes
        // recovers the original bytes.
        String pdf = new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF-") && pdf.trim().endsWith("%%EOF"));
        assertTrue(pdf.contains("/Type /Pages /Kids [3 0 R 6 0 R 9 0 R ] /Count 3"));
        // Reads object 11 as the last page's image, whose data begins right after the 7 characters
        // of "stream\n".
        int start = pdf.indexOf("stream\n", pdf.indexOf("\n11 0 obj")) + 7;
        Bitmap lastPage = BitmapFactory.decodeByteArray(pdf.getBytes("ISO-8859-1"), start, pdf.length() - start);
        int c = lastPage.getPixel(10, 10);
        // The last page must show the third frame, the blue one.
        assertEquals(2, channel(Color.red(c), Color.green(c), Color.blue(c)));
    }

    @Test
    public void allImagesZipHoldsFrameJpegsAndRawFiles() throws Exception {
        Project project = colouredProject("Images");
        Frame second = project.getFrames().get(1);
        // A one-byte raw file for the second frame, named raw-<frame name>.dng.
        Files.write(project.getFile("raw-" + second.getName() + ".dng").toPath(), new byte[] {7});

        String path = render(project, new RenderFormat("All", ScreenSizes.fullHd(), "zip", "com.welvilin.stopmotion.all-images"));

        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(path)) {
            // ZipFile.stream() yields entries in the order the archive lists them, which is the
            // order the assertion checks.
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        // Entries keep frame order, and the raw file follows its frame's JPEG under the name IMG_
        // plus that frame's number, here 00001.
        assertEquals(Arrays.asList("frame-00000.jpg", "frame-00001.jpg", "IMG_00001.dng", "frame-00002.jpg"), names);
    }
}
