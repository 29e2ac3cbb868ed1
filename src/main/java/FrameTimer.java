import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

	/**
	 * The game screen. Loads the level into the renderer, shows a loading bar while the preloaded
	 * sprites come out of sprPng, then repaints the renderer every frame until stopRequested is set.
	 */
	public class FrameTimer extends Canvas implements Runnable, CommandListener
{
		// Set by GameMidlet.shutdown; the frame loop ends within one frame
		public static int stopRequested;
		
		// Sprites loaded so far by loadSpriteSheet
		public static int loadedSprites;
		
		// Images /0.png to /4.png: the tile sheet, then two images of the main and of the alt font
		private static final int IMAGE_COUNT = 5;
		private static final int MAIN_FONT = 1;
		private static final int ALT_FONT = 3;
		
		// Glyph sizes in pixels
		private static final int FONT_WIDTH = 6;
		private static final int FONT_HEIGHT = 8;
		private static final int ALT_FONT_WIDTH = 8;
		private static final int ALT_FONT_HEIGHT = 12;
		
		private static final int FRAME_MS = 40;
		
		public TileMapRenderer renderer;
		private GameMidlet midlet;

	 /**
	  * The level holds the map width and height and the tiles row by row (shorts), the palette
	  * count (byte) and 780 bytes for each, the sprite count (short) and each sprite's length
	  * (short) and bytes, then preloadedCount (short).
	  */
	 public FrameTimer(GameMidlet midlet)
	 {
			this.midlet = midlet;
			this.renderer = new TileMapRenderer(this);
			try
			{
				DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/level"));
				
				renderer.mapWidth = dis.readShort();
				int mapHeight = dis.readShort();
				renderer.tileMap = new short[renderer.mapWidth*mapHeight];
				for (int i = 0; i < renderer.tileMap.length; i++) renderer.tileMap[i] = dis.readShort();
				// Tiles are 8 pixels square, so a map 40 tiles wide is 320 pixels wide.
				renderer.worldWidth = renderer.mapWidth<<3;
				renderer.worldHeight = mapHeight<<3;
				
				// The count is a signed byte, so a level holds at most 127 palettes.
				renderer.palettes = new byte[dis.readByte()][780];
				for (int i = 0; i < renderer.palettes.length; i++) dis.readFully(renderer.palettes[i]);
				
				renderer.spriteInfos = new byte[dis.readShort()][];
				for (int i = 0; i < renderer.spriteInfos.length; i++)
				{
					renderer.spriteInfos[i] = new byte[dis.readShort()];
					dis.readFully(renderer.spriteInfos[i]);
				}
				renderer.preloadedCount = dis.readShort();
				dis.close();
			}
			catch (Exception e)
			{
				// A missing or short level only prints this. Fields read before the failure keep
				// their values and the rest keep their defaults.
				System.out.println("Error in level");
			}
			TileMapRenderer.imageCount = IMAGE_COUNT;
			TileMapRenderer.spriteSheetCount = 1;
			renderer.allocateArrays();
			// Screen size in whole 8-pixel tiles, so a 176-pixel screen gives 22.
			renderer.createBuffers(getWidth()>>3, getHeight()>>3);
			
			for (int i = 0; i < IMAGE_COUNT; i++) renderer.loadImage(i);
			// Sprite sheet 0 is the tile sheet, image 0.
			renderer.spriteSheets[0] = renderer.imageCache[0];
			
			renderer.fontWidth = FONT_WIDTH;
			renderer.fontHeight = FONT_HEIGHT;
			renderer.altFontWidth = ALT_FONT_WIDTH;
			renderer.altFontHeight = ALT_FONT_HEIGHT;
			renderer.mainFontBase = MAIN_FONT;
			renderer.altFontBase = ALT_FONT;
			
			addCommand(new Command("Exit", Command.EXIT, 1));
			setCommandListener(this);
			// Started last, once the renderer and fonts are set up, because run uses them at once.
			new Thread(this).start();
	 }

	 /**
	  * Preloads the sprites, then runs the frames. A frame is painted only while the MIDlet is active.
	  */
	 public void run()
	 {
			// Loading runs on the frame thread, so paint can show the loading bar meanwhile.
			renderer.loadSpriteSheet(0, renderer.preloadedCount-1);
			renderer.makeStripImage();
			renderer.setCamera(0, 0);
			
			while (stopRequested == 0)
			{
				// hideNotify and showNotify toggle active, so nothing is painted while the canvas
				// is hidden.
				if (midlet.active) repaint();
				try
				{
					// 40 ms gives about 25 frames a second.
					Thread.sleep(FRAME_MS);
				}
				catch (InterruptedException e)
				{
				}
			}
	 }

	 /**
	  * Called for each sprite loadSpriteSheet loads, which may be inside render, so it only asks
	  * for a repaint.
	  */
	 public void tick()
	 {
			repaint();
	 }

	 protected void paint(Graphics g)
	 {
			// With no preloaded sprites this test is false at once, so the division below never
			// sees zero.
			if (loadedSprites < renderer.preloadedCount)
			{
				// Loading bar, as wide as the share of preloaded sprites loaded
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0xFFFFFF);
				// Multiplying before dividing keeps small shares from rounding to 0. For example,
				// 10 of 40 sprites on a 176-pixel screen gives 44 pixels. The bar is 8 pixels high
				// and centred.
				g.fillRect(0, (getHeight()>>1)-4, getWidth()*loadedSprites/renderer.preloadedCount, 8);
			}
			else
			{
				renderer.render(g, 0, 0);
			}
	 }

	 // The arrow keys move the camera a tile at a time
	 protected void keyPressed(int keyCode)
	 {
			switch (getGameAction(keyCode))
			{
				case LEFT:
					// setCamera clamps to the world, so a press at an edge leaves the camera where
					// it is.
					renderer.setCamera(renderer.cameraX-8, renderer.cameraY);
				break;
				case RIGHT:
					renderer.setCamera(renderer.cameraX+8, renderer.cameraY);
				break;
				case UP:
					renderer.setCamera(renderer.cameraX, renderer.cameraY-8);
				break;
				case DOWN:
					renderer.setCamera(renderer.cameraX, renderer.cameraY+8);
				break;
				default:
				break;
			}
	 }

	 protected void hideNotify()
	 {
			midlet.active = false;
	 }

	 protected void showNotify()
	 {
			midlet.active = true;
	 }

	 // The only command is Exit
	 public void commandAction(Command c, Displayable d)
	 {
			midlet.shutdown();
	 }
}
