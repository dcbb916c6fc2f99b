/*
 * Base for a full-screen game canvas that runs its own loop. The constructor starts run(), which
 * shows a SplashPage until state becomes 1. It then calls update, and updateGame in state 2, and
 * repaints in frames of about 30 ms until stopped is set. paint calls the subclass painter that
 * matches state (0 splash, 1 loading, 2 game, 4 result, 5 options, 10 menu, 3 nothing) and
 * overlays a progress bar while progress is above 0. Key presses are only stored in keyCode, which
 * the splash page and subclasses read.
 */
package ZalvoTix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen extends GameCanvas implements Runnable{
    
    public boolean soundOn = false;
    public boolean enabled = true;
    
    
    public byte progress;
    public byte state;
    /**
     * Reset to 0 by the constructor and not read here.
     */
    public static byte prevState = 0;
    /**
     * -1 means no saved state; hideNotify saves one and showNotify restores it.
     */
    public static byte pendingState = -1;
    
    /**
     * The logical size is fixed at 240x320 whatever the real screen size is.
     */
    public int width;
    public int height;
    public int progressWidth;
    public int halfHeight;
    
    SplashPage splashPage;
    public boolean stopped;
    public Thread thread;
    /**
     * Absolute value of the last pressed key; 0 after any release.
     */
    public int keyCode;
    public static int titleColor = -1;
    
    public static String delimiter = "#";
    
    Image progressImage;
    public int barY;

    public boolean loadingDone = false;
    public boolean closing = false;


    
    public abstract void update();
    
    public abstract void updateGame();
    
    public abstract void init();
    
    public abstract void paintLoading(Graphics graphics);
    
    public abstract void paintMenu(Graphics graphics);
    
    public abstract void paintGame(Graphics graphics);
    
    public abstract void paintResult(Graphics graphics);
    
    public abstract void paintOptions(Graphics graphics);
    
    public abstract void changeState(int aState);
    
    public abstract void load();
    
    public abstract void setMode(int value);
    
    public abstract int nextState();

    

	public GameScreen(int color)
    {
		// false keeps key events coming to keyPressed and keyReleased.
		super(false);
    	this.setFullScreenMode(true);
    	titleColor = color;
    	
    	// Any title colour but -1 asks the sound question: run() reads line 1 of resource "t", which
    	// needs six '#'-separated parts.
    	soundOn = (titleColor != -1);
    	
    	progressImage = PngUtil.loadImage("/progress.png");
        this.width = 240;
        this.height = 320;
        this.progressWidth = width >> 1;
    	this.halfHeight = height >> 1;
    	this.barY = halfHeight;
        prevState = 0;
        progress = 0;
		// run() can begin before a subclass constructor has finished; it first runs only the
		// splash page code here.
		thread = new Thread(this);
        thread.start();
    }
    
    public final void setProgress(int progress)
    {
        // Stored as a byte, so values above 127 wrap to negative and hide the bar.
        this.progress = (byte)progress;
        this.repaint();
        // Paints right away, so the bar moves even while the caller keeps its thread busy.
        this.serviceRepaints();
        // At 100 the full bar stays for 100 ms, then progress returns to 0 and the bar is hidden
        // on the next paint.
        if (this.progress == 100)
        {
            try
            {
                Thread.sleep(100L);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        
            
            this.progress = 0;
        }
    }

    protected void showNotify()
    {
        // Nothing is restored until hideNotify has saved a state.
        if (pendingState >= 0)
            changeState(pendingState);
    }

    protected void hideNotify()
    {
        pendingState = state;
        // Save first: changeState overwrites state.
        changeState(3);
    }
    
    
    public void run()
    {
        
        stopped = false;
        
        
        // When enabled is false, the splash page is skipped and loading starts at once.
        if (enabled)
        {
            if (soundOn)
            {
            String splash = ResourceText.readResourceLine("t", 1);
            String[] splashParts = ResourceText.splitBy(splash, delimiter);
            splashPage = new SplashPage(this,
                    splashParts[0],
                    splashParts[1],
                    splashParts[2],
                    splashParts[3],
                    splashParts[4],
                    splashParts[5],
                                                    titleColor);
            }
            else
            {
                splashPage = new SplashPage(this,"","","","","","", 0);
            }
            
            state = 0;

            // Polls every 50 ms until something else sets state to 1.
            while (state != 1)
            {
                if(keyCode != 0)
                    splashPage.handleKey();
                
                splashPage.loadImage();
                this.repaint();
                this.serviceRepaints();
                
                try
                {
                    Thread.sleep(50L);
                }
                catch (Exception exception)
                {
                }
            }
            
            state = 1;
            // Clears the splash page's references so gc can free its image before the game loads.
            splashPage.image = null;
            splashPage.title = null;
            splashPage.leftLabel = null;
            splashPage.rightLabel = null;
            splashPage.host = null;
            splashPage = null;
            Runtime.getRuntime().gc();
            
            try
            {
                Thread.sleep(50L);
            }
            catch (Exception exception)
            {
            }
        }
        else
        {
            state = 1;
        }
        
        Runtime.getRuntime().gc();
        
        try
        {
            Thread.sleep(50L);
        }
        catch (Exception exception)
        {
        }
        
        
        long timeStamp1;
        long timeStamp2;
        
        long difTimeStamp;
        
        
        while (!stopped) {
        	
            timeStamp1 = System.currentTimeMillis();
            
            update();
            
            // updateGame ak je v stave hry
            if (state == 2)
            {
                updateGame();
            }
                    
            this.repaint();
            this.serviceRepaints();
            
            timeStamp2 = System.currentTimeMillis();
            difTimeStamp = timeStamp2 - timeStamp1;
            
            
            try {
                long frameDelay;
                // For example, a 12 ms frame sleeps 18 ms; a frame taking 30 ms or more does not
                // sleep.
                if ((frameDelay = 30L - difTimeStamp) > 0L) {
                    Thread.sleep(frameDelay);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
 
    public void paint(Graphics g) {
        if (state == 2) {
            paintGame(g);
        } else if (state == 0) {
            
            if (splashPage != null){
            	
                splashPage.paint(g);
                
            }
        } else if (state == 1) {
            paintLoading(g);
        } else if (state != 3) {
            if (state == 10) {
                paintMenu(g);
            } else if (state == 4) {
                paintResult(g);
            } else if (state == 5) {
                paintOptions(g);
            }
        }

        
        
        // Resets the clip because painters such as BitmapFont.drawText narrow it and leave it set.
        g.setClip(0, 0, this.width, this.height);
        
        // Progress bar
        if (this.progress > 0) {
            if (this.progress > 100) {
                this.progress = 100;
            }
            
            // Rahmen
            g.setColor(220, 220, 220);
            int loadingLineHei = this.progressImage.getHeight() >> 1;
            // For example, a 10-pixel progress image gives loadingLineHei 5 and a frame at x 58,
            // 124 wide and 16 high. The shift binds after the subtraction, giving (240-120)>>1.
            g.fillRoundRect((this.width - this.progressWidth >> 1) - 2, this.barY - loadingLineHei - 1 - 2, this.progressWidth + 4, ((loadingLineHei + 1) << 1) + 4, 4, 4);
        
            // Hintergrund
            g.setColor(0, 0, 0);
            g.fillRect((this.width - this.progressWidth >> 1) + 1, this.barY - loadingLineHei, this.progressWidth - 2, loadingLineHei << 1);
            
            // The clip shows only the filled part, e.g. progress 50 gives 50*118/100 = 59 pixels.
            g.setClip((this.width - this.progressWidth >> 1) + 1, this.barY - loadingLineHei, this.progress * (this.progressWidth - 2) / 100, loadingLineHei << 1);
            // Tiles the image across the whole inner width; the clip hides anything past the
            // filled part.
            for (int i = 0; i <= this.progressWidth - 2; i += this.progressImage.getWidth()) {
                g.drawImage(this.progressImage, (this.width - this.progressWidth >> 1) + 1 + i, this.barY - loadingLineHei, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        
    }

    protected void keyPressed(int keyCode)
    {
        this.keyCode = keyCode;
        // Negative key codes are stored as positive, e.g. -6 becomes 6.
        if (this.keyCode < 0)
        	this.keyCode = -this.keyCode;
    }
    protected void keyReleased(int keyCode)
    {
    	// Clears keyCode whichever key is released, so with two keys held the other key is lost.
    	this.keyCode = 0;
    }

}
