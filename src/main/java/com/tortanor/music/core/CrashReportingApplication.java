package com.tortanor.music.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of the application: on an uncaught exception it offers, in ReportActivity with the texts
 * and icon of getCrashResources, to send the report with the stack trace by e-mail to
 * getReportEmail, or to exit.
 */
public abstract class CrashReportingApplication extends Application implements
		Thread.UncaughtExceptionHandler {
	private static final String EXTRA_TRACE = "trace";

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public abstract Bundle getCrashResources();

	public abstract String getReportEmail();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		ex.printStackTrace();
		// The offer opens in a fresh process once this one is gone.
		startActivity(new Intent(this, ReportActivity.class).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(EXTRA_TRACE, trace.toString()));
		Process.killProcess(Process.myPid());
	}

	/**
	 * The offer: Report hands the e-mail to the mail app, the other button exits.
	 */
	public static class ReportActivity extends Activity implements DialogInterface.OnClickListener {
		private Bundle mRes;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mRes = ((CrashReportingApplication) getApplication()).getCrashResources();
			new AlertDialog.Builder(this).setIcon(mRes.getInt("RES_DIALOG_ICON"))
					.setTitle(mRes.getString("RES_DIALOG_TITLE"))
					.setMessage(mRes.getString("RES_DIALOG_TEXT"))
					.setPositiveButton(mRes.getString("RES_BUTTON_REPORT"), this)
					.setNegativeButton(mRes.getString("RES_BUTTON_CANCEL"), this)
					.setCancelable(false).show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				String email = ((CrashReportingApplication) getApplication()).getReportEmail();
				Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
						.putExtra(Intent.EXTRA_EMAIL, new String[] { email })
						.putExtra(Intent.EXTRA_SUBJECT, mRes.getString("RES_EMAIL_SUBJECT"))
						.putExtra(Intent.EXTRA_TEXT, mRes.getString("RES_EMAIL_TEXT") + "\n\n"
								+ getIntent().getStringExtra(EXTRA_TRACE));
				startActivity(Intent.createChooser(mail, mRes.getString("RES_BUTTON_REPORT")));
			}
			finish();
		}
	}
}
