package com.solrinix.design.data;

import java.io.Serializable;

/**
 * The page settings of a designed ticket (label) model, saved with the model on the server.
 * Sizes are in millimetres.
 */
public class PageData implements Serializable {
    private static final long serialVersionUID = 1L;

    private double width = 100;
    private double height = 60;

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}
