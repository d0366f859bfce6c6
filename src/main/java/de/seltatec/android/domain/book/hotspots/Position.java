/*
 * Rectangle parsed once from text; only x and y can change afterwards, while width and height stay
 * as parsed.
 */
package de.seltatec.android.domain.book.hotspots;

/**
 * A rectangle in book page units.
 */
public class Position {

    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * bounds is "x,y,width,height"; decimal values are rounded.
     */
    public Position(String bounds) {
        // Example: "10.4, 20.5,30,40" gives x 10, y 21 (Math.round takes .5 up), width 30 and
        // height 40. Fewer than four parts throw ArrayIndexOutOfBoundsException, a part that is no
        // number throws NumberFormatException, and parts beyond the fourth are ignored.
        String[] parts = bounds.split(",");
        this.x = (int) Math.round(Double.parseDouble(parts[0].trim()));
        this.y = (int) Math.round(Double.parseDouble(parts[1].trim()));
        this.width = (int) Math.round(Double.parseDouble(parts[2].trim()));
        this.height = (int) Math.round(Double.parseDouble(parts[3].trim()));
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
