/*
 * Process-wide holder of captured FPhiImage objects and an enable flag, created lazily by
 * getInstance. Reset swaps in a new instance that keeps the flag but starts with an empty list.
 */
package com.zaldedor.sdk.library;

import java.util.ArrayList;
import java.util.List;

public class Singleton
{
    private static Singleton mInstance = null;

    private List<FPhiImage> _imageList = new ArrayList<>();
    private boolean _enableImages = false;

    private Singleton(){}
    private Singleton(boolean enableImages){
        this._enableImages = enableImages;
    }

    public static Singleton getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new Singleton();
        }
        return mInstance;
    }
    /**
     * getImageList and getImages return the same live list. After Reset, lists already held by
     * callers no longer belong to the current instance.
     */
    public List<FPhiImage> getImageList() { return this._imageList; }
    public void addImage(FPhiImage imageToAdd) {
        this._imageList.add(imageToAdd);
    }
    public boolean isEmptyImages()
    {
        return _imageList.size() == 0;
    }
    public List<FPhiImage> getImages()
    {
        return this._imageList;
    }
    public boolean isImagesEnabled() {
        return this._enableImages;
    }

    public void enableImages(boolean enabled)
    {
        this._enableImages = enabled;
    }
    public static void Reset(){
        if(mInstance == null){
            mInstance = new Singleton();
        }else{
            mInstance = new Singleton(mInstance._enableImages);
        }
    }
}
