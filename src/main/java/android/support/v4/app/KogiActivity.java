/*
 * Base activity that runs four init hooks in a fixed order once the subclass's onCreate is done,
 * swaps fragments in a container while keeping a back stack, and reads and writes key/value
 * parameters in one private SharedPreferences file. Subclasses supply the hooks.
 * navigateClearingStackTo empties the stack and then calls navigateTo, and onBackPressed depends
 * on the entry count those two methods build up.
 */
package android.support.v4.app;

import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Base activity: runs the init steps once per creation, navigates between fragments and keeps
 * the parameters that last across activities and restarts.
 */
public abstract class KogiActivity extends FragmentActivity {

	/**
	 * Name of the preferences file that every activity of the app opens, so a value set in one
	 * activity can be read in another and after a restart.
	 */
	private static final String PARAMETERS = "kogi_parameters";

	protected abstract void initVars();

	protected abstract void initViews(Bundle savedInstanceState);

	protected abstract void initListeners();

	protected abstract void initData();

	/** Runs after the subclass's onCreate has set its content view, before onResume. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Fields come first, then views (which may use the fields and the saved state), then
		// listeners on those views, and data last, so each step can use what the step before it
		// built.
		initVars();
		initViews(savedInstanceState);
		initListeners();
		initData();
	}

	/** Shows the fragment in the container; back returns to what was shown before. */
	public void navigateTo(Fragment fragment, int containerId) {
		// commitAllowingStateLoss lets the swap go through even after the state was saved; the
		// price is that the swap is lost if the activity is then recreated.
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment)
				.addToBackStack(null).commitAllowingStateLoss();
	}

	/** Shows the fragment in the container as the first screen, dropping the back stack. */
	public void navigateClearingStackTo(Fragment fragment, int containerId) {
		FragmentManager manager = getSupportFragmentManager();
		// Popping the first entry inclusively also removes every entry above it. With an empty
		// stack there is nothing to pop.
		if (manager.getBackStackEntryCount() > 0)
			manager.popBackStackImmediate(manager.getBackStackEntryAt(0).getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		navigateTo(fragment, containerId);
	}

	/** Back on the first screen leaves the activity instead of showing it empty. */
	@Override
	public void onBackPressed() {
		// Every navigateTo adds one entry, so a count of 1 means only the first screen is showing,
		// and popping it would leave the container empty.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1)
			super.onBackPressed();
		else
			finish();
	}

	private SharedPreferences getParameters() {
		return getSharedPreferences(PARAMETERS, MODE_PRIVATE);
	}

	public void setParameter(String key, Object value) {
		SharedPreferences.Editor editor = getParameters().edit();
		// Long, Integer and Boolean keep their type. Anything else, null included, is stored as
		// its String.valueOf text, so a null value is stored as the string "null". Read each key
		// back with the getter that matches its stored type.
		if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, String.valueOf(value));
		// commit writes synchronously before it returns, so a read right after it sees the new
		// value.
		editor.commit();
	}

	public String getStringParameter(String key, String defValue) {
		return getParameters().getString(key, defValue);
	}

	public long getLongParameter(String key, long defValue) {
		return getParameters().getLong(key, defValue);
	}

	public boolean getBooleanParameter(String key, boolean defValue) {
		return getParameters().getBoolean(key, defValue);
	}

	public int getIntegerParameter(String key, int defValue) {
		return getParameters().getInt(key, defValue);
	}

	public void removeParameter(String key) {
		getParameters().edit().remove(key).commit();
	}
}
