package com.meldelix.SharePanel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharePanelTest {
    private static ResolveInfo app(String packageName, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = packageName;
        return info;
    }

    @Test
    public void chooserHoldsEachTargetWithItsBranchLink() {
        Activity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain");
        packages.addResolveInfoForIntent(text, app("com.facebook.katana", "com.facebook.Share"));
        packages.addResolveInfoForIntent(text, app("com.twitter.android", "com.twitter.android.DMActivity"));
        packages.addResolveInfoForIntent(text, app("com.twitter.android", "com.twitter.android.composer.ComposerActivity"));
        packages.addResolveInfoForIntent(text, app("com.whatsapp", "com.whatsapp.Share"));
        packages.addResolveInfoForIntent(text, app("org.other", "org.other.Share"));
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        instagram.applicationInfo = new ApplicationInfo();
        instagram.applicationInfo.packageName = "com.instagram.android";
        packages.installPackage(instagram);
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.instagram.android"),
                app("com.instagram.android", "com.instagram.Share"));

        SharePanel._Share(activity, "/sdcard/shot.png", "Join me", "Tweet me");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join me https://link.invalid/share?channel=sms", sms.getStringExtra(Intent.EXTRA_TEXT));
        List<String> targets = new ArrayList<>();
        for (Parcelable target : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            Intent intent = (Intent) target;
            targets.add(intent.getComponent().getClassName() + " " + intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        assertEquals(List.of(
                "com.facebook.Share https://link.invalid/share?channel=facebook",
                "com.twitter.android.composer.ComposerActivity Tweet me https://link.invalid/share?channel=twitter",
                "com.whatsapp.Share Join me https://link.invalid/share?channel=whatsapp",
                "com.instagram.Share null"), targets);
    }
}
