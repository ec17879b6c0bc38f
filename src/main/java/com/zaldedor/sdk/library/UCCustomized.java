/*
 * Holds the colors, font asset name, logo flag and text-case mode used to style the user control,
 * and carries them between Android components as a Parcelable. Most settings are per-instance
 * fields with getter/setter pairs. The text-case mode is a static field, so it is shared by every
 * instance and by the static getFormattedText helper. writeToParcel and CREATOR.createFromParcel
 * must write and read the same values in the same order, and unparceling also overwrites the
 * shared text-case mode.
 */
package com.zaldedor.sdk.library;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.ui.FPhiUserControlPreview;

import java.util.Locale;

public class UCCustomized implements Parcelable {

    /**
     * Chooses how getFormattedText changes letter case. It is parceled by ordinal, so reordering
     * or inserting constants changes what an existing parcel decodes to.
     */
    public enum TextFormat {AllUpper, AllLower, Capitalize}

    ;

    /**
     * Static, so a setTextFormat call on any instance, or unparceling any instance, changes the
     * case used by every instance and by getFormattedText. It starts as Capitalize.
     */
    private static TextFormat textFormat = TextFormat.Capitalize;

    public TextFormat getTextFormat() {
        return textFormat;
    }

    /**
     * Writes the shared static field, not per-instance state. A null format makes both
     * getFormattedText and writeToParcel throw NullPointerException.
     */
    public void setTextFormat(TextFormat format) {
        textFormat = format;
    }

    /**
     * Applies the current shared format with English locale rules, so the result does not depend
     * on the device locale. A null text throws NullPointerException in every mode.
     */
    public static String getFormattedText(String text) {
        switch (textFormat) {
            case AllLower:
                text = text.toLowerCase(Locale.ENGLISH);
                break;
            case AllUpper:
                text = text.toUpperCase(Locale.ENGLISH);
                break;
            case Capitalize:
                // An empty string is returned unchanged, since substring(0, 1) would throw on it.
                if (text.isEmpty())
                    break;
                // Only the first character of the whole string is uppercased and everything after
                // it is lowercased, so "hELLO wORLD" becomes "Hello world", not "Hello World".
                text = text.substring(0, 1).toUpperCase(Locale.ENGLISH) + text.substring(1).toLowerCase(Locale.ENGLISH);
                break;
            default:
                text = text.toUpperCase(Locale.ENGLISH);
                break;
        }
        return text;
    }

    /**
     * Colors are packed ARGB ints as used by android.graphics.Color.
     */
    private int buttonCancelColorText = Color.BLACK;
    private int buttonCancelColorBackground = Color.TRANSPARENT;
    /**
     * Fully opaque gray: alpha 255 and 104 for each of red, green and blue.
     */
    private int buttonCancelColorDecorator = Color.argb(255, 104, 104, 104);

    private int buttonOkColorText = Color.BLACK;
    private int buttonOkColorBackground = Color.TRANSPARENT;
    private int buttonOkColorDecorator = Color.argb(255, 104, 104, 104);

    private int buttonImproveColorText = FPhiUserControlPreview.BLUE_ZALDEDOR;
    private int buttonImproveColorBackground = Color.TRANSPARENT;
    private int buttonImproveColorDecorator = FPhiUserControlPreview.BLUE_ZALDEDOR;

    private int dotColorEnabled = Color.argb(255, 6, 212, 139);
    private int dotColorDisabled = Color.GRAY;

    private int warningMessageColor = Color.RED;
    private int progressColor = FPhiUserControlPreview.BLUE_ZALDEDOR;

    private String customFontAssetName = "";

    /**
     * Defaults to false and is parceled as the int 1 or 0.
     */
    private boolean showLogo = false;

    public int getWarningMessageColor() {
        return warningMessageColor;
    }

    public void setWarningMessageColor(int warningMessageColor) {
        this.warningMessageColor = warningMessageColor;
    }

    public int getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public int getDotColorDisabled() {
        return dotColorDisabled;
    }

    public void setDotColorDisabled(int dotColorDisabled) {
        this.dotColorDisabled = dotColorDisabled;
    }

    public int getDotColorEnabled() {
        return dotColorEnabled;
    }

    public void setDotColorEnabled(int dotColorEnabled) {
        this.dotColorEnabled = dotColorEnabled;
    }

    public int getButtonCancelColorText() {
        return buttonCancelColorText;
    }

    public void setButtonCancelColorText(int buttonCancelColorText) {
        this.buttonCancelColorText = buttonCancelColorText;
    }

    public int getButtonCancelColorBackground() {
        return buttonCancelColorBackground;
    }

    public void setButtonCancelColorBackground(int buttonCancelColorBackground) {
        this.buttonCancelColorBackground = buttonCancelColorBackground;
    }

    public int getButtonCancelColorDecorator() {
        return buttonCancelColorDecorator;
    }

    public void setButtonCancelColorDecorator(int buttonCancelColorDecorator) {
        this.buttonCancelColorDecorator = buttonCancelColorDecorator;
    }

    public int getButtonOkColorText() {
        return buttonOkColorText;
    }

    public void setButtonOkColorText(int buttonOkColorText) {
        this.buttonOkColorText = buttonOkColorText;
    }

    public int getButtonOkColorBackground() {
        return buttonOkColorBackground;
    }

    public void setButtonOkColorBackground(int buttonOkColorBackground) {
        this.buttonOkColorBackground = buttonOkColorBackground;
    }

    public int getButtonOkColorDecorator() {
        return buttonOkColorDecorator;
    }

    public void setButtonOkColorDecorator(int buttonOkColorDecorator) {
        this.buttonOkColorDecorator = buttonOkColorDecorator;
    }

    public int getButtonImproveColorText() {
        return buttonImproveColorText;
    }

    public void setButtonImproveColorText(int buttonImproveColorText) {
        this.buttonImproveColorText = buttonImproveColorText;
    }

    public int getButtonImproveColorBackground() {
        return buttonImproveColorBackground;
    }

    public void setButtonImproveColorBackground(int buttonImproveColorBackground) {
        this.buttonImproveColorBackground = buttonImproveColorBackground;
    }

    public int getButtonImproveColorDecorator() {
        return buttonImproveColorDecorator;
    }

    public void setButtonImproveColorDecorator(int buttonImproveColorDecorator) {
        this.buttonImproveColorDecorator = buttonImproveColorDecorator;
    }

    public String getCustomFontAssetName() {
        return customFontAssetName;
    }

    public void setCustomFontAssetName(String customFontAssetName) {
        this.customFontAssetName = customFontAssetName;
    }

    public boolean getShowLogo() {
        return showLogo;
    }

    public void setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
    }


    ///////////////////////////////////////////////////////////////////////////
    // BEGIN parcelable
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The text format goes first, as its ordinal; for example, Capitalize is written as 2
        // because it is the third constant.
        dest.writeInt(textFormat.ordinal());

        // Each button group is written background, text, decorator, which differs from the order
        // the fields are declared in. createFromParcel reads them in this same order, so the two
        // lists must change together.
        dest.writeInt(buttonCancelColorBackground);
        dest.writeInt(buttonCancelColorText);
        dest.writeInt(buttonCancelColorDecorator);

        dest.writeInt(buttonOkColorBackground);
        dest.writeInt(buttonOkColorText);
        dest.writeInt(buttonOkColorDecorator);

        dest.writeInt(buttonImproveColorBackground);
        dest.writeInt(buttonImproveColorText);
        dest.writeInt(buttonImproveColorDecorator);

        dest.writeInt(dotColorDisabled);
        dest.writeInt(dotColorEnabled);

        dest.writeInt(warningMessageColor);
        dest.writeInt(progressColor);
        // writeString accepts null and readString gives null back, so a null font name survives
        // the round trip.
        dest.writeString(customFontAssetName);
        dest.writeInt(showLogo ? 1 : 0);
    }

    public static final Parcelable.Creator<UCCustomized> CREATOR = new Parcelable.Creator<UCCustomized>() {
        public UCCustomized createFromParcel(Parcel in) {
            // Starts from the default field values, and the reads below overwrite each of them.
            UCCustomized customized = new UCCustomized();


            // Sets the static format rather than a field of the new object, so unparceling changes
            // formatting for every instance in the process. An ordinal outside the enum throws
            // ArrayIndexOutOfBoundsException.
            UCCustomized.textFormat = TextFormat.values()[in.readInt()];

            customized.buttonCancelColorBackground = in.readInt();
            customized.buttonCancelColorText = in.readInt();
            customized.buttonCancelColorDecorator = in.readInt();

            customized.buttonOkColorBackground = in.readInt();
            customized.buttonOkColorText = in.readInt();
            customized.buttonOkColorDecorator = in.readInt();

            customized.buttonImproveColorBackground = in.readInt();
            customized.buttonImproveColorText = in.readInt();
            customized.buttonImproveColorDecorator = in.readInt();

            customized.dotColorDisabled = in.readInt();
            customized.dotColorEnabled = in.readInt();

            customized.warningMessageColor = in.readInt();
            customized.progressColor = in.readInt();
            customized.customFontAssetName = in.readString();
            // Any value other than 1 reads as false.
            customized.showLogo = in.readInt() == 1;

            return customized;
        }

        public UCCustomized[] newArray(int size) {
            return new UCCustomized[size];
        }
    };
    ///////////////////////////////////////////////////////////////////////////
    // END parcelable
    ///////////////////////////////////////////////////////////////////////////


}
