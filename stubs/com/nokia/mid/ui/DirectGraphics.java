// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// the game calls, drawing through MIDP 2.0 on MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Nokia's DirectGraphics is an interface with pixel and polygon methods too; this class has only
 * these two.
 */
public class DirectGraphics
{
    // Quarter turns counter-clockwise in the low bits, then flips, applied after the turn.
    public static final int ROTATE_90 = 1;
    public static final int ROTATE_180 = 2;
    public static final int ROTATE_270 = 3;
    public static final int FLIP_HORIZONTAL = 4;
    public static final int FLIP_VERTICAL = 8;

    // MIDP transform for each manipulation; MIDP turns clockwise and mirrors before turning.
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
        Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
        Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_NONE, Sprite.TRANS_ROT270,
    };

    private Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[manipulation], x, y, anchor);
    }

    public void setARGBColor(int argb)
    {
        graphics.setColor(argb);
        // MIDP drops the alpha; MicroEmulator's image graphics draw through AWT, which keeps it.
        if (graphics instanceof J2SEDisplayGraphics)
        {
            ((J2SEDisplayGraphics) graphics).getGraphics().setColor(new java.awt.Color(argb, true));
        }
    }
}
