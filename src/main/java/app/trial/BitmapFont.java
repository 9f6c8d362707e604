/*
 * Draws glyphs and cells cut from one image by clipping the graphics to the cell and painting the
 * whole image offset so that cell lands on the target point. setFrameTable packs variable-width
 * glyphs row by row, and setGrid splits the image into equal cells; drawFrame uses whichever of
 * the two ran last. drawText and measureText use the same advance rule and both read the frame
 * table even in grid mode, so setFrameTable must run before them.
 */
package app.trial;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class BitmapFont {
	private Display canvas;
    private Image image;
    private byte[][] frames;
    private boolean gridMode;
    public int cellWidth;
    public int cellHeight;
    public int columns;
    public int rows;
    public int letterSpacing;

    public BitmapFont() {}
    
    public BitmapFont(Display canvas, GameData gameData, String filename) {
        this.canvas = canvas;
        try {
            image = Image.createImage("/"+filename);
        } catch (Exception e) {
            System.out.println("cSprite.java: Error During loading image : " + filename);
        }
        gridMode = false;
    }

    public final void setFrameTable(byte[] widthTable, int cellHeight) {
    	// Each entry holds x, y and width, each stored minus 128 so that values from 0 to 255 fit
    	// a signed byte; readers add 128 back, so a width of 10 is stored as -118.
    	this.frames = new byte[widthTable.length][3];
        int targetX;
		int targetY = targetX = 0;
		this.cellHeight = cellHeight;
		
        for (int i = 0; i < widthTable.length; i++) {
        	frames[i][0] = (byte)(targetX-128);
        	frames[i][1] = (byte)(targetY-128);
        	frames[i][2] = (byte)(widthTable[i]-128);
        	
            // A glyph that would pass the right edge moves to the start of the next row: with
            // image width 100, x at 95 and a glyph 8 wide, 103 > 100, so it goes to (0, y +
            // cellHeight) and the next glyph starts at x 8.
            if ((targetX += widthTable[i]) > image.getWidth()) {
                targetY += cellHeight;
                frames[i][1] = (byte)(targetY-128);
                frames[i][0] = -128;
                targetX = widthTable[i];
            }
        }
        
        gridMode = false;
    }
    
    public final void setGrid(int columns, int rows) {
        cellWidth = image.getWidth() / columns;
        cellHeight = image.getHeight() / rows;
        this.columns = columns;
        this.rows = rows;
        gridMode = true;
    }

    public final void drawFrame(Graphics g, int frameID, int targetX, int targetY) {
        if (gridMode) {
            // Frames run left to right, then down, so frame 7 with 5 columns is row 1, column 2.
            int row = frameID / columns;
            int col = frameID - (row * columns);
            int cellY = row * cellHeight;
            int cellX = col * cellWidth;
            g.setClip(targetX, targetY, cellWidth, cellHeight);
            g.drawImage(image, targetX - cellX, targetY - cellY, 0x14);
        } else {
            int cellX = frames[frameID][0]+128;
            int cellY = frames[frameID][1]+128;
            g.setClip(targetX, targetY, frames[frameID][2]+128, cellHeight);
            g.drawImage(image, targetX - cellX, targetY - cellY, 0x14);
        }
        
        // Restores the full-screen clip so that later drawing is not confined to this cell.
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }

    public final void drawAt(Graphics g, int x, int y) {
        g.drawImage(image, x, y, 0x14);
    }

    public final void drawItem(Graphics g, int f, int x, int y) { drawFrame(g, f, x, y); }
    public final void drawItem(Graphics g, int x, int y) { drawAt(g, x, y); }
    public final void drawString(Graphics g, String s, int x, int y) { drawText(g, s, x, y); }
    public final int stringWidth(String s) { return measureText(s); }
    public final int textWidth(String s) { return measureText(s); }
    
    public final void drawText(Graphics g, String text, int targetX, int targetY) {
    	int length = text.length();
        char character;
    	int frameID = 0;
    	
    	int advance = 0;
        for (int n = 0; n < length; n++) {
        	character = text.charAt(n);
        	
        	// '|' is skipped; other characters map to frames starting at the space character
        	if (character != '|') {
        		// For example, 'A' (65) uses frame 33, and each drawn glyph moves the pen by its
        		// table width plus letterSpacing.
        		frameID = character - 32;
	        	drawFrame(g, frameID, targetX+(advance), targetY);
	            advance += frames[frameID][2]+128+letterSpacing;
        	}
        }
    }
    
    public final int measureText(String text) {
    	int length = text.length();
    	char character;
    	int frameID = 0;
    	
    	int advance = 0;
        for (int n = 0; n < length; n++) {
        	character = text.charAt(n);
        	
        	if (character != '|') {
        		frameID = character - 32;
	            advance += frames[frameID][2]+128+letterSpacing;
        	}
        }
        
        // Uses the same advance as drawText, including the letterSpacing after the last glyph, so
        // "AB" with widths 6 and 7 and spacing 1 measures 15.
        return advance;
    }
}
