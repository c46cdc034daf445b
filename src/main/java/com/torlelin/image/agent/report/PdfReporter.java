/*
 * Produces the PDF report: the report model is merged into an HTML page by a template, and PD4ML
 * renders that page to index.pdf in the output directory. Before rendering, a one-time font setup
 * looks for a source font folder and runs the PD4ML jar as a separate Java process to build a font
 * configuration. If setup has not succeeded, rendering falls back to the fonts Java provides.
 * renderPdf is synchronized on the class, so font setup and its static state are never touched by
 * two renders at once.
 */
package com.torlelin.image.agent.report;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.report.ReportWriter;
import com.torlelin.report.model.Report;
import com.torlelin.utils.OsUtils;
import com.torlelin.utils.ResourceDirs;

import imagestudio.model.AppSettings;
import imagestudio.scriptbuilder.ScriptBuilderState;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.zefer.pd4ml.PD4Constants;
import org.zefer.pd4ml.PD4ML;

/**
 * PDF Reporter
 * This class uses the {@link PD4ML} library to translate the HTML page to a PDF file.
 */
public final class PdfReporter extends Dialogs {
	
	/**
	 * Set only after the font setup process finishes with exit code zero, so a failed attempt is
	 * retried on the next render. Reads and writes happen inside the class-synchronized renderPdf.
	 */
	private static boolean		       fontsConfigured      = false;
	/**
	 * Location handed to the font setup process and, once setup succeeds, to PD4ML as the TTF
	 * source. It is reassigned on every attempt made while setup is still pending.
	 */
	private static File			       fontsConfigDir		= null;

	private static final Logger log = Logger.getLogger(PdfReporter.class);

	@Override
	protected final void render(Report report) {
		// Templates are read from templatesDir, and the intermediate HTML and the final PDF both
		// go into outputDir.
		final ReportWriter writer = new ReportWriter(templatesDir.getAbsolutePath(),
				outputDir.getAbsolutePath());
		try {
			writer.renderReports("report_pdf.vm", "index_pdf.html", report);

			// Generate PDF file
			File file = new File(outputDir.getAbsolutePath(), "index_pdf.html");
			assert file.isFile();
			// The trailing separator matters: renderPdf uses this string as a file: base URL, and
			// without it relative image links would resolve against the parent folder.
			renderPdf(file, outputDir.getAbsolutePath() + File.separator);
		} catch (Exception e) {
			// Rendering failures are printed here and not passed on to the caller.
			e.printStackTrace();
		}

	}

	@Override
	protected final File convertToJpg(File file) {
		try {
			final BufferedImage bi = ImageIO.read(file);

			final BufferedImage bul = new BufferedImage(bi.getWidth(),
					bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = bul.createGraphics();
			// The target image is RGB with no alpha channel, so transparent pixels are painted
			// onto white instead of turning black in the JPEG.
			g.drawImage(bi, 0, 0, Color.white, null);

			File target = new File(FilenameUtils.removeExtension(file
					.getAbsolutePath()) + ".jpg");
			javax.imageio.ImageIO.write(bul, "jpg", target);
			LoggerFactory.getLogger(getClass()).debug("Done");
			return target;
		} catch (final IOException e) {
			log.warn("cannot convert image " + file.getName() + " to jpg", e);
			// On a read or write error the original file is returned, so callers still get a
			// usable image path.
			return file;
		}
	}

	/**
	 * Uses the pd4ml library to generate the reported PDF file.
	 */
	public static synchronized void renderPdf(File htmlFile, String outputDir) {
		final PD4ML pd4ml;
		InputStreamReader in = null;
		FileOutputStream outputStream = null;
		try {
			FileInputStream htmlInputStream = new FileInputStream(htmlFile);
			in = new InputStreamReader(htmlInputStream, "UTF-8");
			File output = new File(outputDir, "index.pdf");
			outputStream = new FileOutputStream(output);

			pd4ml = new PD4ML();
			pd4ml.setPageSize(PD4Constants.A4);
			pd4ml.enableDebugInfo();
			// The HTML is laid out 900 pixels wide and then fitted to the A4 page.
			pd4ml.setHtmlWidth(900);

			// The Insets order is top, left, bottom, right, giving a 30-unit left margin and 20 on
			// the other sides.
			Insets standardInsets = new Insets(20, 30, 20, 20);
			pd4ml.setPageInsets(standardInsets);

			pd4ml.generateOutlines(true);
			final ScriptBuilderState builder = ScriptBuilderState.getInstance();
			final boolean showDialog = builder.showProgressDialog;
			PdfProgressListener listener = new PdfProgressListener(showDialog);
			pd4ml.monitorProgress(listener);

			// cache images in the temp dir
			final Map<String, String> dynamic = new HashMap<String, String>();
			dynamic.put("pd4ml.cache.images.in.tmp.dir", "true");
			pd4ml.setDynamicParams(dynamic);

			// Check whether TTF font paths already configured
			if (!fontsConfigured) {
				// The lib folder under the install directory is where pd4ml.jar is expected for
				// the font setup command.
				final  File ttfConf = new File(AppSettings.getInstallDir(), "lib");
				File oltFonts = ResourceDirs.getResourceDir("pdf", "", null);
				fontsConfigDir = new File(oltFonts, "pd4browser.properties");

				File workFontLibDir = findFontsDir();
				try {
					if (workFontLibDir != null && workFontLibDir.exists()) {
						if (!fontsConfigDir.exists()) {
							fontsConfigDir.mkdir();
						}
						File pdJar = new File(ttfConf, "pd4ml.jar");
						String[] cmd = {"java", "-jar", pdJar.getAbsolutePath(),
								"-configure.fonts", workFontLibDir.getAbsolutePath(),
								fontsConfigDir.getAbsolutePath()};
						log.info("Is going to configure PDF fonts using "
								+ quotePathIfSpaces(pdJar) + " source fonts from "
								+ quotePathIfSpaces(workFontLibDir) + " destination dir: "
								+ quotePathIfSpaces(fontsConfigDir));
						// A null environment makes the child process inherit this one's
						// environment. The process runs with the config location as its working
						// directory.
						Process process = Runtime.getRuntime().exec(cmd, null,
								fontsConfigDir);
						// Stdout is read before waiting for the process to exit. The exit code
						// decides whether the fonts count as configured.
						String processOut = IOUtils
								.toString(process.getInputStream(), "UTF-8");
						int exitCode = process.waitFor();
						log.info("Configuring PDF fonts yielded: " + processOut);
						if (exitCode == 0) {
							fontsConfigured = true;
						} else {
							log.error("Configuring PDF fonts failed with exit code " + exitCode);
						}
					}
				} catch (Exception e) {
					log.error("Failed to configure PDF fonts", e);
				}
			}

			// Configured fonts are used only if setup succeeded and the location still exists.
			// Otherwise PD4ML is told to use the Java fonts.
			pd4ml.useTTF(
					fontsConfigured && fontsConfigDir != null
							&& fontsConfigDir.exists() ? fontsConfigDir
							.getAbsolutePath() : "java:fonts", true);

			pd4ml.render(in, outputStream, new URL("file:" + outputDir));
			// Rendering can finish without throwing and still leave no file, so the output is
			// checked explicitly.
			ImageStudioHelpers.requireTrue(new File(outputDir, "index.pdf").isFile(),
					"File index.pdf is missing", log);
		} catch (Throwable e) {
			// The original throwable propagates unchanged, including checked exceptions, since
			// rethrow throws it before returning.
			throw rethrow(e);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(outputStream);
		}
	}

	/**
	 * The search order is the app data folder's pdf subfolder, then the macOS Library Fonts
	 * folders on a Mac, or WINDIR\Fonts elsewhere. It returns null if none exists or a lookup
	 * throws.
	 */
	private static File findFontsDir() {
		try {
			File result = new File(AppSettings.getDataDir(),
					"pdf");
			if (result.exists()) {
				return result;
			}
			if (OsUtils.isMac()) {
				return findLibraryFile("Fonts");
			} else {
				result = new File(System.getenv("WINDIR"), "Fonts");
				if (result.exists()) {
					return result;
				}
			}
		} catch (Exception e) {
			log.error("An error occured while configuring PDF fonts:", e);
		}
		return null;
	}

	/**
	 * The candidates are the user's Library, /System/Library and /Library, each with the given
	 * subpath. Only existing ones are kept and sorted by File.length, largest first, and the first
	 * is returned. The result is null when none exist.
	 */
	private static File findLibraryFile(String path) {
		final List<File> fonts = new LinkedList<File>();
		final List<File> tmpLibs = new LinkedList<File>();
		fonts.add(new File(new File(System.getenv("HOME"),
				"Library"), path));
		fonts.add(new File(new File(new File(new File("/"), "System"),
				"Library"), path));
		fonts.add(new File(new File(new File("/"), "Library"), path));

		for (final File lib : fonts) {

			if (lib != null) {
				if (lib.exists()) {
					tmpLibs.add(lib);
				}
			}
		}

		if (tmpLibs.size() > 1) {
			Collections.sort(tmpLibs, new FileSizeComparator());
		}
		if (tmpLibs.isEmpty()) {
			return null;
		}
		return tmpLibs.get(0);
	}

	/**
	 * Used only for log output, so paths that contain spaces stay readable as one token.
	 */
	private static String quotePathIfSpaces(File file) {
		String result = file.getAbsolutePath();
		if (result.contains(" ")) {
			result = "\"" + result + "\"";
		}
		return result;
	}

	// rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
