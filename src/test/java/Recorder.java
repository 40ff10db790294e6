/*
 * Stands in for a screen's Graphics so a test can paint a screen and then look up which font each
 * string was drawn in. setFont sets the font that drawString stores with each text. Every other
 * drawing call does nothing, and the translation always reads as zero.
 */
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A screen's Graphics that keeps each text drawn with the font it was drawn in
class Recorder extends Graphics
{
    /**
     * Keyed by the text itself, so a string drawn twice keeps only the font of its last drawing.
     * Position and anchor are not kept.
     */
    final Map<String, Font> texts = new HashMap<String, Font>();
    private Font font = Font.getDefaultFont();
    
    public void drawString(String text, int x, int y, int anchor)
    {
        texts.put(text, font);
    }
    
    public void setFont(Font font)
    {
        this.font = font;
    }
    
    public Font getFont()
    {
        return font;
    }
    
    public void setClip(int x, int y, int width, int height)
    {
    }
    
    public void translate(int x, int y)
    {
    }
    
    public int getTranslateX()
    {
        return 0;
    }
    
    public int getTranslateY()
    {
        return 0;
    }
    
    public void setColor(int rgb)
    {
    }
    
    public void drawImage(Image image, int x, int y, int anchor)
    {
    }
    
    public void fillRect(int x, int y, int width, int height)
    {
    }
    
    public void drawRect(int x, int y, int width, int height)
    {
    }
    
    public void fillArc(int x, int y, int width, int height, int start, int arc)
    {
    }
    
    public void drawArc(int x, int y, int width, int height, int start, int arc)
    {
    }
}
