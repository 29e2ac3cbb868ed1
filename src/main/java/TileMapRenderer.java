import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 	/**
 	 * Keeps an 8-pixel tile map in a wrap-around buffer two tiles larger than the view. Each frame
 	 * it composes that buffer with the queued draw commands in viewBuffer.
 	 */
 	public class TileMapRenderer 
{	
		// Buffer dimensions in tiles
		private int  tilesX;
		private int  tilesY;
		
		// Buffer dimensions in pixels
		private int  bufferWidth;
		private int  bufferHeight;
		
		// Off-screen image that holds tile map
		private Image mapBuffer;
		
		// Off-screen image that holds back tile map buffer and foreground shapes
		private Image viewBuffer;
		
		// Graphics context used to draw on (real) buffers
		private Graphics bufferGraphics;
		private Graphics viewGraphics;
		
		// Direct graphics for alpha support
		private DirectGraphics directGraphics;
		
		// Scroll offset variables
		private int scrollX;
		private int scrollY;
				
		// Camera position
		public int cameraX;
		public int cameraY;
		
	 public int stripIndex=0;			 
	 public Image spriteSheets[];
	 public static int spriteSheetCount;
	 public byte spriteInfos[][];
	 public byte palettes[][];
	 public Image imageCache[];
	 public static int imageCount;
	 public short tileMap[];
	 public int mapWidth;
	 public int spareCount;
	 public int worldWidth;	 
     public int preloadedCount=0;
 	 public int worldHeight;	 	
 	 private Image stripImage;
 	 public int  mainFontBase;
 	 public int altFontBase, charWidth, charHeight;
     public int fontBase;
     public char charCode;
     public int fontWidth, fontHeight, altFontWidth, altFontHeight;
     public Image paletteImages[][];
 	 
 	 private short commandQueue[];
 	 public FrameTimer gameCanvas;
    public int commandCount;

	 /**
	  * Clamps camera and scroll to the world, then redraws every buffer cell. With worldWidth 320
	  * and bufferWidth 176, cameraX tops out at 160 and scrollX at 144.
	  */
	 public void setCamera(int x, int y)
	 {
		   cameraX=(short)clampValue(x, 0, worldWidth-bufferWidth+16);
		   cameraY=(short)clampValue(y, 0, worldHeight-bufferHeight+16);
		   scrollX= (short)clampValue(x-8,0,worldWidth-bufferWidth);
		   scrollY = (short)clampValue(y-8,0,worldHeight-bufferHeight);
		    drawTiles(0,0,bufferWidth,bufferHeight, 0);			    			    		
	 }
	 

public TileMapRenderer(FrameTimer game)
	 {
        gameCanvas = game;
	 }
	 
	 /**
	  * Needs palettes, spriteInfos, imageCount and spriteSheetCount set first. The queue holds
	  * 2000 shorts, room for 333 six-short commands.
	  */
	 public void allocateArrays()
	 {
		 this.paletteImages = new Image[this.palettes.length][this.spriteInfos.length];
			this.commandQueue = new short[2000];		
			this.imageCache = new Image[imageCount];	
			this.spriteSheets = new Image[spriteSheetCount];
			
	 }

	 /**
	  * Adds a one-tile border on each side. A 20x16-tile view gives a 176x144 map buffer and a
	  * 160x128 view buffer.
	  */
	 public void createBuffers(int viewTileWidth, int viewTileHeight)
	 {
	 		this.tilesX = viewTileWidth+2;
	 		this.tilesY = viewTileHeight+2;
	 		this.bufferWidth = (viewTileWidth+2)<<3;
	 		this.bufferHeight = (viewTileHeight+2)<<3;
	 		
		    // Old images are dropped before the new ones are allocated, so their memory can be
		    // reclaimed first.
		    this.mapBuffer = null;
		    this.viewBuffer = null;
			
			this.bufferGraphics = null;
			this.viewGraphics = null;
			this.directGraphics = null;
	 		// Create map buffer

	 		this.mapBuffer = Image.createImage(this.bufferWidth , 
			                                   this.bufferHeight );
	 		this.viewBuffer = Image.createImage(this.bufferWidth-16, this.bufferHeight-16);
	 		
	 		// Get graphics context 
	 		this.bufferGraphics = this.mapBuffer.getGraphics();
	 		this.viewGraphics = this.viewBuffer.getGraphics();
	 		// Get direct graphics for alpha support
	 		this.directGraphics = DirectUtils.getDirectGraphics(this.viewGraphics);
	 	}
	  
	 /**
	  * Builds a horizontally flipped copy of the current sheet for cells with the top bit set.
	  * Only 8 pixels of width are kept, so the sheet is one tile wide. This must run before
	  * drawTiles reaches such a cell.
	  */
	 public void makeStripImage()
		{	
			this.stripImage = null;
			
			 //create image
			Image img = Image.createImage(8, spriteSheets[this.stripIndex].getHeight());
			
			//create graphics of image
			Graphics bg = img.getGraphics();
			
				//use direct graphics
	    	DirectGraphics dg = DirectUtils.getDirectGraphics(bg);

	    	//draw the horizontally flipped sheet on the memory image
	    	dg.drawImage(spriteSheets[this.stripIndex], 0, 0, Graphics.TOP | Graphics.LEFT, 
	    			DirectGraphics.FLIP_HORIZONTAL);
			
			this.stripImage = Image.createImage(img);
		}
	 
		
		/**
		 * Loads "/<index>.png" only once. A failed load is ignored and leaves the slot null.
		 */
		public void loadImage(int index)
		{
			try
			{
				if (imageCache[index] != null) return;
			
				imageCache[index] = Image.createImage("/" + index +".png");
				
			}			
			catch(Exception e)
			{
				
			}
		}		

	 /**
	  * Redraws a w by h pixel area of the wrap-around map buffer from tileMap. When check is
	  * nonzero, a cell is skipped if tileMap holds the same tile check entries further on.
	  */
	 private void drawTiles(final int x, final int y, int w, int h, int check)
	 {
			int tx, ty;
			// Number of pixels for current display line
			int yPixels;
			// Number of pixels for current display column
			int xPixels;
			// Current display y position
			int ry;
			// Current display x position
			int rx;
			// Num of pixels still to draw
			int xp;
			short tcell;
			
			// Determine where to start drawing tiles from
			int startXTile = (this.scrollX>>3) % this.tilesX;
			int startYTile = (this.scrollY>>3) % this.tilesY;
			
			int startXPixels = ((this.scrollX&0x7) * this.tilesY)>>3;
			int startYPixels = ((this.scrollY&0x7) * this.tilesX)>>3;

			int bxTile = (this.scrollX>>3)-startXTile;
			int byTile = (this.scrollY>>3)-startYTile;
			
			// Initially set ry to the current y-position
			ry = y;
			
			while (h > 0)
			{
				
				// Determine how many pixels to draw
				yPixels = 8 - (ry & 0x7);
				if (yPixels > h)  yPixels = h;
				
				// Limits drawing to this band, so only one tile row of the tall sheet shows.
				this.bufferGraphics.setClip(0, ry, this.bufferWidth, yPixels);
				xp = w;
				
				// Initially set rx to x
				rx = x;
				
				while (xp > 0)
				{
					// Determine visible portion of the tile
					xPixels = 8 - (rx & 0x7);
					if (xPixels > xp) xPixels = xp;
					
					// Now get value for tile map
					tx = bxTile + (rx >> 3);
					ty = byTile + (ry >> 3);	
				
					// Buffer positions before the scroll origin wrap to the next tile block
					if (((rx >> 3) < startXTile) ||
					   ((rx >> 3 == startXTile) && (ry >> 3 < startXPixels)))
					{
						tx += this.tilesX;
					}
					if (((ry >> 3) < startYTile) ||
				      ((ry >> 3 == startYTile) && (rx >> 3 < startYPixels)))
					{					
						ty += this.tilesY;
					}
					
					// Determine the current tile		
					tcell = this.tileMap[tx+ty*this.mapWidth];
					// The sheet is drawn shifted up so that row tcell lands on the cell.
					// (tcell<<3)&0x3FFF8 drops the flip bit, so 0x8005 gives a 40-pixel shift into
					// the flipped strip.
					if (check != 0 && tcell == this.tileMap[tx+ty*this.mapWidth+check])
						{
						 //no changes
						}
					else
					{
						// Top bit set means that the flipped strip is used
						if ((tcell & 0x8000) == 0)
						{														
							// Draw a tile for this cell, the tile id selects the row in the sheet
							this.bufferGraphics.drawImage(this.spriteSheets[this.stripIndex], 
								            	 (rx & (~0x7)), (ry & (~0x7)) - (tcell<<3&0x3FFF8),
												Graphics.TOP | Graphics.LEFT);
						}
						else
						{
							
							// Draw a tile for this cell
							this.bufferGraphics.drawImage(this.stripImage, 
								            (rx & (~0x7)), (ry & (~0x7)) - (tcell<<3&0x3FFF8),
								            	Graphics.TOP | Graphics.LEFT);
						}
					}
					
					xp -= xPixels;
					rx += xPixels;
					// The buffer is circular, so positions wrap at its edges.
					if(rx>=bufferWidth){
						rx-=bufferWidth;
					}
				}
				
				h -= yPixels;
				ry += yPixels;
				if(ry>=bufferHeight){
					ry-=bufferHeight;
				}
			}
	 }

	 /**
	  * When max is below min, a value below min returns min and any other value returns max. A
	  * world narrower than the buffer can therefore give a negative camera.
	  */
	 private int clampValue(int value, int min, int max)
	 {
	 	if (value < min) return min;
	 	if (value > max) return max;
	 	return value;
	 }	 
	


    /**
     * Assembles a PNG from the sprite's stored header and pixels with the chosen palette. Sprites
     * below preloadedCount come whole from sprPng into palette row 0, shared by every palette.
     */
    public void buildPaletteImage(int spriteId, int palId){
			if(spriteId < this.preloadedCount){
				this.loadSpriteSheet(spriteId, spriteId);
				paletteImages[palId][spriteId] = paletteImages[0][spriteId];
				return;
			}
			
    	byte[] info = this.spriteInfos[spriteId];
    	byte[] pal = this.palettes[palId];
    	
    	// Image data rows plus one filter byte per row, plus chunk framing
    	int dataSize = (info[0]+1)*info[1]+15;
    	// Layout: 8-byte signature, 25-byte header, 780-byte palette, the 13 bytes of TRNS_CHUNK,
    	// the image data, 8 trailing bytes, then the 12-byte IEND. Chunks are copied as stored, so
    	// their lengths and checksums must already match.
    	int bufSize = 8+25+780+13+dataSize+20;
			byte[] pngBuf = new byte[bufSize];
				
			for (int i = 0; i < 8; i++) pngBuf[i] = PNG_SIGNATURE[i];
			
			// IHDR chunk taken from the sprite header
			for (int i = 0; i < 25; i++) pngBuf[i+8] = info[i+4];
					
			// Palette chunk
			for (int i = 0; i < 780; i++) pngBuf[i+8+25] = pal[i];
					
			for (int i = 0; i < 13; i++) pngBuf[i+8+25+780] = TRNS_CHUNK[i];

			// Start of the image data chunk
			for (int i = 0; i < 15; i++) pngBuf[i+8+25+780+13] = info[i+29];
					
			// Pixel rows, each preceded by a filter byte
			for (int y = 0; y < info[1]; y++)
			{
				for (int x = 0; x < info[0]; x++)
				{
					// The +1 skips each row's filter byte, which stays 0 from array creation.
					// Source pixels start at info[44].
					pngBuf[x+y*(info[0]+1)+8+25+780+13+15+1] = info[44+x+y*info[0]];
					
				}
			}
					
			// Trailing bytes of the image data chunk
			for (int i = 0; i < 8; i++) 
				pngBuf[i+8+25+780+13+dataSize] = 
					info[i + 44+ info[0]* info[1]];
			
			for (int i = 0; i < 12; i++) 
				pngBuf[i+8+25+780+13+dataSize+8] = IEND_CHUNK[i];
			// Cached per palette and sprite; render builds an image only when its slot is null.
			paletteImages[palId][spriteId] = Image.createImage(pngBuf, 0, pngBuf.length);
		}


		    /**
		     * sprPng begins with a table of ints. The one at 4*start gives the distance from just
		     * after it to that entry. Each entry is an int length followed by that many PNG bytes.
		     * Sprites start to end inclusive go to palette row 0.
		     */
		    public void loadSpriteSheet(int start, int end)
		    {
		    	int index = 0;
		        try{
		        	DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("sprPng"));
		            
		        	dis.skipBytes(4*start);
		        	dis.skipBytes(dis.readInt());
		    
		        	for (index = start; index <= end; ++index)
		        	{		
		        		byte[] buf = new byte[dis.readInt()];
		        			
		        		dis.readFully(buf);
								
		        		paletteImages[0][index] = Image.createImage(buf,0 , buf.length);

		        		FrameTimer.loadedSprites += 1;
		        		gameCanvas.tick();
		        	}
		        	dis.close();
					
					dis = null;
	
				    System.gc();    
		        }
		        catch(Exception e){
		        	// On failure the loop stops, and sprites from the failing index on stay null.
		        	System.out.println("Error in createImages " +index);
		        }

		    }	 
	
    private static final byte[] PNG_SIGNATURE = new byte[] {


		(byte)0x89, 
		(byte)0x50, 
		(byte)0x4E, 
		(byte)0x47, 
		(byte)0x0D, 
		(byte)0x0A, 
		(byte)0x1A, 
		(byte)0x0A, 
	};
	

	

	// tRNS chunk making the first palette entry transparent
	private static final byte[] TRNS_CHUNK = new byte[]{

		(byte)0x00,		
		(byte)0x00,		
		(byte)0x00,		
		(byte)0x01,		
						
		(byte)0x74,		
		(byte)0x52,		
		(byte)0x4E,		
		(byte)0x53,		
		(byte)0x00,		
		(byte)0x40,		
		(byte)0xE6,		
		(byte)0xD8,		
		(byte)0x66,		
	};
		

	private static final byte[] IEND_CHUNK = new byte[]{

		(byte)0x00,		
		(byte)0x00,		
		(byte)0x00,		
		(byte)0x00,

		(byte)0x49,		
		(byte)0x45,		
		(byte)0x4E,		
		(byte)0x44,		
		(byte)0xAE,		
		(byte)0x42,		
		(byte)0x60,		
		(byte)0x82,		
	};	

	/**
	 * Each command is six shorts with its kind last: 0 primitive, 1 sprite, 2 image, 3 clip, 4
	 * text. Values are cut to 16 bits. Render never resets commandCount, so clearCommands must
	 * start each list, and a list must stay under 333 commands.
	 */
	public synchronized void queuePrimitive(int x, int y, int a, int a1, int shape)
    {
    	
    	this.commandQueue[this.commandCount++] = (short)x;
    	this.commandQueue[this.commandCount++] = (short)y;
    	this.commandQueue[this.commandCount++] = (short)a;
    	this.commandQueue[this.commandCount++] = (short)a1;
    	this.commandQueue[this.commandCount++] = (short)shape;
    	this.commandQueue[this.commandCount++] = 0;
    }
    
    /**
     * The transform is 0 to 7.
     */
    public synchronized void queueSprite(int x, int y, int spriteId, int paletteId, int transform)
    {

    	this.commandQueue[this.commandCount++] = (short)x;
    	this.commandQueue[this.commandCount++] = (short)y;
    	this.commandQueue[this.commandCount++] = (short)spriteId;
    	this.commandQueue[this.commandCount++] = (short)paletteId;
    	this.commandQueue[this.commandCount++] = (short)transform;
    	this.commandQueue[this.commandCount++] = 1;
    }
    
    /**
     * Render does not read the fourth value.
     */
    public synchronized void queueImage(int x, int y, int id, int unused, int anchor)
    {
    
    	this.commandQueue[this.commandCount++] = (short)x;
    	this.commandQueue[this.commandCount++] = (short)y;
    	this.commandQueue[this.commandCount++] = (short)id;
    	this.commandQueue[this.commandCount++] = (short)unused;
    	this.commandQueue[this.commandCount++] = (short)anchor;
    	this.commandQueue[this.commandCount++] = 2;
    }
    
    /**
     * Mode 0 clips only the next command. 1 keeps the clip until a mode 2 command restores the
     * saved one.
     */
    public synchronized void queueClip(int x, int y, int width, int height, int mode)
    {
    	this.commandQueue[this.commandCount++] = (short)x;
    	this.commandQueue[this.commandCount++] = (short)y;
    	this.commandQueue[this.commandCount++] = (short)width;
    	this.commandQueue[this.commandCount++] = (short)height;
    	this.commandQueue[this.commandCount++] = (short)mode;
    	this.commandQueue[this.commandCount++] = 3;
    }

    /**
     * image 0 picks the first font image, any other value the second. font picks the main font
     * when 0 and the alt font otherwise.
     */
    public synchronized void queueText(int x, int y, int chr, int image, int font)
    {
    	this.commandQueue[this.commandCount++] = (short)x;
    	this.commandQueue[this.commandCount++] = (short)y;
    	this.commandQueue[this.commandCount++] = (short)chr;
    	this.commandQueue[this.commandCount++] = (short)image;
    	this.commandQueue[this.commandCount++] = (short)font;
    	this.commandQueue[this.commandCount++] = 4;
    }
    
    public synchronized void clearCommands()
    {
    	this.commandCount = 0;
    }
	
	/**
	 * Synchronized with the queue methods, so the list cannot change mid-frame.
	 */
	public synchronized void render(Graphics g , int x, int y)
	{
        if (this.viewBuffer == null) return;
            
        // Tile the map buffer into the view buffer
        for (int my = -this.cameraY%this.bufferHeight; my < this.bufferHeight-16; my += this.bufferHeight)
        {	                
            for (int mx = -this.cameraX%this.bufferWidth; mx < this.bufferWidth-16; mx += this.bufferWidth)
            {                                    	
                this.viewGraphics.drawImage(this.mapBuffer, mx, my, Graphics.TOP | Graphics.LEFT);                
            }
        }    
        
    	// Clip values
    	int clipX = 0;
    	int clipY = 0;
    	int clipWidth = 0;
    	int clipHeight = 0;
    	
    	// Also defines whether to restore clip
    	int clipFlag = 0;
    	
    	for (int i = 0; i < this.commandCount;)
    	{
    		short argX = commandQueue[i+0],
    	          argY = commandQueue[i+1],
    	          arg2 = commandQueue[i+2],
    	          arg3 = commandQueue[i+3],
    	          mode = commandQueue[i+4],
    	          kind = commandQueue[i+5];
    	    	
	    	i += 6;
    		
	    	// Primitive
	    	if (kind == 0)
	    	{
	    		
	    		// The fifth queued value picks the shape. Mode 0 takes an ARGB color from the
	    		// first four values.
	    		switch (mode)
	    		{
	    			case 0:
	    				
	    				// Set color
	    				this.directGraphics.setARGBColor((argX<<24)+(argY<<16)+(arg2<<8)+arg3);
	    				break;
	    			case 1:
	    				this.viewGraphics.drawLine(argX-this.cameraX, argY-this.cameraY, 
	    		                arg2-this.cameraX, arg3-this.cameraY);
	    				break;
	    			case 2:
	    				
	    				// Centered on the given point
	    				this.viewGraphics.drawArc(argX-this.cameraX-(arg2>>1), argY-this.cameraY-(arg3>>1), 
	    		                arg2, arg3, 0, 360);
	    				break; 					
	    			case 3:
	    				
	    				// Centered on the given point
	    				this.viewGraphics.fillArc(argX-this.cameraX-(arg2>>1), argY-this.cameraY-(arg3>>1), 
	    		                arg2, arg3, 0, 360);
	    				break; 	
	    				
	    			case 4:

	    				this.viewGraphics.drawRect(argX-this.cameraX,argY-this.cameraY,
												   arg2, arg3);
	    			break;	
	    			case 5:
	    				this.viewGraphics.fillRect(argX-this.cameraX,argY-this.cameraY,
						   arg2, arg3);                		
	    			break;	
	    			case 6:
	    				this.viewGraphics.drawRoundRect(argX-this.cameraX,argY-this.cameraY
	    				,   arg2,arg3,8,8);                		
	    			break;	
	    			case 7:
	    				this.viewGraphics.fillRoundRect(
	    				argX-this.cameraX,
	    				argY-this.cameraY,
	    				arg2,arg3,8,8);
	    			break;		    			
	    			case 9:
	    				this.viewGraphics.setStrokeStyle(argX);
	    			break;	
	    			// Centered on the given point
					case 10:
						// A fixed-size pie where arg2 is the start angle and arg3 the arc angle.
						this.viewGraphics.fillArc(argX-this.cameraX-10, argY-this.cameraY-10,
								               20, 20, arg2, arg3);
					break; 
					// Centered on the given point
					case 11:
						this.viewGraphics.fillArc(argX-this.cameraX-8, argY-this.cameraY-8,
								               16, 16, arg2, arg3);
					break; 	
					default:
					break;

	    		}	    		
	    		
	    	}    	
	    	// Sprite
	    	else if (kind == 1)
	    	{
	    		
	    		byte[] header = this.spriteInfos[arg2];   		
	    		
	    		if (this.paletteImages[arg3][arg2]==null){
	    			buildPaletteImage(arg2,arg3);
	    		
	    		}
	    		// No transform
	    		if (mode == 0)
	    		{
		    		this.viewGraphics.drawImage(this.paletteImages[arg3][arg2], argX-this.cameraX- header[2], argY-this.cameraY-header[3], Graphics.TOP | Graphics.LEFT);
		    	
	    		}
	    		else
	    		{
	    			// Turns the stored anchor (header[2], header[3]) into the top-left of the
	    			// transformed image, using width header[0] and height header[1]. For a
	    			// 180-degree turn, offX is the width minus the anchor x.
	    			int offX = 0, offY = 0, mt = 0;
	    			
	    			switch (mode)
	    			{
	    				case 1:
	    					offX = header[1] - header[3];
							offY = header[2];
							mt = DirectGraphics.ROTATE_270;
	    				break;
	    				case 2:
	    					offX = header[0] - header[2];
							offY = header[1] - header[3];
							mt = DirectGraphics.ROTATE_180;
	    				break;
	    				case 3:
	    					offX = header[3];
							offY = header[0] - header[2];
							mt = DirectGraphics.ROTATE_90;
	    				break;	
	    				case 4:
							offX = header[0] - header[2];
							offY = header[3];
							mt = DirectGraphics.FLIP_HORIZONTAL;
	    				break;
	    				case 5:
							offX = header[2];
							offY = header[1] - header[3];
							mt = DirectGraphics.FLIP_VERTICAL;
	    				break;
	    				case 6:
							offX = header[3];
							offY = header[2];
							mt = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
	    				break;
	    				case 7:
							offX = header[1] - header[3];
							offY = header[0] - header[2];
							mt = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
	    				break;
	    				default:
	    				break;
	    			}
	    	
		    		this.directGraphics.drawImage(this.paletteImages[arg3][arg2], 
		    				argX-this.cameraX-offX, argY-this.cameraY-offY, Graphics.TOP | Graphics.LEFT, mt);
	    	        
	    		}
	    	}
	    	// Image
	    	else if (kind == 2)
	    	{
 
                this.viewGraphics.drawImage(this.imageCache[arg2], argX-this.cameraX,argY-this.cameraY, mode);
	    
	    	}	    	
	    	// Clip region
	    	else if (kind == 3)
	    	{
	    		// Store current clip
	    		if (mode == 0 || mode == 1)
	    		{
	    			// Only mode 0 sets the flag, so only it restores the clip automatically.
	    			if (mode == 0)
	    			{
	    				clipFlag = 1;
	    			}    			
	    			
					clipX = this.viewGraphics.getClipX();
					clipY = this.viewGraphics.getClipY();
					clipWidth = this.viewGraphics.getClipWidth();
					clipHeight = this.viewGraphics.getClipHeight();
					
					// Set new clip
					this.viewGraphics.setClip(argX-this.cameraX, argY-this.cameraY,
													 arg2, arg3);
    			}
	    		else if (mode == 2)
	    		{
	    			clipFlag = 2;
	    		}
	    	}
	    	// Draw char
	    	else if (kind == 4)
	    	{
                if (mode == 0) {
                	charCode = (char)arg2;
                	// Width
                	charWidth = fontWidth;
                	// Height
                	charHeight = fontHeight;
                	// Starting base image table ID
                	fontBase = mainFontBase;
                }
                else {
                    charCode = (char)arg2;
                        // Width
                        charWidth = altFontWidth;
                        // Height
                        charHeight = altFontHeight;
                        // Starting base image table ID
                        fontBase = altFontBase;
                }
                
                
                // Set clipping area to match character size; the font image holds 13 characters per row
		        this.viewGraphics.setClip(argX-this.cameraX, argY-this.cameraY, charWidth, charHeight);
                        
		        // Glyph index is charCode-32, laid out 13 per row; 'A' is index 33, at column 7,
		        // row 2. The image is shifted so the glyph falls inside the clip. The clip is then
		        // reset to the full buffer, which also drops a clip set by a mode 1 clip command.
		        this.viewGraphics.drawImage((arg3==0)?this.imageCache[fontBase]:this.imageCache[fontBase+1], argX-this.cameraX-(charCode-32)%13*charWidth, 
		        		   argY-this.cameraY-(charCode-32)/13*charHeight, Graphics.TOP | Graphics.LEFT);
		 		 		                
		        // Reset clip
		        this.viewGraphics.setClip(0,0,this.bufferWidth, this.bufferHeight);
	    	}
	        // Determines clip flag
    	    if (clipFlag == 1)
    		{
    	    	// A flag of 1 becomes 2 after the clip command itself, so the saved clip comes
    	    	// back after the following command.
    	    	clipFlag = 2;
    		}
    	    else if (clipFlag == 2)
    	    {
    	    	this.viewGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    	    	clipFlag = 0;
    	    }	
    	}
        
        // Draw final screen
        g.drawImage(this.viewBuffer, x, y, Graphics.TOP | Graphics.LEFT);
	}

}
