package com.torlelin.image.ocr;

import com.torlelin.utils.NativeLibraryChecker;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract1;
import net.sourceforge.tess4j.Word;

import org.apache.log4j.Logger;

/**
 * Finds text on screen images with Tesseract. The language data (*.traineddata) is read from
 * bin/ocr under the working directory, or from the directory the system property ocr.data.dir
 * names; custom training data is read from its own path. A text that starts with "regexp:" is
 * matched as a regular expression against each word; any other text is matched word by word,
 * allowing sensitivity percent of its characters to differ.
 */
public class OcrHelper {

	private static final Logger log = Logger.getLogger(OcrHelper.class);

	private static OcrHelper instance;

	private final File dataDir;

	private OcrHelper(File dataDir) {
		this.dataDir = dataDir;
	}

	/**
	 * Sets up the native library path and the data directory once, at startup.
	 */
	public static synchronized void init() {
		if (instance == null) {
			NativeLibraryChecker.check();
			instance = new OcrHelper(new File(System.getProperty("ocr.data.dir", new File("bin", "ocr").getAbsolutePath())));
			log.info("OCR data directory: " + instance.dataDir);
		}
	}

	public static synchronized OcrHelper getInstance() {
		init();
		return instance;
	}

	/**
	 * Finds the text in the search area of the image. The fragments are in image coordinates with
	 * absoluteCoords, else relative to the search area; those touching excludeArea (image
	 * coordinates) are left out. With useTraining, trainingData names the language data found
	 * under trainingPath. ocrConfig and ocrOptions hold Tesseract variables as name=value pairs
	 * separated by ';'.
	 */
	public OcrFragment[] findText(String text, BufferedImage image, Rectangle searchArea, String ocrConfig, int zoom,
			boolean processAll, boolean useTraining, String trainingPath, String trainingData, int sensitivity,
			String language, boolean absoluteCoords, Rectangle excludeArea, String ocrOptions) {
		Rectangle area = clip(searchArea, image);
		String lang = language;
		File data = dataDir;
		if (useTraining && trainingData != null) {
			lang = trainingData;
			if (trainingPath != null) {
				data = new File(trainingPath);
			}
		}
		List<OcrFragment> words = recognize(image.getSubimage(area.x, area.y, area.width, area.height), zoom, processAll,
				lang, data, null, ocrConfig, ocrOptions);
		List<OcrFragment> found = new ArrayList<OcrFragment>();
		for (OcrFragment match : match(text, words, sensitivity)) {
			Rectangle inImage = new Rectangle(match.bounds.x + area.x, match.bounds.y + area.y, match.bounds.width, match.bounds.height);
			if (excludeArea != null && excludeArea.intersects(inImage)) {
				continue;
			}
			found.add(absoluteCoords ? new OcrFragment(match.text, inImage, match.confidence) : match);
		}
		return found.toArray(new OcrFragment[0]);
	}

	/**
	 * Finds the text in rec of the image (the whole image when rec is null) for an image task;
	 * the results are in image coordinates. textFilter lists the characters that may be read,
	 * colorFilter ("0xRRGGBB") keeps only text of about that color, and with searchInside only
	 * text inside insideRect counts. A zoom of -1 reads the image as it is.
	 */
	public OcrResult[] findText(String text, BufferedImage image, Rectangle rec, int tolerance, int zoom,
			boolean processAll, String textFilter, String trainingData, String colorFilter, String ocrOptions,
			String language, boolean searchInside, Rectangle insideRect, boolean useTraining) {
		Rectangle area = clip(rec, image);
		BufferedImage region = image.getSubimage(area.x, area.y, area.width, area.height);
		if (colorFilter != null) {
			region = keepColor(region, Integer.decode(colorFilter));
		}
		String lang = useTraining && trainingData != null ? trainingData : language;
		List<OcrFragment> words = recognize(region, zoom, processAll, lang, dataDir, textFilter, null, ocrOptions);
		List<OcrResult> found = new ArrayList<OcrResult>();
		for (OcrFragment match : match(text, words, tolerance)) {
			Rectangle inImage = new Rectangle(match.bounds.x + area.x, match.bounds.y + area.y, match.bounds.width, match.bounds.height);
			if (searchInside && insideRect != null && !insideRect.contains(inImage)) {
				continue;
			}
			found.add(new OcrResult(match.text, inImage, match.confidence));
		}
		return found.toArray(new OcrResult[0]);
	}

	private static Rectangle clip(Rectangle area, BufferedImage image) {
		Rectangle whole = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		if (area == null) {
			return whole;
		}
		Rectangle clipped = area.intersection(whole);
		if (clipped.isEmpty()) {
			throw new IllegalArgumentException("The search area " + area + " lies outside the screen " + whole);
		}
		return clipped;
	}

	/**
	 * The words Tesseract reads in the image, with bounds in the image's coordinates.
	 */
	private static List<OcrFragment> recognize(BufferedImage image, int zoom, boolean processAll, String language,
			File dataDir, String textFilter, String ocrConfig, String ocrOptions) {
		final Tesseract1 tesseract = new Tesseract1();
		tesseract.setDatapath(dataDir.getAbsolutePath() + File.separator);
		tesseract.setLanguage(language == null || language.isEmpty() ? "eng" : language);
		if (processAll) {
			// Sparse text: reads all the text there is, in no particular order.
			tesseract.setPageSegMode(ITessAPI.TessPageSegMode.PSM_SPARSE_TEXT);
		}
		if (textFilter != null) {
			tesseract.setTessVariable("tessedit_char_whitelist", textFilter);
		}
		setVariables(tesseract, ocrConfig);
		setVariables(tesseract, ocrOptions);
		final int scale = zoom > 1 ? zoom : 1;
		final BufferedImage input = scale == 1 ? image : scale(image, scale);
		final List<OcrFragment> words = new ArrayList<OcrFragment>();
		NativeLocaleUtils.runWithBasicLocale(() -> {
			for (Word word : tesseract.getWords(input, ITessAPI.TessPageIteratorLevel.RIL_WORD)) {
				String text = word.getText() == null ? "" : word.getText().trim();
				if (text.isEmpty()) {
					continue;
				}
				Rectangle box = word.getBoundingBox();
				words.add(new OcrFragment(text, new Rectangle(box.x / scale, box.y / scale, box.width / scale,
						box.height / scale), word.getConfidence()));
			}
		});
		return words;
	}

	private static void setVariables(Tesseract1 tesseract, String variables) {
		if (variables == null) {
			return;
		}
		for (String pair : variables.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				tesseract.setTessVariable(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
	}

	private static BufferedImage scale(BufferedImage image, int scale) {
		BufferedImage out = new BufferedImage(image.getWidth() * scale, image.getHeight() * scale, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(image.getScaledInstance(out.getWidth(), out.getHeight(), Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();
		return out;
	}

	/**
	 * Black where a pixel is close to the color (within a quarter of the RGB range on each
	 * channel), white elsewhere.
	 */
	private static BufferedImage keepColor(BufferedImage image, int rgb) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int p = image.getRGB(x, y);
				boolean close = Math.abs(((p >> 16) & 0xff) - ((rgb >> 16) & 0xff)) < 64
						&& Math.abs(((p >> 8) & 0xff) - ((rgb >> 8) & 0xff)) < 64
						&& Math.abs((p & 0xff) - (rgb & 0xff)) < 64;
				out.setRGB(x, y, close ? 0x000000 : 0xffffff);
			}
		}
		return out;
	}

	/**
	 * The runs of consecutive words that make up the text, each as one fragment spanning them.
	 */
	static List<OcrFragment> match(String text, List<OcrFragment> words, int sensitivity) {
		List<OcrFragment> found = new ArrayList<OcrFragment>();
		if (text == null) {
			return found;
		}
		if (text.toLowerCase().startsWith("regexp:")) {
			Pattern pattern = Pattern.compile(text.substring("regexp:".length()));
			for (OcrFragment word : words) {
				if (pattern.matcher(word.text).matches()) {
					found.add(word);
				}
			}
			return found;
		}
		String[] parts = text.trim().split("\\s+");
		for (int i = 0; i + parts.length <= words.size(); i++) {
			boolean all = true;
			for (int j = 0; j < parts.length && all; j++) {
				all = similar(parts[j], words.get(i + j).text, sensitivity);
			}
			if (all) {
				Rectangle bounds = new Rectangle(words.get(i).bounds);
				StringBuilder read = new StringBuilder(words.get(i).text);
				float confidence = words.get(i).confidence;
				for (int j = 1; j < parts.length; j++) {
					OcrFragment word = words.get(i + j);
					bounds.add(word.bounds);
					read.append(' ').append(word.text);
					confidence = Math.min(confidence, word.confidence);
				}
				found.add(new OcrFragment(read.toString(), bounds, confidence));
			}
		}
		return found;
	}

	/**
	 * Equal but for at most sensitivity percent of the expected characters (rounded down).
	 */
	private static boolean similar(String expected, String read, int sensitivity) {
		if (expected.equals(read)) {
			return true;
		}
		int allowed = Math.max(0, sensitivity) * expected.length() / 100;
		return allowed > 0 && distance(expected, read) <= allowed;
	}

	private static int distance(String a, String b) {
		int[] prev = new int[b.length() + 1];
		int[] cur = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			prev[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
			}
			int[] t = prev;
			prev = cur;
			cur = t;
		}
		return prev[b.length()];
	}

	/**
	 * Tesseract reads numbers only under the C library's basic ("C") locale; this runs a task
	 * with that locale set and puts the previous one back.
	 */
	public static final class NativeLocaleUtils {

		interface CLibrary extends Library {
			String setlocale(int category, String locale);
		}

		private static final int LC_ALL = Platform.isLinux() ? 6 : 0;

		private static CLibrary library;
		private static boolean loaded;

		private NativeLocaleUtils() {
		}

		private static CLibrary library() {
			if (!loaded) {
				loaded = true;
				try {
					library = Native.load(Platform.isWindows() ? "msvcrt" : "c", CLibrary.class);
				} catch (Throwable e) {
					log.warn("The C library can not be loaded; OCR runs under the current locale", e);
				}
			}
			return library;
		}

		public static synchronized void runWithBasicLocale(Runnable task) {
			CLibrary c = library();
			String previous = c == null ? null : c.setlocale(LC_ALL, null);
			if (c != null) {
				c.setlocale(LC_ALL, "C");
			}
			try {
				task.run();
			} finally {
				if (c != null && previous != null) {
					c.setlocale(LC_ALL, previous);
				}
			}
		}
	}
}
