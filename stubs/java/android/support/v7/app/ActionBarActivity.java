/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry serves: a support-v4
 * FragmentActivity whose support action bar hands on to the platform action bar of its theme.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		return new ActionBar(getActionBar());
	}
}
