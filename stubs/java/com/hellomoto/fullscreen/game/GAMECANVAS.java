/*
 * Stand-in for the full-screen game canvas of a phone porting kit, which no served jar has.
 * It is a plain MIDP GameCanvas that hands each raw key code to KEYPRESSED and KEYRELEASED.
 */
package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas
{
    protected GAMECANVAS(boolean suppressKeyEvents)
    {
        super(suppressKeyEvents);
    }

    protected void keyPressed(int keyCode)
    {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        KEYRELEASED(keyCode);
    }

    protected void KEYPRESSED(int keyCode)
    {
    }

    protected void KEYRELEASED(int keyCode)
    {
    }
}
