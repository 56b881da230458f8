package com.mitetia.mobileReplay.domain;

/**
 * One changed region of a frame: the name of the image holding it and where it sits in the frame.
 */
public class ImageDiff {

    private String name;
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * x and y place the region in the frame; width and height give its size there.
     */
    public ImageDiff(String name, int x, int y, int width, int height) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }
}
