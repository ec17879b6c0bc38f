/*
 * Runs a camera-driven face capture flow as an Android view. A state machine held in status
 * advances on every preview frame, while drawOverlay paints the guide circle, masks, prompts and
 * score screens for the current state onto the overlay view. Each frame goes through the callback
 * built by SetPreviewCallBack, which checks the frame time against per-state clocks, runs face or
 * QR detection, and hands frames to a worker thread for stream extraction or to a separate thread
 * for liveness evaluation. setStatus does the entry work of each state and ends with
 * requestLayout, so onMeasure and onLayout resize the buttons and move the preview surface to
 * match. The frame callback, the worker thread and drawOverlay share face flags, clocks and the
 * results lists through plain fields; setMode and setCamera must run before frames arrive, and
 * listener must be set before a QR camera switch.
 */
package com.zaldedor.sdk.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zaldedor.sdk.extractor.ExtractionMode;
import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.extractor.Extractor;
import com.zaldedor.sdk.extractor.ExtractorConfigurationManager;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.ImageQualityFilter;
import com.zaldedor.sdk.extractor.LivenessDetectionPrecision;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.extractor.LivenessResult;
import com.zaldedor.sdk.extractor.LivenessTimer;
import com.zaldedor.sdk.extractor.LivenessTimerDiagnostic;
import com.zaldedor.sdk.extractor.SampleDiagnostic;
import com.zaldedor.sdk.imaging.ImageFormat;
import com.zaldedor.sdk.imaging.ImagingException;
import com.zaldedor.sdk.imaging.Rectangle;
import com.zaldedor.sdk.library.ButtonArrow;
import com.zaldedor.sdk.library.ButtonFPhi;
import com.zaldedor.sdk.library.ExtractParams;
import com.zaldedor.sdk.library.UCCustomized;
import com.zaldedor.sdk.library.UCMode;
import com.zaldedor.sdk.library.UserControlException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class FPhiUserControlPreview extends FPhiUserControlBase implements SurfaceHolder.Callback, View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    public static final int BLUE_ZALDEDOR = Color.argb(255, 20, 163, 199);
    public static final int COLOR_CANCEL_BUTTON_ZALDEDOR = Color.argb(255, 236, 236, 236);

    private final int BUTTON_HEIGHT = 45;
    /**
     * Half-transparent variant of the blue color, passed as the liveness mask color so the camera
     * image stays visible beneath the closing bands.
     */
    private final int BLUE_ZALDEDOR_BLIND = Color.argb(128, 20, 163, 199);
    private final int GREEN_ZALDEDOR = Color.argb(255, 6, 212, 139);
    private final int ORANGE_ZALDEDOR = Color.argb(255, 226, 137, 58);
    private final int RED_ZALDEDOR = Color.argb(255, 255, 24, 0);
    private final float SCORE_THRESHOLD_GOOD = 0.6f;
    private final float SCORE_THRESHOLD_EXCELLEND = 0.9f;

    /**
     * Chosen through setMode; it decides the extraction duration, whether liveness steps follow
     * extraction, how the preview is laid out in QR modes, and the focus mode set on the first
     * frame.
     */
    private UCMode mode;
    private Camera camera;
    /**
     * Passed to Camera.getCameraInfo wherever the code needs to know whether the active camera
     * faces front or back.
     */
    private int cameraId;
    /**
     * Display rotation in quarter turns (0 to 3), as given to the constructor;
     * setCameraDisplayOrientation converts it to 0, 90, 180 or 270 degrees.
     */
    private int rotationDisplay;
    /**
     * Quarter turns returned by setCameraDisplayOrientation; RecalculateRotation derives from it
     * the rotation handed to the extractor and to rotateRect.
     */
    private int rotationCamera;
    ContentResolver contentResolver;
    /**
     * Set by setWriteSettingsPermission; every read and write of the system brightness settings is
     * gated on it.
     */
    private boolean _brightnessPermission;
    private float distEyes;
    /**
     * Screen Y of the detected left eye. drawCircleFaceMethod3 clamps it to within 0.75 radius of
     * the circle centre and splits the liveness mask at this line.
     */
    private float eyesYLevel;

    ImageView imageView;
    RelativeLayout layout;

    /**
     * Up to five extraction samples. The first four are kept and the fifth slot is overwritten by
     * each newer sample, so the last element is always the newest. Example: after seven valid
     * samples, indices 0 to 3 hold samples 1 to 4 and index 4 holds sample 7.
     */
    private List<ExtractParams> results;
    /**
     * Samples from the improve pass, kept with the same five-slot rule; on UCFinish they replace
     * results when the newest one has valid patterns.
     */
    private List<ExtractParams> _resultsImprove;
    private FPhiUCStatus oldStatus;
    /**
     * Current state; besides the constructor, it changes through setStatus, which also runs the
     * entry work for the new state.
     */
    private FPhiUCStatus status;
    private Paint paint;
    private SurfaceView surfaceView;
    private VideoView videoView;
    private FPhiUCOverlay overlayView;
    private Button buttonOk;
    private Button buttonCancel;
    private Button buttonImprove;
    private SurfaceHolder surfaceHolder;

    /**
     * Draws the message centred and word-wrapped in a band spanning 2.5% to 97.5% of the width and
     * 6% to 50% of the available height. Text size is 15% of the circle radius, computed from the
     * surface height. Example: a 1000 px surface with a 135 px button strip gives radius 865 *
     * 0.536 / 2 = 231.8 and text of about 34.8 px.
     */
    void showWarningMessage(Canvas canvas, String message, int color)
    {
        Rect destRect = new Rect((int)(canvas.getWidth() * 0.025f), (int)(getAvailableCanvasHeight(canvas) * 0.06f), (int)(canvas.getWidth() * 0.975f), (int)(getAvailableCanvasHeight(canvas) * 0.5f));
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(color);
        if (fontCustom != null)
            textPaint.setTypeface(fontCustom);
        textPaint.setTextSize((surfaceView.getHeight() - getButtonHeight()) * 0.536f / 2 * 0.15f);
        StaticLayout textLayout = new StaticLayout(message, textPaint, destRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
        // save and restore keep the translate from shifting whatever is drawn on the canvas
        // afterwards.
        canvas.save();
        canvas.translate(destRect.left, destRect.top);
        textLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Routed through onClick so an external cancel follows the same state rules as tapping the
     * cancel button.
     */
    public void onClickCancel()
    {
        onClick(buttonCancel);
    }

    @Override
    public void onClick(View v)
    {
        if (v == buttonOk)
        {
            switch (status)
            {
                case UCWaitingFaceStart:
                    setStatus(FPhiUCStatus.UCWaitingFace);
                    break;

                case UCImprove:
                case UCShowResults:
                    setStatus(FPhiUCStatus.UCWizardCompleted);
                    break;

                case UCImproveWizard:
                    setStatus(FPhiUCStatus.UCImprovePrev);
                    break;

                case UCWizardInitialTip:
                    setStatus(FPhiUCStatus.UCWizardCycleTip);
                    break;

                case UCWizardCycleTip:
                    setStatus(FPhiUCStatus.UCWaitingFaceStart);
                    break;
            }
        }
        else if (v == buttonCancel)
        {
            switch (status)
            {
                case UCImproveWizard:
                case UCImprove:
                    setStatus(FPhiUCStatus.UCShowResults);
                    break;

                default:
                    setStatus(FPhiUCStatus.UCCancelByUserPrev);
                    break;
            }
        }
        else if (v == buttonImprove)
        {
            setStatus(FPhiUCStatus.UCImproveWizard);
        }

    }

    /**
     * Cached on the first onMeasure that has a camera; it only serves as a guard, since the actual
     * choice reads the camera's lists again.
     */
    private List<Camera.Size> mSupportedPreviewSizes;
    /**
     * Preview size chosen in onMeasure and rechecked in surfaceChanged; onLayout uses it to scale
     * the surface to the preview aspect ratio.
     */
    private Camera.Size mPreviewSize;
    Typeface fontCustom = null;

    /**
     * Receives onFinish when a terminal state is entered and requestCamera during a QR camera
     * switch; the second call is made without a null check.
     */
    public UserControlPreviewListener listener;

    /**
     * The view starts in UCNothing, where the frame loop does nothing; the flow begins only once
     * setMode, setCamera and a setStatus call have been made.
     */
    public FPhiUserControlPreview(Context context,int rotacion,Bundle params,ContentResolver cont, FPhiUserControlBase.OnFragmentFinished onFragmentFinished) throws ExtractorException {
        super(context,params, onFragmentFinished);

        // The QR validator class is loaded by name. On any of the three failures a warning is
        // logged and QRValidator stays null, in which case every decoded QR text is accepted.
        String ifPhiUCQR_classname = getConfiguration().getIFPhiUCQR_classname();
        try {
            QRValidator = (IFPhiUCQR) Class.forName(ifPhiUCQR_classname).newInstance();
        }
        catch(ClassNotFoundException e) {
            Log.w("FPhiUC", "ClassNotFoundException " + ifPhiUCQR_classname);
        }
        catch(InstantiationException e) {
            Log.w("FPhiUC", "InstantiationException. Your qrValidator class must implement interface IFPhiUCQR and public nonargs constructor.");
        }
        catch(IllegalAccessException e) {
            Log.w("FPhiUC", "IllegalAccessException instantiating class " + ifPhiUCQR_classname);
        }

        // Any non-zero integer enables the liveness results screen; a non-numeric value throws
        // NumberFormatException out of the constructor.
        String paramTemp = getConfiguration().getParam("ShowLivenessResults");
        if (paramTemp != null && !paramTemp.isEmpty()) {
            _showLivenessResults = Integer.parseInt(paramTemp) != 0;
        }

        // Field initializers have already run at this point, so the timer gets 700 and 10 from
        // _livenessTimerTime and _livenessTimerFps.
        _livenessTimer=new LivenessTimer();
        _livenessTimer.setValues(_livenessTimerTime, _livenessTimerFps);
        _livenessTimer.reset();

        // The configured font asset is tried first, then the bundled Raleway font; load failures
        // are swallowed, and a null font leaves every paint and button on its default typeface.
        String fontCustomAssetName = getConfiguration().getCustomizedUserControl().getCustomFontAssetName();
        if (fontCustomAssetName.length() > 0) {
            try {
                fontCustom = Typeface.createFromAsset(context.getAssets(), fontCustomAssetName);
            } catch (Exception ignore) {
            }
        }
        if (fontCustom == null)
        {
            try {
                fontCustom = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular.ttf");
            } catch (Exception ignore) {
            }
        }

        // Frames of the register animation, in order; drawOverlay picks one of these 42 ids from
        // the extraction progress while in WizardRegister mode.
        animatedImageGray= new ArrayList<>();
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a01"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a02"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a03"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a04"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a05"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a06"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a07"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a08"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a09"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a10"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a11"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a12"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a13"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a14"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a15"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a16"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a17"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a18"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a19"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a20"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a21"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a22"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a23"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a24"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a25"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a26"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a27"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a28"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a29"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a30"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a31"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a32"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a33"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a34"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a35"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a36"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a37"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a38"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a39"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a40"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a41"));
        animatedImageGray.add(getResourceIdByName(context.getPackageName(), "drawable", "fphiuc_a42"));

        // Cleared only here; onMeasure sets it once the view is measured taller than wide, and
        // onLayout then swaps the preview dimensions.
        orientationSwitched=false;

        contentResolver = cont;
        rotationDisplay = rotacion;
        results = new ArrayList<>();
        _resultsImprove = new ArrayList<>();
        status = FPhiUCStatus.UCNothing;
        paint = new Paint();
        if (fontCustom != null)
            paint.setTypeface(fontCustom);
        surfaceView = new SurfaceView(context);

        videoView = new VideoView(context);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        // Puts the tip video above the camera surface so it shows while the preview keeps running
        // underneath.
        videoView.setZOrderMediaOverlay(true);

        overlayView = new FPhiUCOverlay(context, this);

        if (!overlayView.isHardwareAccelerated())
            overlayView.setLayerType(LAYER_TYPE_SOFTWARE, null);

        setGravity(Gravity.CENTER);


        UCCustomized styles = getConfiguration().getCustomizedUserControl();

        buttonOk = new Button(context);
        buttonOk.setText(getResources().getString(getResourceIdByName(context.getPackageName(),"string", "fphiuc_next")));
        buttonOk.setBackgroundDrawable(new ButtonFPhi(styles.getButtonOkColorBackground(), styles.getButtonOkColorDecorator(),getResources()));
        buttonOk.setTextColor(styles.getButtonOkColorText());
        buttonOk.setOnClickListener(this);
        buttonOk.setGravity(Gravity.CENTER);
        if (fontCustom != null)
            buttonOk.setTypeface(fontCustom);


        buttonCancel = new Button(context);
        buttonCancel.setText(getResources().getString(getResourceIdByName(context.getPackageName(),"string", "fphiuc_cancel")));
        buttonCancel.setBackgroundDrawable(new ButtonFPhi(styles.getButtonCancelColorBackground(), styles.getButtonCancelColorDecorator(),getResources()));
        buttonCancel.setTextColor(styles.getButtonCancelColorText());
        buttonCancel.setOnClickListener(this);
        if (fontCustom != null)
            buttonCancel.setTypeface(fontCustom);

        buttonImprove = new Button(context);
        buttonImprove.setText(getResources().getString(getResourceIdByName(context.getPackageName(),"string", "fphiuc_improve")));
        buttonImprove.setBackgroundDrawable(new ButtonArrow(styles.getButtonImproveColorBackground(), styles.getButtonImproveColorDecorator(),getResources()));
        buttonImprove.setTextColor(styles.getButtonImproveColorText());
        buttonImprove.setOnClickListener(this);
        // Kept hidden until UCShowResults finds a newest template score of 0.9 or less; setStatus
        // hides it again on every other transition.
        buttonImprove.setVisibility(GONE);
        if (fontCustom != null)
            buttonImprove.setTypeface(fontCustom);

        // Views are added in drawing order, from back to front: camera surface, tip video,
        // overlay, then the three buttons.
        addUserControlViews();

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers are the type the camera preview needs on old platform versions; newer
        // versions ignore this setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // 0 means that no warning is latched; drawOverlay uses 1 to 3 for too close, too far, and
        // face outside the shape.
        _showWarningState=0;
    }

    /**
     * Latest face rectangle in view coordinates, from fromCameraToScreen. faceInsideCircle tests
     * it, and debug mode draws it.
     */
    Rect _lastFace;
    /**
     * Requested preview resolution and tolerance handed to
     * ExtractorConfigurationManager.getBestResolution.
     */
    private int resolutionDesiredWidth = 480;
    private int resolutionDesiredHeight = 480;
    private float resolutionDesiredTolerance = 0.5f;
    /**
     * Wraps each candidate size as a Rectangle and lets getBestResolution pick one for the view
     * size, passing 200 and 1080 as its last two arguments. The pick is then matched back to a
     * Camera.Size by exact width and height. Returns null when nothing matches. Needs a non-null
     * camera.
     */
    private Camera.Size getOptimalPreviewSizeBestResolution(int width, int height, int canvasWidth, int canvasHeight, float tolerance, List<Camera.Size> sizes) {
        Rectangle requestedImage=new Rectangle(0,0,width,height);
        Rectangle screenSize=new Rectangle(0,0,canvasWidth,canvasHeight);
        List<Rectangle> availableResolutions=new ArrayList<Rectangle>();
        for (Camera.Size size : sizes)
            availableResolutions.add(new Rectangle(0, 0, size.width, size.height));
        // A zero or negative request falls back to 480x480.
        if (requestedImage.width<=0 || requestedImage.height<=0) {
            requestedImage.width = 480;
            requestedImage.height = 480;
        }
        Rectangle newSize=ExtractorConfigurationManager.getBestResolution(availableResolutions, screenSize, requestedImage, tolerance, 200, 1080);
        // The match is looked up in the camera's full preview list, so any size getBestResolution
        // returns that the camera supports comes back as a real Camera.Size.
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            if (newSize.width==size.width && newSize.height==size.height) {
                return size;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Once a portrait measure is seen the flag stays set, and onLayout swaps the preview width
        // and height so they compare to the view in the same orientation.
        if (height>width)
            orientationSwitched=true;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width/2, getButtonHeight());
        buttonOk.setLayoutParams(params);

        switch(status)
        {
            case UCQR:
            case UCQRChangeCamera:
            case UCQRCameraChanged:
            case UCWaitingFacePrev:
            case UCWaitingFace:
            case UCWaitingEyeDetection:
            case UCExtracting:
            case UCLivenessDetectionStep1:
            case UCLivenessDetectionStep2:
            case UCLivenessDetectionStep3:
                params = new RelativeLayout.LayoutParams(width, getButtonHeight());
                buttonCancel.setLayoutParams(params);
                break;

            default:
                params = new RelativeLayout.LayoutParams(width/2, getButtonHeight());
                buttonCancel.setLayoutParams(params);
                break;
        }


        buttonImprove.setLayoutParams(new RelativeLayout.LayoutParams((int)(height * 0.34f), (int)(height * 0.086f)));
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);

        try {
            if (mSupportedPreviewSizes == null && camera != null)
                mSupportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
            if (mSupportedPreviewSizes != null && camera != null)
                mPreviewSize = getOptimalPreviewSizeBestResolution(resolutionDesiredWidth, resolutionDesiredHeight, width, height, resolutionDesiredTolerance, getAvailablePreviewSizes());
        }catch(java.lang.RuntimeException e)
        {

        }
    }

    /**
     * Keeps the preview sizes whose aspect ratio is within 0.01 of some supported picture size, so
     * a matching picture size can be set in surfaceChanged. Example: preview 640x480 (1.333)
     * matches picture 2592x1944 (1.3333). If no size matches, the full preview list is returned.
     * Needs a non-null camera.
     */
    protected List<Camera.Size> getAvailablePreviewSizes() {
        List<Camera.Size> availablePreviewSizes = new ArrayList<Camera.Size>();

        List<Camera.Size> pictureSizes = camera.getParameters().getSupportedPictureSizes();

        List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
        for (Camera.Size currPreviewSize : previewSizes) {
            float currPreviewRatio = ((float)currPreviewSize.width) /  currPreviewSize.height;
            for (Camera.Size currPictureSize : pictureSizes) {
                float currPictureRatio = ((float) currPictureSize.width) / currPictureSize.height;
                if (Math.abs(currPictureRatio - currPreviewRatio) < 0.01f) {
                    availablePreviewSizes.add(currPreviewSize);
                    break;
                }
            }
        }

        if (availablePreviewSizes.size() == 0)
            return previewSizes;
        return availablePreviewSizes;
    }

    private boolean orientationSwitched;
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (getChildCount() > 0 && camera != null) {
            final int width = r - l;
            final int height = b - t;

            int previewWidth = width;
            int previewHeight = height;

            if (mPreviewSize != null) {
                previewWidth= mPreviewSize.width;
                previewHeight = mPreviewSize.height;
            }

            // Zero dimensions are raised to 1 so the ratios in getZoomSize never divide by zero.
            if (previewWidth == 0)
                previewWidth = 1;
            if (previewHeight == 0)
                previewHeight = 1;
            if (orientationSwitched)
            {
                int temporal=previewHeight;
                previewHeight = previewWidth;
                previewWidth = temporal;
            }

            // proportion is the Y at which the preview centre should land. In most modes it is the
            // circle centre, (height - button) * 0.427. For a back camera in QR modes it is height
            // / 2, which leaves the preview centred, and the surface is then scaled by the other
            // candidate in getZoomSize.
            boolean parentAspectRatioManaged=true;
            float proportion=0.0F;
            switch (mode)
            {
                case AuthenticateQR:
                case WizardLivenessQR:
                    {
                        android.hardware.Camera.CameraInfo parameters3 = new android.hardware.Camera.CameraInfo();
                        android.hardware.Camera.getCameraInfo(cameraId, parameters3);
                        if (parameters3.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            proportion=(height-getButtonHeight())*0.427f;
                            parentAspectRatioManaged = true;
                        }
                        else {
                            proportion=height/2;
                            parentAspectRatioManaged = false;
                        }
                    }
                    break;

                default:
                    proportion=(height-getButtonHeight())*0.427f;
                    parentAspectRatioManaged = true;
                    break;
            }


            // Camera.Size objects are created through the camera instance only as width/height
            // holders for getZoomSize.
            final Camera.Size scaled = getZoomSize(camera.new Size(width, height), camera.new Size(previewWidth, previewHeight), parentAspectRatioManaged);



            // Distance the surface is pushed up so the preview centre meets the circle. Example:
            // height 1600 and button 135 give proportion 1465 * 0.427 = 625.6 and an offset of 800
            // - 625.6 = 174.4 px; in the back-camera QR case the offset is 0.
            _circleOffset=height/2-proportion;

            int left;
            int top;
            // A surface that fills the width is pinned to the left edge and centred vertically
            // before the offset is applied; otherwise it is centred horizontally with its top at
            // minus the offset.
            if (scaled.width >= width && parentAspectRatioManaged) {
                left = 0;
                top = (int)((height/2 - (scaled.height / 2))-_circleOffset);
            } else {
                left = (width / 2 - (scaled.width / 2));
                top = (int)(0-_circleOffset);
            }

            // During the initial tip the camera surface shrinks to 1x1 px, so the tip video and
            // the white overlay show with no preview behind them.
            if (status==FPhiUCStatus.UCWizardInitialTip)
                surfaceView.layout(0, 0, 1, 1);
            else
                surfaceView.layout(left, top, left + scaled.width, top + scaled.height);


            // videoWidth and videoHeight stay 1 until onPrepared reports the real video size.
            int screenWidth = this.videoWidth;
            int screenHeight = this.videoHeight;

            // video height once scaled to the width of the control
            float scaledVideoHeight = (float) this.getWidth() / screenWidth * screenHeight;

            Rect bounds;
            // A video that fits by width is centred as a horizontal band; otherwise it is fitted
            // by height and centred horizontally. Example: a 1080x1920 view with 640x480 video
            // scales to 810 px tall, so the band spans from the vertical centre minus 405 to the
            // centre plus 405.
            if (scaledVideoHeight < this.getHeight()) {
                float offset = scaledVideoHeight / 2.0f;
                bounds = new Rect(this.getLeft(), (int)(this.getTop()+this.getHeight()/2-offset), this.getRight(), (int)(this.getTop()+this.getHeight()/2+offset));
            } else {
                float offset = screenWidth * ((float) this.getHeight() / screenHeight) / 2.0f;
                bounds = new Rect((int)(this.getLeft()+this.getWidth()/2-offset), this.getTop(), (int)(this.getLeft()+this.getWidth()/2+offset), this.getBottom());
            }
            videoView.layout(bounds.left,bounds.top,bounds.right,bounds.bottom);


            overlayView.layout(l,t,r,b);

            // Both buttons sit in a strip of getButtonHeight at the bottom. OK always takes the
            // right half, and cancel spans the full width in capture states, matching the widths
            // set in onMeasure.
            int y=b - getButtonHeight();
            buttonOk.layout(width / 2, y, r, b);
            switch(status)
            {
                case UCQR:
                case UCQRChangeCamera:
                case UCQRCameraChanged:
                case UCWaitingFacePrev:
                case UCWaitingFace:
                case UCWaitingEyeDetection:
                case UCExtracting:
                case UCLivenessDetectionStep1:
                case UCLivenessDetectionStep2:
                case UCLivenessDetectionStep3:
                    buttonCancel.layout(l, y, width, b);
                    break;

                default:
                    buttonCancel.layout(l, y, width / 2, b);
                    break;
            }

            // Centred horizontally, 0.34 of the height wide, between 63.3% and 71.9% of the
            // height, which matches the size given in onMeasure.
            buttonImprove.layout((int)(width / 2-height*0.34f/2), (int)(height*0.633f), (int)(width / 2+height*0.34f/2), (int)(height*0.719f));

        }
    }

    /**
     * Scales the preview size toward the ideal (view) size by the width ratio and the height
     * ratio, and returns one of two candidates depending on parentAspectRatioManaged. Example:
     * ideal 1080x1600 and preview 480x640 give ratios 2.25 and 2.5. The width-scaled 1080x1440
     * does not cover the height, so the second candidate becomes 1200x1600, and the managed case
     * returns 1080x1440.
     */
    protected Camera.Size getZoomSize(Camera.Size ideal, Camera.Size current, boolean parentAspectRatioManaged) {
        final float width = ideal.width;
        final float height = ideal.height;
        final float currentWidth = current.width;
        final float currentHeight = current.height;

        // width ratio is 0.5 mean the ideal width is half of current width
        final float widthRatio = width / currentWidth;
        final float heightRatio = height / currentHeight;

        Camera.Size scaledToWidth = camera.new Size((int) (currentWidth * widthRatio), (int) (currentHeight * widthRatio));
        Camera.Size scaledToHeight = camera.new Size((int) (currentWidth * widthRatio), (int) (currentHeight * widthRatio));

        // Only one of the two candidates is rescaled by the height ratio, depending on whether the
        // width-scaled size already covers the ideal size in both dimensions.
        if (scaledToWidth.width >= width && scaledToWidth.height >= height) {
            scaledToWidth = camera.new Size((int) (currentWidth * heightRatio), (int) (currentHeight * heightRatio));
        } else {
            scaledToHeight = camera.new Size((int) (currentWidth * heightRatio), (int) (currentHeight * heightRatio));
        }

        Camera.Size result;
        if (parentAspectRatioManaged)
            result = scaledToWidth;
        else
            result = scaledToHeight;
        return result;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            surfaceHolder.removeCallback(this);
            camera.release();
            camera = null;
            cameraPreviewing=false;
        }
    }

    private boolean cameraPreviewing=false;
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // now that the size is known, set up the camera parameters and begin the preview.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Re-picks the size when the stored one is not supported by the current camera, as can
            // happen after switching cameras.
            if (mPreviewSize != null && !parameters.getSupportedPreviewSizes().contains(mPreviewSize))
                mPreviewSize = getOptimalPreviewSizeBestResolution(resolutionDesiredWidth, resolutionDesiredHeight, getWidth(), getHeight(), resolutionDesiredTolerance, getAvailablePreviewSizes());
            if (mPreviewSize != null) {
                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                float ratio = (float) mPreviewSize.width / mPreviewSize.height;
                // The loop does not stop at the first hit, so the last supported picture size with
                // the preview's ratio (within 0.01) is the one that is kept.
                for (Camera.Size size : parameters.getSupportedPictureSizes())
                {
                    if ((Math.abs((float)size.width/size.height - ratio)<0.01f))
                        parameters.setPictureSize(size.width, size.height);
                }



                // The display orientation is reapplied and the frame callback reinstalled on every
                // call, including after a camera switch.
                rotationCamera = setCameraDisplayOrientation(cameraId, camera);
                camera.setPreviewCallback(SetPreviewCallBack());
                try {
                    camera.setPreviewDisplay(surfaceView.getHolder());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Parameters are applied only when starting the preview, so calls made while the
                // preview is running do not change the preview size.
                if (cameraPreviewing==false) {
                    camera.setParameters(parameters);
                    camera.startPreview();
                    cameraPreviewing=true;
                }
            }
            // Relayout lets onLayout size the surface for the newly chosen preview size.
            requestLayout();
        }
    }



    /**
     * Rotation in quarter turns passed to the extractor and to rotateRect. Front cameras report 4
     * - rotationCamera to undo the mirrored orientation. Example: rotationCamera 1 gives 3 for a
     * front camera and 1 for a back camera.
     */
    private int RecalculateRotation()
    {
        android.hardware.Camera.CameraInfo parameters3 = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, parameters3);
        if (parameters3.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return 4-rotationCamera;
        }
        else
            return rotationCamera;
    }


    /**
     * Decode YUV/YVU data into rgb values.
     * YYYYYYYYYYYYVUVU (YYYYYYYYYYYYUVUV)
     *
     * out : RGB color data as int[] in Android friendly 0xAARRGGBB format
     * @param rgb8888 container (out)
     * @param yuv420positional yuv420positional
     * @param width width
     * @param height height
     * @throws NullPointerException buffers are null
     * @throws IllegalArgumentException buffers are too short
     */
    public void decodeYUV(int[] rgb8888, byte[] yuv420positional, int width, int height) throws NullPointerException, IllegalArgumentException {
        // NV21 layout: width * height luma bytes, followed by interleaved chroma pairs, one pair
        // per 2x2 block, so the buffer needs 1.5 * size bytes. Example: 640x480 needs 307200 luma
        // bytes and 460800 in total.
        final int size = width * height;
        Objects.requireNonNull(rgb8888, "buffer out is null");
        if (rgb8888.length < size) {
            throw new IllegalArgumentException("buffer out size " + rgb8888.length + " < minimum " + size);
        }
        Objects.requireNonNull(yuv420positional, "buffer 'fg' is null");
        int computedYUVsize = size * 3 / 2;
        if (yuv420positional.length < computedYUVsize) {
            throw new IllegalArgumentException("buffer fg size " + yuv420positional.length + " < minimum " + computedYUVsize);
        }

        // The variables used in the equations below
        int y, r, g, b;
        // The position of the first chroma element in the yuv420positional array
        int uvp = 0;
        // The current position in the yuv420positional array
        int i = 0;

        // For each row in the output image
        for(int j = 0; j < height; j++) {
            // Calculate some values based on the current row number
            uvp = size + (j >> 1) * width;

            // Rows j and j+1 share the chroma row that starts at size + (j >> 1) * width; u2 and
            // v2 carry the last pair read across odd columns, while each luma byte is read as
            // unsigned 0 to 255.
            int u2=0;
            int v2=0;
            // For each column
            for(int vPosition = 0; vPosition < width; vPosition++) {
                // We extract the Y information from the byte data array
                y = (((int) yuv420positional[i]) < 0 ? ((int) yuv420positional[i]) + 256 : ((int) yuv420positional[i]));

                // The chroma values change every second pixel,
                // since two Y values share one chroma pair.
                if ((vPosition & 1) != 1) {
                    // Each chroma byte is centred on zero: its unsigned value minus 128. For a
                    // negative byte that is byte + 256 - 128 = byte + 128, so byte -56 (unsigned
                    // 200) gives 72. The first byte of the pair goes to u2 and the second to v2.
                    u2 = (((int) yuv420positional[uvp]) < 0 ? ((int) yuv420positional[uvp]) + 128 : ((int) yuv420positional[uvp] - 128));
                    uvp++;
                    v2 = (((int) yuv420positional[uvp]) < 0 ? ((int) yuv420positional[uvp]) + 128 : ((int) yuv420positional[uvp] - 128));
                    uvp++;
                }

                // The shift sums stand in for fixed multipliers without floating point: about
                // 1.766 * u2 for red, -0.156 * u2 and -0.281 * v2 for green, and 1.406 * v2 for
                // blue. Arithmetic right shift rounds negative terms toward minus infinity.
                r = y + u2 + (u2 >> 1) + (u2 >> 2) + (u2 >> 6);
                g = y - (u2 >> 2) + (u2 >> 4) + (u2 >> 5) - (v2 >> 1) + (v2 >> 3) + (v2 >> 4) + (v2 >> 5);
                b = y + v2 + (v2 >> 2) + (v2 >> 3) + (v2 >> 5);

                // Clamp the pixels in the rgb.
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }

                // Bake 8-bit R, G, B values into an integer value,
                // using bitwise operations (<<):
                // Alpha is 0xFF (fully opaque ARGB)
                rgb8888[i] = 0xff000000 + (r << 16) + (g << 8) + b;
                i++;
            }
        }
    }

    /**
     * Stores the camera and id, then runs surfaceChanged at once, so a preview starts immediately
     * when a preview size is already known; otherwise it starts on a later surfaceChanged.
     */
    public void setCamera(Camera camera, int cameraId)
    {
        this.camera = camera;
        if (camera != null)
            camera.getParameters().getSupportedPreviewSizes();
        this.cameraId = cameraId;
        surfaceChanged(surfaceHolder, 0, 0, 0);
    }

    /**
     * Converts the display rotation to degrees and combines it with the sensor orientation. Front
     * cameras mirror, so they use 360 - (sensor + display) % 360. Examples with display 0: a back
     * sensor at 90 gives 90, and a front sensor at 270 gives (360 - 270) % 360 = 90. Applies the
     * result and returns it in quarter turns, 1 in both cases.
     */
    public int setCameraDisplayOrientation(int cameraId, Camera camera)
    {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (rotationDisplay)
        {
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        return result / 90;
    }

    /**
     * Times of the current and previous preview frame. State clocks are compared against
     * actualTime, so timed transitions advance only while frames keep arriving.
     */
    private long actualTime;
    private long actualTimePrev;

    private LivenessTimer _livenessTimer;
    /**
     * The liveness mask closes to 80% during step 1 and over the remaining 20% in the step 3
     * animation.
     */
    private final float LIVENESS_EYE_HEIGHT_PERCENT=0.8f;

    /**
     * Null until the liveness thread finishes an evaluation.
     */
    public LivenessDiagnostic getLivenessDiagnostic()
    {
        return _resultLivenessDiagnostic;
    }
    private LivenessDiagnostic _resultLivenessDiagnostic;

    private String QRData;
    public String getQRData()
    {
        return QRData;
    }

    /**
     * Null when loading the configured class failed or none was configured; the QR state then
     * accepts any decoded text.
     */
    IFPhiUCQR QRValidator = null;

    /**
     * Frame counter and window start used to report fps in debug mode.
     */
    int fpsCount = 0;
    long fpsTime = 0;
    float fps = 0.0f;

    /**
     * Extra debug lines, drawn only when debug is on and the string is non-empty.
     */
    String mensaje = "";
    String mensaje2 = "";
    String mensaje3 = "";
    String livenessResultID = "";

    /**
     * Sets per-mode durations. Liveness modes also build a second extractor for liveness
     * evaluation: low quality filter, one thread, single face, and a precision taken from
     * LivenessThreshold + 1 (Low when unset), so "1" asks getEnum for 2. An ExtractorException
     * leaves livenessExtractor as it was. Modes not listed keep the previous extractionTime. A
     * non-numeric threshold throws NumberFormatException.
     */
    public void setMode(UCMode modo)
    {
        mode = modo;
        switch (modo)
        {
            case AuthenticateQR:
            case Authenticate:
                extractionTime = 1000;
                break;

            case WizardLivenessQR:
            case WizardLiveness:
            case WizardLivenessPhoto:
                extractionTime = 1000;
                livenessStep1Time = 500;
                livenessStep3Time = 150;
                livenessCalculating = false;
                livenessActualRetrain = 0;
                ExtractorConfigurationManager livenessConfiguration = new ExtractorConfigurationManager();
                try {
                    livenessConfiguration.setImageQualityFilter(ImageQualityFilter.Low);
                    String livenessThreshold = getConfiguration().getParam("LivenessThreshold");
                    LivenessDetectionPrecision precision = LivenessDetectionPrecision.Low;
                    if (livenessThreshold != null && !livenessThreshold.isEmpty())
                        precision = LivenessDetectionPrecision.getEnum(Integer.parseInt(livenessThreshold) + 1);
                    livenessConfiguration.setLivenessDetectionPrecision(precision);
                    livenessConfiguration.setMaximumThreads(1);
                    livenessConfiguration.setMultiFace(false);
                    livenessExtractor = new Extractor(livenessConfiguration);
                } catch (ExtractorException e) {
                }
                break;

            case WizardRegister:
                extractionTime = 7000;
                break;

            default:
                break;
        }
    }

    /**
     * Builds the callback run for every preview frame: record frame times, do one-time camera
     * setup on the first frame, update fps and brightness, run the current state's timed logic,
     * then request an overlay redraw.
     */
    private Camera.PreviewCallback SetPreviewCallBack() throws UserControlException {
        return new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera) {
                actualTimePrev = actualTime;
                actualTime = System.currentTimeMillis();

                // clockWaitingFacePrev is -1 until the first frame arrives, so metering and focus
                // are set once per view. The same clock is what UCWaitingFacePrev measures
                // against.
                if (clockWaitingFacePrev<0) {
                    clockWaitingFacePrev = actualTime;
                    setMetering();
                    Camera.Parameters parameters = camera.getParameters();
                    // Focus defaults to infinity; only a back camera in the QR modes switches to
                    // continuous video focus.
                    String focusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
                    switch (mode) {
                        case AuthenticateQR:
                        case WizardLivenessQR:
                            android.hardware.Camera.CameraInfo parameters3 = new android.hardware.Camera.CameraInfo();
                            android.hardware.Camera.getCameraInfo(cameraId, parameters3);
                            if (parameters3.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                            }
                            break;
                    }
                    try {
                        parameters.setFocusMode(focusMode);
                        camera.setParameters(parameters);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                fpsCount++;
                // Every window longer than 500 ms yields fps = frames / seconds; the count then
                // restarts at 1 for the current frame. Example: 16 frames over 520 ms gives 30.8
                // fps.
                if (actualTime - fpsTime > 500) {
                    fps = (float) fpsCount / ((float) (actualTime - fpsTime) / 1000);
                    fpsCount = 1;
                    fpsTime = actualTime;
                }

                // Runs on every frame, so the ramps in setBrightness follow the state clocks.
                setBrightness(status);

                switch (status) {
                    // A countdown of _waitingFaceStart (3000 ms) before looking for a face;
                    // tapping OK skips it.
                    case UCWaitingFaceStart:
                        if (actualTime - clockWaitingFaceStart > _waitingFaceStart) {
                            setStatus(FPhiUCStatus.UCWaitingFace);
                        }
                        break;

                    case UCWaitingFacePrev:
                        if (actualTime - clockWaitingFacePrev > _waitingFacePrev)
                        {
                            setStatus(FPhiUCStatus.UCWaitingFace);
                        }
                        break;

                    case UCWaitingFace:
                        // Gives up after _waitingFace (10000 ms). Otherwise each frame runs face
                        // detection, and an OK first result is mapped to view coordinates;
                        // extraction starts only when faceInsideCircle accepts it.
                        if (actualTime - clockWaitingFace > _waitingFace) {
                            setStatus(FPhiUCStatus.UCTimeout);
                        }
                        else {
                            try {
                                faceOutOfBounds = false;
                                int rotacion = RecalculateRotation();
                                ExtractionResult[] extractionResults = getExtractor().detect(ImageFormat.YUV_NV21, bytes, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, rotacion);
                                if (extractionResults != null && extractionResults.length > 0 && extractionResults[0].getSampleDiagnostic() == SampleDiagnostic.Ok) {
                                    Rect bb = new Rect(0, 0, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height);
                                    Rect tempBound = fromCameraToScreen(extractionResults[0].getFace(), bb);
                                    _lastFace = new Rect(tempBound);
                                    // faceOutOfBounds is reset to false at the start of each
                                    // attempt, so a frame without a detection does not keep the
                                    // previous frame's result.
                                    faceOutOfBounds = !(faceInsideCircle(_lastFace));

                                    if (faceOutOfBounds == false) {
                                        setStatus(FPhiUCStatus.UCExtracting);
                                    }
                                }

                            } catch (ExtractorException e) {
                                e.printStackTrace();
                            } catch (ImagingException e) {
                                e.printStackTrace();
                            }
                        }
                        break;


                    case UCWaitingEyeDetection: {
                        if (actualTime - clockEyeDetection > _waitingEyeDetection)
                        {
                            setStatus(FPhiUCStatus.UCTimeout);
                            break;
                        }
                        // This state is the retry path after a failed liveness check. For the
                        // first 1000 ms the mask is shown fully closed while detection runs. From
                        // 1000 ms to 1000 + livenessStep1Time (500 ms) the mask opens and
                        // detection pauses. After that, detection resumes until an eye is found.
                        long elapsedEyeDetection = actualTime - clockEyeDetection;
                        // no detection while the mask is closing
                        if (elapsedEyeDetection > 1000 &&
                                clockEyeDetectionDetected<0 &&
                                elapsedEyeDetection < livenessStep1Time + 1000) {
                            break;
                        }
                        // Checked before the step 2 test below, so once the opening window has
                        // passed, a detected eye leads to step 1 on this frame.
                        if (elapsedEyeDetection > 1000 + livenessStep1Time && clockEyeDetectionDetected>=0)
                        {
                            setStatus(FPhiUCStatus.UCLivenessDetectionStep1);
                            break;
                        }
                        if (clockEyeDetectionDetected<0)
                        {
                            try {
                                // Containment is judged on _lastFace from the earlier face
                                // detection; the left-eye box only supplies the Y level used to
                                // split the mask.
                                ExtractionResult[] extractionResults=getExtractor().detect(ImageFormat.YUV_NV21, bytes,camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height,RecalculateRotation());

                                if (extractionResults!=null && extractionResults.length>0 && extractionResults[0].getSampleDiagnostic()==SampleDiagnostic.Ok) {
                                    Rect bb = new Rect(0, 0, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height);
                                    Rect tempBound = fromCameraToScreen(new Rect(extractionResults[0].getLeftEye().x, extractionResults[0].getLeftEye().y, extractionResults[0].getLeftEye().x + 2, extractionResults[0].getLeftEye().y + 2), bb);
                                    faceOutOfBounds = !(faceInsideCircle(_lastFace));
                                    if (faceOutOfBounds == false)
                                    {
                                        eyesYLevel = tempBound.top;
                                        if (clockEyeDetectionDetected<0)
                                        {
                                            clockEyeDetectionDetected=System.currentTimeMillis();
                                        }
                                    }
                                }
                            }
                            catch (ExtractorException e) {
                                e.printStackTrace();
                            } catch (ImagingException e) {
                                e.printStackTrace();
                            }
                        }


                        // Uses the wall clock, as where the detection time was recorded;
                        // livenessStep3Time (150 ms) after detection the flow moves to step 2.
                        if (clockEyeDetectionDetected>=0 && System.currentTimeMillis()-clockEyeDetectionDetected>livenessStep3Time) {
                            setStatus(FPhiUCStatus.UCLivenessDetectionStep2);
                        }
                    }
                    break;


                    case UCLivenessDetectionStep1:
                        // Step 1 lasts livenessStep1Time (500 ms) while drawOverlay closes the
                        // mask to 80%.
                        if (actualTime - clockLivenessStep1 > livenessStep1Time) {
                            setStatus(FPhiUCStatus.UCLivenessDetectionStep2);
                        }
                        break;

                    case UCLivenessDetectionStep2:
                        // Frames in the first livenessStep2StartTime (300 ms) are ignored. Later
                        // frames are offered to the liveness timer with their offset, and only the
                        // ones it accepts are cloned and kept. When the timer is full its
                        // diagnostic is evaluated and the timer reset before moving on to step 3.
                        int shiftTime = (int) (actualTime - clockLivenessStep2);
                        if (shiftTime>livenessStep2StartTime) {
                            if (_livenessTimer.add(shiftTime))
                                livenessImages.add(new ExtractParams(bytes.clone(), null, shiftTime, RecalculateRotation(), camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, com.zaldedor.sdk.imaging.ImageFormat.YUV_NV21));

                            if (_livenessTimer.isFull()) {
                                _livenessTimerDiagnostic = _livenessTimer.evaluate();
                                _livenessTimer.reset();

                                setStatus(FPhiUCStatus.UCLivenessDetectionStep3);
                            }
                        }
                        break;

                    case UCLivenessDetectionStep3:
                        // Starts one evaluation thread per visit: livenessCalculating blocks a
                        // second start, and clockLivenessStep3_finish stays 0 until a retry is
                        // decided. The thread needs livenessImages and at least one entry in
                        // results, whose newest template is the reference. If the thread fails
                        // with an exception, the flag clears with the finish time still 0, so the
                        // next frame starts another evaluation.
                        if (livenessCalculating==false && clockLivenessStep3_finish==0){
                            livenessCalculating=true;
                            threadLiveness = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // State changes are posted to the main looper so
                                        // setStatus, which touches views, runs on the UI thread.
                                        Handler mainHandler = new Handler(getContext().getMainLooper());

                                        byte[][] imgLiveness=new byte[livenessImages.size()][];
                                        for (int i=0;i<livenessImages.size();i++)
                                            imgLiveness[i]=livenessImages.get(i).getExtractImageData();

                                        LivenessResult livenessResults = livenessExtractor.evaluateLiveness(
                                                livenessImages.get(0).getFormat(),
                                                imgLiveness,
                                                livenessImages.get(0).getWidth(),
                                                livenessImages.get(0).getHeight(),
                                                livenessImages.get(0).getExtractRotation(),
                                                _livenessTimerDiagnostic,
                                                results.get(results.size() - 1).getExtractionResult().getTemplate());

                                        _resultLivenessDiagnostic = livenessResults.getLivenessDiagnostic();

                                        if (livenessResults.getLivenessDiagnostic() == LivenessDiagnostic.LivenessDetected) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setStatus(FPhiUCStatus.UCFinishPrev);
                                                }
                                            });
                                        }
                                        else {
                                            // Each failure adds the diagnostic's penalty to the
                                            // retry count. With a penalty of 1 per failure and
                                            // livenessTotalRetrains 3, the first two failures
                                            // retry and the third ends the attempt.
                                            livenessActualRetrain += livenessResults.getPenalty();
                                            if (livenessActualRetrain < livenessTotalRetrains)
                                                clockLivenessStep3_finish = actualTime;
                                            else {
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (_showLivenessResults)
                                                            setStatus(FPhiUCStatus.UCShowLivenessResults);
                                                        else
                                                            setStatus(FPhiUCStatus.UCFinishPrev);
                                                    }
                                                });
                                            }
                                        }

                                    } catch (ExtractorException e) {

                                    } catch (ImagingException e) {

                                    }

                                    livenessCalculating = false;
                                }
                            });
                            threadLiveness.start();

                        }
                        // The thread writes the finish time; a later frame sees it here and
                        // restarts eye detection.
                        if (clockLivenessStep3_finish!=0) {
                            setStatus(FPhiUCStatus.UCWaitingEyeDetection);
                        }
                        break;

                    case UCQR:
                        // The timeout does not break out, so the frame is still decoded after
                        // setStatus(UCTimeout) has run.
                        if (actualTime - clockQR > _waitingQR) {
                            setStatus(FPhiUCStatus.UCTimeout);
                        }

                        if (clockQRDetected==-1) {
                            try {
                                // ZXing decodes the whole luminance plane of the NV21 frame, which
                                // comes first in the buffer; NotFoundException means the frame
                                // holds no readable code.
                                Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(bytes, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, 0, 0, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, false))));
                                if (QRValidator != null) {
                                    if (QRValidator.isValidQR((String)result.getText())) {
                                        QRData = result.getText();
                                        clockQRDetected = actualTime;
                                    }
                                } else {
                                    QRData = result.getText();
                                    clockQRDetected = actualTime;
                                }
                            } catch (NotFoundException e) {

                            }
                        }
                        else
                        {
                            // 600 ms after an accepted code the camera is switched; meanwhile
                            // drawOverlay fades the screen to white.
                            if (actualTime-clockQRDetected>600) {
                                setStatus(FPhiUCStatus.UCQRChangeCamera);
                            }
                        }
                        break;

                    case UCQRCameraChanged:
                        // After _waitingQRCameraChanged (1000 ms) on the new camera the face steps
                        // begin.
                        if (actualTime - clockQRCameraChanged > _waitingQRCameraChanged) {
                            setStatus(FPhiUCStatus.UCWaitingFacePrev);
                        }
                        break;

                    case UCExtracting:
                        // _waitingExtracting (20000 ms) caps the whole extraction, counted from
                        // clockExtractionGlobal.
                        if (actualTime - clockExtractionGlobal > _waitingExtracting) {
                            setStatus(FPhiUCStatus.UCTimeout);
                        } else {
                            if (faceOutOfBounds) {
                                // While the face is out of bounds the elapsed time is banked and
                                // the clock restarts each frame, so progress freezes. Example: 400
                                // ms counted, then the face leaves: the first such frame banks
                                // 400, later frames bank 0, and progress stays at 400 until the
                                // face returns.
                                extractionTimePartial+=actualTimePrev - clockExtraction;
                                clockExtraction=actualTime;
                            }
                            // Once the time is reached, the worker is told to stop, and the state
                            // changes only after its thread has terminated, so results are
                            // complete. Register mode goes to the score screen, liveness modes go
                            // to step 1, and other modes finish.
                            if (actualTime - clockExtraction+extractionTimePartial > extractionTime) {
                                threadExtractingMustFinish = true;

                                if (threadExtracting.getState() == Thread.State.TERMINATED) {
                                    if (mode == UCMode.WizardRegister) {
                                        setStatus(FPhiUCStatus.UCShowResults);
                                    }
                                    else if (mode == UCMode.WizardLiveness || mode == UCMode.WizardLivenessQR || mode == UCMode.WizardLivenessPhoto) {
                                        setStatus(FPhiUCStatus.UCLivenessDetectionStep1);
                                    }
                                    else {
                                        setStatus(FPhiUCStatus.UCFinishPrev);
                                    }
                                }
                            } else {
                                if (threadExtractingImage == null) {
                                    // Single-slot hand-off: a frame is cloned into the slot only
                                    // when the worker has emptied it, so frames arriving while the
                                    // worker is busy are dropped.
                                    ExtractParams extractParams = new ExtractParams(bytes.clone(), null, actualTime, RecalculateRotation(), camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, com.zaldedor.sdk.imaging.ImageFormat.YUV_NV21);
                                    threadExtractingImage = extractParams;
                                }
                            }
                        }
                        break;

                    case UCShowResults:
                        // The scene timeout is configured in seconds; zero or less disables it.
                        if (getConfiguration().getSceneTimeout() > 0 && actualTime - clockShowResults > getConfiguration().getSceneTimeout() * 1000.0f) {
                            setStatus(FPhiUCStatus.UCTimeout);
                        }
                        break;

                    case UCImproveWizard:
                        // Here the scene timeout returns to the score screen instead of ending the
                        // flow.
                        if (getConfiguration().getSceneTimeout() > 0 && actualTime - clockImproveWizard > getConfiguration().getSceneTimeout() * 1000.0f) {
                            setStatus(FPhiUCStatus.UCShowResults);
                        }
                        break;

                    case UCImprovePrev:
                        // A 300 ms white screen before the improve pass starts.
                        if (actualTime - clockImprovePrev > _waitingImprovePrev) {
                            setStatus(FPhiUCStatus.UCImprove);
                        }
                        break;

                    case UCImprove:
                        // The improve pass runs extraction on the frame callback itself, on the
                        // stream that setStatus restarted in Register mode. It keeps up to five
                        // samples with the same rule as results, and it ends early as
                        // UCWizardCompleted once a template score reaches 0.9.
                        if (actualTime - clockExtractionGlobal > _waitingExtracting) {
                            setStatus(FPhiUCStatus.UCShowResults);
                        } else {
                            try {
                                ExtractionResult extractionResult = getExtractor().extractNextSmart(ImageFormat.YUV_NV21,
                                        bytes, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height,
                                        RecalculateRotation());
                                faceTooClose = extractionResult.getSampleDiagnostic() == SampleDiagnostic.FaceTooClose;
                                faceTooFar = extractionResult.getSampleDiagnostic() == SampleDiagnostic.FaceTooFar;
                                if (extractionResult.getSampleDiagnostic() == SampleDiagnostic.FaceTooClose) {
                                    faceTooClose=true;
                                    faceOutOfBounds=true;
                                }
                                else if (extractionResult.getSampleDiagnostic() == SampleDiagnostic.FaceTooFar) {
                                    faceTooFar=true;
                                    faceOutOfBounds=true;
                                }
                                else if (extractionResult.getSampleDiagnostic() == SampleDiagnostic.Ok) {
                                    Rect bb = new Rect(0, 0, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height);
                                    Rect tempBound = fromCameraToScreen(extractionResult.getFace(), bb);
                                    _lastFace = new Rect(tempBound);
                                    faceOutOfBounds = !(faceInsideCircle(_lastFace));

                                    ExtractParams extractParams = new ExtractParams(bytes, extractionResult, actualTime, RecalculateRotation(), camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height, com.zaldedor.sdk.imaging.ImageFormat.YUV_NV21);
                                    // Keeps slots 0 to 3 as the first samples and overwrites slot
                                    // 4 with the newest.
                                    if (_resultsImprove.size() < 5)
                                        _resultsImprove.add(extractParams);
                                    else _resultsImprove.set(4, extractParams);

                                }


                                // Refreshing clockShowWarning on a good, in-circle frame keeps the
                                // warning color and text hidden for the next 800 ms.
                                if (extractionResult.getSampleDiagnostic() == SampleDiagnostic.Ok && faceOutOfBounds==false)
                                {
                                    clockShowWarning=actualTime;
                                }
                                if (extractionResult.getTemplateInfo().getTemplateScore() >= 0.9f) {
                                    setStatus(FPhiUCStatus.UCWizardCompleted);
                                }
                            } catch (ExtractorException e) {
                                e.printStackTrace();
                            } catch (ImagingException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case UCWizardInitialTip:
                        if (getConfiguration().getSceneTimeout() > 0 && actualTime - clockWizardInitialTip > getConfiguration().getSceneTimeout() * 1000.0f) {
                            setStatus(FPhiUCStatus.UCTimeout);
                        }
                        break;

                    case UCWizardCycleTip:
                        if (getConfiguration().getSceneTimeout() > 0 && actualTime - clockWizardCycleTip > getConfiguration().getSceneTimeout() * 1000.0f) {
                            setStatus(FPhiUCStatus.UCTimeout);
                        }
                        break;

                    case UCWizardCompleted:
                        // _waitingWizardComplete (2000 ms) of the completion screen, then finish.
                        if (actualTime - clockWizardCompleted > _waitingWizardComplete) {
                            setStatus(FPhiUCStatus.UCFinish);
                        }
                        break;

                    case UCFinishPrev:
                        // A 100 ms white screen before the terminal state.
                        if (actualTime - clockFinishPrev > _waitingFinishPrev) {
                            setStatus(FPhiUCStatus.UCFinish);
                        }
                        break;

                    case UCCancelByUserPrev:
                        // A 100 ms white screen before the cancel is reported.
                        if (actualTime - clockCancelPrev > _waitingCancelPrev) {
                            setStatus(FPhiUCStatus.UCCancelByUser);
                        }
                        break;

                    case UCShowLivenessResults:
                        // The liveness diagnostic shows for _waitingShowLivenessResults (2000 ms)
                        // before finishing.
                        if (actualTime - clockShowLivenessResult > _waitingShowLivenessResults) {
                            setStatus(FPhiUCStatus.UCFinish);
                        }
                        break;
                }

                // A redraw is requested on every frame, so overlay animations advance at the
                // camera frame rate.
                overlayView.invalidate();

            }
        };
    }


    /**
     * Canvas height minus the button strip; all proportional placement on the overlay uses this as
     * its base.
     */
    public float getAvailableCanvasHeight(Canvas canvas)
    {
        return canvas.getHeight() - getButtonHeight();
    }

    /**
     * Fits an area with whichSize's aspect ratio into whereDrawImage. It first fits by width and
     * centres vertically; if that is too tall, it fits by height and centres horizontally.
     * Example: a 1000x200 area and a square image give 200x200 at left 400.
     */
    public Rect getInnerRect(Rect whereDrawImage, Rect whichSize) {
        float hRatio = (float)whichSize.height() / (float)whichSize.width();
        float width = whereDrawImage.width();
        float height = width * hRatio;
        float top = (whereDrawImage.height() - height) / 2;
        Rect where = new Rect(whereDrawImage.left, whereDrawImage.top + (int) top, (int)(whereDrawImage.left + width), (int)(whereDrawImage.top +(int) top) + (int) height);
        if (height > whereDrawImage.height()) {
            height = (float)whereDrawImage.height();
            float reverseHRatio = 1 / hRatio;
            // Height-limited case: width follows from the inverse ratio, and the rect is centred
            // horizontally.
            width = height * reverseHRatio;
            where = new Rect((int)(whereDrawImage.left + (whereDrawImage.width() - width) / 2), whereDrawImage.top, (int)(whereDrawImage.left + (whereDrawImage.width() - width) / 2) + (int) width, whereDrawImage.top + (int) height);
        }

        return where;
    }

    /**
     * Scales uniformly by the width ratio only, with no offset, so both rects must start at the
     * origin. Example: 480 wide to 1080 wide scales every edge by 2.25.
     */
    public Rect transformRect(Rect rect, Rect originalRect, Rect finalRect)
    {
        float ratio = (float)finalRect.width() / (float)originalRect.width();
        return new Rect((int)((float)rect.left * ratio), (int)((float)rect.top * ratio), (int)((float)rect.right * ratio), (int)((float)rect.bottom * ratio));
    }

    /**
     * Mirrors horizontally within the background width. Example: width 1080 and rect 100..300
     * become 780..980.
     */
    public Rect FlipXRect(Rect input, Rect backgroundSize)
    {
        return new Rect(backgroundSize.width() - input.right, input.top,  backgroundSize.width() - input.right + input.width(), input.bottom);
    }

    private List<Integer> animatedImageGray;

    /**
     * Turns a rect inside originalRect by quarter turns clockwise in y-down coordinates; case 1
     * maps a point (x, y) to (H - y, x). Example: in a 640x480 frame, (0,0,100,50) at rotation 1
     * becomes (430,0,480,100). Values outside 0 to 3 return the input unchanged.
     */
    public Rect rotateRect(Rect input, Rect originalRect, int rotation)
    {
        switch (rotation)
        {
            case 0:
                return input;

            case 1:
                return new Rect(originalRect.height() - input.bottom, input.left, originalRect.height() - input.top, input.right);

            case 2:
                return new Rect(originalRect.width() - input.right, originalRect.height() - input.bottom,  originalRect.width() - input.left, originalRect.height() - input.top);

            case 3:
                return new Rect(input.top, originalRect.width() - input.right, input.bottom, originalRect.width() - input.left);
        }
        return input;
    }

    /**
     * Camera to view mapping: rotate the face and the frame by RecalculateRotation, scale to the
     * surface width, mirror horizontally, then shift by the surface position, which onLayout may
     * have offset upward.
     */
    public Rect fromCameraToScreen(Rect faceRect, Rect originalRect)
    {
        Rect nuevoFaceRect = rotateRect(faceRect, originalRect, RecalculateRotation());
        Rect finalRect = rotateRect(originalRect, originalRect, RecalculateRotation());
        Rect surfaceRect = new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
        Rect adjustedToNewCanvasRect = transformRect(nuevoFaceRect, finalRect, surfaceRect);
        Rect flippedXRect = FlipXRect(adjustedToNewCanvasRect, surfaceRect);
        return new Rect(flippedXRect.left + surfaceView.getLeft(), flippedXRect.top + surfaceView.getTop(), flippedXRect.right + surfaceView.getLeft(), flippedXRect.bottom + surfaceView.getTop());
    }

    /**
     * Paints the overlay for the current state. Most capture states go through
     * drawCircleFaceMethod3, which dims everything outside the guide circle, draws the progress
     * arc and, when asked, the liveness mask; the summary screens paint a white background with
     * text and images.
     */
    public void drawOverlay(Canvas canvas)
    {
        switch(status)
        {
            // Prints the diagnostic's enum name; the liveness thread sets
            // _resultLivenessDiagnostic before posting this state.
            case UCShowLivenessResults: {
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(Color.WHITE);
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);
                Rect destRect = new Rect((int) (canvas.getWidth() * 0.1f), (int) (getAvailableCanvasHeight(canvas) * 0.3f), (int) (canvas.getWidth() * 0.9f), (int) (getAvailableCanvasHeight(canvas) * 0.45f));
                TextPaint textPaint = new TextPaint();
                textPaint.setColor(Color.BLACK);
                textPaint.setTextSize(80);
                if (fontCustom != null)
                    textPaint.setTypeface(fontCustom);
                String message = _resultLivenessDiagnostic.toString();
                StaticLayout textLayout = new StaticLayout(message, textPaint, destRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
                canvas.save();
                canvas.translate(destRect.left, destRect.top);
                textLayout.draw(canvas);
                canvas.restore();
            }
            break;

            case UCExtracting: {
                // Same elapsed expression as the frame loop's completion test, clamped to 0..1, so
                // the arc is full when extraction ends. Example: 3500 ms out of register's 7000
                // draws a half circle.
                float graficoValue=(float)((actualTime - clockExtraction+extractionTimePartial)) / extractionTime;
                if (graficoValue<0) graficoValue=0;
                if (graficoValue>1) graficoValue=1;
                int progressColor = getConfiguration().getCustomizedUserControl().getProgressColor();
                // Without a good in-circle frame for 800 ms, the arc switches to the warning
                // color.
                if (actualTime - clockShowWarning > 800)
                    progressColor = getConfiguration().getCustomizedUserControl().getWarningMessageColor();
                drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), graficoValue, progressColor, Color.WHITE, 0.0f, Color.GRAY, "");


                // The first warning kind chosen stays latched until a good frame clears it, so the
                // text does not flip between too close and too far while it is shown.
                if (actualTime - clockShowWarning > 800) {
                    if (faceTooClose)
                    {
                        if (_showWarningState==0)
                            _showWarningState=1;
                    }
                    else if (faceTooFar)
                    {
                        if (_showWarningState==0)
                            _showWarningState=2;
                    }
                    else if (faceTooFar==false && faceTooClose==false && _showWarningState==0)
                    {
                        _showWarningState=3;
                    }
                }
                else
                    _showWarningState=0;

                switch (_showWarningState)
                {
                    case 1:
                    {
                        String warningTooClose = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_awayDevice"));
                        showWarningMessage(canvas, warningTooClose, getConfiguration().getCustomizedUserControl().getWarningMessageColor());
                    }
                    break;

                    case 2:
                    {
                        String warningTooFar = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_move_your_device_closer"));
                        showWarningMessage(canvas, warningTooFar, getConfiguration().getCustomizedUserControl().getWarningMessageColor());
                    }
                    break;

                    case 3:
                    {
                        String warningMessage = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_put_your_face_into_the_shape"));
                        showWarningMessage(canvas, warningMessage, getConfiguration().getCustomizedUserControl().getWarningMessageColor());
                    }
                    break;
                }


                if (mode == UCMode.WizardRegister)
                {
                    int ciclo=animatedImageGray.size();
                    // Picks an animation frame from progress: 0.5 selects frame 21 of 42, and
                    // progress 1 wraps to frame 0.
                    int frame = (int) (graficoValue*ciclo) % ciclo;
                    Drawable img3 =getResources().getDrawable(animatedImageGray.get(frame));
                    img3.setBounds(getInnerRect(new Rect(0,(int)(getAvailableCanvasHeight(canvas)*0.762f),canvas.getWidth(),(int)(getAvailableCanvasHeight(canvas)*0.978f)),new Rect(0,0,img3.getIntrinsicWidth(),img3.getIntrinsicHeight())));
                    img3.draw(canvas);
                }
            }
            break;

            case UCWaitingFacePrev:
                drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 0, Color.RED, Color.WHITE, 0.0f, Color.GRAY, "");
                break;

            case UCWaitingFace:
                drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 0, Color.RED, Color.WHITE, 0.0f, Color.GRAY, "");
                // The prompt appears once 800 ms pass since clockShowWarning was last set;
                // entering this state sets it.
                if (actualTime - clockShowWarning > 800) {
                    String warningMessage = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_put_your_face_into_the_shape"));
                    showWarningMessage(canvas, warningMessage, getConfiguration().getCustomizedUserControl().getWarningMessageColor());
                }
                break;

            case UCWaitingEyeDetection: {
                boolean showEyeWarning;
                // Mask value 1.0 means the top and bottom bands meet at the eye line, and 0.8
                // leaves a slit. Before an eye is found, the mask stays closed for the first
                // second, then opens over livenessStep1Time with the prompt shown.
                if (clockEyeDetectionDetected == -1) {
                    long elapsedEyeDetection = System.currentTimeMillis() - clockEyeDetection;
                    float mask;
                    if (elapsedEyeDetection < 1000) {
                        mask = 1.0f;
                        showEyeWarning = false;
                    } else {
                        // Example: 1250 ms elapsed with a 500 ms step gives opening 0.5 and mask
                        // 0.5.
                        float opening = (float) (elapsedEyeDetection - 1000) / livenessStep1Time;
                        if (opening < 0) opening = 0;
                        if (opening > 1) opening = 1;
                        showEyeWarning = true;
                        mask = 1.0f - opening;
                    }
                    drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 0, Color.RED, Color.WHITE, mask, BLUE_ZALDEDOR_BLIND, "");
                } else {
                    // After an eye is found, the mask goes from 1.0 to 0.8 over livenessStep3Time,
                    // which is the state step 2 holds.
                    float closing = (float) (System.currentTimeMillis() - clockEyeDetectionDetected) / livenessStep3Time * (1 - LIVENESS_EYE_HEIGHT_PERCENT);
                    if (closing < 0) closing = 0;
                    if (closing > (1 - LIVENESS_EYE_HEIGHT_PERCENT)) closing = (1 - LIVENESS_EYE_HEIGHT_PERCENT);
                    drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 0, Color.RED, Color.WHITE, 1.0f - closing, BLUE_ZALDEDOR_BLIND, "");
                    showEyeWarning = false;
                }
                if (showEyeWarning) {
                    String warningMessage = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_put_your_face_into_the_shape"));
                    showWarningMessage(canvas, warningMessage, getConfiguration().getCustomizedUserControl().getWarningMessageColor());
                }
            }
            break;

            case UCLivenessDetectionStep1: {
                // Step 1 closes the mask from 0 to 0.8 over livenessStep1Time.
                float maskProgress=(float)(actualTime - clockLivenessStep1)/livenessStep1Time;
                if (maskProgress>1) maskProgress=1;
                drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 0, Color.RED, Color.WHITE, maskProgress*0.80f, BLUE_ZALDEDOR_BLIND, "");
            }
            break;

            case UCLivenessDetectionStep2: {
                String message = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_blink"));
                drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 0, Color.RED, Color.WHITE, 0.80f, BLUE_ZALDEDOR_BLIND, message);
            }
            break;

            case UCLivenessDetectionStep3: {
                // Step 3 closes the remaining 20%, from 0.8 to 1.0, over livenessStep3Time; after
                // _waitingLivenessWarning (2000 ms) a checking message is added.
                float maskProgress=(float)(actualTime - clockLivenessStep3)/livenessStep3Time * (1 - LIVENESS_EYE_HEIGHT_PERCENT);
                if (maskProgress>(1 - LIVENESS_EYE_HEIGHT_PERCENT)) maskProgress=(1 - LIVENESS_EYE_HEIGHT_PERCENT);
                drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 0, Color.RED, Color.WHITE, maskProgress+0.8f, BLUE_ZALDEDOR_BLIND, "");
                if (actualTime - clockLivenessStep3 > _waitingLivenessWarning) {
                    showWarningMessage(canvas, getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_checkingLiveness")), getConfiguration().getCustomizedUserControl().getProgressColor());
                }
            }
            break;

            case UCQR: {
                drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 0, Color.RED, Color.argb(255, 255, 255, 255), 0, Color.GRAY, "", FPhiUCShapeModeEnum.Circle);
                String qrMessage = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_qr_message"));
                showWarningMessage(canvas, qrMessage, getConfiguration().getCustomizedUserControl().getProgressColor());

                if (clockQRDetected>-1) {
                    // White fades in at twice per second after a code is accepted. Example: 250 ms
                    // gives alpha 0.5, about 127 of 255.
                    float alpha = (float)(actualTime-clockQRDetected)/1000*2f;
                    if (alpha > 1f) alpha=1f;
                    paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(Color.argb((int)(255*alpha), 255, 255, 255));
                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);
                }
            }
            break;

            case UCQRChangeCamera:
                this.paint.setColor(Color.WHITE);
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);
                break;

            case UCQRCameraChanged: {
                drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 0, Color.RED, Color.WHITE, 0, Color.GRAY, "");
                // White fades out over _waitingQRCameraChanged; the factor is not capped at 1, and
                // the frame loop leaves the state when it passes 1.
                float factorCircleCameraChanged = (float)(actualTime-clockQRCameraChanged)/1000/((float)_waitingQRCameraChanged/1000);
                if (factorCircleCameraChanged<0)
                {
                    factorCircleCameraChanged=0;
                }
                paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(Color.argb((int)(255*(1-factorCircleCameraChanged)), 255, 255, 255));
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);
            }
            break;

            case UCWaitingFaceStart: {
                long elapsedStart = actualTime - clockWaitingFaceStart;
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(Color.argb(128, 0, 0, 0));
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);
                // The text shows 4000 - elapsed in whole seconds, cast before dividing. Over the
                // 3000 ms countdown this reads 3 during the first second, then 2, then 1.
                long remaining = 4000 - elapsedStart;
                drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 1, Color.argb(255*40/100, 255, 255, 255), Color.WHITE, 0.0f, Color.GRAY, "");

                float countdownRadius = getAvailableCanvasHeight(canvas) * 0.12f;
                float centerX = canvas.getWidth() / 2;
                float centerY = getAvailableCanvasHeight(canvas) * 0.427f;
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setColor(getConfiguration().getCustomizedUserControl().getProgressColor());
                this.paint.setStrokeWidth(3);
                canvas.drawCircle(centerX, centerY, countdownRadius, this.paint);

                // the dot goes once around the countdown circle every second
                this.paint.setStyle(Paint.Style.FILL);
                float dotRadius = getAvailableCanvasHeight(canvas) * 0.014f;
                // One turn per second starting at 12 o'clock and moving clockwise (x by sin, y by
                // minus cos). Example: at 250 ms the angle is pi/2 and the dot sits at 3 o'clock.
                double angle = elapsedStart / 1000f * (float) (2 * Math.PI);
                float sin = (float) Math.sin(angle);
                float cos = (float) Math.cos(angle);
                canvas.drawCircle(centerX + countdownRadius * sin, centerY - countdownRadius * cos, dotRadius, this.paint);

                String countdown = Integer.toString((int) remaining / 1000);
                float countdownTextSize = getAvailableCanvasHeight(canvas) * 0.15f;
                this.paint.setColor(Color.WHITE);
                this.paint.setTextSize(countdownTextSize);
                canvas.drawText(countdown, centerX - this.paint.measureText(countdown) / 2, centerY + countdownTextSize / 2, this.paint);
            }
            break;

            case UCWizardCompleted:
                {
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(Color.WHITE);
                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);

                    Rect destRect = new Rect((int) (canvas.getWidth() * 0.1f), (int) (getAvailableCanvasHeight(canvas) * 0.3f), (int) (canvas.getWidth() * 0.9f), (int) (getAvailableCanvasHeight(canvas) * 0.45f));
                    String message = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_registration_finished"));

                    TextPaint textPaint = new TextPaint();
                    textPaint.setColor(Color.BLACK);
                    if (fontCustom != null)
                        textPaint.setTypeface(fontCustom);
                    textPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                    StaticLayout textLayout = new StaticLayout(message, textPaint, destRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
                    canvas.save();
                    canvas.translate(destRect.left, destRect.top);
                    textLayout.draw(canvas);
                    canvas.restore();

                    Drawable img3 =getResources().getDrawable(getResourceIdByName(getContext().getPackageName(),"drawable","fphiuc_checkbutton"));
                    // Check image in the band from 55% to 80% of the available height; the
                    // optional logo fills the band from 80% to 100%.
                    img3.setBounds(getInnerRect(new Rect(0,(int)(getAvailableCanvasHeight(canvas)*0.55),canvas.getWidth(),(int)(getAvailableCanvasHeight(canvas)*0.80f)),new Rect(0,0,img3.getIntrinsicWidth(),img3.getIntrinsicHeight())));
                    img3.draw(canvas);

                    if (getConfiguration().getCustomizedUserControl().getShowLogo()) {
                        Drawable imgPower =getResources().getDrawable(getResourceIdByName(getContext().getPackageName(),"drawable","fphiuc_poweredby"));
                        imgPower.setBounds(getInnerRect(new Rect(0, (int) (getAvailableCanvasHeight(canvas) * 0.8), canvas.getWidth(), (int) (getAvailableCanvasHeight(canvas))), new Rect(0, 0, imgPower.getIntrinsicWidth(), imgPower.getIntrinsicHeight())));
                        imgPower.draw(canvas);
                    }
                }
                break;

            case UCShowResults: {
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(Color.WHITE);
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);
                String message = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_registration_quality"));
                TextPaint textPaint = new TextPaint();
                textPaint.setColor(Color.BLACK);
                if (fontCustom != null)
                    textPaint.setTypeface(fontCustom);
                textPaint.setTextSize(70);

                Rect destRect = new Rect((int) (canvas.getWidth() * 0.025f), (int) (getAvailableCanvasHeight(canvas) * 0.054f), (int) (canvas.getWidth() * 0.975f), (int) getAvailableCanvasHeight(canvas));
                StaticLayout textLayout = new StaticLayout(message, textPaint, destRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);

                canvas.save();
                canvas.translate(destRect.left, destRect.top);
                textLayout.draw(canvas);
                canvas.restore();


                float canvasHeight = getAvailableCanvasHeight(canvas);
                // The ring radius is 18.3% of the available height, capped so the diameter stays
                // within 90% of the width. Example: 1465 px gives 268, a 536 px diameter that fits
                // a 1080 px width.
                float radius = canvasHeight * 0.183f;
                {
                    float radiusX = radius * 2;
                    float maxX = canvas.getWidth() * 0.9f;
                    if (radiusX > maxX) {
                        radius = maxX / 2f;
                    }
                }
                int canvasWidth = canvas.getWidth();
                int centerX = canvasWidth / 2;
                float centerY = canvasHeight * 0.442f;

                long elapsedMs = actualTime - clockShowResults;
                if (elapsedMs > 1000) {
                    elapsedMs = 1000;
                }
                try {
                    // graphicalScoreMax is zeroed by setStatus, so it holds the highest graphical
                    // score of the newest sample seen since entering this screen.
                    float newGraph = getGraphicalScore(results.get(results.size() - 1).getExtractionResult().getTemplateInfo().getTemplateScore());
                    if (graphicalScoreMax < newGraph) graphicalScoreMax = newGraph;
                } catch (ExtractorException e) {
                }
                // Color bands on the graphical score: at most 0.1 is red, at most 0.5 is orange,
                // above that green. The ring grows to its value over the first second.
                int colorExpected = (graphicalScoreMax<=0.1f ? RED_ZALDEDOR : (graphicalScoreMax<=0.5f ? ORANGE_ZALDEDOR : GREEN_ZALDEDOR));
                drawQualityGraph(canvas, centerX, centerY, radius, graphicalScoreMax*((float)elapsedMs/1000f), 0, Color.GRAY, colorExpected, colorExpected, Color.GRAY, true);
                // Three step dots with step index 2 lights all three.
                drawStepWizard(canvas, 3, 2);
            }
            break;

            case UCImprovePrev:
            case UCFinishPrev:
            case UCCancelByUserPrev:
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(Color.WHITE);
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);
                break;

            case UCImprove: {
                int progressColor = getConfiguration().getCustomizedUserControl().getProgressColor();
                if (actualTime - clockShowWarning > 800)
                    progressColor = getConfiguration().getCustomizedUserControl().getWarningMessageColor();
                drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 1, progressColor, Color.WHITE, 0.0f, Color.GRAY, "");
                if (actualTime - clockShowWarning > 800) {
                    if (faceTooClose) {
                        String warningTooClose = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_awayDevice"));
                        showWarningMessage(canvas, warningTooClose, getConfiguration().getCustomizedUserControl().getWarningMessageColor());
                    }
                    else {
                        String warningMessage = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_put_your_face_into_the_shape"));
                        showWarningMessage(canvas, warningMessage, getConfiguration().getCustomizedUserControl().getWarningMessageColor());
                    }
                }

                // l is the newest improve sample's graphical score and m the newest original one;
                // each raises its own maximum.
                float l = 0.0f;
                try {
                    if (_resultsImprove.size() > 0) {
                        l = getGraphicalScore(_resultsImprove.get(_resultsImprove.size() - 1).getExtractionResult().getTemplateInfo().getTemplateScore());
                    }
                    float m = getGraphicalScore(results.get(results.size() - 1).getExtractionResult().getTemplateInfo().getTemplateScore());
                    if (graphicalScoreMax < l)
                        graphicalScoreMax = l;
                    if (graphicalScoreMaxPrev < m)
                        graphicalScoreMaxPrev = m;
                } catch (ExtractorException e) {
                }

                int colorExpected = (graphicalScoreMax<=0.1f ? RED_ZALDEDOR : (graphicalScoreMax<=0.5f ? ORANGE_ZALDEDOR : GREEN_ZALDEDOR));

                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(new RectF(canvas.getWidth() * 0.05f, getAvailableCanvasHeight(canvas)*0.86f, canvas.getWidth() * 0.95f, getAvailableCanvasHeight(canvas) * 0.86f + 3), paint);

                // Progress bar at 86% of the available height, filled in the color band of
                // graphicalScoreMax, with a percentage right-aligned at 95% of the width.
                RectF rectContent = new RectF(canvas.getWidth() * 0.05f, getAvailableCanvasHeight(canvas)*0.86f - 3, canvas.getWidth() * 0.95f * graphicalScoreMax, getAvailableCanvasHeight(canvas) * 0.86f + 6);
                this.paint.setColor(colorExpected);
                canvas.drawRect(rectContent, this.paint);

                String priorImprove = getResources().getString(getResourceIdByName(getContext().getPackageName(), "string", "fphiuc_improveWord"));
                paint.setColor(Color.BLACK);
                paint.setTextSize(30);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(priorImprove, canvas.getWidth() * 0.05f, getAvailableCanvasHeight(canvas) * 0.86f - 30, paint);

                String nowImprove = String.format(Locale.ENGLISH, "%d%%", (int)(graphicalScoreMax * 100));
                float msgWidth = paint.measureText(nowImprove);
                msgWidth= (float) canvas.getWidth() * 0.95f - msgWidth;
                canvas.drawText(nowImprove, msgWidth, getAvailableCanvasHeight(canvas) * 0.86f - 30, paint);
            }
            break;

            case UCWizardCycleTip:
            case UCImproveWizard: {
                drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 1, Color.argb(255*40/100, 255, 255, 255), Color.WHITE, 0.0f, Color.GRAY, "");
                String message;
                if (status==FPhiUCStatus.UCWizardCycleTip)
                    message=getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_facial_register"));
                else
                    message = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_facial_register_improve"));

                TextPaint textPaint = new TextPaint();
                textPaint.setColor(Color.BLACK);
                if (fontCustom != null)
                    textPaint.setTypeface(fontCustom);
                textPaint.setTextSize(70);

                // The title is centred vertically halfway between the canvas top and the top of
                // the circle.
                float topLimit = (getCircleCenter(canvas).y-getCircleRadius(canvas))/2;
                int width =(int)(canvas.getWidth() * 0.975f - canvas.getWidth() * 0.025f);
                StaticLayout textLayout = new StaticLayout(message, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
                Rect destRect = new Rect((int)(canvas.getWidth() * 0.025f), (int)(topLimit - textLayout.getHeight()/2f), (int)(canvas.getWidth() * 0.975f), (int)getAvailableCanvasHeight(canvas));
                canvas.save();
                canvas.translate(destRect.left, destRect.top);
                textLayout.draw(canvas);
                canvas.restore();


                message= getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_tap_start_and_follow_the_model"));
                textPaint.setTextSize(55);
                Rect destRect2= new Rect((int)(canvas.getWidth() * 0.025f), (int)(getAvailableCanvasHeight(canvas) * 0.723f), (int)(canvas.getWidth() * 0.975f), (int)getAvailableCanvasHeight(canvas));
                StaticLayout textLayout2 = new StaticLayout(message, textPaint, destRect2.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
                canvas.save();
                canvas.translate(destRect2.left, destRect2.top);
                textLayout2.draw(canvas);
                canvas.restore();

                if (status==FPhiUCStatus.UCWizardCycleTip)
                    drawStepWizard(canvas, 3, 1);
            }
            break;

            case UCWizardInitialTip: {
                long actualTimeTyp = actualTime;
                // The circle overlay appears 500 ms after the video is prepared; until then the
                // screen is plain white.
                if (videoViewReady != 0 && actualTimeTyp - videoViewReady > 500) {
                    drawCircleFaceMethod3(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), 1, Color.argb(255*40/100, 255, 255, 255), Color.WHITE, 0.0f, Color.GRAY, "");
                } else {
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(Color.argb(255, 255, 255, 255));
                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);
                }

                String message=getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_tips"));

                TextPaint textPaint = new TextPaint();
                textPaint.setColor(Color.BLACK);
                if (fontCustom != null)
                    textPaint.setTypeface(fontCustom);
                textPaint.setTextSize(70);

                Rect destRect= new Rect((int)(canvas.getWidth() * 0.025f), (int)(getAvailableCanvasHeight(canvas) * 0.054f), (int)(canvas.getWidth() * 0.975f), (int)getAvailableCanvasHeight(canvas));
                StaticLayout textLayout = new StaticLayout(message, textPaint, destRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
                canvas.save();
                canvas.translate(destRect.left, destRect.top);
                textLayout.draw(canvas);
                canvas.restore();

                message= getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_avoid_backlightings_and_dark_scenarios"));
                textPaint.setTextSize(55);
                Rect destRect2= new Rect((int)(canvas.getWidth() * 0.025f), (int)(getAvailableCanvasHeight(canvas) * 0.723f), (int)(canvas.getWidth() * 0.975f), (int)getAvailableCanvasHeight(canvas));
                StaticLayout textLayout2 = new StaticLayout(message, textPaint, destRect2.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
                canvas.save();
                canvas.translate(destRect2.left, destRect2.top);
                textLayout2.draw(canvas);
                canvas.restore();

                // icon placed on the circle, 45 degrees from its top
                PointF originalPoint = new PointF(getCircleCenter(canvas).x,getAvailableCanvasHeight(canvas) * 0.427f-getCircleRadius(canvas));
                // Rotates the circle's top point by pi/4, which in y-down coordinates lands on the
                // upper right of the circle.
                PointF rotatedPoint = rotatePointF(originalPoint, getCircleCenter(canvas), (float) (Math.PI/4f));
                PointF ptIcono=new PointF(canvas.getWidth()*0.079f,canvas.getWidth()*0.079f);
                Drawable imgIcono =getResources().getDrawable(getResourceIdByName(getContext().getPackageName(),"drawable","fphiuc_crossnew"));
                // The cross icon changes to a check once the video passes 2 seconds.
                if (videoView.getCurrentPosition()/1000f > 2)
                {
                    imgIcono=getResources().getDrawable(getResourceIdByName(getContext().getPackageName(),"drawable","fphiuc_checknew"));
                }
                imgIcono.setBounds(getInnerRect(new Rect((int)(rotatedPoint.x-ptIcono.x/2),(int)(rotatedPoint.y-ptIcono.y/2),(int)(rotatedPoint.x+ptIcono.x/2),(int)(rotatedPoint.y+ptIcono.y/2)),new Rect(0,0,imgIcono.getIntrinsicWidth(),imgIcono.getIntrinsicHeight())));
                imgIcono.draw(canvas);

                drawStepWizard(canvas,3,0);
            }
            break;

            default:
                // one more transition value of FPhiUCStatus is shown as a white screen too
                if (status.ordinal() == 22) {
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(Color.WHITE);
                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);
                }
                break;
        }

        // Debug lines start at y = 30 and step 30 px; meteringStatus is 0 disabled, 1 enabled, 2
        // not available, as set by setMetering.
        if (debug) {
            this.paint.setTextSize(30);
            this.paint.setColor(Color.BLACK);
            this.paint.setStyle(Paint.Style.FILL);
            canvas.drawText("UCStatus: " + status, 10, 30, this.paint);
            canvas.drawText("Canvas size: " + canvas.getWidth() + "x" + canvas.getHeight(), 10, 30 * 2, this.paint);
            canvas.drawText("Camera size: " + (mPreviewSize != null ? mPreviewSize.width + "x" + mPreviewSize.height : "none"), 10, 30 * 3, this.paint);
            canvas.drawText("Camera image rate: " + Math.round(fps) + " fps", 10, 30 * 4, this.paint);

            String meteringString = "";
            switch (this.meteringStatus)
            {
                case 0: meteringString="disable"; break;
                case 1: meteringString="enable"; break;
                case 2: meteringString="not available"; break;
            }
            canvas.drawText("Metering: "+meteringString, 10, 30 * 5, this.paint);


            int kk=5;
            if (livenessResultID!=null && !livenessResultID.isEmpty()) {
                kk++;
                canvas.drawText(livenessResultID, 10, 30 * kk, this.paint);
            }
            if (mensaje!=null && !mensaje.isEmpty()) {
                kk++;
                canvas.drawText(mensaje, 10, 30 * kk, this.paint);
            }
            if (mensaje2!=null && !mensaje2.isEmpty()) {
                kk++;
                canvas.drawText(mensaje2, 10, 30 * kk, this.paint);
            }
            if (mensaje3!=null && !mensaje3.isEmpty()) {
                kk++;
                canvas.drawText(mensaje3, 10, 30 * kk, this.paint);
            }
        }
    }

    /**
     * 45 dp in pixels; at density 3 that is 135 px.
     */
    int getButtonHeight()
    {
        return (int)(45*getResources().getDisplayMetrics().density);
    }

    public FPhiUCStatus getStatus()
    {
        return status;
    }

    private boolean debug;

    public void setDebug(boolean param_debug)
    {
        debug=param_debug;
    }

    private boolean faceTooClose;
    private boolean faceTooFar;
    private boolean faceOutOfBounds;
    /**
     * Entry times for each state, mostly set by setStatus from actualTime and compared with
     * actualTime in the frame loop.
     */
    private long clockWaitingFaceStart;
    private long clockWaitingFace;
    private long clockEyeDetection;
    /**
     * -1 until the retry path finds an eye; it then holds the wall-clock time of the detection.
     */
    private long clockEyeDetectionDetected;
    /**
     * 0 while a liveness evaluation is pending; a non-zero value tells the frame loop to retry
     * from eye detection.
     */
    private long clockLivenessStep3_finish;
    private long clockLivenessStep1;
    private long clockLivenessStep2;
    private long clockLivenessStep3;
    private long clockWizardInitialTip;
    private long clockWizardCycleTip;
    private long clockWizardCompleted;
    /**
     * Last time a frame was good and inside the circle; warnings show once this is older than 800
     * ms.
     */
    private long clockShowWarning;

    /**
     * Extraction time banked before each out-of-bounds restart of clockExtraction.
     */
    private long extractionTimePartial;
    /**
     * In WizardLivenessPhoto the worker keeps the sample with the highest facial score here;
     * starting at 0, a sample needs a score above 0 to be kept.
     */
    private float bestImageValue = 0;
    public ExtractParams bestImage = null;
    private long clockQRCameraChanged;
    /**
     * -1 until a QR code is accepted.
     */
    private long clockQRDetected = -1;
    private long clockQR;

    public void drawStepWizard(Canvas canvas, int maxStep, int step)
    {
        // Dots are placed 80 px above the available-height limit, spaced 40 px, with even counts
        // shifted 20 px. Example: three dots sit at centre - 40, centre and centre + 40, and step
        // k lights dots 0 to k in the enabled color.
        float regionHeight = getAvailableCanvasHeight(canvas) - 45 - 10;
        float regionCenterY = regionHeight - 25;

        float itemWidth = 40;
        int radius = 10;
        int itemWidthFirstItem = maxStep%2 == 0 ? 20 : 0;

        for (int i=0; i<maxStep; i++)
        {
            PointF punto = new PointF(canvas.getWidth() / 2 - itemWidth + itemWidth * i + itemWidthFirstItem, regionCenterY);
            int color = i<=step ? getConfiguration().getCustomizedUserControl().getDotColorEnabled() : getConfiguration().getCustomizedUserControl().getDotColorDisabled();
            paint.setStyle(Paint.Style.FILL );
            paint.setColor(color);
            RectF oval = new RectF(punto.x-radius, punto.y-radius, punto.x+radius, punto.y+radius);
            canvas.drawOval(oval, paint);
        }
    }

    /**
     * Same as the full overload with a circular guide.
     */
    private void drawCircleFaceMethod3(Canvas canvas, Rect rectangle, float tipoCirculo, int colorProgress, int backgroundColor, float percentualLivenessMask, int livenessMaskColor, String livenessMaskMessage)
    {
        drawCircleFaceMethod3(canvas,rectangle,tipoCirculo,colorProgress,backgroundColor,percentualLivenessMask,livenessMaskColor,livenessMaskMessage,FPhiUCShapeModeEnum.Circle);
    }

    /**
     * Upward shift of the camera surface computed in onLayout so the preview centre meets the
     * circle.
     */
    private float _circleOffset;
    /**
     * Order matters. The mask bands and their message are drawn first. Then everything outside the
     * shape is painted with backgroundColor, which also covers the band parts outside the circle.
     * Last, a progress arc starts at 12 o'clock and sweeps tipoCirculo * 360 degrees, so 0 draws
     * none and 1 a full ring.
     */
    private void drawCircleFaceMethod3(Canvas canvas, Rect rectangle, float tipoCirculo, int colorProgress, int backgroundColor, float percentualLivenessMask, int livenessMaskColor, String livenessMaskMessage, FPhiUCShapeModeEnum shapeMode)
    {
        Path mPath = new Path();
        float radius = getCircleRadius(canvas);
        PointF centralPoint = getCircleCenter(canvas);

        switch (shapeMode){
            case Rectangle:
                mPath.addRect(centralPoint.x-radius,centralPoint.y-radius,centralPoint.x+radius,centralPoint.y+radius, Path.Direction.CW);
                break;

            case Circle:
                mPath.addCircle(centralPoint.x, centralPoint.y,radius,Path.Direction.CW);
                break;
        }

        // the eyes line is kept inside the central part of the circle
        if (eyesYLevel<centralPoint.y-radius*0.75f)
            eyesYLevel=(int)(centralPoint.y-radius*0.75f);
        // Example: radius 200 and centre 625 keep eyesYLevel within 475..775; the int cast drops
        // fractions.
        if (eyesYLevel>centralPoint.y+radius*0.75f)
            eyesYLevel=(int)(centralPoint.y+radius*0.75f);

        if (percentualLivenessMask>0) {
            // factor is the share of the diameter above the eye line. An eye at the centre gives
            // 0.5, and an eye 0.75 radius above the centre gives 0.125.
            float factor = (eyesYLevel - centralPoint.y) / radius * 0.5f + 0.5f;
            float maskFullHeight = radius * 2;
            float topMask = maskFullHeight * factor;
            float bottomMask = maskFullHeight * (1-factor);
            final int alpha = Color.alpha(livenessMaskColor);
            final int red = Color.red(livenessMaskColor);
            final int green = Color.green(livenessMaskColor);
            final int blue = Color.blue(livenessMaskColor);
            // Outline and lower-band shades at 80% and 70% of each channel, with the same alpha.
            int lighterColor = Color.argb(alpha, (int)(red*.8f), (int)(green*.8f),(int)(blue*.8f));
            int darkerColor = Color.argb(alpha, (int)(red*.7f), (int)(green*.7f),(int)(blue*.7f));


            paint.setStyle(Paint.Style.FILL);
            paint.setColor(livenessMaskColor);
            paint.setStrokeWidth(3);
            // The top band grows downward to topMask * percentualLivenessMask and the bottom band
            // upward to bottomMask * percentualLivenessMask, so at 1.0 they meet at the eye line.
            // Example: at 0.8 with radius 200 a slit of 0.2 * 400 = 80 px stays open around it.
            canvas.drawRect(centralPoint.x-radius, centralPoint.y-radius, centralPoint.x+radius, centralPoint.y-radius+topMask*percentualLivenessMask, paint);

            paint.setColor(lighterColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(centralPoint.x-radius, centralPoint.y-radius, centralPoint.x+radius, centralPoint.y-radius+topMask*percentualLivenessMask, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(darkerColor);
            canvas.drawRect(centralPoint.x-radius, centralPoint.y-radius+maskFullHeight-bottomMask+bottomMask*(1-percentualLivenessMask), centralPoint.x+radius, centralPoint.y+radius, paint);

            paint.setColor(lighterColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(centralPoint.x-radius, centralPoint.y-radius+maskFullHeight-bottomMask+bottomMask*(1-percentualLivenessMask), centralPoint.x+radius, centralPoint.y+radius, paint);

            Rect boundsMessage=new Rect((int)(canvas.getWidth()*0.025f), (int)(centralPoint.y -radius+maskFullHeight-bottomMask+bottomMask*(1-percentualLivenessMask)+radius*0.10f) , (int)(canvas.getWidth()*0.975f), (int)getAvailableCanvasHeight(canvas));

            // When the eyes are in the lower part of the circle there is no room below, so the
            // message moves into a strip 0.3 radius tall ending at the top band's lower edge.
            if (eyesYLevel>=(centralPoint.y+radius*0.50))
            {
                boundsMessage=new Rect((int)(centralPoint.x-radius), (int)(centralPoint.y -radius+ topMask*percentualLivenessMask-radius*0.2f-radius*0.10f) , (int)(centralPoint.x+radius), (int)(centralPoint.y -radius+ topMask*percentualLivenessMask));
            }

            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            if (fontCustom != null)
                textPaint.setTypeface(fontCustom);
            textPaint.setTextSize(radius*0.2f);

            StaticLayout textLayout = new StaticLayout(livenessMaskMessage, textPaint, boundsMessage.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
            canvas.save();
            canvas.translate(boundsMessage.left, boundsMessage.top);
            textLayout.draw(canvas);
            canvas.restore();
        }

        canvas.save();

        // Clipping to the difference leaves the circle or square untouched, so the camera shows
        // only through the shape.
        canvas.clipPath(mPath, Region.Op.DIFFERENCE);

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.paint);

        canvas.restore();



        RectF oval3 = new RectF(centralPoint.x-radius, centralPoint.y-radius, centralPoint.x+radius, centralPoint.y+radius);
        int color = colorProgress;
        paint.setColor(color);
        paint.setStrokeWidth(7);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(oval3, -90f, tipoCirculo*360, false, paint);

        if (debug)
        {
            if (_lastFace!=null) {
                paint.setStyle(Paint.Style.FILL);
                int borderColor= Color.argb(128, Color.red(livenessMaskColor), Color.green(livenessMaskColor), Color.blue(livenessMaskColor));
                paint.setColor(borderColor);
                canvas.drawRect(_lastFace.left,_lastFace.top,_lastFace.right,_lastFace.bottom, paint);
            }
        }


    }

    /**
     * Radius is 26.8% of the available height (0.536 / 2). Example: 1465 px gives about 392.6 px.
     */
    private float getCircleRadius(Canvas canvas) {
        return (getAvailableCanvasHeight(canvas) * 0.536f) / 2;
    }

    /**
     * The centre at 42.7% of the available height matches the circle used by faceInsideCircle and
     * the proportion used in onLayout.
     */
    private PointF getCircleCenter(Canvas canvas) {
        return new PointF(canvas.getWidth()/2,getAvailableCanvasHeight(canvas) * 0.427f );
    }

    /**
     * Draws a full grey ring, a centred label, an inner arc at 90% of the radius for maxScore, and
     * the outer arc for score, each starting at 12 o'clock. The label is a word (excellent at 1.0
     * or more, good at 0.5 or more, otherwise poor) or a percentage. Stroke width is 25 dp.
     */
    public void drawQualityGraph(Canvas canvas, float centerX, float centerY, float size, float score, float maxScore, int totalColor, int maxColor, int scoreColor, int backgroundColor, boolean useTextLevel)
    {
        float strokeSize=(int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

        paint.setStrokeWidth(strokeSize);

        paint.setColor(totalColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerX, centerY, size, paint);

        String showedEmotion;
        float emotionTextSize;
        if (useTextLevel) {
            emotionTextSize = size/4;
            if (score>=1.0f)
                showedEmotion = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_excellent"));
            else if (score>=0.5f)
                showedEmotion = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_good"));
            else
                showedEmotion = getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_poor"));
        }
        else {
            showedEmotion = String.format(Locale.ENGLISH,"%d%%", (int)(score*100));
            emotionTextSize = size/2;
        }

        paint.setColor(Color.BLACK);
        paint.setTextSize(emotionTextSize);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(showedEmotion, (float)centerX-paint.measureText(showedEmotion)/2, centerY + emotionTextSize/2, paint);

        float innerSize = size * 0.90f;
        RectF oval3 = new RectF(centerX-innerSize, centerY-innerSize, centerX+innerSize, centerY+innerSize);
        paint.setColor(scoreColor);
        paint.setStrokeWidth(strokeSize);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(oval3, -90f, maxScore*360, false, paint);

        oval3 = new RectF(centerX-size, centerY-size, centerX+size, centerY+size);
        paint.setColor(maxColor);
        paint.setStrokeWidth(strokeSize);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(oval3, -90f, score*360, false, paint);
    }

    public float getGraphicalScore(float score)
    {
        // Maps a template score to 0.1..1 by (s / 0.9)^2 * 0.9 + 0.1, capped at 1. Examples: 0
        // gives 0.1 (red), 0.3 gives 0.2 (orange), 0.6 gives 0.5 (good), 0.9 gives 1.0
        // (excellent).
        float scoreNew = score*100/90;
        scoreNew = scoreNew*scoreNew*0.9f + 0.1f;
        if (scoreNew > 1.0f) scoreNew = 1.0f;

        return scoreNew;
    }

    /**
     * Returns the live list; on UCFinish it may have been replaced by the improve samples.
     */
    public List<ExtractParams> getResults()
    {
        return results;
    }

    private int _showWarningState;
    /**
     * 0 when metering is disabled, 1 when metering areas were set, 2 when the camera offers no
     * metering areas.
     */
    private int meteringStatus;
    private boolean meteringEnabled = true;

    /**
     * Durations in milliseconds for the short white transition screens and the fade-in before face
     * search.
     */
    private int _waitingFacePrev = 300;
    private int _waitingFinishPrev=100;
    private int _waitingCancelPrev=100;

    private int _waitingImprovePrev=300;
    private int _waitingShowResults=300;

    /**
     * Upper limits in milliseconds for the retry eye search and for a whole extraction or improve
     * pass.
     */
    private int _waitingEyeDetection = 10000;
    private int _waitingExtracting = 20000;

    private long clockFinishPrev;
    private long clockCancelPrev;

    private long clockImprovePrev;
    private long clockImproveWizard;

    /**
     * The user's brightness mode and level, captured in setWriteSettingsPermission and restored on
     * the terminal states; defaults are used if they were never captured.
     */
    private int brightnessMode = 1;
    private int brightnessValue = 0;

    /**
     * The caller states whether writing system settings is allowed; when either setting cannot be
     * read, brightness handling is turned off.
     */
    public void setWriteSettingsPermission(boolean valor)
    {
        _brightnessPermission=valor;
        if (_brightnessPermission) {
            try {
                brightnessMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
                brightnessValue = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                // Brightness not modified anyway
                _brightnessPermission = false;
            }
        }
    }

    /**
     * Called every frame and skipped during eye detection and liveness steps. It reads the current
     * level, then computes a target for the state: ramps raise the level from the saved value
     * toward 255 without going below the current level, and other ramps lower it toward the saved
     * value without going above it. A write happens only when the target differs from the current
     * level, and it first forces manual mode.
     */
    private void setBrightness(FPhiUCStatus param_status)
    {
        boolean applyBrightness=true;
        switch (param_status)
        {
            case UCWaitingEyeDetection:
            case UCLivenessDetectionStep1:
            case UCLivenessDetectionStep2:
            case UCLivenessDetectionStep3:
                applyBrightness=false;
                break;
        }


        if (_brightnessPermission && applyBrightness) {
            try {
                // When the read fails, brightnessActualValue keeps the previous frame's value.
                brightnessActualValue = Settings.System.getInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }


            int newValue = brightnessActualValue;


            switch (param_status) {
                case UCWaitingFace:
                case UCExtracting:
                case UCImprove:
                    newValue = 255;
                    break;

                case UCWaitingFacePrev:
                    {
                        float percentaje = (float) (actualTime - clockWaitingFacePrev) / _waitingFacePrev;
                        if (percentaje > 1) {
                            percentaje = 1;
                        }

                        // Example: saved level 100 at half of the ramp gives 100 + 155 * 0.5 =
                        // 177.
                        newValue = brightnessValue + (int) ((255 - brightnessValue) * percentaje);
                        if (newValue > 255)
                            newValue = 255;

                        if (brightnessActualValue > newValue) {
                            newValue = brightnessActualValue;
                        }
                    }
                    break;

                case UCWaitingFaceStart:
                    {
                        float percentaje = (float) (actualTime - clockWaitingFaceStart) / _waitingFaceStart;
                        if (percentaje > 1)
                            percentaje = 1;

                        newValue = brightnessValue + (int) ((255 - brightnessValue) * percentaje);
                        if (newValue > 255)
                            newValue = 255;

                        if (brightnessActualValue > newValue)
                            newValue = brightnessActualValue;

                    }
                    break;

                case UCWizardCompleted:
                    {
                        float percentaje = (float) (actualTime - clockWizardCompleted) / _waitingWizardComplete;
                        if (percentaje > 1)
                            percentaje = 1;
                        // The base is re-read every frame, so each frame moves a share of the
                        // remaining gap. Example: current 255, saved 100, at 50% gives 255 - 77 =
                        // 178.
                        newValue = brightnessActualValue - (int) ((brightnessActualValue - brightnessValue) * percentaje);
                        if (newValue < brightnessValue)
                            newValue = brightnessValue;
                        if (brightnessActualValue < newValue)
                            newValue = brightnessActualValue;
                    }
                    break;


                case UCFinishPrev:
                    {
                        float percentaje = (float)(actualTime-clockFinishPrev)/_waitingFinishPrev;
                        if (percentaje>1) percentaje=1;

                        newValue = brightnessActualValue - (int) ((brightnessActualValue - brightnessValue) * percentaje);
                        if (newValue < brightnessValue)
                            newValue = brightnessValue;
                        if (brightnessActualValue < newValue)
                            newValue = brightnessActualValue;
                    }
                    break;


                case UCCancelByUserPrev:
                    {
                        float percentaje = (float)(actualTime-clockCancelPrev)/_waitingCancelPrev;
                        if (percentaje>1) percentaje=1;

                        newValue = brightnessActualValue - (int) ((brightnessActualValue - brightnessValue) * percentaje);
                        if (newValue < brightnessValue)
                            newValue = brightnessValue;
                        if (brightnessActualValue < newValue)
                            newValue = brightnessActualValue;
                    }
                    break;


                case UCImprovePrev:
                    {
                        float percentaje = (float)(actualTime-clockImprovePrev)/_waitingImprovePrev;
                        if (percentaje>1) percentaje=1;

                        newValue = brightnessValue + (int) ((255 - brightnessValue) * percentaje);
                        if (newValue > 255)
                            newValue = 255;

                        if (brightnessActualValue > newValue) {
                            newValue = brightnessActualValue;
                        }
                    }
                    break;

                case UCShowResults:
                    {
                        float percentaje = (float)(actualTime-clockShowResults)/_waitingShowResults;
                        if (percentaje>1) percentaje=1;

                        newValue = brightnessActualValue - (int) ((brightnessActualValue - brightnessValue) * percentaje);
                        if (newValue < brightnessValue)
                            newValue = brightnessValue;
                        if (brightnessActualValue < newValue)
                            newValue = brightnessActualValue;
                    }
                    break;
            }

            // Manual mode (0) is set first so automatic brightness does not override the written
            // level.
            if (newValue != brightnessActualValue) {
                Settings.System.putInt(contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE, 0); // 0 - manual brightness

                Settings.System.putInt(contentResolver,
                        android.provider.Settings.System.SCREEN_BRIGHTNESS,
                        newValue);
            }
        }
    }

    private int brightnessActualValue;

    // start of the whole extraction, -1 when no extraction is running
    private long clockExtractionGlobal=-1;
    // time of the first preview frame, -1 until the camera delivers frames
    private long clockWaitingFacePrev=-1;

    /**
     * Sets one metering area in the camera's -1000..1000 coordinates covering the central 250x300
     * region, with the maximum weight of 1000. RuntimeExceptions from the camera are swallowed,
     * leaving meteringStatus as it was.
     */
    private void setMetering() {
        try {
            if (meteringEnabled) {
                // Get camera parameters
                Camera.Parameters cameraParameters = camera.getParameters();

                // Update metering (if available in the camera)
                boolean meteringAvailable= false;
                if (cameraParameters.getMaxNumMeteringAreas() > 0)
                    meteringAvailable = true;
                if (meteringAvailable) {
                    meteringStatus = 1;
                    // Sets the metering region to the central area of the image
                    List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                    meteringAreas.add(new Camera.Area(new Rect(-125, -150, 125, 150), 1000));
                    cameraParameters.setMeteringAreas(meteringAreas);
                    camera.setParameters(cameraParameters);
                }
                else meteringStatus = 2;
            }
            else meteringStatus = 0;
        }
        catch (java.lang.RuntimeException e)
        {

        }
    }


    private boolean faceInsideCircle(Rect faceRect)
    {
        float radius = (getHeight()-getButtonHeight()) * 0.536f / 2;
        float circleX = getWidth()/2;
        float circleY = (getHeight()-getButtonHeight())*0.427f;

        Rect faceRectModify=new Rect(faceRect);
        // Only the upper 75% of the face rect is tested.
        faceRectModify.bottom = faceRectModify.top + (int)((faceRectModify.bottom-faceRectModify.top)*0.75f);
        float insideRatio = 0.75f;

        // The overlap is measured against the circle's bounding square, not the disc.
        float left = Math.max(faceRectModify.left, circleX - radius);
        float right = Math.min(faceRectModify.right, circleX + radius);
        float xInner = Math.max(0, right - left);

        float top = Math.max(faceRectModify.top, circleY - radius);
        float bottom = Math.min(faceRectModify.bottom, circleY + radius);
        float yInner = Math.max(0, bottom - top);

        float areaOverlapping = xInner * yInner;


        // More than 75% of the trimmed face area must lie inside the square. Example: square
        // 0..400 and face 300..500 by 100..300 overlap 100 * 200 = 20000 of 40000, which is 50%,
        // so the face is outside. A zero-area face gives NaN, which also counts as outside.
        float overlapPercetage = (areaOverlapping / ((faceRectModify.bottom - faceRectModify.top) * (faceRectModify.right - faceRectModify.left)))*100;
        return (overlapPercetage>(insideRatio*100));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Restarting on completion loops the tip video.
        mp.start();
    }

    @Override
    public void onPrepared (MediaPlayer mp) {
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        invalidate();
        videoViewReady = System.currentTimeMillis();
    }

    /**
     * Start at 1 so onLayout's aspect maths never divides by zero before the video is prepared.
     */
    int videoWidth = 1;
    int videoHeight = 1;
    private long videoViewReady = 0;

    // rotates around center of axis
    public PointF rotatePointF(PointF punto, PointF center, float angulo)
    {
        PointF newPoint = new PointF(punto.x - center.x, punto.y-center.y);
        double rad = angulo;
        // Standard 2D rotation about the centre; in y-down screen coordinates a positive angle
        // turns clockwise. Example: a point 100 px above the centre rotated by pi/4 moves to about
        // (+70.7, -70.7) from the centre.
        PointF newPoint2 = new PointF((float)(newPoint.x * Math.cos(rad) - newPoint.y * Math.sin(rad)), (float)(newPoint.x * Math.sin(rad) + newPoint.y * Math.cos(rad)));
        PointF finalPoint = new PointF(newPoint2.x + center.x, newPoint2.y + center.y);
        return finalPoint;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Rebuilds the camera surface for a new context, re-adds the existing views in the same order,
     * and stops the extraction worker. It then resumes: to the improve wizard if one was started,
     * to waiting face if an extraction was running, or otherwise re-enters the current state to
     * repeat its entry work.
     */
    public void RegenerateUserControl(Context context) {
        this.removeAllViews();
        surfaceView = new SurfaceView(context);

        addUserControlViews();

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


        // Set before the status change so a running worker loop exits and stops its stream.
        threadExtractingMustFinish=true;
        actualTime=System.currentTimeMillis();

        // UCWizardCompleted sets clockImproveWizard to -1, and the results and finish states set
        // clockExtractionGlobal to -1, so the two tests are true only while those flows are
        // active.
        if (clockImproveWizard>0) {
            setStatus(FPhiUCStatus.UCImproveWizard);
        }
        else if (clockExtractionGlobal>0) {
            setStatus(FPhiUCStatus.UCWaitingFacePrev);
        }
        else
            setStatus(status);
    }

    private void addUserControlViews() {
        addView(surfaceView);
        addView(videoView);
        addView(overlayView);
        addView(buttonOk);
        addView(buttonCancel);
        addView(buttonImprove);
    }

    /**
     * Only raises the flag; the worker leaves its loop and stops the stream on its own, without a
     * join.
     */
    public void stopExtracting()
    {
        threadExtractingMustFinish=true;
    }

    /**
     * Single-slot hand-off. The frame callback writes a frame only when the slot is null, and the
     * worker clears it after each attempt, successful or not.
     */
    private ExtractParams threadExtractingImage;
    private boolean threadExtractingMustFinish;
    private Thread threadExtracting;

    private Thread threadLiveness;
    private int livenessActualRetrain;
    private boolean livenessCalculating;


    private Extractor livenessExtractor;



    /**
     * Penalty budget for liveness failures before the attempt ends.
     */
    private int livenessTotalRetrains=3;

    /**
     * Recreated on each entry to step 2, so each liveness attempt evaluates only its own frames.
     */
    private List<ExtractParams> livenessImages;
    private int _livenessTimerTime = 700;
    private int _livenessTimerFps = 10;

    private int _waitingFaceStart=3000;
    private int _waitingWizardComplete = 2000;

    private int _waitingFace = 10000;
    private long clockExtraction;
    private long clockShowResults;

    private long livenessStep1Time;
    /**
     * Delay in milliseconds at the start of step 2 before frames are collected.
     */
    private long livenessStep2StartTime=300;
    private long livenessStep3Time;
    private int _waitingLivenessWarning=2000;


    private int _waitingShowLivenessResults = 2000;

    /**
     * Extraction duration set by setMode: 1000 ms in authenticate and liveness modes, 7000 ms in
     * WizardRegister.
     */
    private long extractionTime;


    private LivenessTimerDiagnostic _livenessTimerDiagnostic;
    private long clockShowLivenessResult;

    private boolean _showLivenessResults;

    /**
     * Every transition first hides the improve button, shows OK as "next", resets the cancel text
     * and zeroes the score maxima; each case then sets its clocks, buttons and video.
     * requestLayout at the end lets onMeasure and onLayout apply the new button widths and surface
     * placement. It is called from the UI thread, from the frame callback, and through posts from
     * the liveness thread.
     */
    public void setStatus(FPhiUCStatus param_newStatus)
    {
        oldStatus = status;
        FPhiUCStatus param_realNewStatus = param_newStatus;

        status=param_realNewStatus;
        buttonImprove.setVisibility(GONE);
        buttonOk.setVisibility(VISIBLE);
        buttonOk.setText(getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_next")));
        buttonCancel.setText(getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_cancel")));
        graphicalScoreMax = 0;
        graphicalScoreMaxPrev = 0;


        switch(status)
        {
            case UCQR:
                videoView.setVisibility(View.INVISIBLE);
                buttonOk.setVisibility(GONE);
                clockQR=System.currentTimeMillis();
                break;

            case UCQRChangeCamera:
                videoView.setVisibility(View.INVISIBLE);
                buttonOk.setVisibility(GONE);
                // The current camera is released and the listener asked for another;
                // surfaceChanged then starts the preview on whatever camera is set by then, and
                // the nested call leaves status at UCQRCameraChanged.
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                cameraPreviewing = false;
                listener.requestCamera(true);
                surfaceChanged(surfaceHolder,0,0,0);
                setStatus(FPhiUCStatus.UCQRCameraChanged);
                break;

            case UCQRCameraChanged:
                videoView.setVisibility(View.INVISIBLE);
                buttonOk.setVisibility(GONE);
                clockQRCameraChanged = System.currentTimeMillis();
                break;

            case UCExtracting:
                videoView.setVisibility(View.INVISIBLE);
                buttonOk.setVisibility(GONE);

                // clockExtraction uses the wall clock while clockExtractionGlobal uses the frame
                // time.
                clockExtraction = System.currentTimeMillis();

                clockExtractionGlobal=actualTime;
                clockShowWarning=clockExtraction;
                // Starting out of bounds keeps the progress frozen until the worker confirms a
                // face inside the circle.
                faceOutOfBounds = true;
                extractionTimePartial=0;

                threadExtractingMustFinish = false;
                threadExtractingImage = null;

                // The worker opens a stream in Authenticate mode for the authenticate, liveness
                // and QR modes and in Register mode otherwise. It then polls the slot every
                // millisecond until told to stop, and stops the stream as it exits.
                threadExtracting = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An ExtractorException here is only printed; the loop still runs.
                        try {
                            if (mode==UCMode.Authenticate || mode==UCMode.WizardLiveness || mode==UCMode.AuthenticateQR || mode==UCMode.WizardLivenessQR || mode==UCMode.WizardLivenessPhoto)
                                getExtractor().initStreamExtractionSmart(ExtractionMode.Authenticate);
                            else
                                getExtractor().initStreamExtractionSmart(ExtractionMode.Register);
                        } catch (ExtractorException e) {
                            e.printStackTrace();
                        }

                        while (threadExtractingMustFinish == false) {
                            if (threadExtractingImage != null) {
                                try {
                                    // Too close and too far set the warning flags and count as out
                                    // of bounds.
                                    ExtractionResult extractionResult = getExtractor().extractNextSmart(threadExtractingImage.getFormat(), threadExtractingImage.getExtractImageData(), threadExtractingImage.getWidth(), threadExtractingImage.getHeight(), threadExtractingImage.getExtractRotation());
                                    faceTooClose = extractionResult.getSampleDiagnostic() == SampleDiagnostic.FaceTooClose;
                                    faceTooFar = extractionResult.getSampleDiagnostic() == SampleDiagnostic.FaceTooFar;

                                    if (extractionResult.getSampleDiagnostic() == SampleDiagnostic.FaceTooClose) {
                                        faceTooClose = true;
                                        faceOutOfBounds = true;
                                    } else if (extractionResult.getSampleDiagnostic() == SampleDiagnostic.FaceTooFar) {
                                        faceTooFar = true;
                                        faceOutOfBounds = true;
                                    } else if (extractionResult.getSampleDiagnostic() == SampleDiagnostic.Ok && extractionResult.getValidPatterns() > 0) {
                                        // Only an OK sample with at least one valid pattern is
                                        // stored and checked against the circle; anything else
                                        // counts as out of bounds.
                                        Rect bb = new Rect(0, 0, threadExtractingImage.getWidth(), threadExtractingImage.getHeight());
                                        Rect tempBound = fromCameraToScreen(extractionResult.getFace(), bb);
                                        _lastFace = new Rect(tempBound);
                                        faceOutOfBounds = !(faceInsideCircle(_lastFace));

                                        threadExtractingImage.setExtractionResult(extractionResult);
                                        if (results.size() < 5)
                                            results.add(threadExtractingImage);
                                        else
                                            results.set(4, threadExtractingImage);

                                        if (mode == UCMode.WizardLivenessPhoto) {
                                            if (threadExtractingImage.getExtractionResult().getFacialScore()>bestImageValue) {
                                                bestImageValue = threadExtractingImage.getExtractionResult().getFacialScore();
                                                bestImage = threadExtractingImage;
                                            }
                                        }

                                        if (faceOutOfBounds==false)
                                        {
                                            // The left-eye position, mapped to the view, becomes
                                            // eyesYLevel for the later liveness mask.
                                            Rect bb2 = new Rect(extractionResult.getLeftEye().x, extractionResult.getLeftEye().y, extractionResult.getLeftEye().x + 2, extractionResult.getLeftEye().y + 2);
                                            tempBound = fromCameraToScreen(bb2, bb);
                                            eyesYLevel=tempBound.top;
                                        }
                                    } else {
                                        faceOutOfBounds = true;
                                    }

                                    if (extractionResult.getSampleDiagnostic() == SampleDiagnostic.Ok && faceOutOfBounds == false) {
                                        clockShowWarning = actualTime;
                                    }

                                } catch (ExtractorException e) {

                                } catch (ImagingException e) {

                                }
                                // Cleared even after an exception so the frame callback can offer
                                // the next frame.
                                threadExtractingImage = null;
                            } else {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        try {
                            getExtractor().stopStreamExtraction();
                        } catch (ExtractorException e) {
                            e.printStackTrace();
                        }
                    }
                });
                threadExtracting.start();
                break;

            case UCWaitingFacePrev:
                videoView.setVisibility(View.INVISIBLE);
                buttonOk.setVisibility(GONE);
                break;

            case UCWaitingFace:
                videoView.setVisibility(View.INVISIBLE);
                buttonOk.setVisibility(GONE);
                clockWaitingFace = actualTime;
                clockShowWarning = actualTime;
                break;

            case UCWaitingEyeDetection:
                videoView.setVisibility(View.INVISIBLE);
                // Resetting the detection marker makes each retry search for the eye again.
                clockEyeDetection = actualTime;
                clockEyeDetectionDetected = -1;
                buttonOk.setVisibility(GONE);
                break;

            case UCLivenessDetectionStep1:
                videoView.setVisibility(View.INVISIBLE);
                buttonOk.setVisibility(GONE);
                clockLivenessStep1 = actualTime;
                break;

            case UCLivenessDetectionStep2:
                videoView.setVisibility(View.INVISIBLE);
                buttonOk.setVisibility(GONE);
                clockLivenessStep2 = actualTime;
                livenessImages = new ArrayList<>();
                break;

            case UCLivenessDetectionStep3:
                videoView.setVisibility(View.INVISIBLE);
                buttonOk.setVisibility(GONE);
                clockLivenessStep3 = actualTime;
                // 0 marks the evaluation as pending for the frame loop.
                clockLivenessStep3_finish=0;
                break;

            case UCWaitingFaceStart:
                invalidate();
                videoView.setVisibility(View.INVISIBLE);
                clockWaitingFaceStart = actualTime;
                buttonOk.setText(getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_skip")));
                break;

            case UCShowLivenessResults:
                videoView.setVisibility(View.INVISIBLE);
                clockShowLivenessResult=actualTime;
                buttonOk.setVisibility(GONE);
                buttonCancel.setVisibility(GONE);
                break;

            case UCWizardCompleted:
                // Marks the improve wizard as no longer active for RegenerateUserControl.
                clockImproveWizard=-1;
                videoView.setVisibility(View.INVISIBLE);
                clockWizardCompleted = actualTime;
                buttonOk.setVisibility(GONE);
                buttonCancel.setVisibility(GONE);
                break;

            case UCImprove:
                videoView.setVisibility(View.INVISIBLE);
                // A fresh list and a restarted Register stream, so the improve pass collects new
                // samples.
                _resultsImprove = new ArrayList<>();
                clockShowWarning = clockExtractionGlobal = actualTime;
                buttonOk.setText(getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_finish")));

                try {
                    getExtractor().stopStreamExtraction();
                    getExtractor().initStreamExtractionSmart(ExtractionMode.Register);
                } catch (ExtractorException e) {
                    e.printStackTrace();
                }
                break;

            case UCImprovePrev:
                videoView.setVisibility(View.INVISIBLE);
                clockImprovePrev = actualTime;
                buttonOk.setText(getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_finish")));
                break;

            case UCShowResults:
                // -1 tells RegenerateUserControl that no extraction is running.
                clockExtractionGlobal=-1;
                videoView.setVisibility(View.INVISIBLE);
                clockShowResults = actualTime;
                buttonOk.setText(getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_finish")));
                if (results.size() > 0)
                {
                    try {
                        float threshold = results.get(results.size() - 1).getExtractionResult().getTemplateInfo().getTemplateScore();
                        // The improve offer uses the same 0.9 template score at which an improve
                        // pass completes.
                        if (threshold <= 0.9f)
                            buttonImprove.setVisibility(VISIBLE);
                    } catch (ExtractorException e) {
                    }
                }

                break;

            case UCImproveWizard:
                clockImproveWizard = actualTime;
                buttonOk.setText(getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_start")));

                videoView.setVisibility(View.VISIBLE);
                // Builds a URI for the raw video resource from the package name and resource id.
                videoView.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.tipsregistro));
                videoView.start();
                break;

            case UCWizardInitialTip:
                clockWizardInitialTip = System.currentTimeMillis();

                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.tipsluz));
                videoView.start();
                break;

            case UCWizardCycleTip:
                clockWizardCycleTip = actualTime;
                clockCycleTyp = clockWizardCycleTip;

                buttonOk.setText(getResources().getString(getResourceIdByName(getContext().getPackageName(),"string", "fphiuc_start")));

                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.tipsregistro));
                videoView.start();
                break;

            case UCCancelByUserPrev:
                videoView.setVisibility(View.INVISIBLE);
                clockCancelPrev=actualTime;
                buttonOk.setVisibility(GONE);
                buttonCancel.setVisibility(GONE);
                break;

            case UCFinishPrev:
                clockExtractionGlobal=-1;
                videoView.setVisibility(View.INVISIBLE);
                clockFinishPrev=actualTime;
                buttonOk.setVisibility(GONE);
                buttonCancel.setVisibility(GONE);
                break;


            case UCTimeout:
            case UCFinish:
            case UCCancelByUser:
                videoView.setVisibility(View.INVISIBLE);
                // restore the brightness settings the user had before
                if (_brightnessPermission) {
                    // Puts back the brightness mode and level captured in
                    // setWriteSettingsPermission.
                    Settings.System.putInt(contentResolver,
                            Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);

                    Settings.System.putInt(contentResolver,
                            android.provider.Settings.System.SCREEN_BRIGHTNESS,
                            brightnessValue);
                }

                // On finish, a last improve sample with valid patterns makes the improve samples
                // the reported results. Timeout and cancel keep the originals.
                if (param_realNewStatus == FPhiUCStatus.UCFinish && _resultsImprove.size() > 0)
                {
                    ExtractParams lastImprove = _resultsImprove.get(_resultsImprove.size() - 1);
                    if (lastImprove.getExtractionResult() != null && lastImprove.getExtractionResult().getValidPatterns() > 0)
                        results = _resultsImprove;
                }

                // Stops the extraction worker, if any, before the listener is told.
                threadExtractingMustFinish = true;
                status = param_realNewStatus;

                // The null check guards a listener that was never set.
                UserControlPreviewListener temp = listener;
                if (temp != null)
                    temp.onFinish();
                break;
        }

        requestLayout();
    }

    /**
     * The QR search times out after 15000 ms; after the camera switch the flow waits 1000 ms
     * before face steps.
     */
    private int _waitingQR = 15000;
    private int _waitingQRCameraChanged=1000;

    private long clockCycleTyp;

    /**
     * Highest graphical score seen since the last setStatus; it sets the ring, bar, color band and
     * percentage.
     */
    float graphicalScoreMax;
    float graphicalScoreMaxPrev;

}
