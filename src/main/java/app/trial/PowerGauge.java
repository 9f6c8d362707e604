/*
 * Draws a full-screen progress view: a vertical colour gradient, the title image and a bar whose
 * filled width and percentage label come from count out of limit. reset sets the limit and zeroes
 * count, tick advances count by one up to limit, and drawGauge renders the current state. reset
 * must run with a non-zero limit before drawGauge, because drawGauge divides by limit.
 */
package app.trial;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PowerGauge
{
    private Display game;
    private Vector   items;
    public static int      count;
    private int      limit;
    
    public PowerGauge(final Display game) {
        this.game = game;
        this.items = new Vector();
    }
    
    public final void reset(final int limit) {
        this.limit = limit;
        this.count = 0;
        this.items.removeAllElements();
    }
    
    public final void tick() {
        // Capped at limit, so extra ticks leave the bar full rather than overfilling it.
        if (++this.count > this.limit) {
            this.count = this.limit;
        }
    }
    
    public final void drawGauge(final Graphics graphics) {
        final int width = Display.screenWidth;
        final int height = Display.screenHeight;
        final int barWidth = width - 20;
        final int barY = height - 20;
        // Uses 8-bit fixed point. With barWidth 156, limit 10 and count 4, 156 * 256 / 10 = 3993,
        // times 4 is 15972, and >> 8 gives 62 pixels; percent below gives 2560 * 4 >> 8 = 40.
        int fillWidth = barWidth * 256 / this.limit * this.count >> 8;
        if (fillWidth > barWidth) {
            fillWidth = barWidth;
        }
        // Truncation leaves a full count short of the full width: at count 10, the formula gives
        // 39930 >> 8 = 155 of 156, so a full count forces the full width.
        if (this.count >= this.limit) {
            fillWidth = barWidth;
        }
        final int percent = 25600 / this.limit * this.count >> 8;
        final String label = percent + "%";
        final int labelWidth = GameData.font.stringWidth(label);
        final int[] topColor = {20, 10, 100};
        final int[] bottomColor = {102, 91, 196};
        int[] rowColor = null;
        // Row i blends from topColor at the top to bottomColor at the bottom.
        for (int i = 0; i <= height; ++i) {
            rowColor = interpolateColor(topColor, bottomColor, height, i);
            graphics.setColor(rowColor[0], rowColor[1], rowColor[2]);
            graphics.fillRect(0, i - 1, width, 1);
        }
        graphics.drawImage(GameData.titleImage, (width >> 1) - 48, 20, 0);
        graphics.setColor(16777215);
        System.gc();
        GameData.drawBox(graphics, (width >> 1) - (labelWidth >> 1) - 3, barY, labelWidth + 4, 9);
        graphics.setColor(0);
        graphics.fillRect(8, barY + 3, barWidth + 4, 3);
        graphics.setColor(16777215);
        GameData.drawBox(graphics, 8, barY + 2, barWidth + 4, 4);
        graphics.setColor(0);
        graphics.fillRect((width >> 1) - (labelWidth >> 1) - 2, barY + 1, labelWidth + 3, 8);
        graphics.setColor(16777215);
        graphics.fillRect((width >> 1) - (labelWidth >> 1), barY, labelWidth, 8);
        final int[] startColor = {255, 100, 0};
        final int[] endColor = {246, 215, 4};
        int[] columnColor = null;
        for (int j = 0; j < fillWidth; ++j) {
            columnColor = interpolateColor(startColor, endColor, barWidth, j);
            graphics.setColor(columnColor[0], columnColor[1], columnColor[2]);
            // Columns under the label are drawn at the full bar height, and all other columns as a
            // single pixel on the middle line.
            if (10 + j >= (width >> 1) - (labelWidth >> 1) && 10 + j < (width >> 1) + (labelWidth >> 1)) {
                graphics.drawLine(10 + j, barY + 1, 10 + j, barY + 7);
            }
            else {
                graphics.drawLine(10 + j, barY + 4, 10 + j, barY + 4);
            }
            if (percent > 40 && percent < 60) {
                GameData.font.drawString(graphics, label, (width >> 1) - (labelWidth >> 1), barY + 1);
            }
        }
        GameData.font.drawString(graphics, label, (width >> 1) - (labelWidth >> 1), barY + 1);
        graphics.setColor(0);
        graphics.drawLine((width >> 1) - (labelWidth >> 1) - 1, barY + 1, (width >> 1) - (labelWidth >> 1) - 1, barY + 7);
        graphics.setColor(16777215);
        graphics.drawLine((width >> 1) - (labelWidth >> 1) - 1, barY + 9, (width >> 1) + (labelWidth >> 1), barY + 9);
    }
    
    /**
     * Blends linearly in 8-bit fixed point. From 20 to 102 over 208 steps, step is (82 << 8) / 208
     * = 100, and index 104 gives 20 + (100 * 104 >> 8) = 60. steps must not be zero.
     */
    public static int[] interpolateColor(final int[] from, final int[] to, final int steps, final int index) {
        final int[] result = new int[3];
        int step = 0;
        int offset = 0;
        for (int i = 0; i < 3; ++i) {
            step = (to[i] - from[i] << 8) / steps;
            offset = step * index >> 8;
            result[i] = from[i] + offset;
        }
        return result;
    }
}
