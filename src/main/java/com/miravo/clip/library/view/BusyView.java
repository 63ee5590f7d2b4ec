package com.miravo.clip.library.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import com.miravo.library.utility.General;

/**
 * The busy overlay: a spinner in a dialog over the activity while a clip is opened or a player
 * starts. The caller's listener hears when it goes, by Hide or by the back key.
 */
public class BusyView {

	/**
	 * One overlay for the whole app at a time.
	 */
	private static Dialog sDialog = null;

	public static void Show(Activity activity, DialogInterface.OnDismissListener listener) {
		try{General.Log.v();}catch(Exception e){}
		Show(activity, false, listener);
	}

	/**
	 * blocking keeps the back key from dismissing it: player starts end only in Hide.
	 */
	public static void Show(Activity activity, boolean blocking, final DialogInterface.OnDismissListener listener) {
		try{General.Log.v();}catch(Exception e){}

		// A second Show while one is up is ignored, and the listener passed to it is never called.
		if (isShowing()) {
			return;
		}

		sDialog = new Dialog(activity);
		sDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		sDialog.setContentView(new ProgressBar(activity));
		sDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// A cancelable dialog closes on the back key, which also runs the dismiss listener.
		sDialog.setCancelable(!blocking);
		sDialog.setCanceledOnTouchOutside(false);
		sDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				try{General.Log.v();}catch(Exception e){}

				// Cleared only when this is still the current dialog, so a late dismiss of an
				// older dialog does not drop a newer one.
				if (sDialog == dialog) {
					sDialog = null;
				}
				if (listener != null) {
					listener.onDismiss(dialog);
				}
			}
		});
		sDialog.show();
	}

	public static void Hide() {
		try{General.Log.v();}catch(Exception e){}

		if (sDialog != null) {
			sDialog.dismiss();
			// Cleared at once. The dismiss callback then leaves sDialog alone and only calls the
			// caller's listener.
			sDialog = null;
		}
	}

	public static boolean isShowing() {
		try{General.Log.v();}catch(Exception e){}
		return sDialog != null && sDialog.isShowing();
	}
}
