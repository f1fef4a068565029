package unnamed;

import game.Main;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer extends Canvas implements Runnable
{
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font textFont;
    public static final int lineHeight;
    public static final int screenWidth;
    public Main game;//主游戏类
    public boolean menuOpen;
    public static int currentSlot;
    public boolean active;
    public boolean loaded;
    public int cursor;
    public static BattleScreen battleView;
    public static int[] levelRange;
    public static int pendingUnit;
    public static int hoverIndex2;
    public Actor activePanel;
    public static int[] flagTable3 ;
    public static int[] counterTable;
    public static int elapsedFrames ;
    public static int frameCounter ;
    public static Hero[]heroes;
    public static int selectedSlot;
    public static int activeHero;
    public static int cursorRow;
    public static int menuPage;
    public Frame cursorSprite;
    public static String lastMessage;
    public static int selectedMenu;
    public static int[][] attackTable;
    public static int questState;
    public Item heldItem;
    public static int[] savedXY;
    public boolean ingame = false;
    public boolean waitingInput = false;
    public static String[] mapNames;
    public static int selectedMenu2;
    public static boolean hasPendingMessage;
    public static final String[] dialogText;
    public static boolean dialogOpen2;
    public int currentScene;
    private int previousScene;
    private int nextScene;
    public static int actionCursor;
    public int cursorY;
    public boolean inShop;
    public boolean fadingIn;//在进行淡入
    public boolean fadeEnabled;//是否淡入
    public int fadeLevel = 0;
    public int fadeStep = 1;//淡入的速度

    public static int menuX;
    public static int menuY;
    public static int panelX2;
    public static int bonusScore;
    public static int charRevealTimer;
    public static boolean panelTextDone;
    public static final int charsPerLine;
    public static final int bottomBarY;
    public static int panelTitleX;
    public static Image logoImage;
    public static int[] iconIds;
    public static boolean dialogOpen3;
    public static String toastText;
    public static int toastTimer;
    public static boolean toastClosing;
    public static int toastX;
    public static final int textY;
    public static Image buttonImage;
    public static boolean scrollOpen;
    public static boolean scrollClosing;
    public static int scrollPos;
    public static String[] scrollLines;
    public static int scrollLineCount;
    public static int scrollHeight;
    public static int scrollY;
    public static boolean endingShown;
    public static String[] hintLines;
    public static int hintTimer;
    public static boolean hintClosing;
    public static boolean hintHasText;
    public static Image cursorImage;
    public static int hintTextY;
    public static int hintImageX;
    public static int hintImageY;
    public static boolean fadeTransitionActive;
    public static boolean fadeTransitionDone;
    public static int fadeDirection;
    public static int fadeAlpha;
    public static boolean clearScreen;
    public static boolean overlayVisible;
    public static boolean wipeDone;
    public static int wipeFrame;
    public static int wipeEnd;
    public static boolean drawOverlay;
    public static boolean shakeDone;
    public static int shakeFrame;
    public static int shakeEnd;
    public static final int[] dirX;
    public static final int[] dirY;
    public static int busyIndex;
    public static boolean inventoryDirty;
    public static int filterGroup;
    public static int minLevel;
    public static int maxLevel;
    public GoodsList filteredItems;
    public static final int[][] frameTable;
    public static byte filterIndex;
    public static GoodsList inventory;
    public static Item[] doors;
    public static ScriptSlot[] enemies;


    public static byte[] musicData;
    public static int currentSound;
    public static int currentLoops;

    public static short[][][] mapTiles;
    // Parses the script table in musicData starting at base; returns the offset after it.
    private static int loadScripts(int base)
    {
        // Offset 0 means there is no table: nothing is read and 1 is returned.
        if(base==0)return base+1;
        scriptCount=readByte(musicData,base);base++;
        mapTiles=new short[scriptCount][][];
        flagTable=new short[scriptCount];
        for(int i=0;i<mapTiles.length;i++)
        {
            flagTable[i]=readShort2(musicData,base);base+=2;
            int length=readShort2(musicData,base);base+=2;
            mapTiles[i]=new short[length][];
            for(int j=0;j<length;j++)
            {
                byte cmd=readByte(musicData,base);base++;
                // The count byte excludes the opcode slot. A count of 2 gives {opcode, a, b} and
                // consumes 6 bytes.
                int n=readByte(musicData,base)+1;base++;
                mapTiles[i][j]=new short[n];
                mapTiles[i][j][0]=cmd;
                for(int k=1;k<n;k++)
                {
                    mapTiles[i][j][k]=readShort2(musicData,base);base+=2;
                }
            }
        }
        return base;
    }
    public static boolean actionPending;
    public static int pendingAction;
    public static int commandIndex;
    public static boolean animating;
    public static boolean confirmShown;
    public static void startScript(int slot)
    {
        actionPending=true;
        pendingAction=slot;
        commandIndex=0;
        animating=true;
    }
    private static void stopScript()
    {
        actionPending=false;
        commandIndex=-1;
        pendingAction=-1;
        animating=false;
    }
    public static short[] flagTable;
    public static int scriptCount;
    public static void runScript()
    {
        if(!actionPending)return;
        // startScript only prepares the script, so nothing runs until this is called. It executes
        // the command at commandIndex.
        executeCommand(mapTiles[pendingAction][commandIndex]);
    }
    public static final short[] codeTable;
    // Runs one script command; cmd[0] is the opcode, unknown opcodes go to handleCommand.
    private static void executeCommand(short[] cmd)
    {
        switch(cmd[0])
        {
            case 0:
            {
                // cmd[1] is the codeTable index and cmd[2] the operator. cmd[3] picks the literal
                // cmd[4] (0) or the register cmd[5] (1).
                int i1=cmd[1];
                int i2=cmd[2];
                switch(cmd[3])
                {
                    case 0:
                        codeTable[i1]=calculate(codeTable[i1],i2,cmd[4]);
                        break;
                    case 1:
                        codeTable[i1]=calculate(codeTable[i1],i2,codeTable[cmd[5]]);
                        break;
                }
                advanceCommand();return;
            }
            case 1:
            {
                int i4=cmd[1];
                int i5=cmd[2];
                boolean flag=false;
                switch(cmd[3])
                {
                    case 0:
                        flag=compareValues(codeTable[i4],i5,cmd[4]);
                        break;
                    case 1:
                        flag=compareValues(codeTable[i4],i5,codeTable[cmd[5]]);
                        break;
                }
                if(flag)
                {
                    advanceCommand();return;
                }
                // A failed test jumps to the index in the last element. advanceCommand then adds
                // one, so the stored target is one before the next command to run: target 4
                // continues at command 5.
                commandIndex=cmd[cmd.length-1];
                advanceCommand();return;
            }
            case 2:
                // Here too, execution continues at the command after cmd[1].
                commandIndex=cmd[1];
                advanceCommand();return;
            case 3:
                advanceCommand();
                return;
            case 4:
                advanceCommand();
                return;
            case 5:
                commandIndex=cmd[1];
                advanceCommand();return;
            case 6:
                commandIndex=cmd[1];
                advanceCommand();return;
            case 7:
                stopScript();
                return;
            case 8:
                // This does not advance. commandIndex stays here, so each later runScript call
                // runs this same command again.
                getSprite(pendingAction).performCommand(cmd[1]);
                return;
            case -1:
                advanceCommand();
                return;
        }
        handleCommand(cmd);
    }
    private static void advanceCommand()
    {
        animating=true;
        commandIndex++;
        // The script stops once the index reaches the last entry, so a script's final command is
        // never executed and only marks the end. Commands that advance are chained by recursion
        // within one call.
        if(commandIndex<mapTiles[pendingAction].length-1)
        {
            executeCommand(mapTiles[pendingAction][commandIndex]);
        }
        else
        {
            stopScript();
        }
    }

    private static boolean compareValues(int v1,int op,int v2)
    {
        // Operators 0 to 5 are <, <=, >, >=, ==, !=. Any other value yields false.
        switch(op)
        {
            case 0:
                if(v1<v2)return true;else return false;
            case 1:
                if(v1<=v2)return true;else return false;
            case 2:
                if(v1>v2)return true;else return false;
            case 3:
                if(v1>=v2)return true;else return false;
            case 4:
                if(v1==v2)return true;else return false;
            case 5:
                if(v1!=v2)return true;else return false;
        }
        return false;
    }

    /**
     * Operators 7 and 11 use only element, and operator 6 gives the same sum as operator 1.
     */
    private static short calculate(int r_value,int oprator,int element)
    {
        int result=r_value;
        switch(oprator)
        {
        case 0:result=element;break;
        case 1:
            result=r_value+element;break;
        case 2:
            result=r_value-element;break;
        case 3:
            result=r_value*element;break;
        case 4:
            result=r_value/element;break;
        case 5:
            result=r_value%element;break;
        case 6:
            result=r_value+element;break;
        case 7:
            result=Math.abs(element);break;
        case 8:
            result=r_value&element;break;
        case 9:
            result=r_value|element;break;
        case 10:
            result=r_value^element;break;
        case 11:
            result=~element;break;
        case 12:
            result=r_value<<element;break;
        case 13:
            result=r_value>>element;break;
        }
        // Only results above 32767 throw. Anything else is cast to short, so -40000 becomes 25536.
        // Operators 4 and 5 throw ArithmeticException when element is 0.
        if(result>32767)
        {
            throw new NumberFormatException("数据溢出");
        }
        return (short)result;
    }
    /**
     * MIDP calls hideNotify when the canvas leaves the screen, so sound stops then.
     */
    public final void hideNotify(){stopSound(currentSound,false);}
    public final void showNotify() {confirmShown=false;}
    /**
     * Option bits: 1 shows the loading screen and fade thread, 2 releases the previous scene, 4
     * runs the menu command for the new one, 8 stops the current sound first, and 0x10 plays
     * currentSound after the switch. They are kept in cursorY for updateTransition.
     */
    public final void startScene(int newScene,int options, Object[]args)
    {
        endFrame();
        cursorY=options;
        if((options&8)!=0)stopCurrentSound();
        actionCursor=0;
        nextScene=newScene;previousScene=currentScene;
        fadeEnabled=(options&1)!=0;beginTransition();
    }
    /**
     * A worker thread raises fadeLevel by fadeStep every 30 ms. Until updateTransition sets
     * inShop, it spins once fadeLevel*100/255 exceeds 80, which first holds at 207. After inShop
     * the step goes 1, 9, then stays 10. The loop ends because fadeLevel is clamped to exactly
     * 255.
     */
    private void beginTransition(){inShop=false;fadingIn=true;fadeLevel=0;fadeStep=1;if(fadeEnabled){getImage(67);wrapText(dialogText[randomInRange(0,0,dialogText.length)],textFont,220,'^');new Thread(){public final void run(){while(fadeLevel!=255){fadeLevel+=fadeStep;if(inShop){if(fadeEnabled){fadeStep+=8;if(fadeStep>10)fadeStep=10;}else fadeLevel=255;}while(fadeLevel*100/255>80&&!inShop){Thread.yield();}if(fadeLevel>255)fadeLevel=255;try{repaint();serviceRepaints();sleep(30);System.gc();}catch(InterruptedException ex){InterruptedException ex1=ex;ex.printStackTrace();}}}}.start();Thread.yield();}}
    private void playBgm(){clearImage(67);}
    private void updateTransition()
    {
        if(!inShop)
        {
            if((cursorY&2)!=0)releaseState(previousScene);
            // fadeLevel=253 and inShop=true run on every first call, whether or not bit 4 is set.
            // The loading thread then needs one more step to reach 255.
            if((cursorY&4)!=0)runMenuCommand(nextScene);fadeLevel=253;inShop=true;
        }
        // Without fading, the switch completes in the same call as the preparation step.
        if((inShop&&fadeLevel>=255)||!fadeEnabled)
        {
            fadingIn=false;
            endFrame();currentScene=nextScene;fadeLevel=255;resetFade();
            playBgm();
            if((cursorY&0x10)!=0){playSound(currentSound,currentLoops);}
        }
    }
    private void paintLoading(Graphics g)
    {
        if(!fadeEnabled)return;
        fillScreen(g,0);
        g.drawImage(getImage(67),16,295,Graphics.TOP|Graphics.LEFT);
        g.setColor(0x000000);
        // The black rectangle hides the unfilled rest of the 176 px bar. At fadeLevel 128 it
        // starts at x 120 and is 88 px wide; at 255 its width is 0.
        g.fillRect(32+fadeLevel*176/255,300,176-fadeLevel*176/255,5);
    }
    private static void showTextPanel(String message,boolean clearBackground,boolean autoClose,Image background)
    {
        labelTable=wrapText(message,textFont,240,'^');
        // hoverIndex holds the text's total height and hoverCount its top, starting at the bottom
        // edge, 320.
        hoverIndex=labelTable.length*lineHeight;
        hoverCount=320;
        hoverStep=0;
        SpriteDrawer.clearBackground =clearBackground;
        backgroundImage=background;
        SpriteDrawer.autoClose=autoClose;
    }
    private static void scrollText()
    {
        hoverCount-=2;
        int bottom= hoverCount + hoverIndex;
        // Scrolling 2 px per call halts once the text's bottom is above y 224. With autoClose, the
        // 42nd halted call closes the text.
        if(bottom<224)
        {
            hoverCount+=2;
            if(autoClose&&hoverStep++>40)
            {
                closeText();
            }
        }
    }
    private static void closeText()
    {
        labelTable=null;
        evictImage(backgroundImage);
        backgroundImage=null;
    }
    public static String[]labelTable;
    public static int hoverIndex;
    public static int hoverCount;
    public static int hoverStep;
    public static boolean clearBackground;
    public static Image backgroundImage;
    public static boolean autoClose;
    private static void drawSprites(Graphics g)
    {
        if(clearBackground)
        {
            g.setColor(0);
            g.fillRect(0,0,240,320);
        }
        if(backgroundImage!=null)
        {
            g.drawImage(backgroundImage,120,160,3);
        }
        // labelTable is null after closeText, so this must not be called then.
        for(int i=0;i<labelTable.length;++i)
        {
            g.setColor(0xffffff);
            // Anchor 17 is TOP|HCENTER, centring each line on x 120. Anchor 3 above centres the
            // image on the screen.
            g.drawString(labelTable[i],120,i*lineHeight+hoverCount,17);
        }
    }
    public static boolean dataLoaded;
    public static String errorText;
    public static int errorCode;
    public static boolean animationsLoaded;
    private static void showPanel(String title,String content,int iconIndex)
    {
        getImage(45);getImage(46);
        if(iconIndex!=0){logoImage=getImage(iconIds[iconIndex-1]);}
        dataLoaded=true;animationsLoaded=false;errorText=title;errorCode=iconIndex;
        // '+' binds tighter than '>>', so this is (95 - width) >> 1. A 40 px title gives 27.
        panelTitleX=5+(90-textFont.stringWidth(title))>>1;
        actionNames=new String[2];
        charGrid=new char[2][];
        menuX=0;menuY=0;panelTextDone=false;
        splitPanelText(content);revealPanelText();
        endFrame();
    }
    public static String[]actionNames;
    public static char[][] charGrid;
    private static void hidePanel()
    {
        dataLoaded=false;animationsLoaded=true;errorText=null;logoImage=null;
        actionNames=null;charGrid=null;
    }
    private static void paintPanel(Graphics g)
    {
        if(!dataLoaded)return;
        g.drawImage(getImage(46),5,238,Graphics.TOP|Graphics.LEFT);
        g.drawImage(getImage(45),0,265,20);
        if(errorCode!=0){g.drawImage(logoImage,240-logoImage.getWidth(),265-logoImage.getHeight(),Graphics.TOP|Graphics.LEFT);}
        g.setColor(3355443);
        g.drawString(errorText,panelTitleX,bottomBarY+2,0);
        // Char i goes to column i%charsPerLine and row i/charsPerLine, with screenWidth as the
        // per-char advance. One more char is revealed each time charRevealTimer exceeds
        // bonusScore.
        for(int i=0;i<panelX2;i++)
        {
            char ch=charGrid[0][i];
            if(ch == '&'){drawColoredChar(g,charGrid[1][i],10+i%charsPerLine* screenWidth, 271+i/charsPerLine*lineHeight+2,0xff0000);}else{drawColoredChar(g,charGrid[0][i],10+i%charsPerLine*screenWidth,271+i/charsPerLine*lineHeight+2,3355443);}
        }if(charRevealTimer++>bonusScore&&panelX2<charGrid[0].length){panelX2++;charRevealTimer=0;}
    }

    private static void updatePanel()
    {
        // The first press completes the current page and the next goes to the following page. On
        // the last page it sets animationsLoaded instead.
        if(isPressed(144))
        {
            endFrame();
            if(panelX2<charGrid[0].length){panelX2=charGrid[0].length;return;}
            if(panelTextDone){animationsLoaded=true;return;}
            revealPanelText();
        }
    }
    // '\u2227' starts and '\u2228' ends a highlighted run; highlighted chars are marked '&' in the first line.
    private static void splitPanelText(String text)
    {
        StringBuffer raw=new StringBuffer(text);
        StringBuffer t=new StringBuffer();
        StringBuffer c=new StringBuffer();
        boolean b1=true;
        for(int i=0;i<raw.length();i++)
        {
            char ch=raw.charAt(i);
            if(ch=='\u2227'){b1=false;}else if(ch=='\u2228'){b1=true;}
            else if(b1){t.append(ch);c.append(' ');}
            else{t.append('&');c.append(ch);}
        }
        // Both strings have equal length, so where the first has '&', index i of the second gives
        // the char drawn in red.
        actionNames[0]=t.toString();actionNames[1]=c.toString();
    }
    private static void revealPanelText()
    {
        panelX2=0;
        // This array only supplies the page size, two lines of charsPerLine chars, and is replaced
        // below.
        charGrid[0]=new char[charsPerLine*2];
        menuX=menuY;menuY+=charGrid[0].length;
        // Each call shows the next page. The last page is clamped to the text end and sets
        // panelTextDone. With 10 chars per line, a 45-char text pages as 0-20, 20-40, 40-45.
        if(menuY>=actionNames[0].length())
        {
            menuY=actionNames[0].length();panelTextDone=true;
        }
        charGrid[0]=actionNames[0].substring(menuX,menuY).toCharArray();
        charGrid[1]=actionNames[1].substring(menuX,menuY).toCharArray();
    }
    private static void drawColoredChar(Graphics g,char ch,int x,int y,int color)
    {
        g.setColor(color);
        g.drawChar(ch,x,y,Graphics.TOP|Graphics.LEFT);
    }
    private static void showToast(String text)
    {
        buttonImage=getImage(33);
        dialogOpen3=true;
        toastText=text;
        toastClosing=false;
        toastTimer=0;
        // This centres the toast assuming every char is screenWidth wide.
        toastX=(240-SpriteDrawer.screenWidth*text.length())>>1;
        endFrame();
    }
    private static void hideToast()
    {
        dialogOpen3=false;
        toastText=null;
        toastClosing=true;
        toastTimer=0;
        buttonImage=null;
    }
    private static void paintToast(Graphics g)
    {
        g.drawImage(buttonImage,0,143,Graphics.TOP|Graphics.LEFT);
        g.setColor(3355443);
        g.drawString(toastText,toastX,textY+2,0);
    }
    private static void updateToast()
    {
        if(isPressed(144))
        {
            endFrame();hideToast();return;
        }
        // The toast closes on a key press or on the 32nd update.
        if(toastTimer++>30)hideToast();
    }
    private static void showScroll(String content)
    {
        scrollLines=wrapText(content,textFont,214,'^');
        scrollY=(320-scrollLines.length*(lineHeight+2)>>1);
        scrollHeight=scrollLines.length*(lineHeight+2);
        scrollLineCount=scrollLines.length;scrollPos=0;
        scrollOpen=true;scrollClosing=false;
        endFrame();
    }
    private static void hideScroll()
    {
        scrollOpen=false;scrollClosing=true;scrollPos=0;
        scrollLines=null;scrollY=0;
    }
    private static void paintScroll(Graphics g)
    {
        g.setColor(0);g.fillRect(0,0,240,320);
        // A clip of height scrollPos reveals the text one pixel row per update from scrollY down.
        // The full clip is restored afterwards because later painting uses the same Graphics.
        g.setColor(0xffffff);g.setClip(0,scrollY,240,scrollPos);
        for(int i=0;i<scrollLineCount;i++)
        {
            g.drawString(scrollLines[i],12,scrollY+(lineHeight+2)*i,0);
        }
        g.setClip(0,0,240,320);
    }
    private static void updateScroll()
    {
        if(isPressed(144))
        {
            // The first press reveals everything; a second press sets scrollClosing.
            if(scrollPos<scrollHeight){scrollPos=scrollHeight;}
            else{scrollClosing=true;}
            endFrame();return;
        }
        if(scrollPos<scrollHeight)scrollPos++;
    }
    private static void showHint(int imageIndex,boolean showText,String text)
    {
        endingShown=true;hintClosing=false;
        if(imageIndex!=-1)
        {
            cursorImage=null;
            // A missing image leaves cursorImage null, and only the text is centred. With
            // imageIndex -1, the current cursorImage is kept.
            try{cursorImage=Image.createImage("/hint"+imageIndex+".png");}catch(IOException ioe){}
            if(cursorImage!=null){hintImageX=(240-cursorImage.getWidth()>>1);hintImageY=(320-cursorImage.getHeight()>>1);}
        }
        hintHasText=showText;
        if(showText)
        {
            hintLines=wrapText(text,textFont,214,'^');
            if(cursorImage!=null){hintTextY=hintImageY+cursorImage.getHeight()+5;return;}
            hintTextY=320-hintLines.length*(lineHeight+2)>>1;
        }
    }
    private static void hideHint()
    {
        if(fadeAlpha>=10){fadeAlpha=0;}
        cursorImage=null;hintTextY=0;hintImageX=0;hintImageY=0;hintLines=null;
        hintClosing=true;endingShown=false;
    }
    private static void paintHint(Graphics g)
    {
        fillScreen(g,0);
        if(cursorImage!=null){g.drawImage(cursorImage,hintImageX,hintImageY,Graphics.TOP|Graphics.LEFT);}
        if(hintHasText)
        {
            g.setColor(0xffffff);
            for(int i=0;i<hintLines.length;i++)
            {
                g.drawString(hintLines[i],10,hintTextY+(lineHeight+2)*i,Graphics.TOP|Graphics.LEFT);
            }
        }
        hintTimer++;
        // The hint closes by itself after 60 paints, and a key press is honoured only after 20.
        if(hintTimer>60){hideHint();}
    }
    private static void updateHint()
    {
        if(hintTimer>20&&isPressed(144)){hideHint();}
    }
    private static void resetFade()
    {
        // In Java, -1 % 2 is -1, so updateFade takes the decreasing branch. Alpha drops to -1, is
        // clamped to 0, and the fade ends after one update. paintFade draws nothing for direction
        // -1.
        fadeDirection=-1;fadeAlpha=0;
        fadeTransitionActive=true;fadeTransitionDone=false;
    }
    private static void startFade(int direction)
    {
        clearScreen=false;fadeDirection=direction;
        // An odd direction fades to black, alpha 0 up to 10. An even direction, including negative
        // odd values, fades from black, 10 down to 0.
        fadeAlpha=10;if(direction%2==1){fadeAlpha=0;}
        fadeTransitionActive=true;fadeTransitionDone=false;
    }
    private static void updateFade()
    {
        if(!fadeTransitionActive)
        return;
        if(fadeDirection%2==1)
        {
            fadeAlpha++;
            if(fadeAlpha>=10)
            {
                fadeTransitionDone=true;fadeTransitionActive=false;fadeAlpha=10;
            }
        }
        else
        {
            fadeAlpha--;
            if(fadeAlpha<0)
            {
                fadeTransitionDone=true;fadeTransitionActive=false;fadeAlpha=0;
            }
        }
    }
    private static void paintFade(Graphics g)
    {
        if(fadeDirection==-1)
        {
            return;
        }
        g.setColor(0);
        int max= 65536;
        // alpha is a fraction of a full cell with 65536 as whole: fadeAlpha 5 gives 32768, half
        // size.
        int alpha= Math.min(fadeAlpha*max/10,max);

        if(!fadeTransitionDone)
        {
            for(int y=0;y<15;y++)
            {
                for(int x=0;x<20;x++)
                {
                    // The 240x320 screen is cut into 20x15 cells, 12 px wide and 21 or 22 px tall
                    // because the division truncates.
                    int x0= x*240/20;
                    int y0= y*320/15;
                    int w= (x+1)*240/20-x0;
                    int h= (y+1)*320/15-y0;
                    // Cells with a larger x*y grow faster. At fadeAlpha 5, cell (4,4) gets
                    // 32768+16384 = 49152, so its 12 px width is filled 9 px.
                    int thisAlpha= Math.min(alpha+2*alpha*(y*x)/64,max);
                    g.fillRect(x0,y0,w*thisAlpha/max,h*thisAlpha/max);
                }
            }
        }
        else
        {
            // Once finished, only a fade to black keeps covering the screen. A finished fade from
            // black draws nothing.
            if(fadeDirection%2==1){g.fillRect(0,0,240,320);}
        }
    }
    private static void startWipe(int frameCount)
    {
        overlayVisible=true;wipeDone=false;
        wipeFrame=0;
        wipeEnd=frameCount;
    }
    private static void stopWipe()
    {
        overlayVisible=false;wipeDone=true;wipeFrame=-1;wipeEnd=-1;
    }
    private static void paintWipe(Graphics g)
    {
        if(wipeFrame%2==0){g.setColor(0);}else{g.setColor(0xffffff);}
        g.fillRect(0,0,240,320);
        // Colours alternate each frame. wipeDone is set on the frame whose index exceeds wipeEnd,
        // so wipeEnd+2 frames are drawn.
        if(wipeFrame++>wipeEnd){wipeDone=true;}
    }
    private static void startShake(int frameCount)
    {
        drawOverlay=true;shakeDone=false;shakeFrame=0;shakeEnd=frameCount;
    }
    private static void stopShake()
    {
        drawOverlay=false;shakeDone=true;shakeFrame=-1;shakeEnd=-1;
    }
    private static void paintShake(Graphics g)
    {
        // translate adds to the current origin, and translate(0,0) below changes nothing, so the
        // offset applies to whatever is painted after this in the same frame.
        g.translate(dirX[shakeFrame%4],dirY[shakeFrame%4]);
        if(shakeFrame++>shakeEnd)
        {
            shakeDone=true;g.translate(0,0);
        }
    }
    private static boolean activateSlot(int slot,int commandType,int commandCode)
    {
        // Only an inactive slot that has not finished is armed. The result is always true.
        if(!enemies[slot].active)
        {
            if(!enemies[slot].finished)
            {
                enemies[slot].active=true;enemies[slot].type = (byte)commandType;
                enemies[slot].code = (short)commandCode;
                busyIndex=slot;hasPendingMessage=true;
                if(commandType == ScriptSlot.TYPE_TASK)updateTaskProgress();
            }
        }
        return true;
    }
    private static boolean deactivateSlot(int slot)
    {
        // A finished slot can never be armed again by activateSlot.
        if(enemies[slot].active&&!enemies[slot].finished)
        {
            hasPendingMessage=false;busyIndex=-1;enemies[slot].finished=true;
        }
        return true;
    }
    private static void enterScene(int scriptId, int arg1, int arg2)
    {
        collectMarkedIndices();
        currentSlot=scriptId;
        pendingUnit=arg1;
        hoverIndex2 =arg2;
        // Options 7 mean loading screen, release of the previous scene, and the menu command for
        // scene 10.
        Main.canvas.startScene(10, 7, null);
    }
    private static boolean equipItem(Item item,int slot)
    {
        if(heroes[activeHero].level<item.requiredLevel)
        {
            showToast("需要等级"+item.requiredLevel);
            return false;
        }
        Item oldItem;
        // id -1 marks an empty equipment slot, so only a real item goes back to the inventory.
        if((oldItem=heroes[activeHero].equipment.slots[slot])!=null&&oldItem.id!=-1)
        {
            inventory.add(oldItem);
        }
        heroes[activeHero].equipment.equip(item,slot);
        heroes[activeHero].updateAttributes(heroes[activeHero].classId,heroes[activeHero].level);
        // The item is removed last, after the swap and the attribute update.
        inventory.remove(item);
        return true;
    }
    private static boolean useItem(Item item,int usageType)
    {
        if(item.isEquipment()){return equipItem(item,selectedSlot);}
        if(item.type== 10)
        {
            // Type 10 checks the level of heroes[0], not of the hero using the item.
            if(heroes[0].level<item.requiredLevel){showToast("需要等级"+item.requiredLevel);return false;}
            if(item.areaEffect!= 0)
            {
                for(int i= 0;i<heroes.length;i++)
                {
                    // Area items skip party members with hp 0 or less and are consumed once for
                    // the whole party.
                    if(heroes[i].inParty&& heroes[i].hp > 0)
                    {
                        heroes[i].restoreHp(item.hpAmount);heroes[i].restoreMp(item.mpAmount);
                    }
                }
                inventory.remove(item);
            }
            else
            {
                if(heroes[usageType].hp<=0)
                {
                    showToast("无法使用");
                    return false;
                }
                heroes[usageType].restoreHp(item.hpAmount);
                heroes[usageType].restoreMp(item.mpAmount);
                inventory.remove(item);
            }
        }
        else if(item.type== 11)
        {
            // Type 11 only works on heroes with hp 0 or less.
            if(heroes[usageType].hp>0)
            {
                showToast("无法使用");
                return false;
            }
            heroes[usageType].restoreHp(item.hpAmount);
            heroes[usageType].restoreMp(item.mpAmount);
            inventory.remove(item);
        }
        // Every non-equipment type reaches this refresh, including types with no effect above.
        // Equipment returns earlier and skips it.
        getInstance().refreshItems(inventory.countOfTypes(new int[]{ 10, 11, 12, 13, 14, 15}), 5, 25);
        return true;
    }
    private static boolean obtainItem(int itemId,boolean allowDuplicate)
    {
        // allowDuplicate only decides whether a toast is shown. addById's result is returned
        // either way.
        if(allowDuplicate)
        {
            showToast("获得"+new Item(itemId).name);
        }
        return inventory.addById(itemId);
    }
    /**
     * This removes one item with this id and returns remove's result.
     */
    private static boolean hasItem(int itemId){return inventory.remove(inventory.findById(itemId));}
    public static void addGold(int amount)
    {
        elapsedFrames+=amount;
        // elapsedFrames is clamped to 0..99999999.
        if(elapsedFrames>99999999)elapsedFrames=99999999;
        if(elapsedFrames<0)elapsedFrames=0;
    }
    private void buildFilteredItems()
    {
        inventoryDirty=false;filteredItems=new GoodsList();
        // This keeps copies of doors whose type is listed in frameTable[filterGroup], with
        // shopFlag 0 and requiredLevel in minLevel..maxLevel inclusive. A type listed twice adds
        // the item twice.
        for(int i=0;i<doors.length;i++)
        for(int j=0;j<frameTable[filterGroup].length;j++)
        if(frameTable[filterGroup][j]==doors[i].type&&doors[i].shopFlag==0&&doors[i].requiredLevel>=minLevel&&doors[i].requiredLevel<=maxLevel)
        {
            filteredItems.add(doors[i].copy());
        }filterIndex=0;
    }
    private static void lockInventory(){inventoryDirty=true;}
    private static void enterMap(int filterId,int lowLevel,int highLevel)
    {
        filterGroup = filterId;
        minLevel=lowLevel;
        maxLevel=highLevel;
        // Options 4 mean no loading screen, and the previous scene is kept.
        Main.canvas.startScene(28, 4, null);
    }
}
