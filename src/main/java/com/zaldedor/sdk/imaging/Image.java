package com.zaldedor.sdk.imaging;

import java.util.Objects;

/**
 * Image is the class that provides access to images.
 */
public class Image
{
    static
    {
        // Runs once when the class is first used, so the library behind every native method is
        // loaded before any constructor calls it.
        System.loadLibrary("FPhi.Extractor");
    }

    /**
     * Handle to the native image. It stays 0 until a native create call or the wrapping
     * constructor sets it, and every method passes it to native code unchecked.
     */
    private long ptr = 0L;

    /**
     * Creates a new Image instance
     */
    public Image()
    {
        ptr = nCreate();
    }
    /**
     * Creates a new Image instance and clones the content of another Image instance.
     *
     * @param image An already existing image.
     * @throws NullPointerException
     */
    public Image(Image image)
    {
        Objects.requireNonNull(image);
        // The native side builds the copy from the other instance's handle.
        ptr = nCreate2(image.getPtr());
    }
    /**
     * Creates a new Image instance that contains the provided image buffer.
     *
     * @param image An image buffer to initialize from.
     * @param width The image width.
     * @param height The image height.
     * @param format The image format.
     */
    public Image(byte[] image, int width, int height, ImageFormat format)
    {
        Objects.requireNonNull(image);
        Objects.requireNonNull(format);

        // The native image must exist before it can be filled, so create runs before initialize.
        ptr = nCreate();
        nInitialize(ptr, image, width, height, ImageFormat.getValue(format));
    }
    /*
     * Returns the native pointer of the Image object.
     */
    public long getPtr() {
        return ptr;
    }
    /**
     * Creates a new Image instance from a native image pointer.
     *
     * @param ptr The native pointer to wrap.
     */
    public Image(long ptr){
        // No native image is created here; the handle is stored exactly as given, and this
        // instance destroys it, so it must not be wrapped or freed elsewhere.
        this.ptr = ptr;
    }
    /**
     * Fills the internal image buffer with the contents of the provided buffer.
     *
     * @param image The buffer with the contents to be copied.
     * @param width The image width.
     * @param height The image height.
     * @param format The image format.
     * @throws NullPointerException
     */
    public void initialize(byte[] image, int width, int height, ImageFormat format){
        Objects.requireNonNull(image);
        Objects.requireNonNull(format);

        // Refills this instance's existing native image in place instead of creating a new one.
        nInitialize(this.ptr, image, width, height, ImageFormat.getValue(format));
    }
    /**
     * Returns the height of the image
     *
     * @return The height of the image.
     */
    public int getHeight() {
        return nGetHeight(ptr);
    }
    /**
     * Returns the width of the image
     *
     * @return The width of the image.
     */
    public int getWidth() {
        return nGetWidth(ptr);
    }

    /**
     * Rotate the image the specified angle.
     *
     * @param angle The degrees of rotation.
     * @return  Image object that represents the rotated image.
     */
    public Image rotateClockwise(int angle)
    {
        // Returns the Image produced by the native call, not this instance.
        Image img = nRotateClockwise(ptr, angle);
        return img;
    }

    @Override
    protected void finalize() throws Throwable {
        nDestroy(ptr);
        super.finalize();
    }

    /**
     * Each ptr argument is the handle held by an Image instance.
     */
    private native long nCreate();
    private native long nCreate2(long image);
    private native void nInitialize(long ptr, byte[] image, int width, int height, int format);
    private native int nGetHeight(long ptr);
    private native int nGetWidth(long ptr);
    private native void nDestroy(long ptr);
    private native Image nRotateClockwise(long ptr, int angle);


}
