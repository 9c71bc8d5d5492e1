// Stand-in for the analytics service, which can't be had here: it only logs each event.
package analytics;

import android.util.Log;

public class Analytics
{
	private static final Analytics instance = new Analytics();
	
	public static Analytics getInstance()
	{
		return instance;
	}
	
	public void trackEvent(String name, int value)
	{
		Log.i("ANALYTICS", name + " " + value);
	}
}
