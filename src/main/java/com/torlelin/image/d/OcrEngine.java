/*
 * Runs OCR through a pool of external helper processes and turns their per-character output into
 * plain text or located matches. readText and findText check the language licence, optionally
 * colour-mask the image, and call analyzeImage, which crops when asked, writes a temporary PNG,
 * sends gettextimg through an OcrShell and parses each reply line into a CharBox. acquireShell
 * reuses an idle shell or launches one, and after resetCycle commands it tears the pool down and
 * re-runs init.
 */
package com.torlelin.image.d;

import com.torlelin.License.LicenseManager;
import com.torlelin.image.ImageUtils;
import com.torlelin.utils.OsUtils;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.ProcessKiller;
import imagestudio.model.AppSettings;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class OcrEngine {
	private static Logger _log = Logger.getLogger(OcrEngine.class);
	
	private static OcrEngine     instance  = null;
	/**
	 * Holds the temporary PNGs and is the working directory of the non-Windows helper.
	 */
	private static final File textDir  = new File(AppSettings.getDataDirectory(), "TEXT");
	
	/**
	 * Started only on Windows with resets on; resetEngine destroys it before init starts it again.
	 */
	private        Process  ocrProcess = null;
	
	/**
	 * Counts acquireShell calls since the last init, including the one that init makes itself.
	 */
	private int commandCount = 0;
	/**
	 * Number of commands between full resets; any value below 1 turns resets off.
	 */
	private int resetCycle = -1;

	public synchronized static OcrEngine getInstance() {
		if (instance == null) {
			instance = new OcrEngine();
			instance.init();
		}
		
		return instance;
	}

	/**
	 * A shell's running flag is the only sign that it is busy. acquireShell and the removals after
	 * a failed command change this list while holding the engine's monitor.
	 */
	private static ArrayList<OcrShell> shells = new ArrayList<>();
	
	private boolean analyzeAll = false;
	private int     zoom       = 1;
	
	private OcrEngine() {
		if (!textDir.exists()) {
			textDir.mkdirs();
		}
	}

    /**
     * An unparsable ocr.reset.cycle is logged and the earlier value is kept, which is -1 the first
     * time.
     */
    private void init() {
            String rcStr = AppSettings.getInstance().getString("ocr.reset.cycle");
            if (rcStr != null && !rcStr.isEmpty()) {
                    try {
                            resetCycle = Integer.parseInt(rcStr);
                    } catch (Exception ex) {
                            _log.info("ocr.reset.cycle should be an integer will be ignored");
                    }
            }

            // With resets on under Windows, both helper executables are passed to
            // ProcessKiller.kill, and then IproPlusExe is started with -Embedding followed by a
            // 200 ms pause. A start failure is only logged.
            if (resetCycle > 0) {
                    if (OsUtils.isWindows()) {
                            ProcessKiller.kill("OcrHelper.exe");
                            ProcessKiller.kill("IproPlusExe.exe");
                            File dir = new File(System.getProperty("user.dir"), "bin");
                            File ocrDir = new File(new File(dir, "text"), "IproPlusExe.exe");

                            try {
                                    ocrProcess = Runtime.getRuntime().exec(new String[] {ocrDir.getAbsolutePath(), "-Embedding"}, null, ocrDir.getParentFile());
                                    Thread.sleep(200);
                            } catch (Exception ex) {
                                    _log.error("Unable to init IproPlusExe.exe", ex);
                            }
                    }
            }

            File ocrLog = new File(AppSettings.getDataDirectory(), "TEXT");
            ocrLog.mkdirs();
            analyzeAll = "true".equals(AppSettings.getInstance().getConfig().getValue("ocr.analyze.all"));

            String zoomStr = AppSettings.getInstance().getConfig().getValue("ocr.zoom");
            if (zoomStr != null) {
                    try {
                            zoom = Integer.parseInt(zoomStr);
                    } catch (Throwable ex) {
                            ex.printStackTrace();
                    }
            }

            // This is zeroed before acquireShell so the reset check there cannot fire again. The
            // warm-up call leaves it at 1 and launches a shell before the first request.
            commandCount = 0;
            OcrShell shell = acquireShell();
            shell.running = false;
    }
    
    /**
     * Closes every pooled shell, empties the pool, destroys the Windows helper and re-runs init.
     * It is called only from acquireShell while the monitor is held.
     */
    private void resetEngine() {
    	for (OcrShell shell: shells) {
    		shell.close();
    	}
    	shells = new ArrayList<>();
    	
    	if (this.ocrProcess != null) {
    		this.ocrProcess.destroy();
    		this.ocrProcess = null;
    	}
    	
    	init();
    }

	/**
	 * Once commandCount reaches resetCycle, this polls every 100 ms until no shell is running,
	 * then resets; after 30 s it resets anyway. The monitor stays held throughout, so other
	 * callers wait. It then counts the command and returns the first idle shell, marked running,
	 * or launches a new one.
	 */
	private synchronized OcrShell acquireShell() {
		if (resetCycle > 0 && commandCount >= resetCycle) {
			_log.warn("Ocr execution commands is at " + commandCount + " going to reset OCR");
			long startTime = System.currentTimeMillis();
			for (;;) {
				boolean runningFound = false;
				for (OcrShell shell: shells) {
					if (shell.running) {
						runningFound = true;
					}
				}
				
				if (runningFound) {
					long delta = System.currentTimeMillis() - startTime;
					if (delta > 30000) {
						_log.warn("Wait for all shell to end timeout, can cause OCR failiers");
						resetEngine();
						break;
					}
					
					try {
						Thread.sleep(100);
					} catch (Exception ex) {
					}
				} else {
					resetEngine();
					break;
				}
			}
		}
		
		++commandCount;
		
		OcrShell newShell;
		for (OcrShell shell: shells) {
			if (!shell.running) {
				shell.running = true;	
				return shell;
			}
		}
		
		// If the launch throws, the shell is never added. Ids come from a static counter, so they
		// keep growing across resets.
		newShell = new OcrShell();
		launchShell(newShell);
		newShell.id = OcrShell.nextId++;
		shells.add(newShell);
		newShell.running = true;
		return newShell;
	}

	/**
	 * On Windows this runs bin/text/OCRHelper.exe under user.dir from bin/text; elsewhere it runs
	 * bin/mac-text/proc/MacOCR from textDir. A start failure goes to ErrorReporter and is rethrown
	 * unchecked.
	 */
	private static void launchShell(OcrShell shell) {
		// Create process
		
		Map<String, String> envMap = new HashMap<>(System.getenv());
		String[] environment = new String[envMap.size()];
		
		int ind = 0;
		for (String key: envMap.keySet()) {
			environment[ind++] = key + "=" + envMap.get(key);
		}

		File baseDir = new File(System.getProperty("user.dir"), "bin");
		String cmd = null;
		File cwd = null;
		
		if (OsUtils.isWindows()) {
			cwd                        = new File(baseDir, "text");
			File ocrDir                = new File(cwd, "OCRHelper.exe");
			cmd                        = ocrDir.getAbsolutePath();
		} else {
			cwd		  = textDir;
			File macDir   = new File(baseDir, "mac-text");
			File procDir   = new File(macDir, "proc");
			File ocrDir    = new File(procDir, "MacOCR");
			cmd			  = ocrDir.getAbsolutePath();					
		}
		
		try {
			OcrShell.start(shell, cwd, cmd);
		} catch (Exception ex) {
			ErrorReporter.getInstance().report(ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Unless fullTextWordBounds or useWordFilterOnCachedDir is set, the image is cropped to pa, so
	 * the box coordinates are relative to the crop. With fullTextWordBounds alone, pa must be
	 * non-null because it decides which boxes are kept.
	 */
	private ArrayList<CharBox> analyzeImage(BufferedImage img, int zoom, String words, Rectangle pa, 
	                                        boolean fullTextWordBounds, String tf, int dx, int dy, String searchLangId, boolean useWordFilterOnCachedDir) {
	    _log.debug("OCR analyzeImage: z=" + zoom + ", t=" + words + ", pa=" + fullTextWordBounds + ", tf=" + tf);
	    
	    // A region anchored at the origin is moved to (1, 1).
	    if (pa != null && pa.getX() == 0 && pa.getY() == 0) {
	        pa = new Rectangle(1, 1, pa.width, pa.height);
	    }
	    
	    if (!fullTextWordBounds && !useWordFilterOnCachedDir && pa != null) {
        	        	    
		    // Clamping writes into the caller's pa unless it was replaced above. On an 800x600
		    // image, (700,500,200,200) becomes (700,500,100,100); a negative x or y is raised to 0
		    // without shrinking the size.
		    if (pa.x < 0) {
		    	pa.x = 0; 
		    }
	        
		    if (pa.y < 0) {
	        	pa.y = 0;
	        }
	        
		    if (pa.x + pa.width > img.getWidth()) {
	        	pa.width = img.getWidth() - pa.x; 
	        }
	        
		    if (pa.y + pa.height > img.getHeight()) {
	        	pa.height = img.getHeight() - pa.y; 
	        }
	        
		    img = img.getSubimage(pa.x, pa.y, pa.width, pa.height);
	    }
	    
		// Write image file
	    
		File imgKey = new File(textDir, System.currentTimeMillis() + "_" + UUID.randomUUID() + ".png");
		long saveStart = System.currentTimeMillis();

		// The timestamp-plus-UUID name keeps concurrent calls apart. A save failure is rethrown
		// before any shell is taken, so it does not count toward the reset cycle.
		try {
			ImageUtils.saveWithDpi(imgKey, img, 100);
	    } catch (IOException ex) {
			throw new RuntimeException(ex);
	    }

		ArrayList<CharBox> charBoxes = new ArrayList<CharBox>();

		try {
		    _log.debug("Save time: " + (System.currentTimeMillis() - saveStart));

				long start = System.currentTimeMillis();
				String s = "";

				// Clean up the input string and put it into a format that can be utilized
				if (tf == null) {
				    // Absent values are sent as the text "null" because sendCommand drops null or
				    // empty arguments, which would shift the later positional ones.
				    tf = "null";
				}
			    
			    String preparedWords = null;
			    if (words == null || words.isEmpty()) {
			        preparedWords = "null";
			    } else {
			    	// Words are split on whitespace, commas, periods and quotes, then lower-cased
			    	// and de-duplicated in first-seen order, so "Save, save FILE." becomes "save
			    	// file".
			    	String[] wordList = words.split("[\\s\\,\\.\\'\\\"]+");
		    	
			    	LinkedHashSet<String> setList = new LinkedHashSet<>();
			    	
			    	for (String word: wordList) {
			    		if (!word.isEmpty()) {
			    			setList.add(word.toLowerCase());
			    		}
			    	}
			    	
			    	StringBuffer wordsStr = new StringBuffer();
			    	for (String word: setList.toArray(new String[0])) {
			    		wordsStr.append(word);
			    		wordsStr.append(" ");
			    	}
			    	
			        preparedWords = wordsStr.toString().trim();
			    }
				
				OcrShell shell = acquireShell();
				
				if (searchLangId == null || searchLangId.isEmpty()) {
					searchLangId = "null";
				}
			    try {
			        // Waits up to 100000 ms. On failure the shell is closed and dropped, and the
			        // command is retried once on another shell; if that fails too, s stays empty
			        // and no boxes are returned.
			        s = OcrShell.sendCommand(shell, "gettextimg", 100000, imgKey.getAbsolutePath(), preparedWords, Integer.toString(zoom), tf, searchLangId);
			        shell.running = false;
			    } catch (Throwable ex) {
			        shell.close();
			        synchronized (this) {
			            shells.remove(shell);
			        }
			        OcrShell retryShell = acquireShell();
			        
			        try {
			            s = OcrShell.sendCommand(retryShell, "gettextimg", 100000, imgKey.getAbsolutePath(), preparedWords, Integer.toString(zoom), tf, searchLangId);
				    } catch (Throwable inner) {
				    	_log.error("OCR command failed on retry", inner);
				    	retryShell.close();
				    	synchronized (this) {
				    		shells.remove(retryShell);
				    	}
				    } finally {
				        retryShell.running = false;
				    }
			    }
			    
			    _log.debug("Shell: " + shell.id + ", Analyze time: " + (System.currentTimeMillis() - start));
			    
				_log.debug("TEXT:");

				boolean lastInside = false;

				// Each non-blank line is one box. Lines that parse rejects are skipped, and that
				// includes the request line at the start of the reply when it has no semicolon.
				for (String box: s.split("\r|\n")) {
				    if (!box.trim().isEmpty()) {
				    	CharBox cb = CharBox.parse(box.trim(), zoom, dx, dy);
				    	if (cb == null) {
				    		continue;
				    	}
				    	
				    	System.out.print(cb.character);
				    	// When the filter applies, only boxes wholly inside pa are kept. A
				    	// zero-size box is kept only when the last kept box was inside.
				    	if (!fullTextWordBounds || useWordFilterOnCachedDir) {
				    	    charBoxes.add(cb);
				    	} else {
				    	    boolean isSpace = cb.bounds.width == 0 && cb.bounds.height == 0;
				    	    boolean inside = pa.contains(cb.bounds);
				    	
				    	    if (inside || isSpace) {
				    	        if (!lastInside && isSpace) {
				    	            continue;
				    	        }
				    	        
				    	        charBoxes.add(cb);
				    	        
				    	        lastInside = inside;
				    	    }
				    	}
				    }
				}
		} finally {
		    // This runs even when the command or parsing throws.
		    imgKey.delete();
		}
		
		return charBoxes; 
	}
	
	/**
	 * zoom -1 selects the configured zoom and analyzeAll; any other zoom is used as given, with
	 * fullTextWordBounds deciding the filtering.
	 */
	public final String readText(BufferedImage img, Rectangle pa, int zoom, boolean fullTextWordBounds, boolean textColorFilter, String tf, String colorFilter,
	                             int colorFilterAccuracy, String words, String searchLangId) {
	    checkLicense(searchLangId);
	    
	    BufferedImage bwImage = preprocessImage(img, colorFilter, colorFilterAccuracy);

	    int actualZoom = this.zoom;
	    boolean actualAnalyzeAll = this.analyzeAll;
	    if (zoom != -1) {
	        actualZoom = zoom;
	        actualAnalyzeAll = fullTextWordBounds;
	    }

	    int dx=0, dy=0;
	    if (colorFilter != null) {
	        dx = 5;
	        dy = 5;
	    }

	    ArrayList<CharBox> charBoxes  = analyzeImage(bwImage, actualZoom, words, pa, actualAnalyzeAll, tf, dx, dy, searchLangId, false);
	    StringBuffer       buff = new StringBuffer();

		for (CharBox charBox: charBoxes) {
			// Drops light text: a box is skipped when red, green and blue all exceed 128, so
			// 0xC8C8C8 is dropped while 0x808080 is kept.
			if (textColorFilter && charBox.color != Integer.MIN_VALUE) {
				int r = (charBox.color >> 16) & 0xFF;
				int g = (charBox.color >> 8)  & 0xFF;
				int b = (charBox.color) 	  & 0xFF;
				
				if (r > 128 && g > 128 && b > 128) {
					System.err.print(charBox.character);
					continue;
				}
			}
			
			buff.append(charBox.toString());
		}

		return buff.toString();
	}

    /**
     * Throws an unchecked exception naming the language before any image work.
     */
    private static void checkLicense(String searchLangId) {
        if (LicenseManager.getInstance().isLanguageAllowed(searchLangId, -1)) {
            return;
        }
        
        String error = "The language " + searchLangId + " is not included in your current license.";
        _log.error(error);
        throw new RuntimeException(error);
    }



	/**
	 * Union of the boxes from start to end inclusive, ignoring spaces and line breaks: (10,5,8,12)
	 * and (20,4,6,14) give (10,4,16,14). A range with only those characters leaves x and y at
	 * Integer.MAX_VALUE and width and height at Integer.MIN_VALUE.
	 */
	private static Rectangle boundingBox(ArrayList<CharBox> charBoxes, int start, int end) {
		int    x0 = Integer.MAX_VALUE;
		int    x1 = -1;
		int    y0 = Integer.MAX_VALUE;
		int    y1 = -1;

		Rectangle bb = new Rectangle();

		for (int ii = start; ii <= end; ++ii) {
			CharBox charBox = charBoxes.get(ii);
			
			if (charBox.character == ' ' || charBox.character == '\n') {
				continue;
			}
			
			if (charBox.bounds.x < x0) {
				x0 = charBox.bounds.x;
			}

			if (charBox.bounds.y < y0) {
				y0 = charBox.bounds.y;
			}

			if (charBox.bounds.x + charBox.bounds.width > x1) {
				x1 = charBox.bounds.x + charBox.bounds.width;
			}

			if (charBox.bounds.y + charBox.bounds.height > y1) {
				y1 = charBox.bounds.y + charBox.bounds.height;
			}
		}

		bb.x = x0;
		bb.y = y0;
		bb.width = x1 - x0;
		bb.height = y1 - y0;

		return bb;
	}

	/**
	 * A leading "b:" in any case is stripped. The rest is read as hex after a lower-case "0x" and
	 * as decimal otherwise, so "b:0xFF0000" targets 16711680. Bad input throws
	 * NumberFormatException, and accuracy outside 1..100 becomes 38.
	 */
	private static BufferedImage preprocessImage(BufferedImage img, String colorFilter, int colorFilterAccuracy) {
	    if (colorFilter == null) {
	        return img;
	    }

		if (colorFilter.toLowerCase().startsWith("b:")) {
			colorFilter = colorFilter.substring(2);
		}

		int targetColor;

		if (colorFilter.startsWith("0x")) {
			targetColor = Integer.parseInt(colorFilter.substring(2), 16);
		} else {
			targetColor = Integer.parseInt(colorFilter);
		}

		if (colorFilterAccuracy <= 0 || colorFilterAccuracy > 100) {
	        colorFilterAccuracy = 38;
	    }

	    img = ImageUtils.colorMask(img, targetColor, colorFilterAccuracy, 5);
	    
		return img;
    }


	/**
	 * text must be non-null. A "regexp:" prefix in any case switches to regular-expression search;
	 * otherwise text is matched literally and also sent as the word list unless
	 * skipTextWordFilteringOnCacheImg is set. With useRegionForWordFilter, se must be non-null and
	 * only matches intersecting it remain.
	 */
	@SuppressWarnings("unchecked")
	public final TextMatch[] findText(String text, BufferedImage img, Rectangle pa, boolean ignoreCase, int zoom, boolean fullTextWordBounds, boolean textColorFilter, String tf,
	        String colorFilter, int colorFilterAccuracy, String searchLangId, boolean useRegionForWordFilter, Rectangle se, boolean skipTextWordFilteringOnCacheImg) {
	    checkLicense(searchLangId);

	    BufferedImage bwImage = preprocessImage(img, colorFilter, colorFilterAccuracy);

	    int actualZoom = this.zoom;
	    boolean actualAnalyzeAll = this.analyzeAll;
	    if (zoom != -1) {
	        actualZoom = zoom;
	        actualAnalyzeAll = fullTextWordBounds;
	    }

	    // m counts the text characters matched so far, and b is the box index where the current
	    // attempt began.
	    int    m = 0;
	    int    b = 0;
	    int    dx=0, dy=0;
	    boolean dark = false;

	    if (colorFilter != null) {
	        dx = 5;
	        dy = 5;

	        // dark inverts the colour filter below, so it is the dark characters that get dropped.
	        if (colorFilter.toLowerCase().startsWith("b:")) {
		        dark = true;
		    }
	    }

	    String words = null;

	    if (text != null && !text.toLowerCase().startsWith("regexp:")) {
	        words = text;
	    }

    ArrayList<CharBox> charBoxes  = analyzeImage(bwImage, actualZoom, skipTextWordFilteringOnCacheImg ? null : words, pa, actualAnalyzeAll, tf, dx, dy, searchLangId, useRegionForWordFilter);
		ArrayList<TextMatch> textMatches = new ArrayList<TextMatch>();

		// One character per box lets match offsets index charBoxes directly. The colour filter is
		// not applied in this branch.
		if (text.toLowerCase().startsWith("regexp:")) {
			StringBuffer rx = new StringBuffer();

			for (int ii = 0; ii < charBoxes.size(); ++ii) {
				rx.append(charBoxes.get(ii).character);
			}

			Pattern p = null;

			if (ignoreCase) {
				p = Pattern.compile(text.substring(7), Pattern.CASE_INSENSITIVE);
			} else {
				p = Pattern.compile(text.substring(7));
			}

			Matcher m2 = p.matcher(rx.toString());

			while (m2.find()) {
				TextMatch textMatch = new TextMatch();
				textMatch.bounds = boundingBox(charBoxes, m2.start(), m2.end() - 1);
				textMatch.color = charBoxes.get(m2.start()).color;
				textMatch.secondaryColor = charBoxes.get(m2.start()).secondaryColor;
				textMatch.colorName = ImageUtils.classifyColor(charBoxes.get(m2.start()).color).name();
				textMatch.secondaryColorName = ImageUtils.classifyColor(charBoxes.get(m2.start()).secondaryColor).name();
				textMatch.label = charBoxes.get(m2.start()).label;
				textMatch.index = charBoxes.get(m2.start()).index;

				textMatches.add(textMatch);
			}
		} else {
			for (int ii = 0; ii < charBoxes.size(); ++ii) {
				CharBox charBox = charBoxes.get(ii);

				// Filtered boxes neither advance nor break a partial match, but boundingBox still
				// includes them between the first and last matched box.
				if (textColorFilter && charBox.color != Integer.MIN_VALUE) {
					if (dark) {
						int r = (charBox.color >> 16) & 0xFF;
						int g = (charBox.color >> 8)  & 0xFF;
						int bl = (charBox.color) 	  & 0xFF;
				
						if (r < 128 && g < 128 && bl < 128) {
							System.err.print(charBox.character);
							continue;
						}
					} else {
						int r = (charBox.color >> 16) & 0xFF;
						int g = (charBox.color >> 8)  & 0xFF;
						int bl = (charBox.color) 	  & 0xFF;
				
						if (r > 128 && g > 128 && bl > 128) {
							System.err.print(charBox.character);
							continue;
						}
					}
				}

				// A line break abandons any partial match, so matches never span lines.
				if (charBox.character == '\n') {
					m = 0;
					continue;
				}

				// For empty text tc stays a space, so each space box becomes a one-character
				// match.
				char tc = ' ';

				if (text.length() > m) {
					tc = text.charAt(m);
				}

				if ((!ignoreCase && charBox.character == tc) || 
					( ignoreCase && Character.toLowerCase(charBox.character) == Character.toLowerCase(tc))) {
					if (m == 0) {
						b = ii;
					}

					++m;

					if (m >= text.length()) {
						TextMatch textMatch = new TextMatch();
						textMatch.bounds = boundingBox(charBoxes, b, ii);
						textMatch.color = charBoxes.get(b).color;
						textMatch.secondaryColor = charBoxes.get(b).secondaryColor;
						textMatch.colorName = ImageUtils.classifyColor(charBoxes.get(b).color).name();
						textMatch.secondaryColorName = ImageUtils.classifyColor(charBoxes.get(b).secondaryColor).name();
						textMatch.label = charBoxes.get(b).label;
						textMatch.index = charBoxes.get(b).index;
						textMatches.add(textMatch);

						m = 0;
						b = ii;
					}
				} else {
					// The loop's increment resumes the scan at b+1. Searching "aab" in "aaab"
					// fails at index 2, resumes at 1 and matches boxes 1 to 3.
					if (m > 0) {
						ii = b;
					}
					m = 0;
				}
			}
		}
		
		if (useRegionForWordFilter) {
			for (TextMatch textMatch: (ArrayList<TextMatch>) textMatches.clone()) {
				if (!textMatch.bounds.intersects(se)) {
					textMatches.remove(textMatch);
				}
			}
		}

		return textMatches.toArray(new TextMatch[0]);
	}
}
