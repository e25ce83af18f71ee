/*
 * Counts launches and shows a three-button dialog asking the user to rate the app once both a
 * launch threshold and a day threshold since first launch are met. initialize must run first,
 * because it stores the context and resolves the package name and title into static fields that
 * the other methods read. app_launched keeps its counters in the private "apprater" preferences
 * and leaves their editor in a static field, so DontShowAgain can later write the opt-out flag.
 */
package com.allatia;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class AppRater {
	/**
	 * These placeholders stay until initialize replaces them; with the placeholder package name,
	 * app_launched and goToRatePage return at once.
	 */
	private static String APP_PNAME    =	"YOUR-PACKAGE-NAME"   ;// Package Name
	private static String APP_TITLE    =   "YOUR-APP-NAME";// App Name

	static JNexusInterface mContext;
	
	public static void initialize(JNexusInterface context)
	{
		mContext = context;
		APP_PNAME = mContext.getPackageName();
		JNexusInterface.PrintDebug( "app_launched APP_PNAME="+APP_PNAME);
		try
		{
			// Uses the first activity's label as the title, also when it is a string resource.
			APP_TITLE = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities[0].loadLabel(context.getPackageManager()).toString();
		} catch (NameNotFoundException e)
		{
			e.printStackTrace();
			JNexusInterface.PrintDebug( "app_launched error "+e.getMessage());
		}
	}
	
	public static void app_launched(int daysUntilPrompt, int launchesUntilPrompt) 
	{
		// Returns unless the package name contains one of the two names, as in goToRatePage.
		if ((!APP_PNAME.contains("10tons")) && (!APP_PNAME.contains("mythpeople"))) return;
		
		JNexusInterface.PrintDebug( "app_launched APP_TITLE="+APP_TITLE);
		
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);

		// Once the user has rated or declined, nothing is counted and editor is not assigned here.
		if (prefs.getBoolean("dontshowagain", false)) { return ; }
		
		/* Get the editor when you need it. */
		editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch==0)
		{
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= launchesUntilPrompt) 
		{
			// The 24L keeps the product in long arithmetic, because in int 30 days would be
			// 2,592,000,000 ms and overflow. Example: with 3 days and 5 launches, the dialog
			// appears from the fifth launch once 259,200,000 ms have passed since the first.
			if (System.currentTimeMillis() >= date_firstLaunch + 
					(daysUntilPrompt * 24L * 60 * 60 * 1000)) 
			{
				Runnable showTimer = new Runnable() {
					public void run() {
						showRateDialog(mContext);
					}
				};
				// The dialog is built on the UI thread, so it is posted there and shown after this
				// method has already committed the counters.
				mContext.runOnUiThread(showTimer);						
			}
		}
		// Counters are committed even when the dialog is shown, so every later qualifying launch
		// prompts again until the opt-out flag is set; "Remind me later" relies on this.
		editor.commit();

	}

	public static void goToRatePage()
	{
        // Here is the rate code
		if ((!APP_PNAME.contains("10tons")) && (!APP_PNAME.contains("mythpeople"))) return;
		try 
		{
			// Package names containing "amazon" open the Amazon appstore scheme; all others open
			// the Google Play market URI.
			if(APP_PNAME.contains("amazon") == false)
			{
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://details?id=" + APP_PNAME)
						)
				);
			}
			else
			{
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("amzn://apps/android?p=" + APP_PNAME)
						)
				);
				
			}
		} 
		catch (Exception e) 
		{
			JNexusInterface.PrintDebug("Apprater-goToRatePage: "+e.getMessage());
		}
	}

	/**
	 * The parameter shadows the static mContext, so the dialog uses whichever context is passed
	 * in.
	 */
	public static void showRateDialog(Context mContext) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("Rate "+APP_TITLE);

		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		TextView tv = new TextView(mContext);
		tv.setText("If you enjoy playing " + APP_TITLE
				+ ", please take a moment to rate it. Thanks for your support!");
		tv.setPadding(8, 0, 8, 10);
		ll.addView(tv);

		Button b1 = new Button(mContext);
		b1.setText("Rate " + APP_TITLE);
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goToRatePage();
				DontShowAgain();
				dialog.dismiss();
			}
		});
		ll.addView(b1);

		Button b2 = new Button(mContext);
		b2.setText("Remind me later");
		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		Button b3 = new Button(mContext);
		b3.setText("No, thanks");
		b3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DontShowAgain();
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);        
		dialog.show();        
	}
	
	/**
	 * DontShowAgain reuses the editor from the last app_launched call, so the editor is null if no
	 * call has reached the editing step.
	 */
	static  Editor editor;
	
	static void DontShowAgain() 
	{
		// The commit runs on a new thread rather than on the UI thread that handles the button
		// click.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() 
			{
				if(editor != null)
				{
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
			}
		});
		thread.start();		
	}
	
}
