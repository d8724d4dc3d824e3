/*
 * Lets the user pick the lock screen background from two grids: a top grid of special sources and
 * a main grid of flat colors. Fixed choices in either grid write the string at the same index of
 * the adapter's values array under the background preference key, then close the activity. The
 * remaining top entries either open a BackgroundOpacityDialog or start another activity for a
 * result. A picked image comes back through onActivityResult, is copied into the private file
 * background2, downscaled, rotated by its EXIF orientation and saved again before the opacity
 * dialog opens. The banner ad helper is loaded in onCreate, shown after most top-grid taps and
 * destroyed in onDestroy.
 */
package com.solvilin.fastapplocker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import com.solvilin.ads.AdHelper;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.prefs.BitmapUtils;
import com.solvilin.fastapplocker.prefs.SystemUtils;
import com.applock.applockmaster.appsecurity.R;

public class ChangeBackgroundActivity extends AppCompatActivity {
    private Context context;
    private GridView gridTop, gridMain;
    private ColorListAdapter mainAdapter;
    private BackgroundListAdapter topAdapter;

    /**
     * Holds the most recently created opacity dialog; each tap or activity result that opens one
     * replaces it.
     */
    BackgroundOpacityDialog dialog;
    private AppPreferences prefs;
    private Toolbar toolbar;

    private AdHelper adBanner; // The helper object for loading the banner ad.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_background);
        // Kept as a field so the anonymous click listeners and the inner adapters can reach the
        // activity for toasts, system services and activity starts.
        context = this;

        // One preferences object is shared by both click handlers; each handler writes a value and
        // then calls apply.
        prefs = new AppPreferences(context);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.locker_head_text_color));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // Any throwable from installing the toolbar as the action bar is swallowed, and the screen
        // carries on without it.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable t) {
        }
        // Setup top background gridview
        topAdapter = new BackgroundListAdapter(context);
        gridTop = (GridView) findViewById(R.id.grdTop);
        gridTop.setAdapter(topAdapter);
        gridTop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Branches depend only on the index, which follows the order of the
                // pref_names_background_custom array, so reordering that array means changing
                // these branches and applyStyle as well.
                if (position == 0) {
                    pickImage();
                } else if (position == 1) {
                    // Positions 1 and 3 save the string at the same index of the values array,
                    // show a confirmation toast and close the screen.
                    prefs.putValue(R.string.pref_key_background, topAdapter.getValues()[position]);
                    prefs.apply();
                    Toast.makeText(context, R.string.background_changed, Toast.LENGTH_SHORT).show();
                    finish();
                } else if (position == 2) {
                    // Passes no image URI and the index position - 1, which here is 1; the empty
                    // listener means nothing else happens once the dialog applies a change.
                    dialog = BackgroundOpacityDialog.newInstance(null, position - 1);
                    dialog.show(getSupportFragmentManager(), "SystemWallpaper");
                    dialog.setOnBackgroundChangedListener(new BackgroundOpacityDialog.OnBackgroundChangedListener() {
                        @Override
                        public void onBackgroundChanged() {
                            // Nothing to do here
                        }
                    });
                    if (adBanner != null) adBanner.show();
                } else if (position == 3) {
                    prefs.putValue(R.string.pref_key_background, topAdapter.getValues()[position]);
                    prefs.apply();
                    Toast.makeText(context, R.string.background_changed, Toast.LENGTH_SHORT).show();
                    finish();
                } else if (position == 4) {
                    // Opens the same dialog with no URI and the fixed index 2, under a different
                    // fragment tag.
                    dialog = BackgroundOpacityDialog.newInstance(null, 2);
                    dialog.show(getSupportFragmentManager(), "Transparent");
                    dialog.setOnBackgroundChangedListener(new BackgroundOpacityDialog.OnBackgroundChangedListener() {
                        @Override
                        public void onBackgroundChanged() {
                            // Nothing to do here
                        }
                    });
                } else if (position == 5) {
                    // If the wallpaper app has a launchable activity, an intent with its custom
                    // action is started for a result under code 99. That is the same code the
                    // image picker uses, so its result takes the same path through
                    // onActivityResult. A failure to start is only logged.
                    if (SystemUtils.hasLaunchActivity(context, "com.vnnewsolutions.wallpaperbackground")) {
                        try {
                            Intent i = new Intent();
                            i.setAction("com.vnnewsolutions.intent.action.SET_WALLPAPER_LOCKER");
                            startActivityForResult(i, 99);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without the app, its store page opens only when some activity resolves
                        // the market URI, so a device with no store app does nothing here.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.vnnewsolutions.wallpaperbackground"));
                        PackageManager manager = context.getPackageManager();
                        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (infos.size() >= 1) {
                            context.startActivity(intent);
                        }
                    }
                }

                // Every tap except the image picker shows the banner ad.
                if (adBanner != null && position != 0) adBanner.show();
            }
        });
        // Setup main background gridview
        mainAdapter = new ColorListAdapter(context);
        gridMain = (GridView) findViewById(R.id.grdMain);
        gridMain.setAdapter(mainAdapter);
        // Any color cell saves the string at the same index of mainAdapter's values array and
        // closes at once; unlike some top-grid entries, no opacity dialog is shown.
        gridMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Save the selected string to preferences, and finish
                prefs.putValue(R.string.pref_key_background, mainAdapter.getValues()[position]);
                prefs.apply();
                Toast.makeText(context, R.string.background_changed, Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // Setup banner ad
        adBanner = new AdHelper(this);
        adBanner.load();
    }

    @Override
    protected void onDestroy() {
        // Destroys the ad helper first, then drops the activity's references to the grids,
        // preferences and adapters.
        super.onDestroy();
        if (adBanner != null) {
            adBanner.destroy();
            adBanner = null;
        }
        if(gridMain != null){
            gridMain = null;
        }
        if(gridTop != null){
            gridTop = null;
        }
        if(prefs != null){
            prefs = null;
        }
        if(topAdapter != null){
            topAdapter = null;
        }
        if(mainAdapter != null){
            mainAdapter = null;
        }
    }

    // Custom list adapter class
    public class BackgroundListAdapter extends BaseAdapter {
        private final String[] names;
        private final String[] values;
        private Context context;

        public BackgroundListAdapter(Context context) {
            this.context = context;
            names = getResources().getStringArray(R.array.pref_names_background_custom);
            values = getResources().getStringArray(R.array.pref_values_background_custom);
        }

        /**
         * Returns the array itself; the top-grid handler indexes it with the clicked position.
         */
        public String[] getValues() {
            return values;
        }

        public int getCount() {
            return names.length;
        }

        /**
         * The click handlers work only from the position, so the adapter supplies no item object
         * and no stable id.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Picks a thumbnail by position: 0 is the pick-image icon, scaled down only if needed; 1
         * and 3 are drawables stretched to the cell; 2 is the current system wallpaper cropped to
         * fill; 5 is the wallpaper-app thumbnail. Position 4 has no case, so it stays blank
         * because getView clears the image first.
         */
        private void applyStyle(ImageView imgBackground, int position) {
            if (position == 0) {
                imgBackground.setImageResource(R.drawable.ic_bg_pick_image);
                imgBackground.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else if (position == 1) {
                imgBackground.setImageResource(R.drawable.bg_locker_default);
                imgBackground.setScaleType(ImageView.ScaleType.FIT_XY);
            } else if (position == 2) {
                imgBackground.setImageDrawable(SystemUtils.getWallpaperDrawable(context));
                imgBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (position == 3) {
                imgBackground.setImageResource(R.drawable.bg_thumb_blur);
                imgBackground.setScaleType(ImageView.ScaleType.FIT_XY);
            }  else if (position == 5) {
                imgBackground.setImageResource(R.drawable.bg_thumb_wallpaper_app);
                imgBackground.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView txtBGName;
            ImageView imgBackground;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                // A new cell is inflated only when the grid has no recycled view to pass in.
                convertView = inflater.inflate(R.layout.background_item, null);
            }

            // A recycled cell is filled again for its new position, and loses the old picture.
            txtBGName = (TextView) convertView.findViewById(R.id.txtNameBG);
            imgBackground = (ImageView) convertView.findViewById(R.id.imgBG);

            txtBGName.setText(names[position]);
            imgBackground.setImageDrawable(null);
            applyStyle(imgBackground, position);

            return convertView;
        }
    }

    // Custom list adapter class
    public class ColorListAdapter extends BaseAdapter {
        private final String[] names;
        private final String[] values;
        private Context context;

        public ColorListAdapter(Context context) {
            this.context = context;
            names = getResources().getStringArray(R.array.pref_names_background_color);
            values = getResources().getStringArray(R.array.pref_values_background_color);
        }

        /**
         * Returns the array itself; the main-grid click handler indexes it by position.
         */
        public String[] getValues() {
            return values;
        }

        public int getCount() {
            return names.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Sets the ImageView's background color, not its image, from one color resource for each
         * position from 0 to 6. This order has to match the names and values arrays.
         */
        private void applyColor(ImageView imgBackground, int position) {
            if (position == 0) {
                imgBackground.setBackgroundColor(getResources().getColor(R.color.flat_blue));
            } else if (position == 1) {
                imgBackground.setBackgroundColor(getResources().getColor(R.color.flat_dark_blue));
            } else if (position == 2) {
                imgBackground.setBackgroundColor(getResources().getColor(R.color.flat_green));
            } else if (position == 3) {
                imgBackground.setBackgroundColor(getResources().getColor(R.color.flat_purple));
            } else if (position == 4) {
                imgBackground.setBackgroundColor(getResources().getColor(R.color.flat_red));
            } else if (position == 5) {
                imgBackground.setBackgroundColor(getResources().getColor(R.color.flat_turquoise));
            } else if (position == 6) {
                imgBackground.setBackgroundColor(getResources().getColor(R.color.flat_orange));
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when there is one; otherwise a new one is inflated below.
            View view = convertView;
            TextView txtBGName;
            ImageView imgBackground;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (view == null) {
                view = inflater.inflate(R.layout.background_item, null);
            }
            // A recycled cell is filled again for its new position.
            txtBGName = (TextView) view.findViewById(R.id.txtNameBG);
            imgBackground = (ImageView) view.findViewById(R.id.imgBG);

            txtBGName.setText(names[position]);
            applyColor(imgBackground, position);

            return view;
        }
    }

    // Open image picker dialog
    private void pickImage() {
        Log.d("","background");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);

        // Check if a gallery app exists, to prevent crashing & give proper feedback
        PackageManager pm = context.getPackageManager();
        // Starting an intent that no activity resolves would throw, so the activity list is
        // checked first; an empty list only shows a toast.
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (infos.size() > 0) {
            // Gallery app found, execute intent
            startActivityForResult(Intent.createChooser(intent, null), 99);
        } else {
            // No gallery app found, show a toast
            Toast.makeText(context, "Error - No gallery app(?)", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 99) {
            if (resultCode == RESULT_OK) {
                // Get URI of selected image
                Uri uri = data.getData();

                try {
                    // The picked content is first copied byte for byte into the private file
                    // background2, and every later step reads it back from that file.
                    InputStream is = getContentResolver().openInputStream(uri);

                    // Save background2 image to internal storage
                    FileOutputStream fos = openFileOutput("background2", Context.MODE_PRIVATE);
                    Log.d("Background2", "Copying " + is);
                    SystemUtils.copyStream(is, fos);

                    // Resize selected image
                    Point screenSize = BitmapUtils.getScreenSize(context);
                    int size = Math.max(screenSize.x, screenSize.y) / 2;
                    size = Math.min(size, 720);
                    screenSize.x = size;
                    screenSize.y = size;

                    // Get image
                    File file = new File(getFilesDir(), "background2");
                    // Decodes the copy rather than the URI, turns it upright using the EXIF
                    // orientation, and overwrites the same file, so background2 ends up holding
                    // the resized, upright image.
                    Bitmap original = BitmapUtils.decodeSampledBitmap(file, screenSize);
                    Log.d("BitmapUtil", "Saving bg2 image size: " + original.getWidth() + "x" + original.getHeight());
                    int exifOrientation = BitmapUtils.getExifOrientation(file);
                    original = BitmapUtils.applyOrientation(original, exifOrientation);
                    BitmapUtils.saveBitmap(original, file);
                } catch (Exception e) {
                    Log.w("Background2", "IOException:", e);
                }

                // Show dialog to set opacity of new background
                dialog = BackgroundOpacityDialog.newInstance(uri, 0);
                dialog.show(getSupportFragmentManager(), "Alpha");
                dialog.setOnBackgroundChangedListener(new BackgroundOpacityDialog.OnBackgroundChangedListener() {
                    @Override
                    public void onBackgroundChanged() {
                        // Nothing to do here
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
