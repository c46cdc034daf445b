/*
 * Runs Tesseract OCR with the simplified Chinese model on one fixed PNG image and prints every
 * recognized symbol. Language data comes from ./bin/ocr, and any failure is rethrown unchecked.
 */
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.utils.NativeLibraryChecker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract1;
import net.sourceforge.tess4j.Word;

public class Test {
	public static void main(String[] args) {
		runOcr();
	}

	private static void runOcr() {
		String imagePath = "/Users/jdoe/seetest/TEXT/chi1.png";
		NativeLibraryChecker.check();
		Tesseract1 instance = new Tesseract1();
		instance.setTessVariable("tessdata_manager_debug_level", "1");
		instance.setLanguage("chi_sim");
		String cp;
		try {
			cp = new File("./bin/ocr/").getCanonicalPath();
			// Tesseract looks for the language files directly under this path, so the canonical
			// directory is given a trailing separator.
			instance.setDatapath(cp + File.separator);
			BufferedImage image = ImageIO.read(new File(imagePath));
			OcrHelper.NativeLocaleUtils.runWithBasicLocale(() -> {
				// RIL_SYMBOL makes Tesseract return one Word per recognized character, each with
				// its own text, confidence and bounding box, rather than one per whole word.
				List<Word> words = instance.getWords(image, ITessAPI.TessPageIteratorLevel.RIL_SYMBOL);
				for (Word word : words) {
					System.out.println(word);
				}
			});
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Rethrows any Throwable, checked ones included, without declaring it. The cast to T is
	 * unchecked and erased, so the original exception object propagates unchanged. The
	 * RuntimeException return type only lets callers write "throw sneakyThrow(e)" so the compiler
	 * treats the call as ending the method.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		throw (T) e;
	}

}
