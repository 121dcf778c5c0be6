package com.nokia.mid.ui;

/**
 * Stand-in for a phone maker's graphics extension, which MicroEmulator lacks. It holds only the
 * member the game calls. It draws through MIDP Graphics, which has no alpha, so colours are set
 * opaque.
 */
public interface DirectGraphics {

    void setARGBColor(int argb);
}
