import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map behind the units: tile t of the tile set image is the t-th
 * tileW x tileH square from the left; draw(g) paints the part of the map that
 * the view (offsetX, offsetY, width, height) shows, within g's clip.
 */
public final class Camera
{
    public int offsetX;
    public int offsetY;
    private int width;
    private int height;
    private int cols;
    private int rows;
    private int tileW;
    private int tileH;
    private Image tiles;
    private int[][] map;

    private Camera(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public static Camera create(int width, int height)
    {
        return new Camera(width, height);
    }

    public final void init(int cols, int rows, Image tiles, int tileW, int tileH)
    {
        this.cols = cols;
        this.rows = rows;
        this.tiles = tiles;
        this.tileW = tileW;
        this.tileH = tileH;
        map = new int[cols][rows];
    }

    public final void setTile(int x, int y, int tile)
    {
        map[x][y] = tile;
    }

    public final void scrollTo(int x, int y)
    {
        // PuzzleGame keeps the view inside the map
        offsetX = x;
        offsetY = y;
    }

    public final void draw(Graphics g)
    {
        int perRow = tiles.getWidth() / tileW;
        for (int x = offsetX / tileW; x < cols && x * tileW < offsetX + width; x++)
            for (int y = offsetY / tileH; y < rows && y * tileH < offsetY + height; y++)
            {
                int t = map[x][y];
                GameEngine.drawRegion(tiles, t % perRow * tileW, t / perRow * tileH, tileW, tileH, g,
                        x * tileW - offsetX, y * tileH - offsetY);
            }
    }

    public final void release()
    {
        tiles = null;
        map = null;
    }
}
