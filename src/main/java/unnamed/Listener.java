/*
 * Callback pair that a component implements to be told when activity starts and stops.
 */
package unnamed;

public interface Listener
{
	public void onStart();
	public void onStop();
}
