package com.zaldedor.sdk.imaging;

/**
 * A rectangle given by its origin and size, as the native library builds and reads it.
 */
public class Rectangle
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rectangle(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
