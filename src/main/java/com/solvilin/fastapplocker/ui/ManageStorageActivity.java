/*
 * Posts a dialog 200 ms after creation. Confirming it deletes every file and folder under the
 * app's data directory and then ends the app's own process, while cancelling just closes the
 * activity. On every resume this package is handed to LockService.startLockService while a
 * password is stored.
 */
package com.solvilin.fastapplocker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.lock.LockService;
import com.solvilin.fastapplocker.prefs.AppPreferences;

import java.io.File;

public class ManageStorageActivity extends AppCompatActivity {
	private Context hostContext;
	
	/**
	 * Locks this app's own package whenever isPasswordEmpty() is false. It is called on each resume.
	 */
	private void enforceLock(boolean delay){
		AppPreferences prefs = new AppPreferences(this);
		if(!prefs.isPasswordEmpty()){
			LockService.startLockService(this,getPackageName());
		}
	}

	/**
	 * Depth-first: children go first, and the first child that fails stops the walk with false,
	 * leaving later siblings in place; plain files skip the loop and go straight to delete.
	 */
	private static boolean deleteRecursively(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Deletes everything under the app's data directory (the parent of the cache directory).
	 */

	public static void clearAppData(Context context) {
		File cacheDir = context.getCacheDir();
		// The parent of the cache directory is the app's data root, so the cache and everything
		// beside it is deleted.
		File dataRootDir = new File(cacheDir.getParent());
		if (dataRootDir.exists()) {
			String[] fileNameList = dataRootDir.list();
			for (String fileName : fileNameList) {
				File file = new File(dataRootDir, fileName);
				boolean success = deleteRecursively(file);
				// Failed deletions are passed over silently; only successes are logged.
				if (success) {
					Log.i("Robin", String.format("**************** DELETED -> (%s) *******************",file.getAbsolutePath()));
				}
			}

		}
	}

	public Dialog createClearDataDialog(final Context context) {
		AlertDialog.Builder clearDataDialogBuilder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View clearDataDialogView = inflater.inflate(R.layout.dialog_simple_text_view_uninstalled, null);
		clearDataDialogBuilder.setView(clearDataDialogView);
		TextView txtTitle = (TextView) clearDataDialogView.findViewById(R.id.tv_title);
		txtTitle.setText(R.string.dialog_title_clear_data);

		TextView txtMessage = (TextView) clearDataDialogView.findViewById(R.id.tv_android_id);
		txtMessage.setText(R.string.dialog_message_clear_data);

		final AlertDialog clearDataDialog = clearDataDialogBuilder.create();
		clearDataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touches outside the dialog do not dismiss it.
		clearDataDialog.setCanceledOnTouchOutside(false);

		Button okayButton = (Button) clearDataDialogView.findViewById(R.id.btn_okay);
		okayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearAppData(getApplicationContext());
				// The process ends right after the wipe, so nothing held in memory outlives the
				// deleted files.
				android.os.Process.killProcess(android.os.Process.myPid());
				clearDataDialog.dismiss();
				finish();
			}
		});

		Button cancelButton = (Button) clearDataDialogView.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearDataDialog.dismiss();
				finish();
			}
		});
		return clearDataDialog;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostContext = this;
		// The dialog is shown 200 ms after onCreate through a posted Runnable, using hostContext,
		// which holds this activity.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = createClearDataDialog(hostContext);
				dialog.show();
			}
		}, 200);

	}
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving this screen has no exit animation.
		overridePendingTransition(0, 0);

	}


	@Override
	protected void onResume() {
		super.onResume();
		enforceLock(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LockService.startForceHide(hostContext, true);
	}

}
