package com.torlelin.image.ocr;

import com.torlelin.image.ImageUtils;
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
		for (OcrFragment match : match(text, words, sensitivity, false)) {
			Rectangle inImage = new Rectangle(match.bounds.x + area.x, match.bounds.y + area.y, match.bounds.width, match.bounds.height);
			if (excludeArea != null && excludeArea.intersects(inImage)) {
				continue;
			}
			found.add(absoluteCoords ? new OcrFragment(match.text, inImage, match.confidence) : match);
		}
		return found.toArray(new OcrFragment[0]);
	}

	/**
	 * Finds the text in rec of the image (the whole image when rec is null) for an image task (an
	 * element's text settings); the results are in image coordinates and the text must be read
	 * exactly, or but for case with ignoreCase. colorFilter ("0xRRGGBB", maybe after "b:") keeps
	 * only what is within colorAccuracy percent (1..100, else 38) of that color; with
	 * textColorFilter words in light ink (each channel over 128) are dropped, or after "b:" those
	 * in dark ink (each channel under 128).
	 * textFilter lists the characters that may be read, and with searchInside only text inside
	 * insideRect counts. A zoom of -1 reads the image as it is. skipWordFilter changes nothing
	 * here: Tesseract reads every word whatever the text.
	 */
	public OcrResult[] findText(String text, BufferedImage image, Rectangle rec, boolean ignoreCase, int zoom,
			boolean processAll, boolean textColorFilter, String textFilter, String colorFilter, int colorAccuracy,
			String language, boolean searchInside, Rectangle insideRect, boolean skipWordFilter) {
		Rectangle area = clip(rec, image);
		BufferedImage original = image.getSubimage(area.x, area.y, area.width, area.height);
		BufferedImage region = original;
		boolean dropDark = colorFilter != null && colorFilter.toLowerCase().startsWith("b:");
		if (colorFilter != null) {
			int rgb = Integer.decode(dropDark ? colorFilter.substring(2) : colorFilter);
			region = ImageUtils.colorMask(original, rgb, colorAccuracy <= 0 || colorAccuracy > 100 ? 38 : colorAccuracy, 5);
		}
		List<OcrFragment> words = recognize(region, zoom, processAll, language, dataDir, textFilter, null, null);
		if (textColorFilter) {
			List<OcrFragment> kept = new ArrayList<OcrFragment>();
			for (OcrFragment word : words) {
				int ink = inkColor(original, word.bounds);
				int r = (ink >> 16) & 0xff, g = (ink >> 8) & 0xff, b = ink & 0xff;
				boolean drop = dropDark ? r < 128 && g < 128 && b < 128 : r > 128 && g > 128 && b > 128;
				if (!drop) {
					kept.add(word);
				}
			}
			words = kept;
		}
		List<OcrResult> found = new ArrayList<OcrResult>();
		for (OcrFragment match : match(text, words, 0, ignoreCase)) {
			Rectangle inImage = new Rectangle(match.bounds.x + area.x, match.bounds.y + area.y, match.bounds.width, match.bounds.height);
			if (searchInside && insideRect != null && !insideRect.contains(inImage)) {
				continue;
			}
			found.add(new OcrResult(match.text, inImage, match.confidence));
		}
		return found.toArray(new OcrResult[0]);
	}

	/**
	 * The mean color of a word's ink: of the pixels in its bounds, those on the side of the mean
	 * brightness that covers less of the box (the letters are thinner than the background).
	 */
	private static int inkColor(BufferedImage image, Rectangle bounds) {
		Rectangle box = bounds.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
		if (box.isEmpty()) {
			return 0;
		}
		long sum = 0;
		for (int y = box.y; y < box.y + box.height; y++) {
			for (int x = box.x; x < box.x + box.width; x++) {
				sum += brightness(image.getRGB(x, y));
			}
		}
		long mean = sum / ((long) box.width * box.height);
		long[] dark = new long[4];
		long[] light = new long[4];
		for (int y = box.y; y < box.y + box.height; y++) {
			for (int x = box.x; x < box.x + box.width; x++) {
				int p = image.getRGB(x, y);
				long[] side = brightness(p) < mean ? dark : light;
				side[0]++;
				side[1] += (p >> 16) & 0xff;
				side[2] += (p >> 8) & 0xff;
				side[3] += p & 0xff;
			}
		}
		long[] ink = dark[0] > 0 && (dark[0] <= light[0] || light[0] == 0) ? dark : light;
		return (int) (ink[1] / ink[0]) << 16 | (int) (ink[2] / ink[0]) << 8 | (int) (ink[3] / ink[0]);
	}

	private static int brightness(int rgb) {
		return ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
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
	 * The runs of consecutive words that make up the text, each as one fragment spanning them.
	 */
	static List<OcrFragment> match(String text, List<OcrFragment> words, int sensitivity, boolean ignoreCase) {
		List<OcrFragment> found = new ArrayList<OcrFragment>();
		if (text == null) {
			return found;
		}
		if (text.toLowerCase().startsWith("regexp:")) {
			Pattern pattern = Pattern.compile(text.substring("regexp:".length()), ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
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
				all = ignoreCase ? similar(parts[j].toLowerCase(), words.get(i + j).text.toLowerCase(), sensitivity)
						: similar(parts[j], words.get(i + j).text, sensitivity);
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
