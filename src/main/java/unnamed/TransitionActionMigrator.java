/*
 * Returns a shared instance and, on the first call for the stored preferences, copies each rule's
 * legacy actions into its empty actions field and saves the rule. A preference flag is written
 * even when there are no rules, and it keeps the copy from running again.
 */
package unnamed;

import android.preference.PreferenceManager;

import com.norbetix.idid.iDidApplication;

import java.util.Collection;

public class TransitionActionMigrator {

	private static TransitionActionMigrator	instance	= null;

	public static TransitionActionMigrator getInstance() {
		if (instance == null) {
			instance = new TransitionActionMigrator();
		}

		boolean alreadyAdded = PreferenceManager.getDefaultSharedPreferences(
				iDidApplication.getInstance()).getBoolean("keyTransitionActionSettingsAdded", false);

		if (!alreadyAdded) {
			Collection<TransitionRule> rules = TransitionRuleStore.getInstance().getAll();

			if (rules != null && !rules.isEmpty()) {
				for (TransitionRule rule : rules) {
					// Rules that already have actions are left unchanged.
					if (rule.action.actions == null && rule.action.legacyActions != null) {
						rule.action.actions = rule.action.legacyActions;
						TransitionRuleStore.getInstance().saveAsync(rule);
					}
				}
			}

			PreferenceManager.getDefaultSharedPreferences(iDidApplication.getInstance()).edit()
					.putBoolean("keyTransitionActionSettingsAdded", true).commit();
		}

		return instance;
	}

}
