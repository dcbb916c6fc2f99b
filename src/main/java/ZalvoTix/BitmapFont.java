/*
 * Draws upper-cased text from a vertical strip image in which glyph k starts k*rowHeight pixels
 * down. Each glyph is drawn by offsetting the whole image upward and clipping to the text's box.
 * The image can stack several 64-glyph sets, and one is picked at random for each character.
 * measureWidth gives the advance width that drawText uses for anchoring and for the clip.
 */
package ZalvoTix;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public byte[] imageBytes;
    public Image image;
    /**
     * Stored as a byte, so heights above 127 wrap to negative values.
     */
    public byte rowHeight;
    public byte width;
    byte numberOfSets;
    
    static Random rn = new Random();
    
    public BitmapFont(String aFilePath, int w, int h, int start, int end)
    {
        imageBytes = PngUtil.readResourceBytes(aFilePath);
        image = Image.createImage(imageBytes, 0, imageBytes.length);
        this.rowHeight = (byte)h;
        this.width = (byte)w;
        // For example, a 1536-pixel image with 12-pixel rows gives 1536/64/12 = 2 sets.
        numberOfSets = (byte)(image.getHeight()/64/rowHeight);
    }
    
   public static void drawText(BitmapFont aBmpFont, String aText, Graphics graphics, int x, int y, boolean isCenter, int anchor)
    {
        
        aText = aText.toUpperCase();
        
        

        int x2 = 0;
        
        byte rand1High = 0;
        int setOffset = 0;
        
        byte rand = 0;
        
        char[] textChars = aText.toCharArray();
        int textCharsLength = textChars.length;
        
        if (anchor == 1)
        {
            // Anchor 1 centres the text on x, 2 right-aligns it, and any other value treats x as
            // the left edge.
            x = x - (aBmpFont.measureWidth(aText) >> 1);
        }
        else if (anchor == 2)
        {
            x = x - aBmpFont.measureWidth(aText);
        }
        
        // Vertical jitter can move glyphs up to 2 px out of the clip height.
        graphics.setClip(x, y, aBmpFont.measureWidth(aText) + 1, aBmpFont.rowHeight);
       
        for (int i = 0; i < textCharsLength; i++)
        {
            if (isCenter)
            {
                y = y - rand1High;
            }
            else
            {
                // nextInt() % 3 ranges from -2 to 2; the last character's jitter is taken back
                // first, so each glyph moves around the same baseline. In centered mode rand1High
                // stays 0, so y is unchanged.
                y = y + rand - (rand = (byte)(rn.nextInt() % 3));
                
            }
            
            if (aBmpFont.numberOfSets > 1)
            {
                // Each set holds 64 glyphs.
                setOffset = (rn.nextInt() % aBmpFont.numberOfSets) * 64 * aBmpFont.rowHeight;
                
                // nextInt() % n can be negative, so the sign is flipped, e.g. -1*64*12 = -768
                // becomes 768.
                if (setOffset < 0)
                {
                    setOffset = -setOffset;
                }
            }
            
            // Codes 33 to 90 ('!' to 'Z') map to glyphs 0 to 57. For example, 'A' (65) gives 32
            // and is drawn at y - 32*rowHeight, so row 32 lands on y.
            int charUnicodeValue = textChars[i] - 33;
            
            
            
            if ((charUnicodeValue >= 0) && (charUnicodeValue < 58))
            {
                // Anchor 0 is treated as TOP|LEFT.
                graphics.drawImage(aBmpFont.image, x, y - setOffset - charUnicodeValue * aBmpFont.rowHeight, 0);
                x2 = aBmpFont.width;
            }
            else if (charUnicodeValue + 33 == 193 || charUnicodeValue + 33 == 225)
            {
                graphics.drawImage(aBmpFont.image, x, y - setOffset - 58 * aBmpFont.rowHeight, 0);
                x2 = aBmpFont.width;
            }
            else if (charUnicodeValue + 33 == 201 || charUnicodeValue + 33 == 233)
            {
                graphics.drawImage(aBmpFont.image, x, y - setOffset - 59 * aBmpFont.rowHeight, 0);
                x2 = aBmpFont.width;
            }
            else if (charUnicodeValue + 33 == 205 || charUnicodeValue + 33 == 237)
            {
                graphics.drawImage(aBmpFont.image, x, y - setOffset - 60 * aBmpFont.rowHeight, 0);
                x2 = aBmpFont.width;
            }
            else if (charUnicodeValue + 33 == 211 || charUnicodeValue + 33 == 243)
            {
                graphics.drawImage(aBmpFont.image, x, y - setOffset - 61 * aBmpFont.rowHeight, 0);
                x2 = aBmpFont.width;
            }
            else if (charUnicodeValue + 33 == 218 || charUnicodeValue + 33 == 250)
            {
                graphics.drawImage(aBmpFont.image, x, y - setOffset - 62 * aBmpFont.rowHeight, 0);
                x2 = aBmpFont.width;
            }
            else if (charUnicodeValue + 33 == 209 || charUnicodeValue + 33 == 241)
            {
                //ñ = 63
                graphics.drawImage(aBmpFont.image, x, y - setOffset - 63 * aBmpFont.rowHeight, 0);
                x2 = aBmpFont.width;
            }
            else if (charUnicodeValue + 33 == 191)
            {
                //¿ = 4
                graphics.drawImage(aBmpFont.image, x, y - setOffset - 4 * aBmpFont.rowHeight, 0);
                x2 = aBmpFont.width;
            }
            else if (charUnicodeValue + 33 == 161)
            {
                //¡ = 4
                graphics.drawImage(aBmpFont.image, x, y - setOffset - 4 * aBmpFont.rowHeight, 0);
                x2 = aBmpFont.width;
            }
            else//space and unsupported characters
            {

                
                // For example, width 10 advances 5 pixels and draws nothing.
                x2 = aBmpFont.width >> 1;
            }
            
            x = x + x2;

        }
        
    }
   
    public final int measureWidth(String aText)
    {
        // Upper-cased as drawText does; characters it has no glyph for count as half width, as
        // they advance when drawn.
        char[] textChars = aText.toUpperCase().toCharArray();
        int x = 0;
        for (int i = 0; i < textChars.length; i++)
        {
            // The extra characters are the same ones drawText draws with glyphs 58-63 and 4.
            if ((textChars[i] < 33 || textChars[i] > 90) && "\u00C1\u00E1\u00C9\u00E9\u00CD\u00ED\u00D3\u00F3\u00DA\u00FA\u00D1\u00F1\u00BF\u00A1".indexOf(textChars[i]) < 0)
            {
                x = x + (width >> 1);
            }
            else
            {
                
                x = x + (width);
            }
        }
        // For example, with width 8, "HI!" gives 24 and "A B" gives 8+4+8 = 20.
        return x;
    }
    
}
