import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This static utility class performs graphics-related tasks.
 */
public final class GraphicsUtil 
{

    private static Image loadingImage;
    
    public static final Font font = GameView.defaultFont;
    
    
    /** 
     * Loads the image provided at the specified path.
     *
     * @return the image at the provided path
     */
    public static Image loadImage(String filename) throws IOException
    {
        return Image.createImage(filename);
    }


    /**
     * Any read error gives an empty string instead of an exception.
     */
    public static String getText(final int index)
    {
        try 
        {
        	return StringTable.readString("/text.str", index);
        }
        catch (IOException e) {
            return "";
        }

    }
    
    
    /**
     * Line i is drawn at y + (font height + lineSeparation) * i. A 12-pixel font with separation 2
     * gives offsets 0, 14 and 28.
     */
    public static void drawLines(Graphics graphics, String[] lines, int x, int y, final int lineSeparation)
    {
        for (int i = 0; i < lines.length; i++)
        {
            GameView.drawOutlinedString(graphics, 0, lines[i], x,
                    y + (font.getHeight() + lineSeparation) * i,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
    
    
    /**
     * Draw a multi-line menu box.
     * g       - Graphics object on which to draw the box.
     * image   - Image from which the box chrome will be drawn.
     * x       - The x-coordinate of the box's top left corner (in pixels).
     * y       - The y-coordinate of the box's top left corner (in pixels).
     * width   - The box's width (in pixels). 
     * height  - The box's height (in pixels).
     * style   - The type of box desired (0 to 3).
     */
    public static void drawFrame(Graphics g, Image image, int x, int y, int width, int height, int style) {
        // The image is a strip of nine equal cells. Each piece of the frame is one cell, chosen
        // per style.
        final int EDGE_WIDTH = image.getWidth() / 9;
        final int EDGE_HEIGHT = image.getHeight();
        
        /** TOP and BOTTOM **/
        final int columns = width / EDGE_WIDTH;
        // Starts at 1 and stops before the last column, leaving the first and last cells to the
        // corners. Width 100 with 10-pixel cells draws edges at x + 10 to x + 90, and the right
        // corner, anchored at x + width, covers x + 90 to x + 100.
        for (int i = 1; i < columns; i++)
        {
            int destX = x + i * EDGE_WIDTH;
            //top edge
            GameView.drawTransformedRegion(g, image, (style == 1 ? 6 : 5) * EDGE_WIDTH,
                                      0, EDGE_WIDTH, EDGE_HEIGHT,
                                      0, destX, y,
                Graphics.TOP | Graphics.LEFT);
            //bottom edge
            GameView.drawTransformedRegion(g, image, (style == 3 ? 6 : 5) * EDGE_WIDTH,
                                      0, EDGE_WIDTH, EDGE_HEIGHT,
                                      2, destX, y + height,
                Graphics.BOTTOM | Graphics.LEFT);
        }

        /** MIDDLE **/
        final int sourceX = (style == 0 ? 7 : 8) * EDGE_WIDTH;
        final int rows = height / EDGE_HEIGHT;
        // Side edges likewise skip the top and bottom rows, which the corners fill.
        for (int i = 1; i < rows; i++)
        {
            int destY = y + i * EDGE_HEIGHT;
            //middle left edge
            GameView.drawTransformedRegion(g, image, sourceX,
                                      0, EDGE_WIDTH, EDGE_HEIGHT, 0,
                                      x, destY,
                Graphics.TOP | Graphics.LEFT);
            //middle right edge
            GameView.drawTransformedRegion(g, image, sourceX,
                                      0, EDGE_WIDTH, EDGE_HEIGHT, 1,
                                      x + width, destY,
                Graphics.TOP | Graphics.RIGHT);
        }
        
        /** CORNERS **/
        //top left corner
        GameView.drawTransformedRegion(g, image,
                                  (style == 0 ? 0 : style == 1 ? 4 : style == 3 ? 3 : 2) * EDGE_WIDTH,
                                  0, EDGE_WIDTH, EDGE_HEIGHT, 0,
                                  x, y,
            Graphics.TOP | Graphics.LEFT);

        //top right corner
        GameView.drawTransformedRegion(g, image,
                                  (style == 0 ? 1 : style == 1 ? 4 : 3) * EDGE_WIDTH,
                                  0, EDGE_WIDTH, EDGE_HEIGHT, 1,
                                  x + width, y,
            Graphics.TOP | Graphics.RIGHT);

        //bottom left corner
        GameView.drawTransformedRegion(g, image,
                                  (style == 0 ? 1 : style == 3 ? 4 : 3) * EDGE_WIDTH,
                                  0, EDGE_WIDTH, EDGE_HEIGHT, 2,
                                  x, y + height,
            Graphics.BOTTOM | Graphics.LEFT);

        //bottom right corner
        GameView.drawTransformedRegion(g, image,
                                  (style == 0 ? 0 : style == 1 ? 3 : style == 3 ? 4 : 2) * EDGE_WIDTH,
                                  0, EDGE_WIDTH, EDGE_HEIGHT, 8,
                                  x + width, y + height,
            Graphics.BOTTOM  | Graphics.RIGHT);
    }

    public static void drawProgressBar(Graphics g, int x, int y
                                               , int w, int progress, int total)
    {
        // The bar image is loaded once on first use and then kept.
        if (loadingImage == null) {
        	try {
        		loadingImage = GraphicsUtil.loadImage("/loading.png");
        	}
        	catch (IOException e) 
            {
        		e.printStackTrace();
			}
        }
    	
        // The left half of the image is the end cap, and the right half is the repeated fill.
        final int BorderWidth = loadingImage.getWidth() >> 1;
        final int BorderHeight = loadingImage.getHeight();
        
        for(int i = 1; i < w / BorderWidth; i++) {
            GameView.drawTransformedRegion(g, loadingImage, BorderWidth, 0, BorderWidth, BorderHeight, 0, x + i * BorderWidth, y,
                    Graphics.TOP|Graphics.LEFT);
        }
        GameView.drawTransformedRegion(g, loadingImage, 0, 0, BorderWidth, BorderHeight, 0, x, y, Graphics.TOP|Graphics.LEFT);
        GameView.drawTransformedRegion(g, loadingImage, 0, 0, BorderWidth, BorderHeight, 1, x + w, y, Graphics.TOP|Graphics.RIGHT);
       
        final int barX = x + BorderWidth;
        // total must be non-zero. With w 100, 8-pixel caps and 1 of 4, the bar is (100 - 16) / 4 =
        // 21 pixels.
        final int barWidth = (w - (BorderWidth << 1)) * progress / total;
        
        g.setClip(x, y, w, BorderHeight);
        g.setColor(0x008f99);
        // A 7-pixel band with a brighter 5-pixel band one pixel inside gives the fill an edge.
        g.fillRect(barX, y + 3, barWidth, 7);
        
        g.setColor(0x00eaf5);
        g.fillRect(barX, y + 4, barWidth, 5);
        
        
    }
    
}
