// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// flipped and rotated images, and polygons filled with an ARGB colour, drawn on a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** manipulation: 0, 8192 flip horizontal, 16384 flip vertical, or 90, 180, 270 degrees counter-clockwise. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 8192: transform = Sprite.TRANS_MIRROR; break;
            case 16384: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case 90: transform = Sprite.TRANS_ROT270; break;
            case 180: transform = Sprite.TRANS_ROT180; break;
            case 270: transform = Sprite.TRANS_ROT90; break;
            default: transform = Sprite.TRANS_NONE;
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /** Fills the polygon row by row, blending argbColor's alpha over what is drawn. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int[] crossings = new int[nPoints];
        for (int y = top; y < bottom; y++) {
            int n = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                int x1 = xPoints[xOffset + j], y1 = yPoints[yOffset + j];
                int x2 = xPoints[xOffset + i], y2 = yPoints[yOffset + i];
                if ((y1 <= y) != (y2 <= y)) {
                    crossings[n++] = x1 + (int) ((long) (y - y1) * (x2 - x1) / (y2 - y1));
                }
            }
            java.util.Arrays.sort(crossings, 0, n);
            for (int k = 0; k + 1 < n; k += 2) {
                int width = crossings[k + 1] - crossings[k];
                if (width <= 0) continue;
                int[] span = new int[width];
                java.util.Arrays.fill(span, argbColor);
                g.drawRGB(span, 0, width, crossings[k], y, width, 1, true);
            }
        }
    }
}
