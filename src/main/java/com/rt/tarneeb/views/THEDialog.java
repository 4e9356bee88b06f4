/*
 * A themed dialog with a title, a description and one OK button, with the text shown in a custom
 * font loaded from assets.
 */
package com.rt.tarneeb.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rt.tarneeb.R;

public class THEDialog extends Dialog {
	Button mBtnOk;
	TextView mTxtTitle, mTxtDesc;
	Runnable runnable;

	public THEDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTxtDesc = (TextView) findViewById(R.id.txt_desc);
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/SecretOrigins Condensed BB.ttf");
		mTxtTitle.setTypeface(face);
		mTxtDesc.setTypeface(face);
		// Runs the optional callback first and then dismisses, so the callback runs while the
		// dialog is still showing.
		mBtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (runnable != null) {
					runnable.run();
				}
				THEDialog.this.dismiss();

			}
		});		
	}

	/**
	 * A String argument picks this overload, which writes into the layout's own title view instead
	 * of the window title.
	 */
	public void setTitle(String title) {
		mTxtTitle.setText(title);
	}

	public void setDesc(String desc) {
		mTxtDesc.setText(desc);
	}

	public void setRunnable(Runnable r) {
		runnable = r;
	}
}
