/*
 * Draws one character of a battle popup, using one of three digit images chosen by style, or an
 * image for the fixed miss text. It waits for its timer, shakes with a shrinking amplitude during
 * its last frames, and then marks itself finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FloatingChar
{
    public FloatingChar(BattleScreen owner, String text, int x, int y, int delay, int style)
    {
        this.outer = owner;
        bounce = 0;
        timer = 8;
        amplitude = 5;
        this.text = text;
        this.x = x;
        this.y = y;
        // The delay staggers characters: a character with delay 0 lasts 9 draws, and each 2 frames
        // of delay adds 2 more.
        this.timer += delay;
        this.finished = false;
        this.style = style;
    }

    public final void draw(Graphics graphics)
    {
        if(text.equals("\u672a\u51fb\u4e2d"))
            graphics.drawImage(SpriteDrawer.getImage(70), x, y + bounce, 20);
        else
        if(style == 1)
            SpriteDrawer.drawDigits(graphics, SpriteDrawer.getImage(72), text, x, y + bounce, 7, 0);
        else
        if(style == 2)
            SpriteDrawer.drawDigits(graphics, SpriteDrawer.getImage(73), text, x, y + bounce, 7, 0);
        else
        if(style == 3)
            SpriteDrawer.drawDigits(graphics, SpriteDrawer.getImage(74), text, x, y + bounce, 7, 0);
        // shake with a shrinking amplitude during the last frames
        if(timer > 0)
        {
            // During the last six frames the glyph flips between plus and minus amplitude, and the
            // amplitude shrinks from 5 down to 1.
            if(timer < 7)
            {
                if(timer % 2 == 0)
                    bounce = -amplitude;
                else
                    bounce = amplitude;
                if(amplitude > 1)
                    amplitude--;
            }
            timer--;
        } else
        {
            finished = true;
        }
    }

    public int x;
    public int y;
    public int bounce;
    public int timer;
    public int amplitude;
    public int style;
    public String text;
    public boolean finished;

    public final BattleScreen outer;
}
