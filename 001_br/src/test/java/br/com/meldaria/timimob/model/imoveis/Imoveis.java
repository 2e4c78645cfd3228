package br.com.meldaria.timimob.model.imoveis;

import br.com.meldaria.timimob.HostTest;

import host.GeocodingServer;
import host.Main;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * The properties the tests work on (imoveis.sql), a file repository of their own (with the folder of the properties'
 * photos, /Imoveis/) and the geocoding stand-in over the host's gazetteer, which the geocoder reaches by its setting.
 */
public abstract class Imoveis extends HostTest {
	/**
	 * One geocoding server per test class: started before the first test and stopped after the
	 * last.
	 */
	private static HttpServer geocoder;

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	protected File repositorio;

	@BeforeClass
	public static void geocoder() throws Exception {
		geocoder = GeocodingServer.start(0, null);
		// The geocoder finds the server only through this setting, taken from the running server's
		// own URL.
		System.setProperty("timimob.geocoder.url", GeocodingServer.url(geocoder));
	}

	@AfterClass
	public static void semGeocoder() {
		geocoder.stop(0);
		// Cleared so later test classes don't reach a stopped server.
		System.clearProperty("timimob.geocoder.url");
	}

	@Before
	public void imoveis() throws Exception {
		// A fresh folder per test, deleted by TemporaryFolder afterwards, so photos written by one
		// test never reach the next.
		repositorio = pasta.newFolder("repositorio");
		// The photos folder has to exist before anything writes into it.
		new File(repositorio, "Imoveis").mkdirs();
		System.setProperty("timimob.repository", repositorio.getPath());
		sql("RUNSCRIPT FROM 'classpath:/br/com/meldaria/timimob/model/imoveis/imoveis.sql'");
	}

	/** A screen's save or delete of a record (XML of its fields), as the launcher's crud: "" when it went well, else the message. */
	protected static String crud(String acao, String entidade, String registro) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int status = Main.crud(acao, entidade, new SAXBuilder().build(new StringReader("<record>" + registro + "</record>")).getRootElement(),
				new PrintStream(out, true, "UTF-8"));
		String resposta = out.toString("UTF-8");
		// (?s) lets .* cross line breaks, so the message is found in a multi-line reply; without a
		// statusMessage the whole output comes back.
		return status == 0 ? "" : resposta.replaceAll("(?s).*<statusMessage>(.*)</statusMessage>.*", "$1");
	}

	/** A scheduled job as the launcher runs it: what it wrote to its log. */
	protected static String job(String nome) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Main.job(nome, new PrintStream(out, true, "UTF-8"));
		return out.toString("UTF-8");
	}

	/** A photo (an image file) of the given size. */
	protected static byte[] foto(int largura, int altura) throws Exception {
		BufferedImage imagem = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
		imagem.getGraphics().setColor(Color.ORANGE);
		imagem.getGraphics().fillRect(0, 0, largura / 2, altura / 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written as JPEG so the bytes are a real image file that ImageIO can read back.
		ImageIO.write(imagem, "jpg", out);
		return out.toByteArray();
	}

	/** Waits (10 s at most) for work done in the background. */
	protected static void aguardar(Callable<Boolean> condicao) throws Exception {
		// After 10 s it returns even if the condition never held, without failing; the caller has
		// to check the result itself.
		for (long fim = System.currentTimeMillis() + 10000; !condicao.call() && System.currentTimeMillis() < fim;)
			Thread.sleep(100);
	}
}
