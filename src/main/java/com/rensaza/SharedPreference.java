package com.rensaza;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SharedPreference {
	public static final String PREFS_NAME = "contacts";
	private static final String NEXT_TIME = "next_time";
	public static final String FAVORITES = "favorites";

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// Before any time is saved this gives the epoch, a time already past.
	public Date getNextRefreshTime(Context context) {
		return new Date(prefs(context).getLong(NEXT_TIME, 0));
	}

	public void saveNextTime(Context context, Date date) {
		prefs(context).edit().putLong(NEXT_TIME, date.getTime()).commit();
	}

	// Positions kept comma separated, in the order saved. A value that is no number throws.
	public List<Integer> getFavorites(Context context) {
		List<Integer> favorites = new ArrayList<Integer>();
		String saved = prefs(context).getString(FAVORITES, "");
		if (saved.length() > 0) {
			for (String position : saved.split(",")) {
				favorites.add(Integer.valueOf(position));
			}
		}
		return favorites;
	}

	public void saveFavorites(Context context, List<Integer> favorites) {
		prefs(context).edit().putString(FAVORITES, TextUtils.join(",", favorites)).commit();
	}
}
