package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas whose key input is kept as static bitmasks and whose sounds are MIDI players cached per
 * index.
 */
public final class SpriteDrawer extends Canvas implements Runnable {

    public static Font smallFont = Font.getFont(0, 0, 8);
    public static final int screenWidth;
    public static final int lineHeight;
    public Main game;
    public boolean paused2;
    public boolean stateFlag;
    public boolean modeFlag;
    public boolean viewFlag;
    public boolean inputFlag;
    public static int stateId;
    public static Battle battle;
    public static int elapsedFrames;
    public int counter;
    public int stringCount = menuLabels2.length;
        public static int[][] levelGrid;
        public static int levelMode;
        public static int levelId;
        public static int[] extraArgs;
        public static Hero[] heroes;
        public static int[] stageProgress;
        public static boolean dialogOpen2;
        public static char[][] charGrid;
        public static final int charsPerLine;
        public static int menuX;
        public static int menuY;
        public static int panelX2;
        public static int bonusScore;
        public static int charRevealTimer;
        public static boolean panelTextDone;
        public static final int bottomBarY;

        public static boolean smallMap;
        public static byte[] saveData;

        public static int soundCount;
        public static Player[] players;
        public static boolean minimapOn;
        public static int currentSound;
        public static int currentLoops;
        public static long lastSoundTime;
        public static int prevKeys;
        public static int pressedKeys;
        public static int releasedKeys;
        public static int tapKeys;
        public static int pendingKeys;
        public static int holdFrames;
        public static int heldKeys;
        public static int[] expTable;
        public static final String[] bonusNames;
        public static int menuCursor;
        public static int[] flagTable2;
        public static final String[] menuLabels;
        public Dialog dialog;

        private static DataInputStream openSoundData(String file, int index) throws Exception
        {
            // the file starts with a table of 6-byte entries: a 4-byte end offset and a 2-byte index of a shared entry (-1 if none)
            DataInputStream dis = new DataInputStream(file.getClass().getResourceAsStream(file));
            soundCount = dis.readUnsignedShort();
            saveData = new byte[soundCount * 6];
            dis.readFully(saveData, 0, soundCount * 6);
            short offset;
            int skip;
            // The cast matters: readBigEndian returns 0xFFFF as 65535, and only the short cast
            // turns it into -1, the marker for an entry with no shared data.
            if ((offset = (short) SpriteDrawer.readBigEndian(saveData, index * 6 + 4, 2)) == -1)
            {
                // Offsets are end positions counted from just after the table, so an entry's data
                // starts where the previous entry ends, and entry 0 starts at 0. With ends 100 and
                // 250, entry 1 skips 100 bytes and is 150 long.
                skip = index > 0 ? SpriteDrawer.readBigEndian(saveData, 6 * (index - 1), 4) : 0;
                int prev = index - 1;
                // An end of -1 means that entry holds no data of its own, so the walk goes back to
                // the nearest earlier real end. The first pass rereads index - 1.
                for (; skip == -1; skip = SpriteDrawer.readBigEndian(saveData, prev-- * 6, 4)) {}
            }
            else
            {
                // A shared entry is positioned at the start of the data of the index it points to.
                skip = offset > 0 ? SpriteDrawer.readBigEndian(saveData, 6 * (offset - 1), 4) : 0;
                int prev = offset - 1;
                for (; skip == -1; skip = SpriteDrawer.readBigEndian(saveData, prev-- * 6, 4)) {}
            }
            dis.skip(skip);
            return dis;
        }
        private static int getDataLength(int index)
        {
            int pos = 0;
            if (index > 0)
            {
                pos = readBigEndian(saveData, 6 * (index - 1), 4);
            }
            // The length comes from this index's own table entries, not from the shared index.
            return readBigEndian(saveData, index * 6, 4) - pos;
        }

        public static final int readBigEndian(byte intData[],int pos,int size)
        {
            int result=0;
            for(int i=0;i<size;i++)
            {
                // Bytes are combined most significant first: 0x01 0x02 with size 2 gives 258. With
                // size 4 the top bit lands in the sign, so 0xFFFFFFFF gives -1.
                result= result<<8 | intData[pos+i]&0xff;
            }
            return result;
        }
        public static short readShort2(byte data[], int i) {
            // The high byte keeps its sign and the low byte is masked, so 0xFF 0xFE gives -2.
            return (short)((data[i] << 8) + ((data[i + 1] & 0xff)));
        }


        public static byte readByte(byte data[], int i) {
            return (data[i] );
        } 

        private static byte[] copyBytes(byte sf[], int pos, byte dest[]) {
            System.arraycopy(sf, pos, dest, 0, dest.length);
            return dest;
        }

        private static void loadPlayer(int sound) {
            // Players are created once per index and cached. A failed load leaves the slot null,
            // so the next call tries again.
            if (players[sound] == null) {
                DataInputStream dis = null;
                try {
                    dis = openSoundData("/sd.bin", sound);
                    byte data[] = new byte[getDataLength(sound)];
                    dis.readFully(data);


                    InputStream is = new ByteArrayInputStream(data); //byte[] data to inputstream
                    players[sound] = Manager.createPlayer(is, "audio/midi"); //create a MIDI player from the stream
                    players[sound].realize();
                    VolumeControl v = (VolumeControl) ((Controllable) players[sound]).getControl("VolumeControl");
                    // VolumeControl levels run from 0 to 100.
                    v.setLevel(80);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (dis !=null) {
                        try {
                            dis.close();
                            // The table is dropped after each load. openSoundData reads it again
                            // on every call.
                            saveData=null;
                            System.gc();
                        }
                        catch (IOException a) {
                        }
                    }
                }
                lastSoundTime= System.currentTimeMillis();
            }
        }



        private static void playSound(int sound, int loops){
            if(sound<0)
                return;
            currentLoops=loops;
            // These are stored before the mute check so that a muted call still remembers what to
            // play. resumeMusic and handleEvent replay currentSound later.
            currentSound=sound;
            if (!minimapOn||(dialogOpen2)) {
                return;
            }
            if (players == null) {
                try {
                    // Opening entry 0 only reads the table header, to learn soundCount for sizing
                    // the cache.
                    DataInputStream dis = openSoundData("/sd.bin", 0);
                    dis.close();
                    players = new Player[soundCount];
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            loadPlayer(sound);
            // 400 is Player.STARTED
            if (players[sound] == null || players[sound].getState() == 400)
                stopCurrentSound();
            try {
                // Keeps about 100 ms between sound operations. lastSoundTime is set on each load
                // and stop.
                if (System.currentTimeMillis()- lastSoundTime < 100)
                    Thread.sleep(100);
                    currentLoops=loops;
                    currentSound=sound;
                // In MMAPI a loop count of -1 loops forever.
                players[sound].setLoopCount(loops);
                players[sound].start();
            }catch(Exception e){
                logError("pSd");
            }
        }

        private static void stopSound(int sound, boolean b)
        {
            if(sound<0||players==null||players[sound]==null)
                return;
            try{
                players[sound].stop();
                // This deallocates currentSound's player, which need not be the one stopped above.
                players[currentSound].deallocate();
                if(b)
                {
                    players[sound].close();
                    // After a close, currentSound is -1, so playSound(currentSound, ...) returns
                    // at once until a new sound is played.
                    currentSound=-1;
                    currentLoops=-1;
                    System.gc();
                }
                
                lastSoundTime=System.currentTimeMillis();
            }catch(Exception e){
                logError("sSd");
            }
        }
        private static void stopCurrentSound(){
            stopSound(currentSound,false);
        }
 
        public static void endFrame() {
            // Keys pressed this frame are folded into releasedKeys before the state is wiped, so a
            // press and a release within one frame still read as released.
            releasedKeys |= pressedKeys;
            pendingKeys = 0;
            tapKeys = 0;
            pressedKeys = 0;
            prevKeys = 0;
            holdFrames = 0;
            // heldKeys is cleared too. Because releaseKeys calls this, releasing one key drops
            // every key still held.
            heldKeys = 0;
            
            // Assumes expTable has at least 32 entries.
            for (int i = 0; i < 32; i++)
                expTable[i] = 0;
        }

        private static int readKeys() {
            return heldKeys;
        }

        private static void updateKeys()
        {
            int keys = readKeys();
            // Edges are taken against the previous poll: pressed holds bits that are down now but
            // were not before, and released holds the reverse.
            pressedKeys = (~prevKeys) & keys;
            releasedKeys = prevKeys & (~keys);
            prevKeys = keys;
            holdFrames++;
            if (pressedKeys != 0) {
                // the same keys pressed again within 4 frames count as a double tap
                if (pendingKeys != 0 && holdFrames < 4 && pendingKeys == pressedKeys) ;
                else
                {
                    // A first press, a different mask, or a repeat 4 or more polls later starts a
                    // new wait. holdFrames counts polls since that press, and a repeat at 1 to 3
                    // sets tapKeys.
                    holdFrames = 0;
                    tapKeys = 0;
                    pendingKeys = pressedKeys;
                    return;
                }
                tapKeys = pressedKeys;
                pendingKeys = 0;
            } else {
                // tapKeys lasts one poll. The next poll without a press clears it.
                if (tapKeys != 0) {
                    tapKeys = 0;
                }
            }
        }

        public static boolean isHeld(int kbit) {
            if ((prevKeys & kbit) != 0) {
                return true;
            }
            return false;
        }


        public static boolean isPressed(int kbit) {
            if ((pressedKeys & kbit) != 0) {
                return true;
            }
            return false;
        }

        public static boolean isReleased(int kbit) {
            if ((releasedKeys & kbit) != 0) {
                return true;
            }
            return false;
        }

        private static void pressKeys(int kbit) {
            heldKeys |= kbit;
        }

        private static void releaseKeys(int kbit) {
            heldKeys &= ~kbit;
            endFrame();
        }


        public final void keyReleased(int keyCode)
        {
            SpriteDrawer.releaseKeys(keyToMask(keyCode));
        }

        public final void keyPressed(int keyCode)
        {
            SpriteDrawer.pressKeys(keyToMask(keyCode));
        }


        // maps a key code to its key bit
        private int keyToMask(int keyCode) {

            // Digit keys are matched before getGameAction, so 2, 4, 6 and 8 give their digit bits,
            // not the direction bits. The layout is bits 0-3 for directions, 4-6 for the raw codes
            // below, 7-16 for digits, 19 for star and 20 for pound.
            switch(keyCode)
            {
                case Canvas.KEY_STAR:
                    return 1 << 19;
                case Canvas.KEY_POUND:
                    return 1 << 20;
                case Canvas.KEY_NUM0:
                    return 1 << 16;
                case Canvas.KEY_NUM1:
                    return 1 << 12;
                case Canvas.KEY_NUM2:
                    return 1 << 8;
                case Canvas.KEY_NUM3:
                    return 1 << 13;
                case Canvas.KEY_NUM4:
                    return 1 << 9;
                case Canvas.KEY_NUM5:
                    return 1 << 7;
                case Canvas.KEY_NUM6:
                    return 1 << 10;
                case Canvas.KEY_NUM7:
                    return 1 << 14;
                case Canvas.KEY_NUM8:
                    return 1 << 11;
                case Canvas.KEY_NUM9:
                    return 1 << 15;
                default:
                    break;
            }
            try {
                // getGameAction throws IllegalArgumentException for an invalid key code. It is
                // caught, and the raw check runs instead.
                switch (super.getGameAction(keyCode)) {
                    case Canvas.LEFT:
                        return 1 << 0;
                    case Canvas.RIGHT:
                        return 1 << 1;
                    case Canvas.UP:
                        return 1 << 2;
                    case Canvas.DOWN:
                        return 1 << 3;
                }
            } catch (Exception exception) {}
            // fallback for raw key codes
            switch (Math.abs(keyCode))
            {
                case 5:
                case 20:
                    return 1 << 4;
                case 6:
                case 22:
                    return 1 << 5;
                case 7:
                case 21:
                    return 1 << 6;
            }
            return 0;
        }

        public static void drawFrame(Graphics g, Image imgSrc, int x0, int y0, int w, int h, int transform, int x, int y, int anchor) {
            int offset = alignOffset(anchor, transform, w, h);
            // The offset is subtracted and the region drawn with 20 (TOP|LEFT), so any anchor
            // works with drawRegion.
            g.drawRegion(imgSrc, x0, y0, w, h, transform, x - ((short) (offset >> 16) & 0xFFFF), y - (short) (offset & 0xFFFF), 20);
        }

        public static void drawTile(Graphics g, int tileNo, Image imgSrc, int x, int y, int t, int a, int tileW, int tileH) {
            // -1 marks an empty cell and draws nothing.
            if (tileNo == -1) {
                return;
            }
            int numTilesX = imgSrc.getWidth() / tileW;
            // Tiles are counted row-major across the image. A 90-wide image with 18-wide tiles has
            // 5 per row, so tile 7 is read from 36, 18.
            drawFrame(g, imgSrc, tileW * (tileNo % numTilesX), tileH * (tileNo / numTilesX), tileW, tileH, t, x, y, a);
        }

        public static void fillScreen(Graphics g, int color) {
            
            g.setColor(color);
            
            // Fills a fixed 240x320 area, whatever the canvas size.
            g.fillRect(0, 0, 240, 320);
            
        }

        // returns the offset for the anchor, packed as x << 16 | y
        private static int alignOffset(int anchor, int transform, int w, int h) {
            int x = 0;
            int y = 0;
            // In the MIDP Sprite constants, transforms with bit 4 set rotate by 90 or 270 degrees,
            // so the drawn box swaps width and height.
            if ((transform & 4) != 0) {
                int tmp = w;
                w = h;
                h = tmp;
            }
            // 64 is BASELINE, which has no meaning for an image region.
            if ((anchor & 64) != 0) {
                throw new IllegalArgumentException();
            }
            // For HCENTER|BOTTOM on an 18x24 frame, x is 9 and y is 24, packed as 0x90018.
            if ((anchor & 1) != 0) {
                x = w >> 1;
            } else if ((anchor & 8) != 0) {
                x = w;
            }
            if ((anchor & 2) != 0) {
                y = h >> 1;
            } else if ((anchor & 32) != 0) {
                y = h;
            }
            return (x << 16) | y;
        }

        public static String[] wrapText(String str, Font f, int nAvailPixelsPerLine, char newLine) {
            Vector vLines = new Vector();
            try {
                // Appending newLine ends the last line on a newline so that it gets flushed. A
                // null str becomes "null".
                str = new StringBuffer(String.valueOf(str)).append(newLine).toString();
                int i0 = 0;
                int lineStart = 0;
                int i = 0;
                while (i < str.length()) {
                    boolean newLineChr;
                    char ch = str.charAt(i);
                    if (newLineChr = ch == newLine) {
                        i0 = i;
                    }
                    if ((ch == ' ' || ch == ',') && isNarrow(ch)) {
                        i0 = i;
                    }
                    if (!isNarrow(ch)) {
                        i0 = i;
                    }
                    // The whole run from lineStart through i is measured on every character.
                    boolean overflow = f.stringWidth(str.substring(lineStart, i + 1)) > nAvailPixelsPerLine;
                    if (overflow || newLineChr) {
                        if (overflow) {
                            // On overflow the break is always at i, overriding any space, comma or
                            // wide-character position. The line ends just before the character
                            // that does not fit, and that character starts the next line.
                            i0 = i;
                        }
                        vLines.addElement(str.substring(lineStart, i0));
                        if (newLineChr) {
                            // The newline character itself is dropped, while an overflow break
                            // keeps its character.
                            lineStart = i0 + 1;
                        } else {
                            lineStart = i0;
                        }
                    }
                    i++;
                }
            } catch (Exception e) {
                // On an exception the lines gathered so far are still returned.
                logError("subS");
            }
            String[] lines = new String[vLines.size()];
            vLines.copyInto(lines);
            return lines;
        }

        private static boolean isNarrow(char getWidth) {
            // Characters from 0x8000 up turn negative in the short cast and also count as narrow.
            return (short) getWidth < 255;
        }

        private static String[] readLines(String file) {
            StringBuffer strBuff = new StringBuffer();
            Vector ret = new Vector();
            try {
                DataInputStream in = new DataInputStream(file.getClass().getResourceAsStream(file));
                // The first two bytes are skipped, and the rest is read as 2-byte big-endian
                // chars.
                in.skip(2);
                char next;
                // A char is never -1, so the loop ends only through EOFException.
                while ((next = in.readChar()) != -1) {
                    if (next == '\n') {
                        // The character before each '\n' is dropped, so lines are expected to end
                        // in CR LF.
                        strBuff.deleteCharAt(strBuff.length() - 1);
                        ret.addElement(strBuff.toString());
                        strBuff.delete(0, strBuff.length());
                        continue;
                    }
                    strBuff.append(next);
                }
                in.close();
            } catch (EOFException e) {
            } catch (IOException e) {
                logError(file);
            }
            // A last line without a newline is kept.
            if (strBuff.length() > 0) {
                ret.addElement(strBuff.toString());
            }
            String[] lines = new String[ret.size()];
            ret.copyInto(lines);
            return lines;
        }
        private static void drawSoftKeyLeft(Graphics g, int x, int y) {
            drawTile(g, 1, getImage(75), x, y - 18, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
        }
        public static void drawSoftKeyRight(Graphics g, int x, int y) {
            // The right-hand keys subtract 18 so the tile's right edge sits at x. Every soft key
            // sits 18 above y.
            drawTile(g, 2, getImage(75), x - 18, y - 18, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
        }
        public static void drawSoftKeyCenter(Graphics g, int x, int y) {
            drawTile(g, 3, getImage(75), x, y - 18, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
        }

        private static void drawSoftKeyBack(Graphics g, int x, int y) {
            drawTile(g, 4, getImage(75), x - 18, y - 18, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
        }
        private static void drawSoftKeyHelp(Graphics g) {
            drawTile(g, 5, getImage(75), 120, 160, 0, Graphics.HCENTER | Graphics.VCENTER, 18, 18);
        }


        // on small maps overlapping sprites are swapped pairwise instead of merged by depth
        public final void sortByDepth(Actor[] arrMapSpriteSprites, int count) {
            if (count > 1) {
                Actor[] left = new Actor[count >> 1];
                Actor[] right = new Actor[count - (count >> 1)];
                for (int i = 0; i < count >> 1; i++) {
                    left[i] = arrMapSpriteSprites[i];
                }
                for (int i = count >> 1; i < count; i++) {
                    right[i - (count >> 1)] = arrMapSpriteSprites[i];
                }
                // The halves are sorted as copies. They are merged back into the array only when
                // smallMap is off.
                sortByDepth(left, count >> 1);
                sortByDepth(right, count - (count >> 1));
                if (smallMap) {
                    // On small maps the sorted halves go unused. This O(n squared) pass works on
                    // the array in its incoming order.
                    for (int i = 0; i < count; i++) {
                        for (int j = i + 1; j < count; j++) {
                            // cellToScreen packs top in the high half and left in the low half,
                            // the reverse of alignOffset. bounds[2] serves as height and bounds[3]
                            // as width.
                            int pos = SpriteDrawer.cellToScreen(arrMapSpriteSprites[i].tileX, arrMapSpriteSprites[i].tileY * arrMapSpriteSprites[i].scale);
                            short left0 = (short) (pos & 0xFFFF);
                            short top0  = (short) (pos >> 16 & 0xFFFF);
                            int bottom0 = top0 + arrMapSpriteSprites[i].bounds[2];
                            int right0 = left0 + arrMapSpriteSprites[i].bounds[3];
                            int pos1 = SpriteDrawer.cellToScreen(arrMapSpriteSprites[j].tileX, arrMapSpriteSprites[j].tileY * arrMapSpriteSprites[j].scale);
                            short left1  = (short) (pos1 & 0xFFFF);
                            short top1   = (short) (pos1 >> 16 & 0xFFFF);
                            int bottom1 = top1    + arrMapSpriteSprites[j].bounds[2];
                            int right1 = left1 + arrMapSpriteSprites[j].bounds[3];
                            // Swaps when i's box reaches past j's top-left corner yet starts at or
                            // beyond j's right or bottom edge, so that j is drawn first.
                            if (right0 > left1 && bottom0 > top1 && (left0 >= right1 || top0 >= bottom1)) {
                                Actor tmp = arrMapSpriteSprites[j];
                                arrMapSpriteSprites[j] = arrMapSpriteSprites[i];
                                arrMapSpriteSprites[i] = tmp;
                            }
                        }
                    }
                    return;
                }
                mergeByDepth(arrMapSpriteSprites, left, right, count >> 1, count - (count >> 1));
                return;
            }
        }

        private void mergeByDepth(Actor[] dest, Actor[] a, Actor[] b, int a_len, int b_len) {
            int a_count = 0;
            int b_count = 0;
            for (int i = 0; i < a_len + b_len; i++) {
                // Ties are taken from a first, so equal depths keep their order.
                if (a_count < a_len && b_count < b_len && compareDepth(a[a_count], b[b_count])) {
                    dest[i] = a[a_count];
                    a_count++;
                } else if (a_count < a_len && b_count < b_len && !compareDepth(a[a_count], b[b_count])) {
                    dest[i] = b[b_count];
                    b_count++;
                } else if (a_count >= a_len) {
                    dest[i] = b[b_count];
                    b_count++;
                } else if (b_count >= b_len) {
                    dest[i] = a[a_count];
                    a_count++;
                }
            }
        }


        private static boolean compareDepth(Actor a, Actor b) {
            // Depth is compared as depth times scale.
            return (a.depth * a.scale <= b.depth * b.scale) ? true : false;
        }

        private void resetMenu() {
            
            menuCursor = 0;
            
            startScene(30, 4, null);
            
        }

        private void resumeMusic() {
            
            startScene(10, 2, null);
            playSound(currentSound, currentLoops);
            
        }

        private void drawMenu(Graphics g) {
            
            fillScreen(g, 0);
            g.setColor(0xFFFFFF);

            
            // Centres on the first label's width only, so every label shares that left edge. The
            // shift binds looser than the minus, so this is (240 - width) / 2.
            int x = 240 - g.getFont().stringWidth(bonusNames[0]) >> 1;
            
            for (int i = 0; i < bonusNames.length; i++) {
                g.drawString(bonusNames[i], x, 60 + i * 30, Graphics.TOP | Graphics.LEFT);
            }
            drawTile(g, 0, getImage(75), x - 30, 60 + (menuCursor * 30) + 2, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
            drawSoftKeyCenter(g, 0, 320);
            drawSoftKeyRight(g, 240, 320);
        }

        private void updateMenu() {
            // 260 is bit 8 (key 2) plus bit 2 (UP), 2056 is bit 11 (key 8) plus bit 3 (DOWN), and
            // 176 is bit 7 (key 5) plus bits 4 and 5. The 64 below is bit 6.
            if (isPressed(260)) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = bonusNames.length - 1;
                }
            } else if (isPressed(2056)) {
                menuCursor++;
                if (menuCursor > bonusNames.length - 1) {
                    menuCursor = 0;
                }
            } else if (isPressed(176)) {
                // Input is cleared so the confirming press does not reach the dialog.
                endFrame();
                switch (menuCursor) {
                    case 0:
                        if (!dialog.setup(1, menuLabels[0], 1, 0, 1, true, true)) {
                        } else {
                            dialog.show(dialog);
                            break;
                        }
                        return;
                    case 1:
                        // Offered only while no stageProgress entry exceeds 45, so the unclamped
                        // +5 in event 1 leaves every entry at 50 or less.
                        if (allStagesCleared() && dialog.setup(2, menuLabels[1], 1, 0, 2, false, false)) {
                            dialog.show(dialog);
                            break;
                        }
                        return;
                    case 2:
                        if (!dialog.setup(3, menuLabels[2], 1, 0, 3, false, false)) {
                        } else {
                            dialog.show(dialog);
                            break;
                        }
                        return;
                    case 3:
                        if (!dialog.setup(4, menuLabels[3], 5, 0, 4, true, true)) {
                        } else {
                            dialog.show(dialog);
                            break;
                        }
                        return;
                    case 4:
                        if (dialog.setup(10, menuLabels[9], 1, 0, 10, false, false)) {
                            dialog.show(dialog);
                            return;
                        }
                   break;
                }
                return;
            } else {
                if (isPressed(64)) {
                    resumeMusic();
                    endFrame();
                }
            }
        }
        
        // applies the reward of a finished event and saves the flags
        private static void runStageEvent(int event) {
            switch (event) {
                case 0:
                    addGold(2000);
                    flagTable2[0] = 1;
                    break;
                case 1:
                    addGold(2000);
                    // heroes must be at least as long as stageProgress.
                    for (int i = 0; i < stageProgress.length; i++) {
                        stageProgress[i] += 5;
                        heroes[i].applyLevel(i, stageProgress[i]);
                        heroes[i].updateStats();
                        heroes[i].refill();
                    }
                    break;
                case 2:
                    addGold(10000);
                    break;
                case 3:
                    addGold(5000);
                    for (int i = 0; i < stageProgress.length; i++) {
                        stageProgress[i] += 5;
                        // Event 3 clamps at 50, so it can run at any progress.
                        if (stageProgress[i] > 50) {
                            stageProgress[i] = 50;
                        }
                        heroes[i].applyLevel(i, stageProgress[i]);
                        heroes[i].updateStats();
                        heroes[i].refill();
                    }
                    flagTable2[8] = 2;
                    flagTable2[5] = 1;
                    flagTable2[6] = 1;
                    flagTable2[9] = 1;
                    flagTable2[10] = 1;

                    obtainItem(16, false);
                    obtainItem(45, false);
                    obtainItem(64, false);
                    obtainItem(73, false);
                    break;
                case 4:
                    flagTable2[4] = 1;
                    break;
                case 5:
                    flagTable2[4] = 1;
                    flagTable2[5] = 1;
                    getInstance().dialog.setValue(5, 1);
                    break;
                case 6:
                    flagTable2[6] = 1;
                    break;
                case 7:
                    // Pays the current frame count as gold.
                    addGold(SpriteDrawer.elapsedFrames);
                    break;
                case 8:
                    // flagTable2[8] goes from 0 to 1 to 2. Gold is paid only the first time, and
                    // later runs only restore units.
                    if (flagTable2[8] == 0) {
                        addGold(2000);
                        flagTable2[8] = 1;
                        if (battle != null) {
                            battle.restoreUnits();
                        }
                    } else if (flagTable2[8] == 1 || flagTable2[8] == 2) {
                        if (battle != null) {
                            battle.restoreUnits();
                        }
                        flagTable2[8] = 2;
                    }
                    break;
                case 9:
                    flagTable2[9] = 1;
                    break;
                case 10:
                    flagTable2[10] = 1;
                    break;
            }
            // Every event ends by writing flagTable2, and only that table, to the record store.
            saveState();
        }

        public final void handleEvent(Dialog dialog2) {
            int id = dialog2.id;
            // Results 3 and 5 apply the reward for the dialog id. Ids do not match event numbers,
            // and ids 6 and 7 share event 8. Result 4 takes the other path. Any other result only
            // restarts the sound.
            switch (dialog2.result) {
                case 3:
                case 5:
                    switch (id) {
                        case 1:
                            runStageEvent(0);
                            break;
                        case 2:
                            runStageEvent(1);
                            break;
                        case 3:
                            runStageEvent(2);
                            break;
                        case 4:
                            runStageEvent(3);
                            break;
                        case 5:
                            runStageEvent(4);
                            break;
                        case 7:
                        case 6:
                            runStageEvent(8);
                            break;
                        case 8:
                            runStageEvent(5);
                            break;
                        case 9:
                            runStageEvent(6);
                            break;
                        case 10:
                            runStageEvent(7);
                            break;
                        case 11:
                            runStageEvent(9);
                            break;
                        case 12:
                            runStageEvent(10);
                            break;
                    }
                    break;
                case 4:
                    switch (id) {
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                            startScene(4, 7, null);
                            resetAll();
                            break;
                        case 6:
                        case 7:
                            if (battle != null) {
                                battle.beginVictory();
                            }
                            break;
                    }
                    break;
            }
            // The remembered sound restarts whatever the result.
            playSound(currentSound, currentLoops);
        }

        private static boolean allStagesCleared() {
            for (int i = 0; i < stageProgress.length; i++) {
                if (stageProgress[i] > 45) {
                    return false;
                }
            }
            return true;
        }

        private static void saveState() {
            try {
                // A single record holds the flags as 4-byte ints, flagTable2.length * 4 bytes.
                // setRecord(1) relies on the first added record getting ID 1.
                RecordStore r = RecordStore.openRecordStore("SG_SMS", true);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(os);
                for (int i = 0; i < flagTable2.length; i++) {
                    out.writeInt(flagTable2[i]);
                }
                byte[] data = os.toByteArray();
                if (r.getNumRecords() > 0) {
                    r.setRecord(1, data, 0, data.length);
                } else {
                    r.addRecord(data, 0, data.length);
                }
                r.closeRecordStore();
                out.close();
            } catch (Exception e) {
                // Failures are dropped silently, which leaves the previous save in place.
                return;
            }
        }
        private static void loadState() {
            DataInputStream in = null;
            try {
                // With false, a missing store throws, and the flags keep their current values.
                RecordStore r = RecordStore.openRecordStore("SG_SMS", false);
                byte[] data = r.getRecord(1);
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                in = new DataInputStream(is);
                // Reads in the order saveState writes. A shorter record throws EOFException
                // partway, after the earlier entries have already been replaced.
                for (int i = 0; i < flagTable2.length; i++) {
                    flagTable2[i] = in.readInt();
                }
                r.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }
        
    
}
