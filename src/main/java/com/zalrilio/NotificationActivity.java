/*
 * The extras are read before showDialog so both onCreateDialog and onPrepareDialog build the
 * dialog from them, and pressing OK finishes the activity.
 */
package com.zalrilio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalrilio.ui.util.BaseActivity;

/**
 * Shows one non-cancelable dialog whose title and message come from the "com.zalrilio.Title" and
 * "com.zalrilio.Message" intent extras.
 */
public class NotificationActivity extends BaseActivity {
	  
	private final static int DIALOG = 1;
	
	private CharSequence mTitle, mMessage;
	
	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			// OK is set as the negative button, which arrives as BUTTON2, so this is the branch
			// that finishes the activity.
			if(which == DialogInterface.BUTTON2){
				runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = getIntent().getCharSequenceExtra("com.zalrilio.Title");
		mMessage = getIntent().getCharSequenceExtra("com.zalrilio.Message");
		showDialog(DIALOG);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG:
			dialog = new AlertDialog.Builder(this)
            .setTitle(mTitle)
            .setMessage(mMessage)
            .setNegativeButton(t("OK"), onClickListener)
            .setCancelable(false)
            .create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DIALOG:
			AlertDialog dlg = ((AlertDialog)dialog);
			dlg.setTitle(mTitle);
			dlg.setMessage(mMessage);
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}
}
