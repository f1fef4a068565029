package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that keeps in static fields the tile map and its back-buffer cache, the loaders for the
 * packed resource files, and the sprite pool.
 */
public final class SpriteDrawer extends Canvas implements Runnable {
   

	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);


	public final static int screenWidth;
	public final static int lineHeight;
	
	
	
	public Main game;
	
	public boolean active, dead;
	
	public static BattleScreen battleView;
	
	public static int[] levelRange;
	public static int elapsedFrames;
	
	public int cursor; 
	public Monster activePanel;
	public int cursorX;
	public int cursorY2;
	public static String[] menuLabels2;
	public int counter;
	/**
	 * menuLabels2 must be set before any instance is built, or this initializer throws
	 * NullPointerException.
	 */
	public int stringCount = menuLabels2.length;
	public static boolean autoClose;
	public static boolean dataLoaded;
	public static String errorText;
	public static int errorCode;
	
	public static boolean animationsLoaded;
	public static String[] actionNames;
	
	public static int cameraX;
	public static int cameraY;
	public static int scaleX;
	public static int scaleY;
	public static boolean animating2;
	public static short[][][] mapTiles2;
	public static Image[] spriteImages;
	public static byte[] tileScale;
	public static boolean cacheDirty;
	public static short[] layerWidths;
	public static short[] layerHeights;
	public static byte[] tileFlagsA;
	public static byte[] tileFlagsB;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int layer0Cols;
	public static int layer0Rows;
	public static int tileW;
	public static int tileH;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int bufferRowCount;
	public static int bufferColCount;
	public static int dirtyLeft;
	public static int dirtyRight;
	public static int dirtyTop;
	public static int dirtyBottom;
	public static int layer3Cols;
	public static int layer3Rows;
	public static int cellWidth;
	public static int cellHeight;
	public static Random random;
	public static String[] sounds;
	public static byte[] musicData;
	public static int groupCount;
	public static byte[] groupFlags;
	public static int objectCount;
	public static int entryCount;
	public static short[] entries;
	public static int[] spriteOffsets;
	public static short[] spriteRects;
	
	public static int layerGroupCount;
	public static short[] frameIds;
	public static short[] frameCounts;
	public static short[][] frameRegions;
	public static byte[][][] frameData;
	
	public static Image[] animImages;
	public static AnimationData[] animations;
	public static int animCount;
	public static int[] animFlags;
	
	public static final Object[] imageCache;
	
	// Sprite pool
	public static Monster[] actors;
	public static Monster[] effects;
	public static int effectCount, actorCount;
	public static int screenWidth2;
	public static int freeSpriteIndex;
	public static int pendingSpawns;
	public static byte[] saveData;
	
	
	
	private static void releaseTileData() {
		mapTiles2 = null;
		spriteImages = null;
		layerWidths = null;
		layerHeights = null;
		tileFlagsA = null;
		tileFlagsB = null;
		backBuffer = null;
		backGraphics = null;
		// The references are dropped first so that System.gc can reclaim the map images and
		// buffer.
		System.gc();
	}
	
	
	
	private void drawMap(Graphics g) {
		if (spriteImages == null) return;
		
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		int camX = cameraX;
		int camY = cameraY;
		
		int tileLeft = camX >> scaleX;
		int tileRight = camX + 240 >> scaleX;
		int tileTop = camY / tileH;
		int tileBottom = camY + 320 >> scaleY;
		
		// layer0Rows bounds columns and layer0Cols bounds rows, the same way getTileAt checks
		// them.
		if (tileTop < 0) tileTop = 0;
		if (tileBottom >= layer0Cols) tileBottom = layer0Cols - 1;
		if (tileLeft < 0) tileLeft = 0;
		if (tileRight >= layer0Rows) tileRight = layer0Rows - 1;
		
		if (animating2) {
			// While the flag is set, the whole visible range is drawn into the buffer before
			// incremental updates begin.
			if (cacheDirty) {
				dirtyLeft = tileLeft;
				dirtyRight = tileRight;
				dirtyTop = tileTop;
				dirtyBottom = tileBottom;
				
				drawTileLayers(backGraphics, dirtyLeft, dirtyTop, dirtyRight, dirtyBottom, true, 0, 0);
				cacheDirty = false;
			} else {
				// Only the strip between the old and new edge is redrawn, and every other cached
				// cell is taken as still current. The horizontal strip is done first, so the
				// vertical strip then uses the updated column range.
				if (tileLeft != dirtyLeft || tileRight != dirtyRight) {
					if (tileRight > dirtyRight) {
						drawTileLayers(backGraphics, dirtyRight + 1, tileTop, tileRight, tileBottom, true, 0, 0);
					} else {
						drawTileLayers(backGraphics, tileLeft, tileTop, dirtyLeft - 1, tileBottom, true, 0, 0);
					}
					dirtyLeft = tileLeft;
					dirtyRight = tileRight;
				}
				if (tileTop != dirtyTop || tileBottom != dirtyBottom) {
					if (tileBottom > dirtyBottom) {
						drawTileLayers(backGraphics, tileLeft, dirtyBottom + 1, tileRight, tileBottom, true, 0, 0);
					} else {
						drawTileLayers(backGraphics, tileLeft, tileTop, tileRight, dirtyTop - 1, true, 0, 0);
					}
					dirtyTop = tileTop;
					dirtyBottom = tileBottom;
				}
			}
			
			// The back buffer is a wrapping cache: tile (col,row) lives at (col % bufferColCount,
			// row % bufferRowCount), so the 240x320 view can straddle its edges. Example:
			// bufferWidth 256 and camX 100 give srcX 100 and srcRight 84, so 156 pixels come from
			// x 100 and the remaining 84 from x 0.
			int srcX = camX % bufferWidth;
			int srcY = camY % bufferHeight;
			int srcRight = (camX + 240) % bufferWidth;
			int srcBottom = (camY + 320) % bufferHeight;
			
			// Up to four drawRegion calls copy the view, one for each piece the wrap splits it
			// into. The piece ending at the buffer edge goes to the top left, and the piece from
			// the buffer origin is placed after it.
			if (srcRight > srcX) {
				if (srcBottom > srcY) {
					g.drawRegion(backBuffer, srcX, srcY, 240, 320, 0, 0, 0, 0);
				} else {
					g.drawRegion(backBuffer, srcX, srcY, 240, 320 - srcBottom, 0, 0, 0, 0);
					g.drawRegion(backBuffer, srcX, 0, 240, srcBottom, 0, 0, 320 - srcBottom, 0);
				}
			} else if (srcBottom > srcY) {
				g.drawRegion(backBuffer, srcX, srcY, 240 - srcRight, 320, 0, 0, 0, 0);
				g.drawRegion(backBuffer, 0, srcY, srcRight, 320, 0, 240 - srcRight, 0, 0);
			} else {
				g.drawRegion(backBuffer, srcX, srcY, 240 - srcRight, 320 - srcBottom, 0, 0, 0, 0);
				g.drawRegion(backBuffer, srcX, 0, 240 - srcRight, srcBottom, 0, 0, 320 - srcBottom, 0);
				g.drawRegion(backBuffer, 0, srcY, srcRight, 320 - srcBottom, 0, 240 - srcRight, 0, 0);
				g.drawRegion(backBuffer, 0, 0, srcRight, srcBottom, 0, 240 - srcRight, 320 - srcBottom, 0);
			}
		} else {
			drawTileLayers(g, tileLeft, tileTop, tileRight, tileBottom, false, camX, camY);
		}
		
		g.setClip(0, 0, clipW, clipH);
	}
	
	private static void drawTileLayers(Graphics g, int left, int top, int right, int bottom, boolean useBuffer, int offsetX, int offsetY) {
		g.setColor(0x000000);
		
		if (useBuffer) {
			for (int row = top; row <= bottom; row++) {
				for (int col = left; col <= right; col++) {
					// Layer 0
					int tileIndex = mapTiles2[0][row][col];
					
					// Cell values pack the tile number plus one in the low 12 bits, with 0 meaning
					// empty, and a drawRegion transform in the top 4 bits. Example: 0x2005 is tile
					// 4 with transform 2.
					int tileIdx0 = (tileIndex & 0x0FFF) - 1;
					int transform0 = (tileIndex & 0xF000) >> 12;
					
					int destX0 = (col % bufferColCount) << scaleX;
					int destY0 = (row % bufferRowCount) << scaleY;
					// tileScale holds the tiles per row of each sheet. Tile 4 in a sheet 3 tiles
					// wide sits at column 1, row 1.
					int srcX0 = (tileIdx0 % tileScale[0]) << scaleX;
					int srcY0 = (tileIdx0 / tileScale[0]) << scaleY;
					
					if (tileIdx0 >= 0)
						g.drawRegion(spriteImages[0], srcX0, srcY0, tileW, tileH, transform0, destX0, destY0, 0);
					
					// Layer 1
					tileIndex = mapTiles2[1][row][col];
					
					int tileIdx1 = (tileIndex & 0x0FFF) - 1;
					int transform1 = (tileIndex & 0xF000) >> 12;
					
					int destX1 = (col % bufferColCount) << scaleX;
					int destY1 = (row % bufferRowCount) << scaleY;
					int srcX1 = (tileIdx1 % tileScale[1]) << scaleX;
					int srcY1 = (tileIdx1 / tileScale[1]) << scaleY;
					
					if (tileIdx1 >= 0)
						g.drawRegion(spriteImages[1], srcX1, srcY1, tileW, tileH, transform1, destX1, destY1, 0);
				}
			}
		} else {
			for (int row = top; row <= bottom; row++) {
				for (int col = left; col <= right; col++) {
					// Layer 0
					int tileIndex = mapTiles2[0][row][col];
					int tileIdx0 = (tileIndex & 0x0FFF) - 1;
					int transform0 = (tileIndex & 0xF000) >> 12;
					
					// This path mixes col * tileW with col << scaleX, so tileW must equal 1 <<
					// scaleX, and tileH 1 << scaleY, for layers 0 and 1 to line up.
					int destX0 = col * tileW - offsetX;
					int destY0 = row * tileH - offsetY;
					int srcX0 = (tileIdx0 % tileScale[0]) << scaleX;
					int srcY0 = (tileIdx0 / tileScale[0]) << scaleY;
					
					if (tileIdx0 >= 0)
						g.drawRegion(spriteImages[0], srcX0, srcY0, tileW, tileH, transform0, destX0, destY0, 0);
					
					// Layer 1
					tileIndex = mapTiles2[1][row][col];
					int tileIdx1 = (tileIndex & 0x0FFF) - 1;
					int transform1 = (tileIndex & 0xF000) >> 12;
					
					int destX1 = (col << scaleX) - offsetX;
					int destY1 = (row << scaleY) - offsetY;
					int srcX1 = (tileIdx1 % tileScale[1]) << scaleX;
					int srcY1 = (tileIdx1 / tileScale[1]) << scaleY;
					
					if (tileIdx1 >= 0)
						g.drawRegion(spriteImages[1], srcX1, srcY1, tileW, tileH, transform1, destX1, destY1, 0);
				}
			}
		}
	}
	
	private static void drawOverlayLayer(Graphics g) {
		if (spriteImages == null) return;

		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		int camX = cameraX;
		int camY = cameraY;
		
		int tileLeft = camX >> scaleX;
		int tileRight = camX + 240 >> scaleX;
		int tileTop = camY / tileH;
		int tileBottom = camY + 320 >> scaleY;
		
		for (int row = tileTop; row <= tileBottom; row++) {
			for (int col = tileLeft; col <= tileRight; col++) {
				int tileIndex = mapTiles2[2][row][col];
				int tileIdx2 = (tileIndex & 0x0FFF) - 1;
				int transform2 = (tileIndex & 0xF000) >> 12;
				
				int destX = (col << scaleX) - camX;
				int destY = (row << scaleY) - camY;
				int srcX = (tileIdx2 % tileScale[2]) << scaleX;
				int srcY = (tileIdx2 / tileScale[2]) << scaleY;
				
				if (tileIdx2 >= 0)
					drawFrame(g, spriteImages[2], srcX, srcY, tileW, tileH, transform2, destX, destY, 0);
			}
		}
		
		g.setClip(0, 0, clipW, clipH);
	}
	
	private static int pixelToCell(int px, int py) {
		int cellX = px / cellWidth * cellWidth + cellWidth / 2;
		int cellY = py / cellHeight * cellHeight + cellHeight / 2;
		
		int dx = (px - cellX) * cellHeight / 2;
		int dy = (py - cellY) * cellWidth / 2;
		
		int gridX;
		int gridY;
		
		// Diamond test: with dx scaled by cellHeight and dy by cellWidth, this equals
		// |px-cx|/(w/2) + |py-cy|/(h/2) <= 1. Inside, the point belongs to the even row, and
		// outside to the odd grid shifted by half a cell. Example: with w 32 and h 16, point
		// (32,16) lies outside centre (48,24) and maps to column 0, row 1.
		if (Math.abs(dx) + Math.abs(dy) <= cellWidth * cellHeight / 4) {
			gridX = px / cellWidth;
			gridY = py / cellHeight * 2;
		} else {
			int adjX = px - cellWidth / 2;
			int adjY = py - cellHeight / 2;
			gridX = adjX / cellWidth;
			gridY = adjY / cellHeight * 2 + 1;
		}
		
		// Column goes in the high 16 bits and row in the low 16, the layout getTileAt unpacks.
		return gridX << 16 | gridY;
	}
	
	private static int cellToScreen(int cellX, int cellY) {
		int sx = cellX + mapPixelWidth;
		int sy = cellY + (mapPixelHeight + (cellHeight >> 1));
		int halfW = cellWidth >> 1;
		int sum = sx >> 1;
		
		// Two results are packed, with the first shifted into the high 16 bits.
		return ((sy + sum) / halfW << 16) + (sy - sum) / halfW;
	}
	
	private static int pixelToCellIndex(int px, int py) {
		return px / tileW << 16 | py / tileH;
	}
	
	public static int getTileAt(int px, int py, int layer, boolean isIsometric, boolean rawIndex) {
		if (rawIndex) {
			if (px >= 0 && py >= 0 && px < layer0Rows && py < layer0Cols) {
				// The stored value is returned minus one without masking, so transform bits stay
				// in the result and an empty cell gives -1.
				return mapTiles2[layer][py][px] - 1;
			}
			return -1;
		} else {
			int cellIndex;
			
			if (layer == 3) {
				cellIndex = pixelToCellIndex(px, py);
				if (isIsometric) {
					cellIndex = pixelToCell(px, py);
				}
				
				// The arithmetic shift keeps the sign, so a negative column reads back negative. A
				// negative row fills the high bits, so col reads -1. Either way -1 is returned.
				int col = (cellIndex & 0xFFFF0000) >> 16;
				int row = cellIndex & 0x0000FFFF;
				
				if (col >= 0 && row >= 0 && col < layer3Rows && row < layer3Cols) {
					return mapTiles2[layer][row][col] - 1;
				}
				return -1;
			} else {
				cellIndex = pixelToCellIndex(px, py);
				
				int col = (cellIndex & 0xFFFF0000) >> 16;
				int row = cellIndex & 0x0000FFFF;
				
				if (col >= 0 && row >= 0 && col < layer0Rows && row < layer0Cols) {
					return mapTiles2[layer][row][col] - 1;
				}
				return -1;
			}
		}
	}
	
	public static void drawDigits(Graphics g, Image numbersImage, String str, int x, int y, int charW, int charH) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		for (int i = 0; i < str.length(); i++) {
			String digit = str.substring(i, i + 1);
			// charH serves as the gap between glyphs: "12" with charW 8 and charH 1 puts the
			// glyphs at x and x + 9.
			int drawX = i * (charW + charH) + x;
			int drawY = y;
			
			// For a one-character string, hashCode equals the char code. The glyph strip holds '0'
			// to '9', followed by '/', '+', '-' and '%' as glyphs 10 to 13.
			int charCode = digit.hashCode();
			
			int glyphIndex;
			if (charCode == 47) 	// '/'
      			charCode = 58;
			else if (charCode == 43)	// '+'
				charCode = 59;
			else if (charCode == 45)	// '-'
	        	charCode = 60;
			else if (charCode == 37)	// '%'
				charCode = 61;
			
			glyphIndex = charCode - 48;	// glyphs start at '0'
			
			// Clip to digit cell
			g.setClip(drawX, drawY, charW, numbersImage.getHeight());
			
			// The whole strip is drawn shifted left by glyphIndex * charW while the clip shows
			// only the current cell. Anchor 20 is TOP | LEFT.
			g.drawImage(numbersImage, drawX - glyphIndex * charW, drawY, 20);
		}
		
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	public final void drawDigitsRightAligned(Graphics g, Image numbersImage, String str, int x, int y, int charW, int charH) {
		// Starting str.length() * (charW + charH) to the left makes the text end at x. "250" with
		// 8 and 1 starts at x - 27.
		drawDigits(g, numbersImage, str, x - str.length() * (charW + charH), y, charW, charH);
	}
	
	public static int randomInRange(int type, int min, int max) {
		int minVal = min;
		int maxVal = max;
		
		if (minVal <= 0 && maxVal <= 0) return 0;
		
		int result = 0;
		// The unsigned shift makes the value non-negative. Case 0 gives [min, max) and case 1
		// gives (-max, -min]. Case 2 picks one of those two ranges by the sign of the draw, and
		// case 3 draws the sign and the value separately. max must differ from min or % throws
		// ArithmeticException, but when both bounds are at or below zero, 0 is returned before
		// that.
		int randomVal = random.nextInt() >>> 1;
		
		switch (type) {
			case 0:
				result = randomVal % (maxVal - minVal) + minVal;
				break;
			case 1:
				result = -randomVal % (maxVal - minVal) - minVal;
				break;
			case 2:
				randomVal = random.nextInt();
				if (randomVal < 0) {
					result = randomVal % (maxVal - minVal) - minVal;
				} else {
					result = randomVal % (maxVal - minVal) + minVal;
				}
				break;
			case 3:
				if (random.nextInt() < 0) {
					result = random.nextInt() % (maxVal - minVal) - minVal;
				} else {
					result = random.nextInt() % (maxVal - minVal) + minVal;
				}
				break;
		}
		
		return result;
	}
	
	private static String readString(int index) {
		
		// Once sounds is filled, lookups come from the array and the file is not read.
		if (sounds != null) {
			return sounds[index];
		}
		
		String result = "";
		
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
		
		try {
			in.readUnsignedShort(); // entry count
			
			// Strings are stored back to back after a two-byte count, so reaching one means
			// reading every string before it. On failure the empty string is returned.
			for (int i = 0; i < index; i++) {
				in.readUTF();
			}
			
			return in.readUTF();
		} catch (Exception e) {
			logError("s");
		} finally {
			try {
				in.close();
				saveData = null;
				System.gc();
			} catch (IOException e2) {}
		}
		
		return result;
	}
	
	private static void loadScene(int id) {
		
		DataInputStream in = null;
		
		try {
			in = openSoundData("/c.bin", id);
			
			musicData = new byte[getDataLength(id)];
			in.readFully(musicData, 0, musicData.length);
			
		} catch (Exception e) {
			logError("scene");
		} finally {
			if (in != null) {
				try {
					in.close();
					saveData = null;
					System.gc();
				} catch (IOException e) {}
			}
		}
	}
	
	private static int loadSpriteTable() {
		groupCount = readByte(musicData, 0);
		int offset2 = 1;
		groupFlags = new byte[groupCount];
		for (int i2 = 0; i2 < groupCount; i2++) {
			groupFlags[i2] = readByte(musicData, offset2);
			offset2++;
		}
		
		entryCount = readBigEndian(musicData, offset2, 2);
		offset2 += 2;
		entries = new short[entryCount];
		int i3 = 0;
		while (i3 < entryCount) {
			entries[i3] = (short)readBigEndian(musicData, offset2, 2);
			i3++;
			offset2 += 2;
		}
		
		objectCount = readBigEndian(musicData, offset2, 2);
		offset2 += 2;
		spriteOffsets = new int[objectCount];
		spriteRects = new short[objectCount * 4];
		for (int i4 = 0; i4 < objectCount; i4++) {
			spriteOffsets[i4] = offset2;
			
			// Each object record starts with a two-byte length and spans 6 + length bytes. Its
			// four rect shorts sit at record offsets 14, 16, 18 and 20.
			spriteRects[i4 * 4] = (short)readBigEndian(musicData, offset2 + 10 + 3 + 1, 2);
			spriteRects[i4 * 4 + 1] = (short)readBigEndian(musicData, offset2 + 12 + 3 + 1, 2);
			spriteRects[i4 * 4 + 2] = (short)readBigEndian(musicData, offset2 + 14 + 3 + 1, 2);
			spriteRects[i4 * 4 + 3] = (short)readBigEndian(musicData, offset2 + 16 + 3 + 1, 2);
			
			offset2 += 6 + readBigEndian(musicData, offset2, 2);
		}
		// The first objectCount pool slots are map objects, and removeSprite keeps those slots in
		// place instead of compacting them.
		actorCount = objectCount;
		// Returns the offset just past the table.
		return offset2;
	}
	
	private static void clearSpriteTable() {
		groupCount = 0;
		groupFlags = null;
		objectCount = 0;
		entryCount = 0;
		entries = null;
		spriteOffsets = null;
		spriteRects = null;
	}
	
	private static void clearLayerGroups() {
		layerGroupCount = 0;
		frameIds = null;
		frameCounts = null;
		frameRegions = null;
		frameData = null;
	}
	
	private static int loadLayerGroups(int offset) {
		int i2 = offset;
		
		layerGroupCount = readByte(musicData, i2);
		
		// With no groups, only the count byte is consumed.
		if (layerGroupCount == 0) return i2 + 1;
		
		i2++;
		frameIds = new short[layerGroupCount];
		frameCounts = new short[layerGroupCount];
		frameRegions = new short[layerGroupCount][];
		frameData = new byte[layerGroupCount][][];
		
		for (int g = 0; g < layerGroupCount; g++) {
			frameIds[g] = readShort2(musicData, i2);
			i2 += 2;
			
			// readByte returns a signed byte, so frame and data counts above 127 become negative
			// and the array allocation throws.
			byte frameCount = readByte(musicData, i2);
			i2++;
			frameCounts[g] = (short)frameCount;
			
			frameRegions[g] = new short[frameCount];
			frameData[g] = new byte[frameCount][];
			
			for (int f = 0; f < frameCount; f++) {
				frameRegions[g][f] = readShort2(musicData, i2);
				i2 += 2;
				
				byte dataLength = readByte(musicData, i2);
				i2++;
				
				// Each data unit is 10 bytes.
				frameData[g][f] = new byte[dataLength * 10];
				copyBytes(musicData, i2, frameData[g][f]);
				i2 += frameData[g][f].length;
			}
		}
		
		return i2;
	}
	
	public static void clearAnimations() {
		animImages = null;
		animations = null;
		animCount = 0;
		animFlags = null;
	}
	
	private static AnimationData loadAnimation(int id) {
		DataInputStream in = null;
		
		if (animations == null) {
			try {
				in = openResource("/a.bin");
				animCount = in.readShort(); // Number of animations
				animations = new AnimationData[animCount];
				animFlags = new int[animCount];
			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
						saveData = null;
						System.gc();
					} catch (IOException e2) {}
				}
				in = null;
			}
		}
		
		try {
			// Each animation is parsed once and kept. Images are still checked on every call so
			// that sprites get their part images.
			if (animations[id] == null) {
				in = openSoundData("/a.bin", id);
				in.readUnsignedShort();
				
				AnimationData data = new AnimationData();
				data.load(in);
				
				animations[id] = data;
				animFlags[id] = data.version;
			}
			loadAnimationImages(id, false);
		} catch (Exception e) {
			logError("anim");
		} finally {
			if (in != null) {
				try {
					in.close();
					saveData = null;
					System.gc();
				} catch (IOException e2) {}
			}
		}
		
		return animations[id];
	}
	
	private static void loadAnimationImages(int id, boolean fromStream) {
		if (animImages == null) {
			animImages = new Image[ResourceNames.imageNames.length];
		}
		
		AnimationData animData = animations[id];
		
		// When bit 0 of version is set, no images load, actor part images are left untouched and
		// collectVisibleSprite leaves those sprites out.
		if ((animData.version & 0x01) == 0) {
			for (int i = 0; i < animData.partIndices.length; i++) {
				int partIdx = animData.partIndices[i];
				
				// Part images are shared between animations through animImages, indexed by part.
				if (animImages[partIdx] == null) {
					if (fromStream) {
						DataInputStream in = null;
						try {
							in = openSoundData("/ai.bin", partIdx);
							int length = in.readUnsignedShort();
							byte[] data = new byte[length];
							in.read(data);
							animImages[partIdx] = Image.createImage(data, 0, data.length);
						} catch (Exception e) {
						} finally {
							if (in != null) {
								try {
									in.close();
									saveData = null;
									System.gc();
								} catch (IOException e2) {}
							}
						}
					} else {
						try {
							animImages[partIdx] = Image.createImage(new StringBuffer("/").append(ResourceNames.imageNames[partIdx]).toString());
						} catch (Exception e) {
							logError("   error animation image");
						}
					}
				}
			}
			
			// Assign to sprites using this animation
			for (int i = 0; i < actorCount; i++) {
				if (actors[i] != null && actors[i].animation != null && actors[i].animationId == id) {
					actors[i].partImages = new Image[animData.partIndices.length];
					for (int j = 0; j < animData.partIndices.length; j++) {
						actors[i].partImages[j] = animImages[animData.partIndices[j]];
					}
				}
			}
		}
	}
	
	public static Image getImage(int id) {
		// A failed load leaves the slot null, so null is returned and the load is retried on the
		// next call.
		if (imageCache[id] == null) {
			try {
				imageCache[id] = Image.createImage(GameData.imagePaths[id]);
			} catch (IOException e) {
			
				logError(new StringBuffer("!!! ").append(GameData.imagePaths[id]).toString());
			}
		}
		
		return (Image) imageCache[id];
	}
	
	private static void evictImage(Image img) {
		if (img != null) {
			for (int i = 0; i < imageCache.length; i++) {
				// Only the first slot holding the image is cleared.
				if (img.equals(imageCache[i])) {
					imageCache[i] = null;
					return;
				}
			}
		}
	}
	
	public static void clearImage(int id) {
		imageCache[id] = null;
	}
	
	private static void resetSprites() {
		effectCount = 0;
		actorCount = 0;
		
		for (int i = 0; i < screenWidth2; i++) {
			actors[i].reset();
			actors[i].partImages = null;
			actors[i].poolIndex = -1;
		}
	}
	
	private static void initSpritePool() {
		effectCount = 0;
		actorCount = 0;
		actors = new Monster[screenWidth2];
		effects = new Monster[screenWidth2];
		
		for (int i = 0; i < screenWidth2; i++) {
			actors[i] = new Monster();
			// 0xFFFFFFFF is -1, the unused marker that collectVisibleSprite skips.
			actors[i].poolIndex = 0xFFFFFFFF;
		}
		
		// Pooled sprites are taken from the top down. More than screenWidth2 pooled creations
		// without a new pool would run the index below zero.
		freeSpriteIndex = screenWidth2;
		pendingSpawns = 0;
	}
	
	public static Monster createSprite(int id, int param, boolean fromPool) {
		loadAnimation(id);
		loadAnimationImages(id, false);
		
		Monster sprite;
		
		if (fromPool) {
			freeSpriteIndex--;
			sprite = actors[freeSpriteIndex].init(freeSpriteIndex, id, param);
			actors[freeSpriteIndex].activate();
			pendingSpawns++;
		} else {
			sprite = new Monster();
			// A sprite outside the pool gets the current free index without consuming it.
			sprite.init(freeSpriteIndex, id, param);
			sprite.activate();
		}
		
		return sprite;
	}
	
	private static void swapSprites(Monster[] list, int idx1, int idx2) {
		Monster tmp = list[idx2];
		list[idx2] = list[idx1];
		list[idx1] = tmp;
	}
	
	public static Monster getSprite(int index) {
		return actors[index];
	}
	
	private static void removeSprite(int index) {
		// Map-object slots are reset and given state 28 but stay in place. Other sprites are
		// swapped toward the end, each successor's poolIndex drops by one, and actorCount shrinks.
		if (index < objectCount) {
			int ri = index;
			actors[index].reset();
			actors[index].poolIndex = ri;
			actors[index].setState(28, true);
		} else {
			for (int i = index; i < actorCount && index < actorCount; i++) {
				if (actors[i].poolIndex > -1) {
					actors[i + 1].poolIndex--;
					
					actors[i].poolIndex = -1;
					actors[i].reset();
					
					Monster tmp = actors[i + 1];
					actors[i + 1] = actors[i];
					actors[i] = tmp;
				}
			}
			actorCount--;
		}
		
		collectVisibleSprites();
	}
	
	private static void collectVisibleSprite(int index) {
		Monster sprite = actors[index];
		
		if (sprite.poolIndex > -1 && !sprite.hasState(80) && sprite.animation != null && (sprite.animation.version & 1) == 0) {
			effects[effectCount] = sprite;
			effectCount++;
		}
	}
	
	public static void collectVisibleSprites() {
		// The list is rebuilt from scratch, so it has to be refreshed after any change to actors.
		effectCount = 0;
		for (int i = 0; i < actorCount; i++) {
			collectVisibleSprite(i);
		}
	}
	
	private static void logError(String msg) {
		System.out.println(msg);
	}
	
	private static DataInputStream openResource(String path) {
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}
}
