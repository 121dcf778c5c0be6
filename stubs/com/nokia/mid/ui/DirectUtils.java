package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the extension's factory (see DirectGraphics): wraps a MIDP Graphics.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                // Nokia's extension blends later drawing with this alpha; here the alpha is masked
                // off.
                g.setColor(argb & 0xFFFFFF);
            }
        };
    }
}
