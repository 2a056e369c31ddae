/*
 * Builds and opens a share chooser for one image and message, with each target given a short
 * tracking link made by Branch for its channel. The base intent sends to SMS/MMS. The method then
 * lists the activities that accept plain-text sends and adds explicit targets only for a few
 * hard-coded packages; it skips all other text handlers. One more image target is added only if
 * its package is installed. Each link comes from Branch's synchronous call, so _Share waits for
 * every link before it shows the chooser.
 */
package com.meldelix.SharePanel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import io.branch.referral.Branch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharePanel {
	protected static final String TAG = "SharePanel";

	/**
	 * Returns the root path of external storage as a plain string.
	 */
	public static String _GetExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().toString();
	}

	public static void _Share(Activity activity, String imagePath,
			String genericText, String twitterText) {
		Context context = activity;
		Uri uri = Uri.parse(imagePath);
		PackageManager pm = context.getPackageManager();
		Intent mIntent = SharePanel.CreateMMSIntent(context, imagePath,
				genericText);
		// The MMS intent is the chooser's main intent, so apps that match it are listed next to
		// the extra initial intents added below.
		Intent chooserIntent = Intent.createChooser(mIntent, "Share via...");
		Intent textIntent = new Intent(Intent.ACTION_SEND);
		textIntent.setType("text/plain");
		// Flag 0 lists every plain-text send activity. The list serves only to find which known
		// packages are installed, with their activity names and labels.
		List<ResolveInfo> textResInfo = pm.queryIntentActivities(textIntent, 0);
		List<ResolveInfo> resInfo = new ArrayList<ResolveInfo>();
		resInfo.addAll(textResInfo);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (int i = 0; i < resInfo.size(); i++) {
			// Extract the label and repackage it in a LabeledIntent
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			// These two packages get text-only intents that hold just the link, with neither
			// genericText nor the image.
			if (packageName.equalsIgnoreCase("com.facebook.katana")
					|| packageName.equalsIgnoreCase("com.facebook.orca")) {
				// Facebook targets get only the link as text
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName,
						ri.activityInfo.name));
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String shortFacebookUrl = SharePanel
						.GenerateLinkForChannel("facebook");

				intent.putExtra(Intent.EXTRA_TEXT, shortFacebookUrl);

				// LabeledIntent carries the app's own label and icon, taken from packageName, so
				// the chooser shows these entries like normal targets.
				intentList.add(new LabeledIntent(intent, packageName, ri
						.loadLabel(pm), ri.icon));
			} else if (packageName.equalsIgnoreCase("com.twitter.android")) {
				// Only the composer activity of this package is kept, so it adds at most one
				// entry; its other send activities are skipped.
				if (TextUtils.equals(ri.activityInfo.name,
						"com.twitter.android.composer.ComposerActivity")) {
					LabeledIntent twitterIntent = CreateIntentWithImageAndTextAndChannel(
							pm, packageName, ri, uri, twitterText, "twitter");
					intentList.add(twitterIntent);
				}
			} else if (packageName.equalsIgnoreCase("com.whatsapp")) {
				// Every matching activity of this package gets an entry with the image,
				// genericText and its link.
				LabeledIntent whatsappIntent = CreateIntentWithImageAndTextAndChannel(
						pm, packageName, ri, uri, genericText, "whatsapp");
				intentList.add(whatsappIntent);
			}
		}

		// This is null when the package is missing or none of its activities take an image send.
		LabeledIntent instagramIntent = TryCreateInstagramIntent(activity,
				imagePath);
		if (instagramIntent != null) {
			Log.d(TAG, "created instagram intent successfully");
			intentList.add(instagramIntent);
		}

		// convert intentList to array
		LabeledIntent[] extraIntents = intentList
				.toArray(new LabeledIntent[intentList.size()]);

		// An empty list still yields an empty array, and then the chooser shows only matches of
		// the MMS intent.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		activity.startActivity(chooserIntent);
	}

	private static Intent CreateMMSIntent(Context context, String imagePath,
			String text) {
		String smsBody = SharePanel.GenerateLinkForChannel("sms");
		smsBody = text + " " + smsBody;
		Intent mmsIntent;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
			mmsIntent = new Intent(Intent.ACTION_SEND);
			mmsIntent.setType("image/*");
			// With no default SMS app the package stays unset, so any image-send handler can
			// match.
			if (defaultSmsPackageName != null)
			{
				mmsIntent.setPackage(defaultSmsPackageName);
			}
			mmsIntent.putExtra(Intent.EXTRA_TEXT, smsBody);
		}
		else
		{
			mmsIntent = new Intent(android.content.Intent.ACTION_VIEW);
			mmsIntent.setType("vnd.android-dir/mms-sms");
			mmsIntent.putExtra("sms_body", smsBody);
		}
		Uri imageUri = Uri.parse("file://" + imagePath);
		mmsIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		return mmsIntent;
	}

	/**
	 * The link is appended after a space. A null text becomes "null " plus the link, since Java
	 * string concatenation writes null that way.
	 */
	private static LabeledIntent CreateIntentWithImageAndTextAndChannel(
			PackageManager pm, String packageName, ResolveInfo ri, Uri imageUri, String text,
			String channel) {
		String shortUrl = SharePanel.GenerateLinkForChannel(channel);
		text = text + " " + shortUrl;
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		intent.setPackage(packageName);
		LabeledIntent labeledIntent = new LabeledIntent(intent, packageName, ri
				.loadLabel(pm), ri.icon);
		return labeledIntent;
	}

	private static LabeledIntent TryCreateInstagramIntent(Activity activity,
			String imagePath) {
		PackageManager pm = activity.getPackageManager();
		String packageName = "com.instagram.android";
		boolean packageExists = false;

		try {
			// The return value is ignored, because the call serves only as an existence check
			// through its exception.
			pm.getApplicationInfo(packageName, 0);
			packageExists = true;
		} catch (PackageManager.NameNotFoundException e) {
			// pm.getApplicationInfo fails for nonexistent packages
			packageExists = false;
		}

		LabeledIntent instaIntent = null;
		if (!packageExists) {
			Log.d(TAG, "Instagram package does not exist");
		} else {
			// This target gets only the image, with no text or link.
			File media = new File(imagePath);
			Uri uri = Uri.fromFile(media);
			Intent share = new Intent();
			share.setType("image/*");
			share.setPackage("com.instagram.android");
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_STREAM, uri);

			// use the first Instagram activity that handles the share
			List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(share,
					0);
			if (resolveInfoList != null && resolveInfoList.size() > 0) {
				// It takes the first activity in the order the PackageManager returns them.
				ResolveInfo ri = resolveInfoList.get(0);
				share.setComponent(new ComponentName(packageName,
						ri.activityInfo.name));
				instaIntent = new LabeledIntent(share, packageName, ri
						.loadLabel(pm), ri.icon);
			}
		}
		return instaIntent;
	}

	/**
	 * This makes a short link with the given channel, feature "share", an empty stage and no
	 * parameters, then logs it and returns it unchanged. One _Share can make several requests: one
	 * for SMS and one per linked target.
	 */
	private static String GenerateLinkForChannel(String channel) {
		Branch branch = Branch.getInstance();
		String shortUrl = branch.getShortUrlSync(channel, "share", "", null);
		Log.d(TAG, "Generated Branch.io link for channel " + channel + ": " + shortUrl);
		return shortUrl;
	}
}
