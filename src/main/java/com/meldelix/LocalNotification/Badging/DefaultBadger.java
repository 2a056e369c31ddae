package com.meldelix.LocalNotification.Badging;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base badger that keeps the count only in the app's private preferences file, which is named
 * after the package. Subclasses override setBadgeCount/getBadgeCount to also reach a launcher.
 */
public class DefaultBadger {
	/**
	 * Context to access shared preferences and send intents.
	 */
	protected Context _context;
	
	/**
	 * Identifier for logging.
	 */
	protected static final String TAG = "Badging";
	
	/**
	 * The key to find the badge count value in the shared preferences.
	 */
    protected static final String BADGE_COUNT_PREF_KEY = "badgeCount";
	
	/**
	 * Initialize the badger, pass in a context here
	 * to be able to access the shared preferences.
	 */
	public DefaultBadger(Context context) {
		_context = context;
	}
	
	/**
	 * Adds a badge.
	 */
	public void addBadge() {
		// Goes through the overridable getter and setter, so a subclass's device-side count is the
		// one incremented. For example, a stored 3 becomes 4.
		setBadgeCount(getBadgeCount() + 1);
	}

    /**
     * Sets the specified badge count (by storing it in shared preferences).
     *
     * Derived versions will overwrite this so that the badge counter can be set by the device.
     * Call base implementation to always store the value as well.
     *
     * Make sure to call the base implementation to have the value permanently stored in the preferences.
     *
     * @param newBadgeCount The new badge count.
     */
    public void setBadgeCount(int newBadgeCount) {
        storeBadgeCountInSharedPreferences(newBadgeCount);
    }

    /**
     * Gets the current badge count.
     *
     * Override to get it from the device.
     *
     * @return Returns the current badge count.
     */
    public int getBadgeCount() {
        return this.getBadgeCountFromSharedPreferences();
    }

    /**
     * Clears all badges.
     *
     * Typically set the badges to 0 (which is assumed in the default implementation).
     */
    public void clearBadges()
    {
        setBadgeCount(0);
    }

    /**
     * Updates the internally stored badge count.
     *
     * @param badgeCount The count to write to the shared preference
     */
    protected final void storeBadgeCountInSharedPreferences(int badgeCount){
        // This is the same file the reader opens, because both use the package name. commit()
        // writes synchronously before returning.
        SharedPreferences sharedPref = _context.getSharedPreferences(_context.getApplicationContext().getPackageName(),Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(BADGE_COUNT_PREF_KEY, badgeCount);
            editor.commit();
        }
    }

    /**
     * Get the stored badge count in the shared preferences
     *
     * @return stored badge count, 0 if nothing is stored
     */
    protected final int getBadgeCountFromSharedPreferences(){
        String preferencesName = _context.getPackageName();
        SharedPreferences sharedPref = _context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (sharedPref != null){
            // Returns 0 until a count has been written.
            return sharedPref.getInt(BADGE_COUNT_PREF_KEY, 0);
        }
        return 0;
    }
}
