/*
 * Launches StartTranslator under Robolectric, whose setup() takes the activity through create,
 * start, resume and visible. It then checks that the main screen's input, output and both
 * direction buttons exist, that a support action bar is present, and that the options menu was
 * built.
 */
package an.RussianUkrainianTranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launchShowsMainScreenAndMenu()
	{
		StartTranslator activity = Robolectric.buildActivity(StartTranslator.class).setup().get();
		
		assertNotNull(activity.findViewById(R.id.input));
		assertNotNull(activity.findViewById(R.id.output));
		assertNotNull(activity.findViewById(R.id.ukrainian));
		assertNotNull(activity.findViewById(R.id.russian));
		assertNotNull(activity.getSupportActionBar());
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(3, menu.size());
		// The speech toggle is checked by position, not only by id: TranslatorTest reads its icon
		// through getItem(0), so it must stay first.
		assertEquals(R.id.action_speech, menu.getItem(0).getItemId());
		assertNotNull(menu.findItem(R.id.action_share));
		assertNotNull(menu.findItem(R.id.action_voice));
	}
}
