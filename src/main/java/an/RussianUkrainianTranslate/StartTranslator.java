/*
 * Runs a two-way Russian–Ukrainian translator screen. A button press starts an AsyncTask that
 * reads the input field, checks an in-memory cache for that direction, and otherwise posts the
 * text to a remote translate endpoint through requestTranslation. The task then writes the result
 * to the output field, appends it to a static history map, optionally speaks it with one of two
 * TextToSpeech engines, and starts a follow-up task. The main layout and the history layout are
 * swapped in the same activity with setContentView, so listeners are re-attached each time
 * showMainScreen runs. Launch counts and a rated flag kept in SharedPreferences decide when the
 * back button shows a rating dialog before finishing.
 */
package an.RussianUkrainianTranslate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import analytics.Analytics;

public class StartTranslator extends androidx.appcompat.app.AppCompatActivity
{
	
	/**
	 * Created in initTextToSpeech about 200 ms after onCreate, so both engines may still be null
	 * when a translation finishes; the speak methods check for that.
	 */
	TextToSpeech ttsUkrainian;
	TextToSpeech ttsRussian;
	
	
	/**
	 * True while the history layout is on screen; onBackPressed uses it to return to the main
	 * layout instead of leaving.
	 */
	boolean historyShown;
	
	
	/**
	 * Keys run 0..size-1 in insertion order because each entry is put at key history.size();
	 * showHistory relies on this to walk from newest to oldest. Static, so it outlives this
	 * activity instance.
	 */
	static HashMap<Integer, Pair<String, String>> history = new HashMap<Integer, Pair<String, String>>();
	
	/**
	 * Static so the speech toggle survives activity recreation; onCreateOptionsMenu reads it to
	 * pick the matching icon.
	 */
	static boolean speechEnabled = false;
	static long startTime;
	
	private Menu menu;
	
	Boolean hasTranslation = false; // показ диалога оценки
	Boolean ratingShown = false; // диалог оценки показывать или нет по оценкам
	int ratedCount = 0; // количество оценок
	int startCount = 0; // количество запусков
	
	
	String inputText = ""; // последний запрос
	/**
	 * Set to 0 before every lookup and to 4 on a cache hit; the follow-up timing tasks act only
	 * when it is still 0.
	 */
	int cacheState = 0; // искали в кеше или запрос
	
	long requestStartTime = 0;
	long insertStartTime = 0;
	
	
	
	
	ArrayList<String> wordList = new ArrayList<String>();
	
	/**
	 * Keyed by the exact raw input text, one map per direction; only non-empty results are stored,
	 * so a failed request is retried on the next press.
	 */
	HashMap<String, String> russianToUkrainianCache = new HashMap<String, String>();
	HashMap<String, String> ukrainianToRussianCache = new HashMap<String, String>();
	
	
	/**
	 * Incremented in each task's onPostExecute, whether or not the translation came back empty.
	 */
	int translationCount = 0;
	int translatedFlag = 0;
	
	Boolean ready = true;
	
	String pendingText = "";
	String translation = "";
	
	/**
	 * Matched in onActivityResult to recognise the result of the voice recognizer started by
	 * startVoiceInput.
	 */
	final int speechRequestCode = 100;
	
	Boolean backPressedFlag = false;
	
	String extraInput = "";
	String extraOutput = "";
	Boolean active = true;
	
	
	/**
	 * Static copies of the last input and translation; showMainScreen puts them back into the
	 * fields after the layout is re-inflated, e.g. when returning from history.
	 */
	static String lastInput = "";
	static String lastOutput = "";
	
	
	@Override
		protected void onStart()
	{
		super.onStart();
		
	}
	
	@Override
		protected void onStop()
	{
		super.onStop();
		
	}
	
	@Override
		protected void onDestroy()
	{
		// Each speech engine holds a binding to the TTS service until it is shut down.
		if (ttsUkrainian != null)
			ttsUkrainian.shutdown();
		if (ttsRussian != null)
			ttsRussian.shutdown();
		super.onDestroy();
	}
	
	/**
	 * Reads the output field rather than the translation field, so it speaks whatever is shown; an
	 * empty field returns without speaking, and QUEUE_FLUSH cuts off any speech already playing.
	 */
	private void speakRussian()
	{
		if (ttsRussian != null)
		{
			String text = ((TextView) findViewById(R.id.output)).getText().toString();
			if (text == null || "".equals(text))
			{
				return;
			}
			try
			{
				Locale locale = new Locale("ru", "RU");
				ttsRussian.setLanguage(locale);
				ttsRussian.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				Log.i("SPEECH", "RUSSIAN NO ERROR");
				Analytics.getInstance().trackEvent("speech_ru", 1);
			}
			catch (Exception e)
			{
				Log.i("SPEECH", "RUSSIAN ERROR");
			}
			
		}
	}
	
	/**
	 * Same as speakRussian, but first checks whether the engine has a Ukrainian voice and falls
	 * back to a Russian voice when it does not.
	 */
	private void speakUkrainian()
	{
		if (ttsUkrainian != null)
		{
			String text = ((TextView) findViewById(R.id.output)).getText().toString();
			if (text == null || "".equals(text))
			{
				return;
			}
			
			try
			{
				// Fallback: without a Ukrainian voice the Ukrainian text is read with Russian
				// pronunciation.
				Locale locale = new Locale("ru");
				
				// Only LANG_AVAILABLE counts; LANG_COUNTRY_AVAILABLE or LANG_COUNTRY_VAR_AVAILABLE
				// also leave the fallback locale in place.
				boolean ukrainianAvailable = ttsUkrainian.isLanguageAvailable(new Locale("uk")) == TextToSpeech.LANG_AVAILABLE;
				
				if (ukrainianAvailable)
				{
					Log.i("SPEECH", "LOCAL Ukrainian");
					
					locale = new Locale("uk");
					Analytics.getInstance().trackEvent("speech_uk_lok", 1);
				}
				else
				{
					Log.i("SPEECH", "NO LOCAL Ukrainian");
					Analytics.getInstance().trackEvent("speech_uk_nolok", 1);
					
				}
				
				
				ttsUkrainian.setLanguage(locale);							
				ttsUkrainian.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				Log.i("SPEECH", "Ukrainian NO ERROR");
				
				
			}
			catch (Exception e)
			{
				Log.i("SPEECH", "Ukrainian ERROR");
			}
			
			
		}
	}
	
	/**
	 * Shrinks the font as the input grows, only on phone-sized screens; large and xlarge layouts
	 * stay at 25sp. Example: 120 characters on a normal screen is over 50 but not over 200, so
	 * 20sp.
	 */
	private void setInputTextSize(int size)
	{
		int screenSize = getResources().getConfiguration().screenLayout &
			Configuration.SCREENLAYOUT_SIZE_MASK;
		
		boolean isTablet =
			screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		
		EditText inputView = (EditText) findViewById(R.id.input);
		
		if (!isTablet)
		{
			if (size > 200)
				inputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			else if (size > 50)
				inputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			else
				inputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		}
		else
			inputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
	}
	
	/**
	 * Same thresholds as setInputTextSize, applied to the output view; called from the output
	 * TextWatcher so each new translation resizes it.
	 */
	private void setOutputTextSize(int size)
	{
			
		int screenSize = getResources().getConfiguration().screenLayout &
			Configuration.SCREENLAYOUT_SIZE_MASK;
		
		boolean isTablet =
			screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		
		TextView outputView = (TextView) findViewById(R.id.output);
		
		if (!isTablet)
		{		
			if (size > 200)
				outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			else if (size > 50)
				outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			else
				outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		}
		else
			outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
	}
	
	/**
	 * Builds both engines with the application context; each onInit callback runs once the engine
	 * binds and picks its default language.
	 */
	private void initTextToSpeech()
	{
		ttsUkrainian = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
				
				@Override
				public void onInit(int status)
				{
					try
					{
						if (status == TextToSpeech.SUCCESS)
						{
							Locale locale = new Locale("ru", "RU");
							
							// This is the device's list of Java locales, not the engine's voices,
							// so uk_UA can be chosen here even when no Ukrainian voice is
							// installed; speakUkrainian checks again before speaking.
							Locale[] locales = Locale.getAvailableLocales();
							
							boolean hasUkrainianLocale = false;
							for (Locale l : locales)
							{
								if (l.getLanguage().equals("uk"))
								{
									hasUkrainianLocale = true;
								}
							}
							if (hasUkrainianLocale)
								locale = new Locale("uk", "UA");
							
							int result = ttsUkrainian.setLanguage(locale);
							if (result == TextToSpeech.LANG_MISSING_DATA
								|| result == TextToSpeech.LANG_NOT_SUPPORTED)
							{
								Log.e("error", "This Language is not supported");
							}
							// A missing or unsupported language is only logged; the engine stays
							// usable and speak may then produce nothing.
							return;
						}
						else
						{
							Log.e("error", "Initilization Failed!");
						}
					}
					catch (Exception e)
					{}
				}
			});
		ttsRussian = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
				
				@Override
				public void onInit(int status)
				{
					try
					{
						if (status == TextToSpeech.SUCCESS)
						{
							Locale locale = new Locale("ru", "RU");
							
							int result = ttsRussian.setLanguage(locale);
							if (result == TextToSpeech.LANG_MISSING_DATA
								|| result == TextToSpeech.LANG_NOT_SUPPORTED)
							{
								Log.e("error", "This Language is not supported");
							}
							return;
						}
						else
						{
							Log.e("error", "Initilization Failed!");
						}
					}
					catch (Exception e)
					{}
				}
			});
	}
	
	/**
	 * Inflates the main screen at once and defers engine creation and preference loading by 200 ms
	 * on the main thread, so until loadPreferences runs, startCount and ratedCount are still 0.
	 */
	@Override
		public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		
		try
		{
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
					
					public void run()
					{
						initTextToSpeech();
					}
				}, 200);
		}
		catch (Exception e)
		{}
		
		
		
		Log.i("TRANSAPP", "AD TIME DIFF" + (System.currentTimeMillis() - startTime));
		
		// Must run before anything calls findViewById, since every view lookup in this class
		// depends on the layout it inflates.
		showMainScreen();
		
		try
		{
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
					
					public void run()
					{
						loadPreferences();
					}
				}, 200);
		}
		catch (Exception e)
		{}
		

		Log.i("TRANSAPP", "AD TIME DIFF" + (System.currentTimeMillis() - startTime));
		
		
		
	}
	
	/**
	 * Starts the system recognizer with the device's default locale, not a fixed Russian or
	 * Ukrainian one; the recognized text comes back through onActivityResult.
	 */
	public void startVoiceInput()
	{
		// Call the voice recognizer
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Specify language to use
		Locale locale = Locale.getDefault();
		// toLanguageTag turns the locale into a BCP 47 tag such as uk-UA, the form EXTRA_LANGUAGE
		// expects.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
		// Hint the recognizer of what the user may say
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Record");
		try
		{
			startActivityForResult(intent, speechRequestCode);
		}
		catch (ActivityNotFoundException e)
		{
			Toast t = Toast.makeText(getApplicationContext(),
									 "Speech not supported", Toast.LENGTH_SHORT);
			t.show();
		}
	}
	
		
	/**
	 * Assumes the speech toggle is item 0 of the inflated menu; if the menu is not created yet,
	 * getItem throws before the flag changes, so the toggle is silently ignored.
	 */
	public void toggleSpeech()
	{
		try
		{
			if (speechEnabled == false)
			{
				menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_speechon));
				speechEnabled = true;
				
			}
			else
			{
				menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_speechoff));
				speechEnabled = false;
				
			}
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * The positive button stores the rated flag and opens the store page; if no activity can
	 * handle the store link, the no-internet dialog is shown instead.
	 */
	public void showRatingDialog()
	{
		// Set before showing so a second back press in the same activity instance finishes instead
		// of showing the dialog again.
		ratingShown = true;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("Дать оценку приложению!");
		dlg.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					markRated();
					try
					{
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id=an.RussianUkrainianTranslate"));
						startActivity(marketIntent);
					}
					catch (Exception e)
					{
						showNoInternetDialog();
					}
				}
			});
		dlg.setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
		dlg.setIcon(R.drawable.ic_launcher_russian_ukrainian);
		dlg.show();
	}
	
	public void showNoInternetDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("Error");
		dialog.setMessage("You need an internet connection!");
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
				
			});
		dialog.setIcon(R.drawable.ic_launcher_russian_ukrainian);
		dialog.show(); 
	}

	/**
	 * Replaces the main layout with the history layout and adds two bubbles per entry, the input
	 * and then its translation.
	 */
	public void showHistory()
	{
		
		
		setContentView(R.layout.history);
		try
		{
			Analytics.getInstance().trackEvent("show_history", 1);
		}
		catch (Exception e)
		{}
		
		historyShown = true;
		LinearLayout layout = (LinearLayout) findViewById(R.id.historymain);
		// newest entries first
		for (int i = 0; i < history.size(); i++)
		{
			// Index i counts up while the key counts down, e.g. with 3 entries the keys read are
			// 2, 1, 0, so the newest pair comes first.
			Pair<String, String> p = history.get(history.size() - 1 - i);
			String input = p.first;
			String output = p.second;
			Log.i("TRANSLATLOG", p.toString());
			Log.i("TRANSLATLOG", input);
			Log.i("TRANSLATLOG", output);
			
			TextView entryText = new TextView(this);	
			int paddPixels=10;
			entryText.setPadding(paddPixels,paddPixels,paddPixels,paddPixels);
			LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(paddPixels,20,paddPixels,2);
			entryText.setLayoutParams(params);
			entryText.setBackground(getResources().getDrawable(R.drawable.buttonc3));
			entryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			entryText.setText(input);
			entryText.setGravity(Gravity.LEFT);
			entryText.setTextIsSelectable(true);
			layout.addView(entryText);
			
			entryText = new TextView(this);	
			
			entryText.setPadding(paddPixels,paddPixels,paddPixels,paddPixels);
			params = 
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			// The 100-pixel left margin indents each translation under its source text.
			params.setMargins(100,0,paddPixels,paddPixels);
			entryText.setLayoutParams(params);
			entryText.setBackground(getResources().getDrawable(R.drawable.buttonc5));
			
			entryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			entryText.setText(output);
			entryText.setGravity(Gravity.LEFT);
			entryText.setTextIsSelectable(true);
			layout.addView(entryText);
			
			
		}
		
		Button backHistory = (Button) findViewById(R.id.back);
		backHistory.setOnClickListener(new OnClickListener()
		{

				
				public void onClick(View view)
				{
					showMainScreen();
				}
				
			});
		Button delHistory = (Button) findViewById(R.id.delhistory);
		delHistory.setOnClickListener(new OnClickListener()
		{
				
				
				public void onClick(View view)
				{
					clearHistory();
				}
				
			});
	}
	
	/**
	 * Logs the entry count before clearing, so the event records how many entries were deleted.
	 */
	private void clearHistory()
	{
		
		try
		{
			Analytics.getInstance().trackEvent("del_history", history.size());
		}
		catch (Exception e)
		{}
		// Emptying the map makes the next translation start again at key 0, which keeps the keys
		// contiguous for showHistory.
		history.clear();
		LinearLayout layout = (LinearLayout) findViewById(R.id.historymain);
		layout.removeAllViewsInLayout();
	}
	
	/**
	 * Re-inflates the main layout, so every listener and TextWatcher below must be attached again
	 * to the fresh views; it is called from onCreate, from the history back button and from
	 * onBackPressed.
	 */
	public void showMainScreen()
	{
				
		setContentView(R.layout.main);
		mainScreenHidden = false;
			
		androidx.appcompat.app.ActionBar ab = getSupportActionBar();
		
		
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setDisplayShowHomeEnabled(true);
		}
		
		
		try
		{
			
			final ImageView clearSearchIcon = (ImageView) findViewById(R.id.ivClearSearchText);
			EditText etSearchText = (EditText) findViewById(R.id.input);
			// The clear icon is shown only while the input has text, and the font size follows the
			// current length on every edit.
			etSearchText.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
						
					}
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						clearSearchIcon.setVisibility((s.length() > 0 ? View.VISIBLE : View.GONE));
						
						
						
						setInputTextSize(s.length());
					}
					
					@Override
					public void afterTextChanged(Editable s)
					{}
				});
			
			TextView outputText = (TextView) findViewById(R.id.output);
			outputText.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{}
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						setOutputTextSize(s.length());
					}
					
					@Override
					public void afterTextChanged(Editable s)
					{}
				});
			
			clearSearchIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						((EditText) findViewById(R.id.input)).setText("");
						((EditText) findViewById(R.id.input)).setSelection(0);
						
						try
						{
							Analytics.getInstance().trackEvent("clear", 1);
						}
						catch (Exception e)
						{}
						
					}
			});
			
		}
		catch (Exception e)
		{}
		
		// The history button is configured here only when entries exist; otherwise it keeps its
		// layout setting until the first translation finishes.
		if (history != null && history.size() > 0)
		{
			
			((Button) findViewById(R.id.history)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.history)).setText(getResources().getString(R.string.history_name) + " (" + history.size() + ")");
			((Button) findViewById(R.id.history)).setOnClickListener(new OnClickListener() {						
					public void onClick(View view)
					{
						showHistory();
					}
				});	
		}
		
		historyShown = false;
		Log.i("TRANSLATLOG", "INPUT " + lastInput);
		Log.i("TRANSLATLOG", "OUTPUT " + lastOutput);
		// Restores the last input and translation after a layout swap; empty strings are skipped
		// so the layout's own initial text stays.
		if (lastInput.equals("") == false)
		{
			((EditText) findViewById(R.id.input)).setText(lastInput);
		}
		if (lastOutput.equals("") == false)
		{
			((TextView) findViewById(R.id.output)).setText(lastOutput);
		} 
		
		
		((Button) findViewById(R.id.ukrainian)).setOnClickListener(new OnClickListener() {
				
				public void onClick(View view)
				{
					// Start time of the request; the follow-up tasks subtract it from
					// insertStartTime.
					requestStartTime = System.currentTimeMillis();
					
					try
					{
						if (translationCount == 1 || (translationCount > 2 && translationCount % 5 == 0))
							new TranslateToUkrainianTask().execute();
						else
							new TranslateToUkrainianTask().execute();
					}
					catch (Exception e)
					{}
				}
			});
		
		((Button) findViewById(R.id.russian)).setOnClickListener(new OnClickListener() {
				
				public void onClick(View view)
				{
					requestStartTime = System.currentTimeMillis();
					
					try
					{
						if (translationCount == 1 || (translationCount > 2 && translationCount % 5 == 0))
							new TranslateToRussianTask().execute();
						else 
							new TranslateToRussianTask().execute();
					}
					catch (Exception e)
					{}
				}
			});
		
		((TextView) findViewById(R.id.output)).setTextIsSelectable(true);
		
		
	}
	
	/**
	 * Counts launches by incrementing the stored value when the user leaves with back; it reads
	 * preferences fresh so an unloaded field does not reset the count.
	 */
	public void incrementStartCount()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		startCount = prefs.getInt("starts", 0);
		startCount++;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("starts", startCount);
		prefsEditor.apply();
	}
	
	/**
	 * Stores rated=1, which loadPreferences reads into ratedCount on the next launch; the
	 * in-memory ratedCount is not changed here.
	 */
	public void markRated()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit(); 
		prefsEditor.putInt("rated", 1);
		prefsEditor.apply();
	}
	
	/**
	 * Runs 200 ms after onCreate; the two values feed the rating condition in onBackPressed.
	 */
	public void loadPreferences()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		ratedCount = prefs.getInt("rated", 0);
		startCount = prefs.getInt("starts", 0);
		
		Log.i("Prefs Rated start: ",ratedCount+"");
		Log.i("Prefs Starts",startCount+"");
	}
	
	@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == speechRequestCode && resultCode == RESULT_OK
			&& null != data)
		{
			try
			{
				// Only the first candidate is used; an empty or missing list throws inside the try
				// and leaves the input unchanged.
				ArrayList<String> result = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				((TextView) findViewById(R.id.input)).setText(result.get(0));
				
			}
			catch (Exception e)
			{}
		}
		
	}
	
	/**
	 * Keeps a reference to the menu for toggleSpeech and sets the speech icon from the static flag
	 * so it matches after recreation.
	 */
	@Override
		public boolean onCreateOptionsMenu(Menu optionsMenu)
	{
		try
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.main, optionsMenu);
			menu = optionsMenu;
			if (optionsMenu != null)
			{
				if (speechEnabled)
				{
					menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_speechon));
					
				}
				else
				{
					menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_speechoff));
					
				}
			}
		}
		catch (Exception e)
		{}
		return super.onCreateOptionsMenu(optionsMenu);
	}
	
	@Override
		public boolean onOptionsItemSelected(MenuItem item)
	{

		
		int id = item.getItemId();
		switch (id)
		{

		case R.id.action_share:

			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			// Shares the last translation text, which is empty until a translation has finished.
			share.putExtra(Intent.EXTRA_TEXT, translation);
			share.setType("text/plain");
			startActivity(Intent.createChooser(share, getResources().getString(R.string.action_share)));
			
			
			return true;
		case R.id.action_speech:
			
			toggleSpeech();
			return true;
		case R.id.action_voice:
			startVoiceInput();
			
			return true;
		default:
			return super.onOptionsItemSelected(item);
		
		
		
		}
	}
	
	/**
	 * On the main screen either shows the rating dialog once or counts the launch and finishes;
	 * the launch counter is bumped only on the finishing path.
	 */
	@Override
		public void onBackPressed()
	{
		if (mainScreenHidden || historyShown)
		{
			showMainScreen();
		}
		else
		{
			// Example: with nothing rated yet, a translation made and 40 stored launches, 40 % 20
			// == 0, so the dialog appears; with 41 the app finishes and the count becomes 42.
			if (ratedCount == 0 && hasTranslation && startCount % 20 == 0 && !ratingShown)
			{

				showRatingDialog();
			}
			else
			{
				incrementStartCount();
				finish();
			}
		}
		backPressedFlag = true;
	}
	
	Boolean mainScreenHidden = false;
	
	/**
	 * Runs on the AsyncTask's background thread and leaves its outcome in the translation,
	 * hasTranslation and cacheState fields, which onPostExecute then reads.
	 */
	public void translateRussianToUkrainian()
	{
		inputText = ((TextView) findViewById(R.id.input)).getText().toString();
		
		translation = "";
		cacheState = 0;
		
		Log.i("TRANSLATE", inputText);
		// A cached empty string can never occur because only non-empty results are cached, so a
		// hit always sets hasTranslation.
		if (russianToUkrainianCache.containsKey(inputText) == false)
		{
			
			// Form encoding turns spaces into '+' and non-ASCII letters into %XX UTF-8 bytes,
			// matching the form-urlencoded body requestTranslation sends.
			String query = URLEncoder.encode(inputText);
			Log.i("TRANSLATELOG", "MYTRANSLATE START");
			String result = "";
			Log.i("TRANSLATELOG", "MYTRANSLATE RESULT: " + result);
			
			
			// Locale codes with underscores are sent as the from and to fields; a network or
			// parsing failure comes back as an empty string.
			result = requestTranslation(query, "ru_RU", "uk_UA");
			
			Log.i("TRANSLATE", result);
			
			translation = result;
			// The API sends apostrophes and double quotes as HTML entities: turn them back.
			translation=translation.replaceAll("&#39;", "'");
			translation=translation.replaceAll("&quot;", "\"");
			
			// The length check uses the raw result, while the cache stores the entity-decoded
			// text, so cache hits need no further decoding.
			if (result.length() > 0)
			{
				
				russianToUkrainianCache.put(inputText, translation);
			}
			if (result.length() > 0)
			{
				
				hasTranslation = true;
			}
			
		}
		else if (russianToUkrainianCache.containsKey(inputText))
		{
			Log.i("Trans: ", "Cache");
			translation = russianToUkrainianCache.get(inputText);
			
			if (translation.length() > 0)
			{
				
				hasTranslation = true;
			}
			
			cacheState = 4;
		}
		
	}
	
	/**
	 * Mirror of translateRussianToUkrainian with the opposite direction and its own cache; the
	 * Russian button's task calls this one.
	 */
	public void translateUkrainianToRussian()
	{
		inputText = ((TextView) findViewById(R.id.input)).getText().toString();
		
		translation = "";
		cacheState = 0;
		
		Log.i("TRANSLATE", inputText);
		if (ukrainianToRussianCache.containsKey(inputText) == false)
		{
			
			String query = URLEncoder.encode(inputText);
			Log.i("TRANSLATELOG", "MYTRANSLATE START");
			String result = "";
			Log.i("TRANSLATELOG", "MYTRANSLATE RESULT: " + result);
			
			
			result = requestTranslation(query, "uk_UA", "ru_RU");
			
			Log.i("TRANSLATE", result);
			
			translation = result;
			translation=translation.replaceAll("&#39;", "'");
			translation=translation.replaceAll("&quot;", "\"");
			
			if (result.length() > 0)
			{
				
				ukrainianToRussianCache.put(inputText, translation);
			}
			if (result.length() > 0)
			{
				
				hasTranslation = true;
			}
			
		}
		else if (ukrainianToRussianCache.containsKey(inputText))
		{
			Log.i("Trans: ", "Cache");
			translation = ukrainianToRussianCache.get(inputText);
			
			if (translation.length() > 0)
			{
				
				hasTranslation = true;
			}
			
			cacheState = 4;
		}
		
	}
	
	/**
	 * Started after a Ukrainian translation; it only records insertStartTime and works out the
	 * time since the button press.
	 */
	private class RecordTimingTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog = new ProgressDialog(
			StartTranslator.this);
		
		@Override
			protected void onPreExecute()
		{
		}
		
		@Override
			protected void onProgressUpdate(Void... values)
		{ }

		@Override
			protected Void doInBackground(Void... arg0)
		{
			// Acts only for network results with non-blank input and output; cache hits
			// (cacheState 4) are skipped.
			if (inputText.trim().equals("") == false
				&& translation.trim().equals("") == false
				&& cacheState == 0)
			{

				Log.i("TRANSLATELOG", "MYTRANSLATE INSERT START");
				
				
				insertStartTime = System.currentTimeMillis();
				long elapsedTimes = insertStartTime - requestStartTime;

				
			}
			return null;
		}

		
		
		@Override
			protected void onPostExecute(Void result)
		{

		}
	}

	/**
	 * Started after a Russian translation; it applies the same guard as RecordTimingTask and
	 * likewise only records insertStartTime.
	 */
	private class InsertHistoryTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog = new ProgressDialog(
			StartTranslator.this);
		
		@Override
			protected void onPreExecute()
		{
		}
		
		@Override
			protected void onProgressUpdate(Void... values)
		{ }

		@Override
			protected Void doInBackground(Void... arg0)
		{
			if (inputText.trim().equals("") == false
				&& translation.trim().equals("") == false
				&& cacheState == 0)
			{

				Log.i("TRANSLATELOG", "MYTRANSLATE INSERT START");
				
				insertStartTime = System.currentTimeMillis();
				long elapsedTimes = insertStartTime - requestStartTime;
			}
			return null;
		}

		
		
		@Override
			protected void onPostExecute(Void result)
		{
			
			
			
			
			

		}
	}
	
	/**
	 * Handles the Russian button: it translates the input from Ukrainian into Russian and then
	 * speaks the result with the Russian engine.
	 */
	private class TranslateToRussianTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog = new ProgressDialog(
			StartTranslator.this);
		
		/**
		 * Disabling both buttons until onPostExecute prevents a second task from overwriting
		 * inputText and translation while the first is still running.
		 */
		@Override
			protected void onPreExecute()
		{
			
			
			((Button) findViewById(R.id.russian)).setEnabled(false);
			((Button) findViewById(R.id.ukrainian)).setEnabled(false);
			((Button) findViewById(R.id.russian)).setText(getResources().getString(R.string.trans_name));
			
		}
		
		@Override
			protected void onProgressUpdate(Void... values)
		{
		}
		
		/**
		 * Any exception from the translation is swallowed, leaving translation as the empty string
		 * set at the start of the call, so onPostExecute shows an empty output.
		 */
		@Override
			protected Void doInBackground(Void... arg0)
		{
			try
			{
				translateUkrainianToRussian();
			}
			catch (Exception e)
			{}
			return null;
		}
		
		/**
		 * Runs on the main thread, so it can touch views; it re-enables both buttons, restores the
		 * pressed button's label and publishes the result.
		 */
		@Override
			protected void onPostExecute(Void result)
		{
			
			try
			{
				((Button) findViewById(R.id.russian)).setEnabled(true);
				((Button) findViewById(R.id.ukrainian)).setEnabled(true);
				
				((Button) findViewById(R.id.russian)).setText(getResources().getString(R.string.russian_name));
				
				((TextView) findViewById(R.id.output)).setText(translation);
				translationCount++;
				translatedFlag = 1;
				
				lastInput = inputText;
				lastOutput = translation;
				Log.i("TRANSLATLOG", "INPUT " + lastInput);
				Log.i("TRANSLATLOG", "OUTPUT " + lastOutput);
				// Appends even empty or repeated translations; the key equals the current size,
				// keeping the keys contiguous.
				history.put(history.size(), new Pair<String, String>(inputText, translation));
				
				
				((Button) findViewById(R.id.history)).setVisibility(View.VISIBLE);
				
				((Button) findViewById(R.id.history)).setText(getResources().getString(R.string.history_name) + " (" + history.size() + ")");
				((Button) findViewById(R.id.history)).setOnClickListener(new OnClickListener() {
						
						public void onClick(View view)
						{
							showHistory();
						}
					});
				
			}
			catch (Exception e)
			{}
			
			
			// Speech runs after the output field is set, since speakRussian reads its text from
			// that field.
			if (speechEnabled)
			{
				try
				{
					speakRussian();
				}
				catch (Exception e)
				{}
			}
			try
			{
				// Fire-and-forget; its result is not awaited.
				new InsertHistoryTask().execute();
			}
			catch (Exception e)
			{}
			
		}
	}
	
	/**
	 * Handles the Ukrainian button: it translates the input from Russian into Ukrainian, and its
	 * onPostExecute follows the same steps as TranslateToRussianTask with the Ukrainian engine.
	 */
	private class TranslateToUkrainianTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog = new ProgressDialog(
			StartTranslator.this);
		
		@Override
			protected void onPreExecute()
		{
			((Button) findViewById(R.id.ukrainian)).setEnabled(false);
			((Button) findViewById(R.id.russian)).setEnabled(false);
			
			((Button) findViewById(R.id.ukrainian)).setText(getResources().getString(R.string.trans_name));
			
			
		}
		
		@Override
			protected void onProgressUpdate(Void... values)
		{
		}
		
		@Override
			protected Void doInBackground(Void... arg0)
		{
			
			try
			{
				translateRussianToUkrainian();
			}
			catch (Exception e)
			{}
			
			return null;
			
			
		}
		
		@Override
			protected void onPostExecute(Void result)
		{
			
			try
			{   
				Log.i("TRANSLATE", "exec");
				((Button) findViewById(R.id.ukrainian)).setEnabled(true);
				((Button) findViewById(R.id.russian)).setEnabled(true);
				((Button) findViewById(R.id.ukrainian)).setText(getResources().getString(R.string.ukrainian_name));
				
				((TextView) findViewById(R.id.output)).setText(translation);
				translationCount++;
				translatedFlag = 1;
				
				lastInput = inputText;
				lastOutput = translation;
				Log.i("TRANSLATLOG", "INPUT " + lastInput);
				Log.i("TRANSLATLOG", "OUTPUT " + lastOutput);
				history.put(history.size(), new Pair<String, String>(inputText, translation));
				((Button) findViewById(R.id.history)).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.history)).setText(getResources().getString(R.string.history_name) + " (" + history.size() + ")");
				((Button) findViewById(R.id.history)).setOnClickListener(new OnClickListener() {
						
						public void onClick(View view)
						{
							showHistory();
						}
					});
				
			}
			catch (Exception e)
			{}
			
			if (speechEnabled)
			{
				try
				{
					speakUkrainian();
				}
				catch (Exception e)
				{}
			}
			try
			{
				// Runs the timing task rather than InsertHistoryTask; both apply the same guard.
				new RecordTimingTask().execute();
			}
			catch (Exception e)
			{}
			
		}
		
		
		
		
	}
	
	/**
	 * Posts the already-encoded query to the translate endpoint and pulls the "result" string out
	 * of the JSON body by plain text search. Every failure, including a non-200 status, is caught
	 * and yields an empty string.
	 */
	public static String requestTranslation(String query, String from, String to)
	{
		String result = "";
		try
		{
			
			// The system property translate.url, when set, replaces the default endpoint.
			URL url = new URL(System.getProperty("translate.url", "https://api-b2b.backenster.com/b1/api/v3/translate/"));
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setRequestMethod("POST");
			
			  httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			  httpURLConnection.setRequestProperty("authorization", "API_KEY_PLACEHOLDER");
			
			
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			
			// The query is already URL-encoded by the caller, so it is placed into the body as is;
			// from and to are fixed codes that need no encoding.
			String request="from="+from+"&to="+to+"&text="+query+"&platform=api";
			OutputStream outputStream = httpURLConnection.getOutputStream();
			BufferedWriter writer =
				new BufferedWriter(
				new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write(request);
			writer.flush();
			
			writer.close();
			
			Log.i("TRANSLATELOG", "REQUEST INPUT: " + query);
			Log.i("TRANSLATELOG", "REQUEST: " + "[{\n\t\"Text\": \"" + query + "\"\n}]");
			Log.i("TRANSLATELOG", "RESPONSE RESULT: " + httpURLConnection.getResponseCode());
			// On any other status the result stays empty, and the substring below then throws:
			// indexOf gives -1, plus 9 is 8, and substring(8, 0) fails, so the catch returns "".
			if (httpURLConnection.getResponseCode() == 200)
			{
				Log.i("TRANSLATELOG", "RESPONSE RESULT: " + httpURLConnection.getResponseCode());
				
				BufferedReader in = new BufferedReader(
					new InputStreamReader(
						httpURLConnection.getInputStream(),"UTF-8"));
				String line = null;
				StringBuffer response = new StringBuffer();  
				while ((line = in.readLine()) != null)
				{  
					response.append(line);
				}  
				in.close();
				result = response.toString();
				
			}
			
			
			
			Log.i("TRANSLATELOG", "RESPONSE: " + result);
			httpURLConnection.disconnect();
			
			Log.i("TRANSLATELOG", "RESPONSE: " + "NEXT");
			
			// cut out the value of the "result" field from the JSON response
			String tail = result.substring(result.indexOf("result\":\"") + 9, result.length());
			
			Log.i("TRANSLATELOG", "RESPONSE3: " + tail);
			
			// Cuts at the first "} after the value, e.g. Привіт"} becomes Привіт; a value
			// containing that sequence would be cut there.
			result = tail.substring(0, tail.indexOf("\"}"));
			
			// Turns the two-character JSON escape backslash-n into a real line break; other
			// escapes stay as they are.
			result = result.replace("\\n", "\n");
			
			Log.i("TRANSLATELOG", "RESPONSE3: " + result);
			
		}
		catch (Exception e)
		{}
		
		// Either the extracted text or "", which the callers treat as failure and do not cache.
		return result;
		
	}
}
