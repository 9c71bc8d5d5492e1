package an.RussianUkrainianTranslate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import translator.TranslateServer;

/** Drives StartTranslator as a user does, against the translation API's replacement on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorTest
{
	final AtomicInteger requests = new AtomicInteger();
	HttpServer server;
	StartTranslator activity;
	
	@Before
	public void start() throws IOException
	{
		TranslateServer api = new TranslateServer();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(TranslateServer.PATH, exchange -> {
			requests.incrementAndGet();
			api.handle(exchange);
		});
		server.start();
		System.setProperty("translate.url", "http://127.0.0.1:" + server.getAddress().getPort() + TranslateServer.PATH);
		
		// the activity keeps these in static fields
		StartTranslator.history.clear();
		StartTranslator.lastInput = "";
		StartTranslator.lastOutput = "";
		StartTranslator.speechEnabled = false;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(StartTranslator.class).setup().get();
	}
	
	@After
	public void stop()
	{
		server.stop(0);
	}
	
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
	
	@Test
	public void russianToUkrainian()
	{
		assertEquals("Привіт, мій \"дім\"!\nЯк справи, Вася?", translate("Привет, мой \"дом\"!\nКак дела, Вася?", R.id.ukrainian));
		assertEquals(View.VISIBLE, text(R.id.history).getVisibility());
		assertEquals("История (1)", text(R.id.history).getText().toString());
	}
	
	@Test
	public void ukrainianToRussian()
	{
		assertEquals("Добрый вечер, мир и Тарас", translate("Добрий вечір, світ і Тарас", R.id.russian));
		assertEquals("История (1)", text(R.id.history).getText().toString());
	}
	
	@Test
	public void repeatsComeFromCacheAndFailuresAreAskedAgain()
	{
		assertEquals("Мій дім", translate("Мой дом", R.id.ukrainian));
		assertEquals("Мій дім", translate("Мой дом", R.id.ukrainian));
		assertEquals(1, requests.get());
		
		assertEquals("", translate("", R.id.russian));
		assertEquals("", translate("", R.id.russian));
		assertEquals(3, requests.get());
	}
}
