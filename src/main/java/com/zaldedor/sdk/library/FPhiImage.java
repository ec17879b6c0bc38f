/*
 * Holds one captured frame buffer with its extraction result, detection time, rotation, size and
 * bitmap config. The result is stored in a one-element array. timeDetect, rotation and imageResult
 * are package-private, so classes in this package can access them directly.
 */
package com.zaldedor.sdk.library;

import android.graphics.Bitmap;

import com.zaldedor.sdk.extractor.ExtractionResult;

import java.nio.ByteBuffer;

public class FPhiImage {
    private ByteBuffer image;
    ExtractionResult[] imageResult;
    long timeDetect;
    int rotation;
    private int width;
    private int height;
    private Bitmap.Config imageFormat;

    public FPhiImage()
    {
    }

    public FPhiImage(ByteBuffer image, ExtractionResult imageResult, long timeDetect, int rotation, int width, int height, Bitmap.Config imageFormat )
    {
        // The buffer is kept by reference, so its position and contents are shared with the
        // caller.
        this.image = image;
        // getDetectResult reads slot 0; with the no-arg constructor the array stays null, and that
        // call throws NullPointerException.
        this.imageResult = new ExtractionResult[1];
        this.imageResult[0] = imageResult;
        this.timeDetect = timeDetect;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.imageFormat = imageFormat;
    }

    public ByteBuffer getImage() {
        return this.image;
    }

    public ExtractionResult getDetectResult() { return this.imageResult[0]; }

    public long getTimeDetect()
    {
        return this.timeDetect;
    }

    public int getRotation() { return this.rotation; }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Bitmap.Config getFormat() {
        return this.imageFormat;
    }

    public void setFormat(Bitmap.Config imageFormat) {
        this.imageFormat = imageFormat;
    }
}
