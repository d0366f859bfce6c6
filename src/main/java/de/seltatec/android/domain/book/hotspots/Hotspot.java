package de.seltatec.android.domain.book.hotspots;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A clickable area on a book page, in book page units; the subclass says what a click does.
 */
public abstract class Hotspot {

    private Position position;
    /**
     * Where the icon is drawn; null for a hotspot without icon.
     */
    private Position iconPosition;
    /**
     * Symbol index for IconDrawable.
     */
    private int icon;
    /**
     * 1-based page number.
     */
    private int pageNumber;
    /**
     * Outline of the clickable area, clockwise.
     */
    private final List<Point> shapePoints = new ArrayList<>();

    public int getIcon() {
        return icon;
    }

    public Position getIconPosition() {
        return iconPosition;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public Position getPosition() {
        return position;
    }

    public List<Point> getShapePoints() {
        return shapePoints;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setIconPosition(Position iconPosition) {
        this.iconPosition = iconPosition;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * Makes the outline the four corners of position, from the top left.
     */
    public void setShapePointsFromPosition() {
        shapePoints.clear();
        shapePoints.add(new Point(position.getX(), position.getY()));
        shapePoints.add(new Point(position.getX() + position.getWidth(), position.getY()));
        shapePoints.add(new Point(position.getX() + position.getWidth(), position.getY() + position.getHeight()));
        shapePoints.add(new Point(position.getX(), position.getY() + position.getHeight()));
    }
}
