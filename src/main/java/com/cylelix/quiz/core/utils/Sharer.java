/*
 * Builds and launches Android intents for contacting support and for recommending the app through
 * Facebook, Twitter, mail or SMS. A single instance made by initSharer keeps a Context for
 * strings, package lookups and version info. shareApplication reads the sharing flags from
 * ConfigurationManager, shows a dialog listing the enabled channels, and runs the matching private
 * shareUsing method. Message texts come from LocalizationManager templates filled with the app
 * name, the current user's login and the configured sharing URL.
 */
package com.cylelix.quiz.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Training;
import com.cylelix.quiz.core.data.model.User;
import com.cylelix.quiz.core.localization.LocalizationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Sharer {

	private static Sharer sharedInstance = null;
	/**
	 * Used for resources and package queries. The Activity passed to each public method is the one
	 * that starts intents and shows dialogs.
	 */
	private Context context = null;
	
	
	/**
	 * Replaces any earlier instance. sharedInstance() returns null until this runs.
	 */
	public static void initSharer(Context context) {
		sharedInstance = new Sharer(context);
	}
	
	private Sharer(Context context) {
		this.context = context;
	}
	
	
	
	
	public static Sharer sharedInstance() {
		return sharedInstance;
	}
	
	
	
	/*
	 * Email - Contact
	 */
	
	public void sendContactMail(Activity activity) {
		
		// ACTION_SENDTO with a mailto: Uri limits the handlers to mail clients. The recipient
		// address is the configuration value contactMail.
		Intent intentMail = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", (String)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("contactMail"), null));
		intentMail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		// The body is only the diagnostic block. That block opens with a newline, so the user can
		// type a message above it.
		intentMail.putExtra(Intent.EXTRA_TEXT, contactMailContent());
		// The chooser opens only if a mail client resolves. Otherwise an error alert is shown
		// instead of launching.
		if (IntentChecker.isIntentAvailable(activity, intentMail))
			activity.startActivity(Intent.createChooser(intentMail, LocalizationManager.sharedInstance().localizedString("globals.chooseApplication.caption")));
		else
			AlertsUtils.sharedInstance().showAlertError(activity, LocalizationManager.sharedInstance().localizedString("MainActivity.noMailClientFoundError.message"));
		
	}
	
	private String contactMailContent() {
		String appVersion = "UNKNOWN";
		try {
			// versionName and versionCode are joined with a dash, so 2.1 and 15 give "2.1-15". If
			// the package lookup throws, the text stays UNKNOWN and the mail is still built.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "-" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		String res = "";
		res += "\n----------------------------\n";
		res += "Diagnostic information\n";
		res += "Application : " + context.getString(R.string.app_name) + " - " + appVersion + "\n";
		res += "Language : " + Locale.getDefault().toString() + "\n";
		res += "System : Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT + "\n";
		res += "Device : " + Build.MODEL + " " + Build.PRODUCT + "\n";
		res += "\n";
		res += "Platform version : 1\n";
		// Requires a current training, because getVersion is called on the result directly.
		res += "Data version : " + Training.currentTraining().getVersion() + "\n";
		res += "App ID : \ncom.cylelix.quiz.tom.quizflagsduel\n";
		res += "----------------------------\n\n";
		return res;
	}
	
	
	
	/*
	 * Share application
	 */


	public void shareApplication(final Activity activity) {
		// options and workflow grow together, so a label's dialog index is also the index of its
		// Runnable. For example, with only Twitter and mail enabled, index 0 runs Twitter and
		// index 1 runs mail.
		List<CharSequence> options = new ArrayList<CharSequence>();
		final List<Runnable> workflow = new ArrayList<Runnable>();
		// The configuration value is turned into a string and parsed. Only text equal to "true",
		// in any letter case, enables the channel.
		if (Boolean.parseBoolean( ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.enableFacebookSharing").toString() )) {
			options.add( LocalizationManager.sharedInstance().localizedString("globals.sharing.facebook") );
			workflow.add( new Runnable() {
				@Override
				public void run() {
					shareUsingFacebook(activity);
				}
			} );
		}
		if (Boolean.parseBoolean( ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.enableTwitterSharing").toString() )) {
			options.add(LocalizationManager.sharedInstance().localizedString("globals.sharing.twitter"));
			workflow.add( new Runnable() {
				@Override
				public void run() {
					shareUsingTwitter(activity);
				}
			});
		}
		if (Boolean.parseBoolean( ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.enableMailSharing").toString() )) {
			options.add(LocalizationManager.sharedInstance().localizedString("globals.sharing.mail"));
			workflow.add( new Runnable() {
				@Override
				public void run() {
					shareUsingMail(activity);
				}
			});
		}
		if (Boolean.parseBoolean( ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.enableMessageSharing").toString() )) {
			options.add(LocalizationManager.sharedInstance().localizedString("globals.sharing.message"));
			workflow.add( new Runnable() {
				@Override
				public void run() {
					shareUsingMessage(activity);
				}
			});
		}

		// If no channel is enabled, the dialog still opens with its title and no items.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle( LocalizationManager.sharedInstance().localizedString("RankingViewController.chooseSharingMethod.caption") )
				.setSingleChoiceItems(options.toArray(new CharSequence[0]), -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// No item is preselected (-1), so the first tap runs the chosen channel
						// and closes the dialog.
						workflow.get(which).run();
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}
	
	private void shareUsingFacebook(Activity activity) {
		
		boolean facebookAppFound = false;
	    Intent shareIntent ;
			// This plain-text ACTION_SEND carries only the app URL. Its handlers are queried to
			// look for the native Facebook app.
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, (String)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL"));
	
	    // Flags 0 returns every matching activity, not only those in the default category.
	    List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(shareIntent, 0);
	    for (ResolveInfo info : matches) {
	        // The first handler whose package starts with com.facebook.katana is pinned with
	        // setPackage, so the share goes straight to it.
	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
	            shareIntent.setPackage(info.activityInfo.packageName);
	            facebookAppFound = true;
	            break;
	        }
	    }
	
	    // When the Facebook app is not found, the web sharer page is opened with ACTION_VIEW, and
	    // the configured URL is appended as its u parameter.
	    if (!facebookAppFound) {
	        String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + (String)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL");
	        shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
	    }
	    activity.startActivity(shareIntent);
	
	    
	}
	
	private void shareUsingTwitter(Activity activity) {
		
		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		
		Map<String,String> params = new HashMap<String,String>();
		params.put("APP_NAME", context.getString(R.string.app_name));
		// PSEUDO is the current user's login, which the tweet template inserts next to the app
		// name.
		params.put("PSEUDO", User.currentUser().getLogin());
		String tweetText = LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewController.twitterSharing.content", params);
		tweetIntent.putExtra(Intent.EXTRA_TEXT, tweetText );

		// The application/twitter type is the one the package query below matches against.
		tweetIntent.setType("application/twitter");
	
	    PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> matches = pm.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
	    boolean resolved = false;
	    for (ResolveInfo ri : matches) {
	        // This follows the Facebook approach: the first package starting with
	        // com.twitter.android is targeted directly.
	        if (ri.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
	            tweetIntent.setPackage(ri.activityInfo.packageName);
	            resolved = true;
	            break;
	        }
	    }
	    // When no Twitter package matches, the intent is wrapped in a chooser so the user picks a
	    // handler.
	    if (!resolved)
		    tweetIntent = Intent.createChooser(tweetIntent, LocalizationManager.sharedInstance().localizedString("globals.chooseApplication.caption"));
	    activity.startActivity(tweetIntent); 
		
	}
	
	private void shareUsingMail(Activity activity) {
		
		// An empty mailto address opens a compose screen with no recipient.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
		Map<String,String> params = new HashMap<String,String>();
		params.put("APP_NAME", context.getString(R.string.app_name));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewController.mailSharing.subject", params));
		
		// A new map is built because the body template also takes SHARING_URL and PSEUDO, which
		// the subject does not use.
		params = new HashMap<String,String>();
		params.put("APP_NAME", context.getString(R.string.app_name));
		params.put("SHARING_URL", (String)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL"));
		params.put("PSEUDO", User.currentUser().getLogin());
		emailIntent.putExtra(Intent.EXTRA_TEXT, LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewController.mailSharing.content", params));
		// As with the contact mail, the chooser opens only when a mail client resolves. Otherwise
		// the no-mail-client alert is shown.
		if (IntentChecker.isIntentAvailable(activity, emailIntent))
			activity.startActivity(Intent.createChooser(emailIntent, LocalizationManager.sharedInstance().localizedString("globals.chooseApplication.caption")));
		else
			AlertsUtils.sharedInstance().showAlertError(activity, LocalizationManager.sharedInstance().localizedString("MainActivity.noMailClientFoundError.message"));
		
	}
	
	private void shareUsingMessage(Activity activity) {

		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		// ACTION_VIEW on a bare sms: Uri opens a messaging app with no recipient. The text travels
		// in the sms_body extra, not in EXTRA_TEXT.
		sendIntent.setData( Uri.parse("sms:") );
		Map<String,String> params = new HashMap<String,String>();
		params.put("APP_NAME", context.getString(R.string.app_name));
		params.put("SHARING_URL", (String)ConfigurationManager.sharedInstance().valueForQuizConfigurationKey("sharing.sharingApplicationURL"));
		params.put("PSEUDO", User.currentUser().getLogin());
		sendIntent.putExtra("sms_body", LocalizationManager.sharedInstance().localizedStringWithPlaceholders("RankingViewController.messageSharing.content", params));
		// This launches with request code -1, so no result is expected. It returns false when no
		// SMS app resolves, and that shows the alert.
		if (!IntentChecker.startIntentIfAvailable(activity, sendIntent))
			AlertsUtils.sharedInstance().showAlertError(activity, LocalizationManager.sharedInstance().localizedString("MainActivity.cannotSendSMS.message"));

	}
	
}
