/*
 * Keeps the app's launcher badge count in a content provider at a fixed URI, in a row keyed by the
 * package name and a fixed activity class name. Whenever provider access throws, each method hands
 * the same request to the parent badger. setBadgeCount updates the matching row and inserts one
 * only if nothing matched. getBadgeCount scans every row for the matching pair, and clearBadges
 * zeroes every row of the package.
 */
package com.meldelix.LocalNotification.Badging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SamsungBadger extends DefaultBadger
{
    /**
     * Parsed again on each call, so all three methods address the same provider.
     */
    private final static String BADGE_URI = "content://com.sec.badge/apps";
    public SamsungBadger(Context context)
    {
        super(context);
    }

    @Override
    public void setBadgeCount(int count)
    {
        try
        {
            ContentResolver res = _context.getContentResolver();
            Uri localUri = Uri.parse(BADGE_URI);
            String pkgName = _context.getPackageName();

            ContentValues values = new ContentValues();
            values.put("package", pkgName);
            values.put("class", "com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity");
            values.put("badgecount", count);

            // The update runs first so that repeat calls rewrite the row already present for this
            // package and class instead of adding another one.
            int updated = res.update(localUri, values, "package=? AND class=?", new String[]{pkgName, "com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity"});

            // Zero means no row matched, for example on the first call, so the same values are
            // inserted as a new row.
            if (updated == 0)
            {
                res.insert(localUri, values);
            }
        }
        catch(Throwable t)
        {
            Log.e("Badging", "Samsung : setBadgeCount: " + t.getLocalizedMessage());
            // Any failure, including a provider that does not exist on this device, falls back to
            // the parent with the same count.
            super.setBadgeCount(count);
        }
    }

    @Override
    public int getBadgeCount()
    {
        ContentResolver res = _context.getContentResolver();
        Uri localUri = Uri.parse(BADGE_URI);

        // The query returns all rows; the loop filters them by comparing column 1 to the package
        // name and column 2 to the class name, then reads the count from column 3. The cursor is
        // closed on every way out of the try.
        try (Cursor cursor = res.query(localUri, null, null, null, null))
        {
            if (cursor != null)
            {
                cursor.moveToPosition(-1);
                String pkgName = _context.getPackageName();
                while (cursor.moveToNext())
                {
                    if (pkgName.equals(cursor.getString(1)) && "com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity".equals(cursor.getString(2)))
                    {
                        return cursor.getInt(3);
                    }
                }
            }
            else
            {
                // A null cursor means the provider gave no result, so the parent badger answers
                // instead.
                return super.getBadgeCount();
            }
        }
        catch(Throwable t)
        {
            Log.e("Badging", "Samsung : getBadgeCount: " + t.getLocalizedMessage());
            return super.getBadgeCount();
        }
        // Reached when rows exist but none matches this package and class, so the count reads as
        // 0.
        return 0;
    }

    @Override
    public void clearBadges()
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put("badgecount", 0);
            // The selection matches only on package, so every row of this package is zeroed
            // whatever its class; if no row exists, nothing is inserted.
            _context.getContentResolver().update(Uri.parse(BADGE_URI), values, "package=?",
                    new String[]{_context.getPackageName()});
        }
        catch(Throwable t)
        {
            Log.e("Badging", "Samsung : clearBadges: " + t.getLocalizedMessage());
            super.clearBadges();
        }
    }
}
