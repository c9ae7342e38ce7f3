/*
 * Decides whether a numbered tip may appear, combining an in-memory shown flag with values stored
 * in default SharedPreferences. shouldShowTip allows a tip at most once an hour and records each
 * allowed showing. setTipShown turns a tip on or off in memory and in storage, and resetTips
 * re-enables the first seven tips.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.norbetix.idid.iDidApplication;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class TipPreferences {

	private static TipPreferences	instance			= null;

	private Map<Integer, Boolean>	tipShown			= null;
	private Map<Integer, Long>		lastShownTime		= null;

	protected TipPreferences() {
		this.tipShown = new HashMap<Integer, Boolean>();
		this.lastShownTime = new HashMap<Integer, Long>();
	}

	public static TipPreferences getInstance() {
		if (instance == null) {
			instance = new TipPreferences();
		}

		return instance;
	}

	public boolean shouldShowTip(int tip) {
		boolean result = false;

		// An in-memory flag set by setTipShown or resetTips overrides the stored value, which
		// defaults to true.
		if (this.tipShown.get(tip) == null) {
			result = PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).getBoolean(
					"keyShowTip_" + tip, true);
		} else {
			result = this.tipShown.get(tip);
		}

		if (result && this.lastShownTime.get(tip) == null) {
			long lastITimeStamp = PreferenceManager.getDefaultSharedPreferences(
					iDidApplication.getInstance()).getLong("keyLastShownTime_" + tip, 0);

			// A stored zero means no wait. Example: for a tip last shown at time t, a check at t
			// plus 30 minutes gives false and a check at t plus 60 minutes gives true.
			if (lastITimeStamp != 0) {
				long interval = DateUtils.HOUR_IN_MILLIS;
				result = System.currentTimeMillis() - lastITimeStamp >= interval;
			}
		}

		// Every true result saves the current time, so returning true starts the next one-hour
		// wait.
		if (result) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
					iDidApplication.getInstance()).edit();
			editor.putLong("keyLastShownTime_" + tip, System.currentTimeMillis());
			editor.commit();
		}

		return result;
	}

	public void setTipShown(int tip, boolean shown) {
		this.tipShown.put(tip, shown);

		PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit()
				.putBoolean("keyShowTip_" + tip, shown).commit();
	}

	public void resetTips() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				iDidApplication.getInstance()).edit();

		for (int i = 0; i < 7; i++) {
			this.tipShown.put(i, true);
			editor.putBoolean("keyShowTip_".concat(Integer.toString(i)), true);
			editor.putLong("keyLastShownTime_".concat(Integer.toString(i)), 0);
		}

		editor.commit();
	}
}
