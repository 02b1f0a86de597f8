package com.jalreza.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks the activities declared in the manifest of the running app's own package against the
 * names given; an empty list of names gives true.
 */
public class AndroidManifest {
	/**
	 * @return true when the app's manifest declares every one of the activities
	 */
	public static boolean hasActivities(Context context, String... activityNames) {
		try {
			// GET_ACTIVITIES is needed for info.activities to be filled; an app that declares no
			// activity leaves it null, hence the check below.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			Set<String> declared = new HashSet<String>();
			if (info.activities != null) {
				for (ActivityInfo activity : info.activities) {
					declared.add(activity.name);
				}
			}
			// Names are matched exactly against ActivityInfo.name, which is the fully qualified
			// class name. So "com.example.Foo" matches, but ".Foo" never does.
			for (String name : activityNames) {
				if (!declared.contains(name)) {
					return false;
				}
			}
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(e);
			return false;
		}
	}
}
