/*
 * Dialog that previews a lock-screen background under a dark overlay whose alpha follows a seek
 * bar. The source is a chosen image, the system wallpaper or a transparent background. The preview
 * is decoded from the private file "background2": a 1/8-size version is decoded synchronously,
 * then a full-size decode runs in BitmapLoadTask and is swapped in on the main thread. OK copies
 * and stores the chosen image or records the background type, and saves the opacity in
 * AppPreferences. OK and cancel both delete "background2" and dismiss; after OK, the listener is
 * also told.
 */
package com.solvilin.fastapplocker.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.prefs.BitmapUtils;
import com.solvilin.fastapplocker.prefs.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BackgroundOpacityDialog extends DialogFragment
{
    /**
     * Called only from the OK handler, after the preferences have been applied and the dialog
     * dismissed.
     */
    public interface OnBackgroundChangedListener
    {
        void onBackgroundChanged();
    }
    /**
     * Seek-bar progress; the default of 50 matches the 0.5 overlay alpha set in onCreateView and
     * is what OK saves if the bar never moves.
     */
    private int opacity = 50;
    
    private Context context;
    private ImageView bitmapView;
    private ImageView overlayView;
    /**
     * Full-size decode written by BitmapLoadTask on a worker thread and shown on the main thread;
     * recycled in onDestroy.
     */
    private Bitmap loadedBitmap;
    /**
     * Coarse 1/8-size preview, recycled once the full-size bitmap replaces it in bitmapView.
     */
    private Bitmap previewBitmap;
    private SeekBar opacitySeekBar;
    private TextView opacityValue;
    private Button okButton, cancelButton;
    private Handler handler;
    private OnBackgroundChangedListener listener;
    private AppPreferences appPrefs;
    private WindowManager windowManager;
    /**
     * Used only when no image URI was given: 1 records the system background and previews the
     * wallpaper, 2 records the transparent background.
     */
    private int bgType;
    private Uri imageUri;
    
    public static BackgroundOpacityDialog newInstance(Uri selectedImage, int bgType) 
    {
        BackgroundOpacityDialog fragment = new BackgroundOpacityDialog();

        Bundle args = new Bundle();
        args.putInt("mBGType", bgType);
        
        if (selectedImage != null) {
        	// Stored as a string; when the URI is null the key is absent and imageUri stays null
        	// in onCreate.
        	args.putString("imageUrl", selectedImage.toString());
        }
        fragment.setArguments(args);
        
        return fragment;
    }
    
    /**
     * Runs on cancel and after OK alike, so the temporary "background2" file never outlives the
     * dialog.
     */
    private void deleteBackgroundAndDismiss()
    {
    	String fileName = "background2";
        File backgroundFile = new File(context.getFilesDir(), fileName);
        if (backgroundFile.exists())
            backgroundFile.delete();
        
        File backgroundFileFromGallery = new File(context.getFilesDir(), getResources().getString(R.string.pref_val_bg_gallery));
        dismiss();
    }
    
    /**
     * Returns false when the decode yields null. It returns true on success, and also after an
     * exception.
     */
    private boolean showPreview(final int shrinkFactor)
    {
        try
        {
        	
            previewBitmap = loadScaledBitmap(shrinkFactor);
            if (previewBitmap == null)
                return false;
        	
            bitmapView.setImageBitmap(previewBitmap);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return true;
        }
    }
	
   /**
    * Target size is the screen size divided by factor in integer steps. Example: a 1080x1920
    * screen with factor 8 gives 135x240; factor 1 gives the full screen size.
    */
   private Bitmap loadScaledBitmap(int factor)
    {
    	String fileName = "background2";
        File file = new File(context.getFilesDir(), fileName);
    	
        Point point = SystemUtils.getScreenSize(windowManager.getDefaultDisplay());
        point.x /= factor;
        point.y /= factor;
        
        return BitmapUtils.decodeSampledBitmap(file, point);
    }
    
    /**
     * The task is started first, but its onPostExecute cannot run until the main thread is free.
     * The synchronous 1/8 preview therefore always appears before the full-size swap.
     */
    private boolean loadPreview() {
        SystemUtils.executeTask(new BitmapLoadTask(), (Void[]) null);
        return showPreview(8);
    }
    
   public void setOnBackgroundChangedListener(BackgroundOpacityDialog.OnBackgroundChangedListener listener) {
	   this.listener = listener;
   }
   
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // onCreateView returns the bare layout without any wiring when this is still null.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
        	bgType = args.getInt("mBGType");
        	String url = args.getString("imageUrl");
            if (url != null) {
            	imageUri = Uri.parse(url);
            }
        }
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	final View view = inflater.inflate(R.layout.fragment_bg_black_alpha, null);

        if (this.context == null)
            return view;

        // loadScaledBitmap reads windowManager, so it must be set before loadPreview below.
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.appPrefs = new AppPreferences(this.context);
        this.handler = new Handler();
        
        this.opacitySeekBar = (SeekBar) view.findViewById(R.id.seekbar);
        this.opacitySeekBar.setOnSeekBarChangeListener(opacityListener);
        
        this.opacityValue = (TextView) view.findViewById(R.id.opacity_value);
        
        this.cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteBackgroundAndDismiss();
			}
		});
        this.okButton = (Button) view.findViewById(R.id.btn_okay);
        this.okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Image path: copy the URI's content to the private file "background", decode it
				// to a square target, apply the EXIF orientation, and overwrite the same file.
				Toast.makeText(context, R.string.background_changed, Toast.LENGTH_SHORT).show();
				if (imageUri != null) {
					try {
				    	String fileName = "background";
			            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
			            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			            Log.d("Background", "Copying " + inputStream);
			            SystemUtils.copyStream(inputStream, fos);
			            
			            Point size = BitmapUtils.getScreenSize(context);
			            // Example: a 1080x1920 screen gives min(960, 720) = 720, so a 720x720
			            // target; a 480x800 screen gives 400x400.
			            int side = Math.min(Math.max(size.x, size.y) / 2, 720);
			            size.x = side;
			            size.y = side;

			            final File file = new File(context.getFilesDir(), fileName);
			            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(file, size);
			            Log.d("BitmapUtil", "Saving image size: " + bitmap.getWidth() + "x" + bitmap.getHeight());

			            int orientation = BitmapUtils.getExifOrientation(file);
			            bitmap = BitmapUtils.applyOrientation(bitmap, orientation);
			            BitmapUtils.saveBitmap(bitmap, file);
						// The "saved_image" marker is written only once the image is saved.
						appPrefs.putValue(R.string.pref_key_background, "saved_image");
					} catch (Exception e) {
						 // On failure the background key is left unchanged, but the opacity is
						 // still saved and the dialog still dismissed.
						 Log.w("Background", "IOException:", e);
					}
	            
				} else {
					// Any other bgType leaves the background key unchanged and saves only the
					// opacity.
					if (bgType == 1) {
						appPrefs.putValue(R.string.pref_key_background, getResources().getString(R.string.pref_val_bg_system));
					} else if (bgType == 2) {
						appPrefs.putValue(R.string.pref_key_background, getResources().getString(R.string.pref_val_bg_transparent));
					}
				}
				
				// The opacity is stored as a string, and apply() persists it together with the
				// background key.
				appPrefs.putValue(R.string.pref_key_background_black_alpha, String.valueOf(opacity));
				appPrefs.apply();
				
				// The dialog is dismissed before the listener runs.
				deleteBackgroundAndDismiss();
				
				if (listener != null) {
					listener.onBackgroundChanged();
				}
			}
		});

        this.bitmapView = (ImageView) view.findViewById(R.id.bitmapView);
        if (imageUri != null) {
        	this.loadPreview();
        } else {
        	// For bgType 2 nothing is set on bitmapView, so only the overlay is seen.
        	if (bgType == 1) {
                 Drawable current = SystemUtils.getWallpaperDrawable(context);
                 this.bitmapView.setImageDrawable(current);
        	}
        }
        
        this.overlayView = (ImageView) view.findViewById(R.id.overlayView);
        ViewCompat.setAlpha(this.overlayView, 0.5F);
        
        return view;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Recycling loadedBitmap here frees the full-size decode.
    	if (this.appPrefs != null) {
    		this.appPrefs = null;
    	}
    	
    	if (loadedBitmap != null) {
    		loadedBitmap.recycle();
    		loadedBitmap = null;
    	}
    	
    	if (handler != null) {
    		handler = null;
    	}
    	
    	if (opacitySeekBar != null) {
    		opacitySeekBar = null;
    	}
    }
    
    SeekBar.OnSeekBarChangeListener opacityListener = new SeekBar.OnSeekBarChangeListener()
    {

        @Override
        public void onProgressChanged(SeekBar seekBar, int value,
                boolean fromUser)
        {
        	opacity = value;
        	opacityValue.setText(opacity + "");
            // Example: progress 30 shows "30" and sets the overlay alpha to 0.3. fromUser is
            // ignored, so changes made in code apply too.
            ViewCompat.setAlpha(overlayView, ((float) value) / 100);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };
    
    /**
     * Decodes the full-screen-size bitmap off the main thread into loadedBitmap, a field shared
     * with the main thread. onPostExecute then hands over to onPreviewLoaded.
     */
    private class BitmapLoadTask extends AsyncTask<Void, Void, Void> {
        
        @Override
        protected Void doInBackground(Void... params) {
            return decodeInBackground(params);
        }
        
        protected Void decodeInBackground(Void... params) {
        	// A failed decode is only logged and leaves loadedBitmap null, so onPreviewLoaded
        	// posts nothing and the coarse preview stays.
        	try {
        		loadedBitmap = loadScaledBitmap(1);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            onPreviewLoaded(result);
        }
        
        /**
         * Runs on the main thread. It swaps in the full-size bitmap and recycles the coarse
         * preview only after the ImageView no longer shows it. If onDestroy has already cleared
         * handler, nothing is posted.
         */
        protected void onPreviewLoaded(Void result) {
        	super.onPostExecute(result);
            if (loadedBitmap != null && handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                    	bitmapView.setImageBitmap(loadedBitmap);
                    	if (previewBitmap != null) {
                    		previewBitmap.recycle();
                            previewBitmap = null;
                    	}
                    }
                });
            }
        }
        
    }
}
