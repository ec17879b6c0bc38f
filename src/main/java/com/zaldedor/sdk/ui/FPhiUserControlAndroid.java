/*
 * Hosts the capture screen as a full-screen activity. onCreate reads the UCConfiguration extra and
 * builds an FPhiUserControlPreview whose starting status depends on the mode. Each onResume picks
 * a front or back camera, checks the settings and camera permissions, then opens the camera and
 * hands it to the preview. Pause, stop and destroy stop extraction and release the camera. The
 * preview calls back through onFinish and requestCamera. onFinish turns the preview's status and
 * extraction results into a UCResult passed to setResult, and stores cropped, rotated copies of
 * the captured frames in the Singleton.
 */
package com.zaldedor.sdk.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.library.ExtractParams;
import com.zaldedor.sdk.library.FPhiImage;
import com.zaldedor.sdk.library.Singleton;
import com.zaldedor.sdk.library.UCConfiguration;
import com.zaldedor.sdk.library.UCMode;
import com.zaldedor.sdk.library.UCPermissions.PermissionResultType;
import com.zaldedor.sdk.library.UCResult;
import com.zaldedor.sdk.library.UserControlException;
import com.zaldedor.sdk.library.UserControlExceptionType;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

/**
 * <h1>FPhiUserControlAndroid</h1>
 * <p>
 * FPhiUserControlAndroid extends {@link Activity}.
 * <p>
 * 
 * This class is used to show the user control GUI
 */
public class FPhiUserControlAndroid extends Activity implements UserControlPreviewListener{
	
	/**
	 * Request code passed to requestPermissions for the camera and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_CAMERA = 201;

    DecimalFormat numberFormat = new DecimalFormat("#.00");
    int mNumberOfCameras;
	FPhiUserControlPreview mPreview;
	FrameLayout mainLayout;
	private Point screenSize;
	/**
	 * Open camera, or null when none is held; every lifecycle exit releases it and sets the field
	 * back to null.
	 */
	Camera camera;
	/**
	 * Index chosen by StartCameras and passed to Camera.open; it keeps its previous value, 0 at
	 * first, when no camera faces the wanted way.
	 */
	int cameraId;
	/**
	 * Set by checkPermissions and handed to the preview just before the camera is opened.
	 */
	boolean permissionWriteSettings;
	UCConfiguration conf;
	/**
	 * Becomes true once the write-settings screen has been launched or the state has been
	 * restored, so later resumes skip straight to the camera check instead of reopening that
	 * screen.
	 */
	boolean askingWriteSettings=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// call the parent.
		super.onCreate(savedInstanceState);
		
		
		// Create main layout.
		mainLayout = new FrameLayout(this);
		mainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		 // The bundle carries only the configuration, the default one if the intent has none, into
		 // the preview's constructor.
		 Bundle b = new Bundle();
	        conf =  (UCConfiguration) getIntent().getParcelableExtra("configuration");
	        if(conf == null){
	        	conf = new UCConfiguration();
	        }
	     
	     b.putParcelable("configuration", conf);
		// requestFeature must run before any content is set, and setContentView only happens at
		// the end of this method.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		// hide the actionbar.
		if (getActionBar() != null) {
			getActionBar().hide();
		}


		Singleton.Reset();
		
		// Get screen size.
		screenSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(screenSize);

		try {
			mPreview = new FPhiUserControlPreview(this,getWindowManager().getDefaultDisplay().getRotation(),b, getContentResolver(), null);
			mPreview.setDebug(conf.getDebug());
			mPreview.setMode(conf.getMode());			
			mPreview.listener = this;
			// Wizard registration starts on the initial tip, both QR modes start on the QR scan,
			// and every other mode starts by waiting for a face.
			switch (conf.getMode()) {
			case WizardRegister:
				mPreview.setStatus(FPhiUCStatus.UCWizardInitialTip);
				break;
			case WizardLivenessQR:
				mPreview.setStatus(FPhiUCStatus.UCQR);
				break;
			case AuthenticateQR:
				mPreview.setStatus(FPhiUCStatus.UCQR);
				break;
			default:
				mPreview.setStatus(FPhiUCStatus.UCWaitingFacePrev);
				break;
			}

		}
		catch (UserControlException e) {
			// A failure while building the preview ends the activity at once with a canceled
			// result; the return keeps a null preview out of the layout.
			Intent returnIntent = getIntent();
            returnIntent.putExtra("result",new UCResult(e));
            setResult(RESULT_CANCELED, returnIntent);
            finish();
			return;
		}
		catch (Exception e) {
			// Any other exception is wrapped in a UserControlException so the caller still
			// receives a UCResult.
			Intent returnIntent = getIntent();
            returnIntent.putExtra("result",new UCResult(new UserControlException(e.getMessage(), e)));
            setResult(RESULT_CANCELED, returnIntent);
			finish();
			return;
		}

	
		// Apply the gravity.
		mPreview.setVerticalGravity(Gravity.CENTER_VERTICAL);
		
		mainLayout.addView(mPreview);
		// finally sets the main layout
		setContentView(mainLayout);
	}
	
	
	
	
	/**
	 * Returns true only when the camera permission is already granted and no settings screen was
	 * just launched. On API 23 and above, the first call that finds WRITE_SETTINGS missing opens
	 * the system settings screen and returns false; later calls only read canWrite. If no activity
	 * handles that intent, permissionWriteSettings becomes false and the camera check still runs.
	 */
	private boolean checkPermissions()
	{
		// Below API 23 write-settings counts as granted.
		permissionWriteSettings=true;
		boolean ret=true;
		if (Build.VERSION.SDK_INT >= 23) {       
		if(!askingWriteSettings)
		{

			boolean permission=Settings.System.canWrite(this);
			if(!permission)
			{
				askingWriteSettings=true;
				Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + this.getPackageName()));
				try {
					startActivity(intent);
					return false;
				} catch (android.content.ActivityNotFoundException e) {
					permissionWriteSettings=false;
				}
			}
		}
		else
		
			permissionWriteSettings=Settings.System.canWrite(this);

		
		}
				// The runtime request is asynchronous; returning false stops onResume from opening
				// the camera while the dialog is pending.
				if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				{
					ret=false;
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
							PERMISSIONS_CAMERA);
				}
		
		return ret;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Only the camera request code is handled. A grant does nothing here, so the camera is
		// opened by a later onResume. A denial, or the empty result of a cancelled dialog, ends
		// the activity with CameraPermissionDenied.
		switch (requestCode) {
		case PERMISSIONS_CAMERA:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {


		        
			} else {
				Intent returnIntent = getIntent();
	            returnIntent.putExtra("result",new UCResult(new UserControlException(UserControlExceptionType.CameraPermissionDenied)));
	            setResult(RESULT_CANCELED, returnIntent);
	            finish();
			}
			return;
		}
	}

	/**
	 * Scans every camera and keeps the last one facing the wanted way: with front cameras at ids 1
	 * and 2, cameraId ends as 2. Also fills mNumberOfCameras.
	 */
	private void StartCameras(boolean front)
	{
		mNumberOfCameras = Camera.getNumberOfCameras();

		// Find the ID of the front-facing ("selfie") camera
		CameraInfo cameraInfo = new CameraInfo();
		for (int i = 0; i < mNumberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT && front) {
				cameraId = i;

			}
			else if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK && !front) {
				cameraId = i;
			}
		}	
	}
	
	/**
	 * Maps the current rotation and orientation to a fixed ActivityInfo constant so onResume can
	 * lock the screen as it is. For example, portrait at ROTATION_180 gives REVERSE_PORTRAIT, and
	 * landscape at ROTATION_90 gives LANDSCAPE. Returns -1 when the configuration is neither
	 * portrait nor landscape.
	 */
	public static int getScreenOrientation(Activity activity)  {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        int ret=-1;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_270:
                    ret=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    ret=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
            }

        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:                    
                    ret=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    ret=ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
        }
        
        return ret;
    }
	
	@Override
	public void onResume() {

		super.onResume();
		// The preview is rebuilt on every resume, before a camera is chosen and opened.
		mPreview.RegenerateUserControl(getBaseContext());	
		setRequestedOrientation(getScreenOrientation(this));
		// Both QR modes use the back camera; all other modes use the front one.
		switch (conf.getMode()) {
			case WizardLivenessQR:
			case AuthenticateQR:		
				StartCameras(false);
				break;
			default:	
				StartCameras(true);
				break;
			}

		try {
			// When this returns false nothing is opened, because a permission dialog or the
			// settings screen is in progress.
			if(checkPermissions())
			{
				mPreview.setWriteSettingsPermission(permissionWriteSettings);
				camera = Camera.open(cameraId);
				mPreview.setCamera(camera,cameraId);
				
			}

			
		}
		catch (RuntimeException ex) {
			// Camera.open reports an unavailable or busy camera with a RuntimeException, which is
			// returned as HardwareError.
			Intent returnIntent = getIntent();
            returnIntent.putExtra("result",new UCResult(new UserControlException(UserControlExceptionType.HardwareError)));
            setResult(RESULT_CANCELED, returnIntent);
            finish();
			return;
		}
		

		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		mPreview.stopExtracting();
	
		if (camera != null) {
			// release the camera immediately on pause event
			try {
				// Clearing the preview callback before release stops frames from reaching the
				// preview. The field is nulled even if release throws, so later exits do not
				// release again.
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			} catch (Exception e) {
				camera = null;
			}
		}
		
	}

	@Override
	public void onStop() {
		super.onStop();
		// Repeats the release from onPause; after a normal pause the camera is already null and
		// only stopExtracting runs again.
		mPreview.stopExtracting();
		
		if (camera != null) {
			// release the camera immediately on stop event
			try {
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			} catch (Exception e) {
				camera = null;
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mPreview can be null here when onCreate ended early after the preview failed to build.
		if (mPreview != null)
			mPreview.stopExtracting();
		
		if (camera != null) {
			// release the camera immediately on destroy event
			try {
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			} catch (Exception e) {
				camera = null;
			}
		}

	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		if(askingWriteSettings)
			savedInstanceState.putBoolean("askingWriteSettings", askingWriteSettings);
		super.onSaveInstanceState(savedInstanceState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Any restore marks the write-settings request as already made, whatever the bundle holds,
		// so checkPermissions will not reopen the settings screen after the activity is recreated.
		askingWriteSettings=true;

	}   
	@Override
	public void onBackPressed(){
		// super is not called, so Back does not close the activity itself; the preview's cancel
		// handling decides what happens.
		mPreview.onClickCancel();
	}
	

    /**
     * Rewinds the buffer so copying starts at its first byte. The buffer must hold w*h pixels in
     * the given config, for example 640*480*4 bytes for ARGB_8888.
     */
    public static Bitmap GetBitmap(int w, int h,ByteBuffer buf,Bitmap.Config conf)
    {
    	buf.rewind();
    	Bitmap bmp = Bitmap.createBitmap(w,h,conf);
    	bmp.copyPixelsFromBuffer(buf);
    	return bmp;
    }
    
    /**
     * Key 1, 2 or 3 rotates by 90, 180 or 270 degrees; any other key, such as 0, leaves the image
     * unrotated.
     */
    private Bitmap RotateImage(Bitmap src, int rotationKey) {
        Matrix mat = new Matrix();

        switch (rotationKey) {

            case 1:
                mat.postRotate(90);
                break;
            case 2:
                mat.postRotate(180);

                break;
            case 3:
                mat.postRotate(270);
                break;

        }
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, true);
    }

	/**
	 * Grows the face rectangle about its centre by cropPercent, which is 1.7 in
	 * WizardLivenessPhoto, then clamps it to the bitmap. For example, a 100x100 face centred at
	 * (50,50) gives half sizes of 85, so the rectangle (-35,-35,135,135) is clamped to
	 * (0,0,135,135).
	 */
	private Bitmap cropBitmap(Bitmap input,Rect r)
	{
		// Crop area grows around the face center by the configured percent.
		double cropPercent = mPreview.getExtractionConfig().getCropImagePercent();
		if(conf.getMode() == UCMode.WizardLivenessPhoto)
			cropPercent = 1.7;
		double halfWidth = r.width()*cropPercent/2.0;
		double halfHeight = r.height()*cropPercent/2.0;
	    Rect extractRect=new Rect((int)(r.centerX()-halfWidth),(int)(r.centerY()-halfHeight),
                (int)(r.centerX()+halfWidth),(int)(r.centerY()+halfHeight));
	    if(extractRect.left<0)
            extractRect.left=0;
	    if(extractRect.top<0)
            extractRect.top=0;
	    // Right and bottom are clamped to size minus one, so a crop that reaches the edge loses
	    // the last column or row.
	    if(extractRect.right>=input.getWidth())
            extractRect.right=input.getWidth()-1;
        if(extractRect.bottom>=input.getHeight())
            extractRect.bottom=input.getHeight()-1;

		return Bitmap.createBitmap(input,extractRect.left,extractRect.top,extractRect.width(),extractRect.height());
	 
	}
	@Override
	public void onFinish(){
	
		
	
		
		System.gc();
		
		
		Intent returnIntent = getIntent();
		// A user cancel or a timeout returns a canceled result carrying the matching exception;
		// any other status is treated as a finished capture.
		if(mPreview.getStatus()==FPhiUCStatus.UCCancelByUser)
		{
			 	returnIntent.putExtra("result",new UCResult(new UserControlException(UserControlExceptionType.StoppedManually)));
			    setResult(RESULT_CANCELED, returnIntent);

		}
		else if(mPreview.getStatus()==FPhiUCStatus.UCTimeout)
		{
		 	 returnIntent.putExtra("result",new UCResult(new UserControlException(UserControlExceptionType.Timeout)));
		     setResult(RESULT_CANCELED, returnIntent);
			
		}
		else
		{
			// In this mode only the preview's best image is returned, replacing every collected
			// result.
			if(conf.getMode() == UCMode.WizardLivenessPhoto)
			{
				mPreview.getResults().clear();
				mPreview.getResults().add(mPreview.bestImage);
			}
			
			// The last result supplies the diagnostic and template, so at least one result is
			// expected here.
			ExtractParams extract = mPreview.getResults().get(mPreview.getResults().size()-1);
			UCResult ret=null;
			try {
				ret=new UCResult(extract.getExtractionResult().getFinalDiagnostic(), extract.getExtractionResult().getTemplate(),extract.getExtractionResult().getTemplateInfo(),mPreview.getLivenessDiagnostic(),mPreview.getQRData());
				
				for(int i=0;i<mPreview.getResults().size();i++)
				{
					ExtractParams e=mPreview.getResults().get(i);

					// Each frame is rebuilt from raw preview data using the camera's preview
					// format, so the camera must still be open when onFinish runs.
					YuvImage image = new YuvImage(e.getExtractImageData(),camera.getParameters().getPreviewFormat(),e.getWidth(),e.getHeight(),null);
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

					// Encoding the YUV frame as JPEG at quality 100 and decoding it again yields a
					// Bitmap that can be cropped and rotated.
					image.compressToJpeg( new Rect(0, 0, e.getWidth(), e.getHeight()),100,outputStream);

					byte[] imageBytes = outputStream.toByteArray();
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

					// Crop the face region and rotate it
					bitmap = cropBitmap(bitmap,e.getExtractionResult().getFace());
					bitmap = RotateImage(bitmap,e.getExtractRotation());
			
					// The pixels are copied into a direct buffer sized to the final bitmap, and
					// rewound so FPhiImage reads from its start.
					ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
					bitmap.copyPixelsToBuffer(buffer);
					buffer.rewind();
					
					FPhiImage img = new FPhiImage(buffer, e.getExtractionResult(), e.getTime(), 0,bitmap.getWidth(),bitmap.getHeight(),bitmap.getConfig());
					
					// Add image here
					if(Singleton.getInstance().isImagesEnabled())
						Singleton.getInstance().addImage(img);

				}
			
				returnIntent.putExtra("result",ret);
			    setResult(RESULT_OK, returnIntent);
			} catch (ExtractorException e) {
				// If the exception comes after ret was built, the capture still returns RESULT_OK;
				// only a failure while building ret gives UnexpectedCaptureError.
				if (ret == null) {
					returnIntent.putExtra("result",new UCResult(new UserControlException(UserControlExceptionType.UnexpectedCaptureError)));
					setResult(RESULT_CANCELED, returnIntent);
				} else {
					returnIntent.putExtra("result",ret);
					setResult(RESULT_OK, returnIntent);
				}
			}
			
			

			
		}
		finish();
		mPreview.setVisibility(View.GONE);
		
		 // Passing zero for both animations closes the screen with no transition.
		 overridePendingTransition(0,0);
	}
	
	


	
	
	@Override
	public void requestCamera(boolean front) {
		
		// Called by the preview to switch facing: it selects the matching id and opens that camera
		// for the preview.
		StartCameras(front);

		camera = Camera.open(cameraId);
		mPreview.setCamera(camera,cameraId);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the permission activity
		if (requestCode == 2) {				
			// Request code 2 comes from the permission activity, whose "permission" extra selects
			// the outcome. Camera_Denied and Settings_Denied end this activity with the matching
			// exception; any other value leaves it running.
			PermissionResultType res = (PermissionResultType) data.getSerializableExtra("permission");
			switch (res) {
			case Camera_Denied:
				Intent returnIntent = getIntent();
		        returnIntent.putExtra("result",new UCResult(new UserControlException(UserControlExceptionType.CameraPermissionDenied)));
		        setResult(RESULT_CANCELED, returnIntent);
		        finish();
				break;
			case Settings_Denied:
				Intent returnIntent1 = getIntent();
		        returnIntent1.putExtra("result",new UCResult(new UserControlException(UserControlExceptionType.SettingsPermissionDenied)));
		        setResult(RESULT_CANCELED, returnIntent1);
		        finish();
			default:
				break;
			}	
		}
	}
}
