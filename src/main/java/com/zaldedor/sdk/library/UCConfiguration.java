/*
 * Configuration for a capture session: mode, optional camera preview size, debug flag, nested
 * extraction and customization settings, a string parameter map, a scene timeout and a class-name
 * string. It is Parcelable, and writeToParcel and CREATOR must keep the same field order, with the
 * two nested objects written as parcelables. The image-enable switch is not stored here but
 * forwarded to the Singleton, so it is process-wide and is not carried through a parcel.
 */
package com.zaldedor.sdk.library;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class UCConfiguration implements Parcelable
{
    private UCMode mode;
    private Point cameraPreviewSize;
    private boolean debug;
    private ExtractionConfig extractionConfig;
    private UCCustomized customizedUserControl;
    private HashMap<String, String> parameters;
    private float sceneTimeout = 0;
    private String IFPhiUCQR_classname;
    public static int MAX_NUM_PATTERNS = 15;

    /**
     * The default mode is Authenticate; the preview size stays null and the timeout stays 0.
     */
    public UCConfiguration()
    {
        this.mode = UCMode.Authenticate;
        this.debug = false;
        this.extractionConfig = new ExtractionConfig();
        this.customizedUserControl = new UCCustomized();
        this.IFPhiUCQR_classname = "";

        this.parameters = new HashMap<String, String>();
    }

    public UCConfiguration(final UCMode mode)
    {
        this.mode = mode;
        this.debug = false;
        this.extractionConfig = new ExtractionConfig();
        this.customizedUserControl = new UCCustomized();
        this.IFPhiUCQR_classname = "";

        this.parameters = new HashMap<String, String>();
    }

    public static final Creator<UCConfiguration> CREATOR
            = new Creator<UCConfiguration>() {
        public UCConfiguration createFromParcel(Parcel in) {
            UCConfiguration ucConfig = new UCConfiguration();
            // The mode travels as its ordinal, so reordering the UCMode constants changes how
            // written parcels decode.
            ucConfig.setMode(UCMode.values()[in.readInt()]);

            // A presence flag precedes the size: 0 means no preview size; otherwise x and then y
            // follow.
            if(in.readInt() != 0)
                ucConfig.setCameraPreviewSize(new Point(in.readInt(), in.readInt()));

            ucConfig.setDebug(in.readInt() == 1);

            // Replaces the ExtractionConfig made by the default constructor; setExtractionConfig
            // is private and is used here.
            ucConfig.setExtractionConfig(in.readParcelable(ExtractionConfig.class.getClassLoader()));
            ucConfig.setCustomizedUserControl(in.readParcelable(UCCustomized.class.getClassLoader()));

            // This is the count of key/value pairs. Each pair is added through setParam, so a
            // repeated key keeps the last value.
            int nPatterns = in.readInt();
            for(int i = 0; i < nPatterns; i++){
                ucConfig.setParam(in.readString(), in.readString());
            }

            // The timeout and class name come after the map, mirroring writeToParcel.
            ucConfig.setSceneTimeout(in.readFloat());

            ucConfig.setIFPhiUCQR_classname(in.readString());

            return ucConfig;
        }

        public UCConfiguration[] newArray(int size) {
            return new UCConfiguration[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mode.ordinal());
        out.writeInt(cameraPreviewSize == null ? 0 : 1);
        if(cameraPreviewSize != null)
        {
            out.writeInt(cameraPreviewSize.x);
            out.writeInt(cameraPreviewSize.y);
        }

        out.writeInt(debug ? 1 : 0);
        out.writeParcelable(extractionConfig,flags);
        out.writeParcelable(customizedUserControl,flags);

        out.writeInt(parameters.size());
        // HashMap iteration order is unspecified, so the pairs may be written in any order;
        // reading rebuilds the map either way.
        for(String key : parameters.keySet()){
            out.writeString(key);
            out.writeString(parameters.get(key));
        }

        out.writeFloat(sceneTimeout);

        out.writeString(IFPhiUCQR_classname);
    }

    public Point getCameraPreviewSize() {
        return cameraPreviewSize;
    }

    public void setCameraPreviewSize(Point cameraPreviewSize) {
        this.cameraPreviewSize = cameraPreviewSize;
    }

    public UCMode getMode() {
        return mode;
    }

    public void setMode(UCMode mode) {
        this.mode = mode;
    }

    public ExtractionConfig getExtractionConfig() {
        return extractionConfig;
    }

    private void setExtractionConfig(ExtractionConfig extractionConfig) {
        this.extractionConfig = extractionConfig;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void enableImages(boolean enabled)
    {
        // Sets the shared Singleton flag, which affects every configuration in the process rather
        // than just this object.
        Singleton.getInstance().enableImages(enabled);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public UCCustomized getCustomizedUserControl() {
        return customizedUserControl;
    }

    public void setCustomizedUserControl(UCCustomized customizedUserControl) {
        this.customizedUserControl = customizedUserControl;
    }

    public void setParam(String key, String value){
        this.parameters.put(key, value);
    }

    public String getParam(String key){
        return this.parameters.get(key);
    }

    public float getSceneTimeout() {
        return sceneTimeout;
    }

    public void setSceneTimeout(float param){
        this.sceneTimeout = param;
    }

    public String getIFPhiUCQR_classname() {
        return IFPhiUCQR_classname;
    }

    public void setIFPhiUCQR_classname(String classname) {
        IFPhiUCQR_classname = classname;
    }
}
