/*
 * Stand-in for appcompat-v7's ActionBar, which no registry serves: hands on to the platform
 * action bar.
 */
package android.support.v7.app;

public class ActionBar {

	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}
}
