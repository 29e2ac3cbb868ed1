/*
 * Starts the game once per class in a headless MicroEmulator and then drives its live renderer
 * directly. The running midlet, its canvas and that canvas's renderer are shared through static
 * fields that GameExitTest also reuses. Most checks go through draw, which swaps in a new command
 * list, renders it into an off-screen 176 by 176 image and returns the pixels without alpha.
 * Others read the emulated display with screen, so they must wait for the frame thread to repaint.
 * The remaining helpers build command arguments and the PNG-style bytes the level format holds.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Starts GameMidlet in MicroEmulator as the phone does and checks each job on the running game. */
public class GameMidletTest
{
    /**
     * Plain 24-bit RGB, comparable with what pixels and screen return after they mask off alpha.
     */
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;
    /**
     * Static so GameExitTest can call start and then reach the same game through these fields.
     */
    static GameMidlet midlet;
    static FrameTimer canvas;
    static TileMapRenderer r;

    @BeforeClass
    public static void start() throws Exception
    {
        Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        // Polling until the game is current and has a screen set guards the two casts below
        // against null or another MIDlet.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                && ((GameMidlet) MIDletBridge.getCurrentMIDlet()).display.getCurrent() != null);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = (FrameTimer) midlet.display.getCurrent();
        r = canvas.renderer;
        // Waits for showNotify to mark the game active and for every preloaded sprite to load; the
        // pause then lets run reach makeStripImage and its setCamera(0, 0), which would otherwise
        // reset the camera in the middle of a test.
        waitFor(() -> midlet.active && FrameTimer.loadedSprites == r.preloadedCount);
        Thread.sleep(200);
    }

    @Before
    public void home()
    {
        // Tests scroll the camera, so every test starts from the top-left corner of the world.
        r.setCamera(0, 0);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // At most 150 polls 20 ms apart, about three seconds; the assert tests the condition once
        // more, so a timeout fails the test.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    /** Queues a fresh command list and renders it into an image, holding off the frames meanwhile. */
    static int[] draw(Runnable queue)
    {
        Image img = Image.createImage(176, 176);
        // The queued commands stay in the renderer after draw returns, so the frame thread later
        // paints the same picture on the real screen for tests that read screen.
        synchronized (r)
        {
            r.clearCommands();
            queue.run();
            r.render(img.getGraphics(), 0, 0);
        }
        return pixels(img);
    }

    static int[] pixels(Image img)
    {
        int[] px = new int[176 * 176];
        img.getRGB(px, 0, 176, 0, 0, 176, 176);
        // Drops the alpha byte so pixels compare directly with RGB constants.
        for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
        return px;
    }

    static int at(int[] px, int x, int y)
    {
        // Row-major with a 176-pixel stride.
        return px[x + y * 176];
    }

    static int screen(int x, int y)
    {
        int[] p = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    static void argb(int c)
    {
        // Type 0 sets the colour from alpha, red, green and blue; 0x80FF0000 becomes 128, 255, 0,
        // 0, and >>> keeps an alpha of 0xFF from sign-extending to -1.
        r.queuePrimitive(c >>> 24, c >> 16 & 255, c >> 8 & 255, c & 255, 0);
    }

    static void fill(int rgb)
    {
        argb(0xFF000000 | rgb);
        // Type 5 is a filled rectangle; this one covers the whole 176 by 176 image.
        r.queuePrimitive(0, 0, 176, 176, 5);
    }

    static int[] loadingBar(int loaded)
    {
        Image img = Image.createImage(176, 176);
        // paint chooses the loading bar while loadedSprites is below preloadedCount, so setting
        // the counter picks the branch; the caller must put it back.
        FrameTimer.loadedSprites = loaded;
        canvas.paint(img.getGraphics());
        return pixels(img);
    }

    @Test
    public void startShowsLoadingBarThenFrames() throws Exception
    {
        // A sprite's first info byte is its width, so each preloaded image must be as wide as its
        // record says.
        for (int i = 0; i < r.preloadedCount; i++)
            assertEquals(r.spriteInfos[i][0], r.paletteImages[0][i].getWidth());

        // The bar is getWidth()*loaded/preloadedCount wide and 8 tall from half the height minus
        // 4; at half loaded it reaches about x 88, so x 40 is white and x 130 black, and row 88
        // lies inside it on a screen the size of these images.
        int[] none = loadingBar(0), half = loadingBar(r.preloadedCount / 2);
        // Restores the counter so later paints render frames again.
        FrameTimer.loadedSprites = r.preloadedCount;
        assertEquals(0, at(none, 40, 88));
        assertEquals(0xFFFFFF, at(half, 40, 88));
        assertEquals(0, at(half, 130, 88));

        draw(() -> fill(GREEN));
        // The green fill stays queued, so only a later frame can bring it to the screen.
        waitFor(() -> screen(88, 88) == GREEN);
    }

    @Test
    public void arrowKeysScrollATile() throws Exception
    {
        // Each row gives a key and the camera position expected after it; four steps of 8 pixels
        // go round a square back to the origin.
        int[][] keys = {{Canvas.RIGHT, 8, 0}, {Canvas.DOWN, 8, 8}, {Canvas.LEFT, 0, 8}, {Canvas.UP, 0, 0}};
        for (int[] k : keys)
        {
            // Sent through the emulator's display so the key code is mapped to a game action as on
            // the phone; the camera changes on another thread, hence the wait.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(canvas.getKeyCode(k[0]));
            waitFor(() -> r.cameraX == k[1] && r.cameraY == k[2]);
        }
    }

    @Test
    public void mapFollowsCameraClampedAndMirrored()
    {
        // Tile 0: yellow left half, cyan right half; tile 1 magenta. Mirrored tile 0s on a diagonal.
        Image sheet = Image.createImage(8, 16);
        Graphics g = sheet.getGraphics();
        g.setColor(0xFFFF00);
        g.fillRect(0, 0, 4, 8);
        g.setColor(0x00FFFF);
        g.fillRect(4, 0, 4, 8);
        g.setColor(0xFF00FF);
        g.fillRect(0, 8, 8, 8);
        r.spriteSheets[r.stripIndex] = sheet;
        for (int i = 0; i < r.tileMap.length; i++)
            r.tileMap[i] = (short) (i % r.mapWidth == i / r.mapWidth ? 0x8000 : (i + i / r.mapWidth) & 1);
        r.makeStripImage();

        // Each row is a requested camera then the clamped one: negative goes to 0, an in-range
        // value stays, and 9999 stops at the world size less the 176-pixel view.
        int[][] cameras = {{-20, -20, 0, 0}, {24, 16, 24, 16}, {9999, 9999, r.worldWidth - 176, r.worldHeight - 176}};
        for (int[] c : cameras)
        {
            r.setCamera(c[0], c[1]);
            assertEquals(c[2], r.cameraX);
            assertEquals(c[3], r.cameraY);
            int[] px = draw(() -> {});
            for (int y = 2; y < 176; y += 8)
                for (int x = 1; x < 176; x += 4)
                {
                    int wx = x + r.cameraX, wy = y + r.cameraY;
                    int t = r.tileMap[wx / 8 + wy / 8 * r.mapWidth];
                    // The short 0x8000 is negative, so t < 0 flags a mirrored tile and swaps the
                    // halves; at wx%8 = 1 a mirrored tile 0 gives true != true, so cyan.
                    int want = (t & 0x7FFF) == 1 ? 0xFF00FF : (wx % 8 < 4) != (t < 0) ? 0xFFFF00 : 0x00FFFF;
                    assertEquals("at " + wx + "," + wy, want, at(px, x, y));
                }
        }
    }

    /**
     * A PNG chunk: data length, type, data, then CRC-32 over type and data.
     */
    static byte[] chunk(String type, byte[] data) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    /** A sprite as the level stores it: size, anchor, IHDR, the opening of IDAT, pixels, its close. */
    static byte[] sprite(int w, int h, int ax, int ay, byte[] pixels) throws Exception
    {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++)
        {
            // Filter byte 0 starts each row, so n is h*(w+1); 3*6 = 18 for the 5 by 3 sprite.
            raw.write(0);
            raw.write(pixels, y * w, w);
        }
        int n = raw.size();
        Adler32 adler = new Adler32();
        adler.update(raw.toByteArray());
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // A zlib header, then one final stored deflate block whose length and its complement are
        // little-endian, so the pixel bytes appear uncompressed; the big-endian Adler-32 of the
        // rows follows.
        z.write(new byte[] {0x78, 1, 1, (byte) n, (byte) (n >> 8), (byte) ~n, (byte) (~n >> 8)});
        raw.writeTo(z);
        new DataOutputStream(z).writeInt((int) adler.getValue());
        byte[] idat = chunk("IDAT", z.toByteArray());
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        new DataOutputStream(hdr).writeInt(w);
        new DataOutputStream(hdr).writeInt(h);
        // Bit depth 8, colour type 3 (indexed), then default compression, filter and interlace.
        hdr.write(new byte[] {8, 3, 0, 0, 0});

        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write(new byte[] {(byte) w, (byte) h, (byte) ax, (byte) ay});
        info.write(chunk("IHDR", hdr.toByteArray()));
        // The first 15 IDAT bytes are its length, type and the 7 zlib and block header bytes; the
        // pixels follow without row filter bytes, then the last 8 bytes, Adler-32 and CRC.
        info.write(idat, 0, 15);
        info.write(pixels);
        info.write(idat, idat.length - 8, 8);
        return info.toByteArray();
    }

    @Test
    public void spritesLandOnTheirAnchorUnderEveryTransform() throws Exception
    {
        // 5x3 sprite, anchor (1,1): a red pixel right below the anchor, a blue one right of it.
        byte[] pixels = new byte[15];
        // Index y*5+x: 6 is (1,1), the anchor pixel, in palette entry 1; 7 is (2,1) in entry 2.
        pixels[6] = 1;
        pixels[7] = 2;
        // The last sprite and palette slots are overwritten with test data.
        int s = r.spriteInfos.length - 1, pal = r.palettes.length - 1;
        r.spriteInfos[s] = sprite(5, 3, 1, 1, pixels);
        byte[] rgb = new byte[768];
        // Entry n starts at byte 3n, so byte 3 is entry 1's red and byte 8 entry 2's blue.
        rgb[3] = (byte) 255;
        rgb[8] = (byte) 255;
        // A whole PLTE chunk, 768 data bytes plus 12, matching the 780 bytes per palette the level
        // holds.
        r.palettes[pal] = chunk("PLTE", rgb);
        // Clearing the cached image makes the renderer build it from the new bytes.
        r.paletteImages[pal][s] = null;

        // Red and blue offsets from the anchor under transforms 0 to 7
        int[][] want = {{0, 0, 1, 0}, {-1, 0, -1, 1}, {-1, -1, -2, -1}, {0, -1, 0, -2},
                        {-1, 0, -2, 0}, {0, -1, 1, -1}, {0, 0, 0, 1}, {-1, -1, -1, -2}};
        int[] px = draw(() -> {
            for (int t = 0; t < 8; t++) r.queueSprite(20 + 20 * t, 20, s, pal, t);
        });
        Image built = r.paletteImages[pal][s];
        for (int t = 0; t < 8; t++)
        {
            assertEquals("red, transform " + t, RED, at(px, 20 + 20 * t + want[t][0], 20 + want[t][1]));
            assertEquals("blue, transform " + t, BLUE, at(px, 20 + 20 * t + want[t][2], 20 + want[t][3]));
        }
        draw(() -> r.queueSprite(20, 20, s, pal, 0));
        // A second draw must reuse the built image rather than decode it again.
        assertSame(built, r.paletteImages[pal][s]);
    }

    @Test
    public void preloadedSpriteComesFromSprPng()
    {
        int last = r.preloadedCount - 1, loaded = FrameTimer.loadedSprites;
        // Dropping one preloaded image makes the next queue of it load exactly one sprite, raising
        // the counter by one.
        r.paletteImages[0][last] = null;
        draw(() -> r.queueSprite(50, 50, last, 0, 0));
        assertEquals(loaded + 1, FrameTimer.loadedSprites);
        assertEquals(r.spriteInfos[last][0], r.paletteImages[0][last].getWidth());

        // A preloaded sprite keeps its own colours whatever palette it is queued with
        draw(() -> r.queueSprite(50, 50, last, 1, 0));
        // Both palette slots hold the very same Image.
        assertSame(r.paletteImages[0][last], r.paletteImages[1][last]);
    }

    @Test
    public void primitivesDrawTheirShapes()
    {
        int[] px = draw(() -> {
            fill(0xFFFFFF);
            argb(0xFFFF0000);
            r.queuePrimitive(10, 10, 40, 10, 1);      // line
            r.queuePrimitive(70, 20, 30, 20, 2);      // ellipse
            r.queuePrimitive(120, 20, 30, 20, 3);     // filled ellipse
            r.queuePrimitive(10, 50, 30, 20, 4);      // rectangle
            r.queuePrimitive(60, 50, 30, 20, 5);      // filled rectangle
            r.queuePrimitive(110, 50, 30, 20, 6);     // round rectangle
            r.queuePrimitive(10, 90, 30, 20, 7);      // filled round rectangle
            r.queuePrimitive(70, 100, 0, 90, 10);     // pie of 20, upper right quarter
            r.queuePrimitive(120, 100, 180, 90, 11);  // pie of 16, lower left quarter
        });
        // Points on each outline or filled area must be red; the clear list holds points outside
        // or inside hollow shapes that stay white.
        int[][] drawn = {{25, 10}, {55, 20}, {120, 20}, {10, 60}, {75, 60}, {110, 60}, {25, 100}, {76, 95}, {115, 103}};
        int[][] clear = {{25, 12}, {70, 20}, {106, 11}, {25, 60}, {95, 60}, {110, 50}, {10, 90}, {65, 104}, {124, 97}, {113, 106}};
        for (int[] p : drawn) assertEquals("at " + p[0] + "," + p[1], RED, at(px, p[0], p[1]));
        for (int[] p : clear) assertEquals("at " + p[0] + "," + p[1], 0xFFFFFF, at(px, p[0], p[1]));
    }

    @Test
    public void argbColourKeepsItsAlpha()
    {
        int[] px = draw(() -> {
            fill(0xFFFFFF);
            argb(0x80FF0000);
            r.queuePrimitive(0, 0, 20, 20, 5);
        });
        int c = at(px, 10, 10);
        // Half-alpha red over white keeps red at 255 and brings green and blue to about 127,
        // within 2.
        assertEquals(255, c >> 16);
        assertEquals(127, c >> 8 & 255, 2);
        assertEquals(127, c & 255, 2);
    }

    @Test
    public void imagesLoadOnceAndDrawOnTheirAnchor()
    {
        Image loaded = r.imageCache[0];
        r.loadImage(0);
        // A loaded slot is not loaded again.
        assertSame(loaded, r.imageCache[0]);

        int missing = r.imageCache.length;
        r.imageCache = Arrays.copyOf(r.imageCache, missing + 1);
        r.loadImage(missing);
        // A slot with no image behind it stays null instead of failing.
        assertNull(r.imageCache[missing]);

        Image red = Image.createImage(10, 10);
        Graphics g = red.getGraphics();
        g.setColor(RED);
        g.fillRect(0, 0, 10, 10);
        r.imageCache[missing] = red;
        // BOTTOM|RIGHT at (50,50) puts the 10 by 10 image on 40 to 49, so (50,50) is outside it.
        int[] px = draw(() -> r.queueImage(50, 50, missing, 0, Graphics.BOTTOM | Graphics.RIGHT));
        assertEquals(RED, at(px, 41, 41));
        assertEquals(RED, at(px, 49, 49));
        assertNotEquals(RED, at(px, 50, 50));
    }

    @Test
    public void clipModes()
    {
        // Mode 0 clips the next command only.
        int[] px = draw(() -> {
            r.queueClip(10, 10, 10, 10, 0);
            fill(RED);
            fill(BLUE);
        });
        // Blue reaches (5,5), outside the clip, because only the red fill was clipped.
        assertEquals(BLUE, at(px, 5, 5));
        // Mode 1 holds past the next command, until mode 2 restores the clip.
        px = draw(() -> {
            fill(0xFFFFFF);
            r.queueClip(10, 10, 10, 10, 1);
            fill(RED);
            argb(0xFF0000FF);
            r.queuePrimitive(0, 0, 15, 40, 5);
            r.queueClip(0, 0, 0, 0, 2);
            argb(0xFF00FF00);
            r.queuePrimitive(30, 30, 5, 5, 5);
        });
        // (5,5) stays white outside the held clip, blue wins at (12,12), red shows at (17,17)
        // beyond the 15-wide blue, and green at (32,32) proves the clip was restored.
        assertEquals(0xFFFFFF, at(px, 5, 5));
        assertEquals(BLUE, at(px, 12, 12));
        assertEquals(RED, at(px, 17, 17));
        assertEquals(GREEN, at(px, 32, 32));
    }

    @Test
    public void textDrawsTheGlyphFromEachFontImage()
    {
        // Each font image is grey but for the cell of 'A' (column 7, row 2) in its own colour.
        int[] colours = {RED, GREEN, BLUE, 0xFFFF00};
        int[] images = {r.mainFontBase, r.mainFontBase + 1, r.altFontBase, r.altFontBase + 1};
        int[][] sizes = {{r.fontWidth, r.fontHeight}, {r.altFontWidth, r.altFontHeight}};
        for (int i = 0; i < 4; i++)
        {
            int w = sizes[i / 2][0], h = sizes[i / 2][1];
            // A 13 by 8 grid of cells; 'A' at column 7, row 2 is cell 33, which is 65 less 32.
            Image font = Image.createImage(13 * w, 8 * h);
            Graphics g = font.getGraphics();
            g.setColor(0x808080);
            g.fillRect(0, 0, 13 * w, 8 * h);
            g.setColor(colours[i]);
            g.fillRect(7 * w, 2 * h, w, h);
            r.imageCache[images[i]] = font;
        }
        // queueText(x, y, char, image, font): image 0 first, else second; font 0 main, else alt
        int[] px = draw(() -> {
            fill(0xFFFFFF);
            for (int i = 0; i < 4; i++) r.queueText(20 + 40 * i, 20, 'A', i % 2, i / 2);
        });
        for (int i = 0; i < 4; i++)
        {
            int w = sizes[i / 2][0], h = sizes[i / 2][1], x = 20 + 40 * i;
            // The glyph covers exactly w by h: both corners are in colour, the pixels just right
            // and just below are white.
            assertEquals(colours[i], at(px, x, 20));
            assertEquals(colours[i], at(px, x + w - 1, 20 + h - 1));
            assertEquals(0xFFFFFF, at(px, x + w, 20));
            assertEquals(0xFFFFFF, at(px, x, 20 + h));
        }
    }

    @Test
    public void pauseStopsTheFramesAndShowingGoesOn() throws Exception
    {
        draw(() -> fill(RED));
        waitFor(() -> screen(88, 88) == RED);
        // The frame loop repaints only while the game is active, so after the pause the queued
        // blue must not reach the screen.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(100);
        draw(() -> fill(BLUE));
        Thread.sleep(300);
        assertEquals(RED, screen(88, 88));

        Form other = new Form("");
        // Showing another screen and then the canvas again runs hideNotify and showNotify, which
        // mark the game active, so frames resume and the blue queued earlier appears.
        midlet.display.setCurrent(other);
        waitFor(() -> midlet.display.getCurrent() == other);
        midlet.display.setCurrent(canvas);
        waitFor(() -> screen(88, 88) == BLUE);
        draw(() -> fill(GREEN));
        waitFor(() -> screen(88, 88) == GREEN);
    }
}
