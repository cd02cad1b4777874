/*
 * Shows alert, confirm and waiting dialogs over the top activity, each built inside a Runnable
 * posted to the main looper so callers may use it from any thread. Button taps are handed back as
 * messages to the caller's Handlers. The single waiting dialog lives in a static field shared by
 * showWaiting and hideWaiting; since both post to one queue, a hide posted after a show closes it.
 * When no activity is on top the dialog is skipped and no handler hears anything.
 */
package com.mivenex.export;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;

/**
 * Dialogs over the top activity, texts by language key. A confirm answers its handlers with
 * arg1 0 (ok) or -1 (cancel).
 */
public class UtilsDialog {
	static ProgressDialog _waiting;
	/**
	 * Bound to the main looper, so every posted builder runs on the UI thread, where dialogs must
	 * be created.
	 */
	static final Handler _ui = new Handler(Looper.getMainLooper());

	public static void showConfirm(final String key, final Handler ok, final Handler cancel) {
		_ui.post(new Runnable() {
			@Override
			public void run() {
				if (ConfigActivity.topActivity() == null) return;
				new AlertDialog.Builder(ConfigActivity.topActivity()).setMessage(Lang.get(key))
						.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int w) {
								// what 0 with arg1 0 marks ok, and the cancel button sends arg1
								// -1, so one Handler can serve both buttons.
								if (ok != null) ok.obtainMessage(0, 0, 0).sendToTarget();
							}
						})
						.setNegativeButton(Lang.get("lang.common.keys.cancel"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int w) {
								if (cancel != null) cancel.obtainMessage(0, -1, 0).sendToTarget();
							}
						})
						.show();
			}
		});
	}

	public static void showAlert(final String key, final Handler ok) {
		_ui.post(new Runnable() {
			@Override
			public void run() {
				if (ConfigActivity.topActivity() == null) return;
				new AlertDialog.Builder(ConfigActivity.topActivity()).setMessage(Lang.get(key))
						.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int w) {
								// There is only an ok button; closing the dialog any other way
								// sends no message.
								if (ok != null) ok.sendEmptyMessage(0);
							}
						})
						.show();
			}
		});
	}

	/** The waiting dialog; text replaces its message when it is already shown. */
	public static void showWaiting(final String text) {
		_ui.post(new Runnable() {
			@Override
			public void run() {
				// Reused when present, so a second call only swaps the text; it cannot be
				// cancelled by the user, which leaves hideWaiting as the way to close it.
				if (_waiting == null) {
					if (ConfigActivity.topActivity() == null) return;
					_waiting = new ProgressDialog(ConfigActivity.topActivity());
					_waiting.setCancelable(false);
				}
				_waiting.setMessage(text);
				_waiting.show();
			}
		});
	}

	public static void hideWaiting() {
		_ui.post(new Runnable() {
			@Override
			public void run() {
				if (_waiting != null) _waiting.dismiss();
				// Nulled so the next showWaiting builds a new dialog on whatever activity is on
				// top then.
				_waiting = null;
			}
		});
	}
}
