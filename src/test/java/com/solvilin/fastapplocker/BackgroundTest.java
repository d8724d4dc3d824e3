/*
 * Checks the lock-screen background picker, ChangeBackgroundActivity, and how LockServiceActivity
 * shows what was chosen. pick opens the picker and taps a cell in one of its two grids. opacity
 * sets and confirms the dialog that some choices open. lock opens the lock screen for this app and
 * returns its background view. overlay reads the darkening overlay's alpha. Each choice is checked
 * twice: in the stored preferences and on the lock screen as it opens afterwards.
 */
package com.solvilin.fastapplocker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.*;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.*;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.ui.ChangeBackgroundActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private final AppPreferences prefs = new AppPreferences(app);

    // Opens the background screen and taps a cell of one of its grids.
    private static ChangeBackgroundActivity pick(int grid, int position) {
        // The cell is clicked by position with no view, then the looper is idled so any dialog or
        // started activity is in place.
        ChangeBackgroundActivity a = Robolectric.buildActivity(ChangeBackgroundActivity.class).setup().get();
        ((GridView) a.findViewById(grid)).performItemClick(null, position, 0);
        shadowOf(getMainLooper()).idle();
        return a;
    }

    // Sets the opacity on the dialog the screen shows and taps OK.
    private static void opacity(ChangeBackgroundActivity a, int value) {
        // The opacity dialog is the first fragment of the support fragment manager. The value set
        // on its seek bar is stored when OK is tapped.
        View d = a.getSupportFragmentManager().getFragments().get(0).getView();
        ((SeekBar) d.findViewById(R.id.seekbar)).setProgress(value);
        d.findViewById(R.id.btn_okay).performClick();
        shadowOf(getMainLooper()).idle();
    }

    // The background view of this app's lock screen as it opens now.
    private ImageView lock() {
        // A password is stored before each opening of the lock screen.
        prefs.putValue(R.string.pref_key_password, "1234").apply();
        Intent i = new Intent(app, LockServiceActivity.class).putExtra(LockService.EXTRA_TARGET_PACKAGE, app.getPackageName());
        ImageView v = Robolectric.buildActivity(LockServiceActivity.class, i).setup().get().findViewById(R.id.lock_iv_background);
        shadowOf(getMainLooper()).idle();
        return v;
    }

    private static float overlay(ImageView bg) {
        View o = bg.getRootView().findViewById(R.id.lock_iv_background_overlay);
        // Returns -1 for a hidden overlay, a value no alpha in 0 to 1 can take.
        return o.getVisibility() == View.VISIBLE ? o.getAlpha() : -1;
    }

    // Picks a rotated 800x400 photo through a gallery app; the screen then shows the opacity dialog for it.
    private ChangeBackgroundActivity pickPicture() throws Exception {
        File jpeg = new File(app.getCacheDir(), "photo.jpg");
        // An 800x400 JPEG, tagged as rotated 90 degrees, so scaling and turning can both be seen
        // in the saved file.
        ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);

        ChangeBackgroundActivity a = pick(R.id.grdTop, 0);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The gallery's answer is a file URI to the test photo.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        shadowOf(getMainLooper()).idle();
        return a;
    }

    @Test
    public void pickedPictureIsScaledRotatedSavedAndShownBehindTheLock() throws Exception {
        opacity(pickPicture(), 70);

        assertEquals("saved_image", prefs.getString(R.string.pref_key_background));
        assertEquals("70", prefs.getString(R.string.pref_key_background_black_alpha));
        BufferedImage saved = ImageIO.read(new File(app.getFilesDir(), "background"));
        // Worked example: if the display's long side is 800, the bound is 400. The photo is scaled
        // to 400x200 and turned upright, giving 200 wide and 400 tall. A long side of 1920 would
        // give 960, capped at 720.
        int bound = Math.min(Math.max(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels) / 2, 720);
        assertEquals("scaled to the bound, then turned upright", bound, saved.getHeight());
        assertEquals(bound / 2f, saved.getWidth(), 1);
        // Saving the picture leaves no background2 file behind.
        assertFalse(new File(app.getFilesDir(), "background2").exists());
        ImageView bg = lock();
        Bitmap b = ((BitmapDrawable) bg.getDrawable()).getBitmap();
        assertEquals("the saved picture, upright", 2.0, (double) b.getHeight() / b.getWidth(), 0.1);
        // The stored opacity of 70 shows as an overlay alpha of 0.7.
        assertEquals(0.7f, overlay(bg), 0.001f);
    }

    @Test // the dialog closed before its full-size decode ends: the decode's end is dropped, no crash
    public void closingThePictureDialogBeforeItsFullDecodeEndsIsSafe() throws Exception {
        List<Runnable> decodes = new ArrayList<>();
        // Queues the AsyncTask work instead of running it, so the dialog can be dismissed before
        // the decode runs. The queued decodes are run only afterwards.
        ShadowPausedAsyncTask.overrideExecutor(decodes::add);
        ((DialogFragment) pickPicture().getSupportFragmentManager().getFragments().get(0)).dismiss();
        shadowOf(getMainLooper()).idle();
        for (Runnable decode : decodes) decode.run();
        shadowOf(getMainLooper()).idle();
    }

    @Test // each grid fills a recycled cell with the name and picture of its new position
    public void recycledCellsShowTheirOwnPosition() {
        ChangeBackgroundActivity a = Robolectric.buildActivity(ChangeBackgroundActivity.class).setup().get();
        for (int id : new int[] {R.id.grdTop, R.id.grdMain}) {
            GridView grid = a.findViewById(id);
            View fresh = grid.getAdapter().getView(1, null, grid);
            // Position 1 is requested twice: once fresh and once reusing the view made for
            // position 0. Both must show the same name and picture.
            View recycled = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
            assertEquals(((TextView) fresh.findViewById(R.id.txtNameBG)).getText(), ((TextView) recycled.findViewById(R.id.txtNameBG)).getText());
            ImageView before = fresh.findViewById(R.id.imgBG), after = recycled.findViewById(R.id.imgBG);
            // Top-grid cells show a drawable from a resource, while main-grid cells show a colour
            // background.
            if (id == R.id.grdTop) assertEquals(shadowOf(before.getDrawable()).getCreatedFromResId(), shadowOf(after.getDrawable()).getCreatedFromResId());
            else assertEquals(((ColorDrawable) before.getBackground()).getColor(), ((ColorDrawable) after.getBackground()).getColor());
        }
    }

    @Test
    public void withoutAGalleryAppPickingOnlySaysSo() {
        ChangeBackgroundActivity a = pick(R.id.grdTop, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Error - No gallery app(?)", ShadowToast.getTextOfLatestToast());
        // Cell 5 starts nothing either, and neither pick stores a background.
        assertNull("no wallpaper app and no store", shadowOf(pick(R.id.grdTop, 5)).getNextStartedActivity());
        assertNull(prefs.getString(R.string.pref_key_background));
    }

    @Test
    public void presetsAreStoredAndTheLockScreenShowsThem() {
        // The default preset finishes the picker at once. Cells 2 and 4 open the opacity dialog
        // first, and the blur cell is stored without one.
        assertTrue(pick(R.id.grdTop, 1).isFinishing());
        assertEquals("default", prefs.getString(R.string.pref_key_background));
        assertEquals(R.drawable.bg_locker_default, shadowOf(lock().getDrawable()).getCreatedFromResId());
        opacity(pick(R.id.grdTop, 2), 30);
        assertEquals("system", prefs.getString(R.string.pref_key_background));
        assertEquals(0.3f, overlay(lock()), 0.001f);
        opacity(pick(R.id.grdTop, 4), 80);
        assertEquals("transparent", prefs.getString(R.string.pref_key_background));
        ImageView bg = lock();
        // The transparent preset shows a drawable with no bitmap, covered by the 0.8 overlay.
        assertNull(((BitmapDrawable) bg.getDrawable()).getBitmap());
        assertEquals(0.8f, overlay(bg), 0.001f);
        pick(R.id.grdTop, 3);
        assertEquals("blur", prefs.getString(R.string.pref_key_background));
        assertNotNull(((BitmapDrawable) lock().getDrawable()).getBitmap());

        String[] values = app.getResources().getStringArray(R.array.pref_values_background_color);
        int[] colors = {R.color.flat_blue, R.color.flat_dark_blue, R.color.flat_green, R.color.flat_purple,
                R.color.flat_red, R.color.flat_turquoise, R.color.flat_orange};
        // Main-grid cell i stores values[i], and the lock screen paints colors[i] as its
        // background, for all seven cells.
        for (int i = 0; i < 7; i++) {
            pick(R.id.grdMain, i);
            assertEquals(values[i], prefs.getString(R.string.pref_key_background));
            assertEquals(app.getResources().getColor(colors[i]), ((ColorDrawable) lock().getBackground()).getColor());
        }
    }
}
