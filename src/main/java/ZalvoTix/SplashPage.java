/*
 * Runs a splash sequence: numbered images /s1.png, /s2.png and so on each show for displayDuration
 * or until a key, and once the next one fails to load, an icon and text phase waits for a choice
 * before host.changeState(1). loadImage does nothing until paint has run once, and shownAt 0 tells
 * it to advance. handleKey moves from the fade page to the title page and sets host.soundOn on
 * exit.
 */
package ZalvoTix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashPage
{
	/**
	 * The mid argument is stored as rightLabel and right as altRightLabel.
	 */
	public SplashPage(GameScreen screen, String title, String left, String mid, String right, 
						String line1, String line2, int color)
	{
		host = screen;
		
		//Set
		this.title = title; this.leftLabel = left; this.rightLabel = mid; this.altRightLabel = right;

		this.firstLine = line1; this.secondLine = line2;
		this.color = color; this.fallback = false; this.showText = false;
		
		// Takes the slot after host.nextState(), wrapping 6 to 0: 3 gives 4.
		done = false; slot = host.nextState(); slot = ((slot==6)?0:slot+1);
		host.setMode(slot);
	}

	final void loadImage()
	{
		if (host == null) { return; }
		if (!painted) { return; } //Wait until the splash has been painted

		//Initialize
		if (shownAt == 0)
		{
			// In the image phase this advances imageIndex, so the first load asks for /s1.png; in
			// fallback only the timer restarts.
			if (!fallback) 
			{
				//Reset image
				imageIndex++;
				image = null;
				Runtime.getRuntime().gc();
				
				try { Thread.sleep(50); } 
				catch (Exception e)	{ }
			}
			
			//Reset timer
			shownAt = System.currentTimeMillis();
		}
		
		if (image == null)
		{
			try { image = Image.createImage("/s"+imageIndex+".png"); } 
			catch (Exception ex)
			{
				if (!fallback)
				{
					//No more image splashes, switch to the text pages
					imageIndex--;
	
					fallback = true;
					host.init();
					fadeIn = true; 
					
					//Fallback image
					image = PngUtil.loadImage("/icons/icon.png");
					// The fade page shows only when slot is 0 and the host has finished loading;
					// otherwise the title page comes first.
					if (slot != 0) { showText = true; }
					if (!host.loadingDone) { showText = true; }
					// An empty title skips the icon pages and leaves with soundOn false.
					if (title.equals("")) { host.soundOn = false; host.changeState(1); return; }
				}	
			}
		}	
	}

	final void paint(Graphics g)
	{
		if (host == null) { return; }
		
		//Clear
		g.setColor(0xFFFFFF);
		// The screen is cleared white unless fallback is on while showText, done and fadeIn are
		// all false.
		if ((!fallback) || (showText) || (done) || (fadeIn)) 
		{ g.fillRect(0,0,host.width,host.height); }
		
		if (!fallback) 
		{
			//Icon
			if (image != null)
			{
				// Centers the image: a 100-pixel image on a 176-pixel screen goes at x 38.
				g.drawImage(image,(host.width-image.getWidth())>>1,(host.height-image.getHeight())>>1,0);
			}	
			
			//Reset check
			if (shownAt+displayDuration < System.currentTimeMillis())
			{
				// Once displayDuration has passed, the next loadImage call moves to the next
				// image.
				shownAt = 0; //Resets timer
			}		
		}
		else
		{
			if (showText)
			{
				//Draw icon
				if (image != null)
				{
					// Dividing by 3 raises the icon, while the title sits 5 pixels below where a
					// centered icon would end: height 208 and a 64-pixel icon give icon y 48 and
					// title y 141.
					g.drawImage(image,(host.width-image.getWidth())>>1,(host.height-image.getHeight())/3,0);
					g.setColor(color);
					g.drawString(title,(host.width-g.getFont().stringWidth(title))>>1,((host.height-image.getHeight())>>1)+image.getHeight()+5,0);
				}
				else
				{
					g.setColor(color);
					g.drawString(title,(host.width-g.getFont().stringWidth(title))>>1,host.height>>1,0);
				}
							
				//Draw labels
				g.drawString(leftLabel,2,host.height-g.getFont().getHeight()-2,0);
				g.drawString(rightLabel,(host.width-g.getFont().stringWidth(rightLabel))-2,host.height-g.getFont().getHeight()-2,0);
			}
			else if (fadeIn)
			{
				// Draws bands outward from halfHeight, dropping each channel by 2 per row and
				// clamping at 0, so red 57 reaches 0 on the 30th row.
				int[] color = {57,31,255};
				for (int i = 0; i < host.halfHeight+2; i++)
				{
					g.setColor(color[0],color[1],color[2]);
					g.drawLine(0,host.halfHeight+i,host.width,host.halfHeight+i);
					g.drawLine(0,host.halfHeight-i,host.width,host.halfHeight-i);	
					
					color[0]-=(color[0] > 0)?2:0; color[1]-=(color[1] > 0)?2:0; 
					color[2]-=(color[2] > 0)?2:0; 
					color[0]=(color[0] < 0)?0:color[0]; color[1]=(color[1] < 0)?0:color[1]; 
					color[2]=(color[2] < 0)?0:color[2]; 						
				}

				//Draw text
				String firstPortion = ""; String secondPortion = "";
				int nextSpace = 0; int lastSpace = 0;
				int line = 15;
				g.getFont();	
				g.getFont();
				g.getFont();
				g.getFont();			
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
				boolean wrapped = false;
				g.setColor(0xFFFFFF);
				// Only firstLine is drawn while host.closing.
				for (int i = 0; i < ((host.closing)?1:2); i++)
				{
					//If text is too long, word wrap using spaces.
					if (i == 0) { firstPortion = firstLine; }
					if (i == 1) { firstPortion = secondLine; }			
					// Words gather in secondPortion until the row reaches host.width-20 or the
					// last word; a cut word leaves lastSpace in place, so it starts the next row.
					while (nextSpace < firstPortion.length())
					{
						//See if space is next.
						nextSpace = firstPortion.indexOf(' ',lastSpace);
						nextSpace = ((nextSpace==-1)?firstPortion.length():nextSpace);
						
						//Check words
						secondPortion = secondPortion + firstPortion.substring(lastSpace,nextSpace) + " ";
						if ((g.getFont().stringWidth(secondPortion) < host.width-20) && (nextSpace != firstPortion.length()))
						{
							lastSpace = nextSpace + 1;
						}
						else
						{
							//If next word is over limit, cut it off the drawn portion, unless it is the
							//row's only word: then it is drawn whole and the next row starts after it.
							if ((g.getFont().stringWidth(secondPortion) >= host.width-20) && (secondPortion.length() > nextSpace-lastSpace+1))
							{ secondPortion = secondPortion.substring(0,secondPortion.length()-nextSpace+lastSpace-1); wrapped = true; }
							else { lastSpace = nextSpace + 1; }
							// With lastSpace 4 and nextSpace 7, "abc def " is cut to length
							// 8-7+4-1 = 4, leaving "abc "; rows are centered on
							// host.progressWidth.
							g.drawString(secondPortion,host.progressWidth,line,Graphics.HCENTER|Graphics.TOP);
							line += g.getFont().getHeight();
							
							if (wrapped)
							{ 
								// A cut final word is drawn on its own row here, since the loop
								// ends after it.
								if (nextSpace == firstPortion.length())
								{ g.drawString(firstPortion.substring(lastSpace,firstPortion.length()),host.progressWidth,line,Graphics.HCENTER|Graphics.TOP); }
							}

							secondPortion = "";
						}
						wrapped = false;
					}
					
					//Margin
					line += g.getFont().getHeight();				
					
					//Reset
					nextSpace = 0; lastSpace = 0;				
				}
				
				//Draw labels
				if (host.closing)
				{				
					g.drawString(leftLabel,2,host.height-g.getFont().getHeight(),Graphics.LEFT|Graphics.TOP);
					g.drawString(rightLabel,(host.width-2)-g.getFont().stringWidth(rightLabel),host.height-g.getFont().getHeight(),Graphics.LEFT|Graphics.TOP);						
				}
				else
				{
					g.drawString(altRightLabel,(host.width-2)-g.getFont().stringWidth(altRightLabel),host.height-g.getFont().getHeight(),Graphics.LEFT|Graphics.TOP);
				}
			}
		}
		
		painted = true;
	}

	final void handleKey()
	{
		if (fallback)
		{
			if (!showText)
			{
				// While the title page is hidden, keys 5, 7, 51, 53, 6 and 49 show it and end the
				// fade; 6 and 49 also call host.load() while closing.
				switch (host.keyCode)
				{
					case 5:
					case 7:
					case 51:
					case 53:
						showText = true; fadeIn = false;
						
						break;
					case 6:
					case 49:
						if (host.closing) { host.load(); }
						showText = true; fadeIn = false;
						
						break;						
				}
			}
			else
			{
				switch (host.keyCode)
				{
					// Keys 6 and 49 leave with soundOn true. Keys 7 and 51 leave with soundOn false.
					case 6:
					case 49:
						// done makes paint clear the screen on later frames.
						showText = false; host.soundOn = true; done = true; host.changeState(1);
						
						break;
					case 7:
					case 51:
						showText = false; host.soundOn = false; done = true; host.changeState(1);
						
						break;										
				}
			}
		}
		else
		{
			// In the image phase any key skips to the next image.
			shownAt = 0;
		}
		
		// Clears the key so a later call does not act on it again.
		host.keyCode = 0;
	}

	boolean painted;
	boolean showText, fallback; int color; String title; 
	String firstLine; String secondLine;
	String leftLabel; String rightLabel; String altRightLabel;
	long shownAt; int imageIndex; long displayDuration = 2000;
	Image image; GameScreen host; int slot = 0;
	boolean fadeIn = false, done;
}
