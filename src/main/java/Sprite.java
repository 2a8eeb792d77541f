import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One placeholder picture of a sprite set: a flat rectangle in the set's colour
 * (or only its outline, for a frame drawn around something), drawn with its top-left
 * corner at (x + pivotX, y + pivotY); an icon may carry a short label written on it.
 */
public final class Sprite
{
    private static final Font LABEL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public short width;
    public short height;
    public short pivotX;
    public short pivotY;
    public int color;
    public String label;
    public boolean outline;

    public Sprite(int width, int height, int pivotX, int pivotY, int color, String label, boolean outline)
    {
        this.width = (short) width;
        this.height = (short) height;
        this.pivotX = (short) pivotX;
        this.pivotY = (short) pivotY;
        this.color = color;
        this.label = label;
        this.outline = outline;
    }

    public final void draw(Graphics g, int x, int y, int flags)
    {
        int previous = g.getColor();
        g.setColor(color);
        if (outline)
            g.drawRect(x + pivotX, y + pivotY, width - 1, height - 1);
        else
            g.fillRect(x + pivotX, y + pivotY, width, height);
        if (label != null)
        {
            g.setColor((color >> 16 & 0xff) + (color >> 8 & 0xff) + (color & 0xff) > 384 ? 0 : 0xffffff);
            g.setFont(LABEL);
            g.drawString(label, x + pivotX + (width >> 1), y + pivotY + height, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setColor(previous);
    }
}
