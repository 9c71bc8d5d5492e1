// Working replacement for the web translation API that StartTranslator.requestTranslation posts
// to, which can't be had here. It translates ru_RU <-> uk_UA word by word with a small dictionary.
// Run alone: java stubs/translator/TranslateServer.java PORT (listens on 127.0.0.1), then start
// the app with -Dtranslate.url=http://127.0.0.1:PORT/b1/api/v3/translate/
package translator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TranslateServer implements HttpHandler
{
	public static final String PATH = "/b1/api/v3/translate/";
	
	private static final String[] WORDS = {
		"привет", "привіт", "мир", "світ", "кот", "кіт", "кошка", "кішка", "дом", "дім",
		"хорошо", "добре", "спасибо", "дякую", "да", "так", "нет", "ні", "как", "як",
		"что", "що", "где", "де", "кто", "хто", "дела", "справи", "сегодня", "сьогодні",
		"вчера", "вчора", "город", "місто", "книга", "книжка", "читать", "читати",
		"язык", "мова", "перевод", "переклад", "время", "час", "год", "рік",
		"человек", "людина", "хлеб", "хліб", "утро", "ранок", "вечер", "вечір", "ночь", "ніч",
		"добрый", "добрий", "очень", "дуже", "большой", "великий", "работа", "робота",
		"улица", "вулиця", "и", "і", "или", "або", "но", "але", "с", "з", "это", "це",
		"мой", "мій", "твой", "твій", "он", "він", "она", "вона", "мы", "ми", "вы", "ви",
		"они", "вони", "есть", "є", "отец", "батько", "мать", "мати", "сын", "син", "тоже", "теж"
	};
	
	private final Map<String, String> russianToUkrainian = new HashMap<String, String>();
	private final Map<String, String> ukrainianToRussian = new HashMap<String, String>();
	
	public TranslateServer()
	{
		for (int i = 0; i < WORDS.length; i += 2)
		{
			russianToUkrainian.put(WORDS[i], WORDS[i + 1]);
			ukrainianToRussian.put(WORDS[i + 1], WORDS[i]);
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext(PATH, new TranslateServer());
		server.start();
		System.out.println("Translation API replacement on http://127.0.0.1:" + args[0] + PATH);
	}
	
	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			int eq = field.indexOf('=');
			if (eq > 0)
				form.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String pair = form.get("from") + ">" + form.get("to");
		String text = form.getOrDefault("text", "");
		
		if (exchange.getRequestHeaders().getFirst("authorization") == null)
			reply(exchange, 401, "{\"err\":\"no authorization\"}");
		else if (text.isEmpty())
			reply(exchange, 400, "{\"err\":\"empty text\"}");
		else if (pair.equals("ru_RU>uk_UA"))
			reply(exchange, 200, "{\"err\":null,\"result\":\"" + encode(translate(text, russianToUkrainian)) + "\"}");
		else if (pair.equals("uk_UA>ru_RU"))
			reply(exchange, 200, "{\"err\":null,\"result\":\"" + encode(translate(text, ukrainianToRussian)) + "\"}");
		else
			reply(exchange, 400, "{\"err\":\"unsupported language pair\"}");
	}
	
	/** Replaces each known word, keeping unknown words, everything between words and a capital first letter. */
	static String translate(String text, Map<String, String> dictionary)
	{
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < text.length())
		{
			int end = i;
			while (end < text.length() && Character.isLetter(text.charAt(end)))
				end++;
			if (end == i)
			{
				out.append(text.charAt(i++));
				continue;
			}
			String word = text.substring(i, end);
			String found = dictionary.get(word.toLowerCase());
			if (found == null)
				out.append(word);
			else if (Character.isUpperCase(word.charAt(0)))
				out.append(Character.toUpperCase(found.charAt(0))).append(found.substring(1));
			else
				out.append(found);
			i = end;
		}
		return out.toString();
	}
	
	/** The encoding that requestTranslation and the translate methods undo. */
	private static String encode(String text)
	{
		return text.replace("\n", "\\n").replace("'", "&#39;").replace("\"", "&quot;");
	}
	
	private static void reply(HttpExchange exchange, int code, String json) throws IOException
	{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
