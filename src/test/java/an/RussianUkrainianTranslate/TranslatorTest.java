/*
 * Each test starts a fresh loopback HttpServer whose handler counts every request and passes it to
 * TranslateServer. It points the app at that server through the translate.url system property,
 * resets the activity's static state, makes AsyncTask work run inline and then builds the
 * activity. The helpers below stand for user actions: translate types text, taps a direction
 * button and drains the main looper before reading the output. The tests then check translation,
 * caching, history, text sizes, sharing, speech, voice input and the rating dialog on back.
 */
package an.RussianUkrainianTranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import translator.TranslateServer;

/** Drives StartTranslator as a user does, against the translation API's replacement on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorTest
{
	/**
	 * Counts hits on the server so a test can tell a translation served from the app's cache (no
	 * new request) from one sent to the server; it is atomic because the handler runs on the
	 * HttpServer's thread while the assertions run on the test thread.
	 */
	final AtomicInteger requests = new AtomicInteger();
	HttpServer server;
	StartTranslator activity;
	
	@Before
	public void start() throws IOException
	{
		TranslateServer api = new TranslateServer();
		// Port 0 lets the system pick a free port, read back at the next lines through
		// getAddress().getPort(); a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The lambda counts each request before TranslateServer answers it, so the 400 replies for
		// empty text are counted as well.
		server.createContext(TranslateServer.PATH, exchange -> {
			requests.incrementAndGet();
			api.handle(exchange);
		});
		server.start();
		// Set before the activity is built below, so the app already sees this test's port; each
		// test gets a new port, so this replaces the value from the previous test.
		System.setProperty("translate.url", "http://127.0.0.1:" + server.getAddress().getPort() + TranslateServer.PATH);
		
		// the activity keeps these in static fields
		StartTranslator.history.clear();
		StartTranslator.lastInput = "";
		StartTranslator.lastOutput = "";
		// Speech starts off in every test, so the first tap on the speech item in the speech test
		// turns it on.
		StartTranslator.speechEnabled = false;
		// With this executor, the background part of each AsyncTask runs at once on the calling
		// thread, so the HTTP call finishes inside performClick; the result is still posted to the
		// main looper, which is why translate and ukrainianToRussian idle it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(StartTranslator.class).setup().get();
	}
	
	@After
	public void stop()
	{
		// Stops at once without waiting for open exchanges; start creates a new server for the
		// next test.
		server.stop(0);
	}
	
	/**
	 * Returns the output only after idling the main looper, which delivers the task's result;
	 * button is expected to be R.id.ukrainian or R.id.russian.
	 */
	String translate(String text, int button)
	{
		text(R.id.input).setText(text);
		activity.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return text(R.id.output).getText().toString();
	}
	
	TextView text(int id)
	{
		return (TextView) activity.findViewById(id);
	}
	
	void back()
	{
		// Sends a whole press, down then up, as a hardware back key does, so the activity sees it
		// whichever of the two events it handles.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
	
	Menu menu()
	{
		return shadowOf(activity).getOptionsMenu();
	}
	
	float sp(int size)
	{
		// Converts an sp size to pixels with the current display metrics, the unit getTextSize
		// returns, so sizes compare within a 0.01 delta.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, activity.getResources().getDisplayMetrics());
	}
	
	/** Input and output entries of the history screen, top to bottom. */
	String historyShown()
	{
		// Every child is cast to TextView, so the list must hold only TextViews; two translations
		// give "in|out|in|out|", and an empty list gives "".
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.historymain);
		String shown = "";
		for (int i = 0; i < list.getChildCount(); i++)
			shown += ((TextView) list.getChildAt(i)).getText() + "|";
		return shown;
	}
	
	@Test
	public void russianToUkrainian()
	{
		// The quotes and the newline survive TranslateServer.encode and the app's decoding; the
		// unknown name is kept as it is, and the capital letters are kept on the translated words.
		assertEquals("Привіт, мій \"дім\"!\nЯк справи, Вася?", translate("Привет, мой \"дом\"!\nКак дела, Вася?", R.id.ukrainian));
		assertEquals(View.VISIBLE, text(R.id.history).getVisibility());
		assertEquals("История (1)", text(R.id.history).getText().toString());
	}
	
	@Test
	public void ukrainianToRussian()
	{
		// while one direction runs, the other can't be tapped: both tasks share the request's fields
		text(R.id.input).setText("Добрий вечір, світ і Тарас");
		activity.findViewById(R.id.russian).performClick();
		// Checked before idling, while the result is still queued: the opposite direction stays
		// disabled until the result is delivered.
		assertFalse(activity.findViewById(R.id.ukrainian).isEnabled());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.findViewById(R.id.ukrainian).isEnabled());
		assertEquals("Добрый вечер, мир и Тарас", text(R.id.output).getText().toString());
		assertEquals("История (1)", text(R.id.history).getText().toString());
	}
	
	@Test
	public void repeatsComeFromCacheAndFailuresAreAskedAgain()
	{
		assertEquals("Мій дім", translate("Мой дом", R.id.ukrainian));
		assertEquals("Мій дім", translate("Мой дом", R.id.ukrainian));
		// The second identical request never reaches the server, so the count stays at 1.
		assertEquals(1, requests.get());
		
		assertEquals("", translate("", R.id.russian));
		assertEquals("", translate("", R.id.russian));
		// The server answers empty text with 400 and the output stays empty; since failures are
		// not cached, both tries are sent, giving 1 + 2 = 3.
		assertEquals(3, requests.get());
	}
	
	@Test
	public void historyListsNewestFirstRestoresAndClears()
	{
		translate("Мой дом", R.id.ukrainian);
		translate("Добрий вечір", R.id.russian);
		
		activity.findViewById(R.id.history).performClick();
		// The newest translation (Ukrainian to Russian) comes first, and each input is followed by
		// its output.
		assertEquals("Добрий вечір|Добрый вечер|Мой дом|Мій дім|", historyShown());
		activity.findViewById(R.id.back).performClick();
		assertEquals("Добрий вечір", text(R.id.input).getText().toString());
		assertEquals("Добрый вечер", text(R.id.output).getText().toString());
		
		activity.findViewById(R.id.history).performClick();
		// Hardware back on the history screen returns to the main screen with the output intact
		// instead of finishing the activity.
		back();
		assertEquals("Добрый вечер", text(R.id.output).getText().toString());
		assertFalse(activity.isFinishing());
		
		activity.findViewById(R.id.history).performClick();
		activity.findViewById(R.id.delhistory).performClick();
		assertEquals("", historyShown());
		// Clearing empties both the shown list and the static history.
		assertEquals(0, StartTranslator.history.size());
	}
	
	@Test
	public void clearIconAndTextSizesFollowTheInput()
	{
		View clear = activity.findViewById(R.id.ivClearSearchText);
		assertEquals(View.GONE, clear.getVisibility());
		// 30 repeats of "дом " make 120 characters, which give 20 sp on both fields after
		// translating.
		translate("дом ".repeat(30), R.id.ukrainian);
		assertEquals(View.VISIBLE, clear.getVisibility());
		assertEquals(sp(20), text(R.id.input).getTextSize(), 0.01);
		assertEquals(sp(20), text(R.id.output).getTextSize(), 0.01);
		// 204 characters shrink the input further, to 18 sp, without any translation, so the size
		// follows the input as it changes.
		text(R.id.input).setText("дом ".repeat(51));
		assertEquals(sp(18), text(R.id.input).getTextSize(), 0.01);
		
		clear.performClick();
		assertEquals("", text(R.id.input).getText().toString());
		assertEquals(View.GONE, clear.getVisibility());
		// Empty input hides the clear icon and returns to the full 25 sp.
		assertEquals(sp(25), text(R.id.input).getTextSize(), 0.01);
	}
	
	@Test
	@Config(qualifiers = "large")
	public void tabletKeepsTheLargeTextSize()
	{
		text(R.id.input).setText("дом ".repeat(51));
		assertEquals(sp(25), text(R.id.input).getTextSize(), 0.01);
	}
	
	@Test
	public void shareSendsTheLastTranslation()
	{
		translate("Мой дом", R.id.ukrainian);
		// Runs the item's handler as a tap on the menu would.
		menu().performIdentifierAction(R.id.action_share, 0);
		
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent is wrapped in a chooser and carried in its EXTRA_INTENT extra.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Мій дім", share.getStringExtra(Intent.EXTRA_TEXT));
	}
	
	@Test
	public void speechSwitchesIconAndSpeaksInTheTargetLanguage()
	{
		ShadowTextToSpeech.addLanguageAvailability(new Locale("uk", "UA"));
		// Idling 200 ms lets work that the activity posted during start with a delay run before
		// the menu is used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		
		menu().performIdentifierAction(R.id.action_speech, 0);
		// getCreatedFromResId tells which drawable the icon came from; the first tap switches to
		// the speech-on icon.
		assertEquals(R.drawable.ic_action_speechon, shadowOf(menu().getItem(0).getIcon()).getCreatedFromResId());
		translate("Мой дом", R.id.ukrainian);
		// Each result is spoken by the engine of its target language: ttsUkrainian after Russian
		// to Ukrainian, ttsRussian after the reverse.
		assertEquals("Мій дім", shadowOf(activity.ttsUkrainian).getLastSpokenText());
		assertEquals("uk", shadowOf(activity.ttsUkrainian).getCurrentLanguage().getLanguage());
		translate("Добрий вечір", R.id.russian);
		assertEquals("Добрый вечер", shadowOf(activity.ttsRussian).getLastSpokenText());
		assertEquals("ru", shadowOf(activity.ttsRussian).getCurrentLanguage().getLanguage());
		
		menu().performIdentifierAction(R.id.action_speech, 0);
		assertEquals(R.drawable.ic_action_speechoff, shadowOf(menu().getItem(0).getIcon()).getCreatedFromResId());
		shadowOf(activity.ttsUkrainian).clearLastSpokenText();
		translate("Мой кот", R.id.ukrainian);
		// The last spoken text was cleared first, so null proves that nothing was spoken once
		// speech was turned off.
		assertNull(shadowOf(activity.ttsUkrainian).getLastSpokenText());
	}
	
	@Test
	public void voiceInputFillsTheInputOrSaysItIsNotSupported()
	{
		menu().performIdentifierAction(R.id.action_voice, 0);
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
		// The recognizer returns two candidates; the input receives the first.
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("привет мир", "привет мирр")));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		assertEquals("привет мир", text(R.id.input).getText().toString());
		
		// From here on, starting an activity that nothing resolves throws
		// ActivityNotFoundException, as on a device without speech recognition; the test expects a
		// toast rather than that exception.
		shadowOf(activity.getApplication()).checkActivities(true);
		menu().performIdentifierAction(R.id.action_voice, 0);
		assertEquals("Speech not supported", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void backAfterTranslationOffersRating()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		translate("Мой дом", R.id.ukrainian);
		// After a translation, the first back shows a rating dialog instead of finishing.
		back();
		
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button stores rated = 1, opens the store page and leaves the activity open.
		assertEquals(1, activity.getPreferences(Activity.MODE_PRIVATE).getInt("rated", 0));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=an.RussianUkrainianTranslate", store.getDataString());
		assertFalse(activity.isFinishing());
		
		back();
		// The second back counts the start (0 to 1) and finishes.
		assertEquals(1, activity.getPreferences(Activity.MODE_PRIVATE).getInt("starts", 0));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void backWithoutTranslationCountsTheStartAndFinishes()
	{
		// With starts preset to 20, back without a translation shows no dialog, raises the count
		// to 21 and finishes.
		activity.getPreferences(Activity.MODE_PRIVATE).edit().putInt("starts", 20).apply();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		back();
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertEquals(21, activity.getPreferences(Activity.MODE_PRIVATE).getInt("starts", 0));
		assertTrue(activity.isFinishing());
	}
}
