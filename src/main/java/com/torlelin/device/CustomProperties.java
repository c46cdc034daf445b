/*
 * Extends Properties with a plain key=value format chosen per call: a true flag defers load and
 * store to the standard Properties methods, while false reads and writes lines without escapes or
 * continuation handling.
 */
package com.torlelin.device;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Pattern;

public class CustomProperties extends Properties {
               
                /**
                 * A writer that is not already a BufferedWriter is wrapped; storePlain flushes it
                 * but does not close it.
                 */
                public void store(Writer writer, String comments, Boolean useDefaultWriter) throws IOException {
                               if (useDefaultWriter) {
                                               super.store(writer, comments);
                               } else {
                                               storePlain(
                                                                               (writer instanceof BufferedWriter ? (BufferedWriter) writer
                                                                                               : new BufferedWriter(writer)));
                               }
                }

                public synchronized void load(Reader reader, Boolean useDefaultReader) throws IOException {
                               if (useDefaultReader) {
                                               super.load(reader);
                               } else {
                                               loadPlain(reader);
                               }
                }

                /**
                 * Trims each line and skips blank ones and those starting with #.
                 * String.valueOf(p) yields the pattern text, and the split limit of 2 cuts only at
                 * the first = while dropping whitespace around it, so "a = b=c" stores key a with
                 * value b=c. Lines without = are skipped, a repeated key keeps its last value, and
                 * the reader is closed at the end.
                 */
                private void loadPlain(Reader reader) throws IOException {
                               String line;
                               BufferedReader r = new BufferedReader(reader);
                               Pattern p = Pattern.compile("\\s*=\\s*");
                               while ((line = r.readLine()) != null) {
                                               line = line.trim();
                                               if (!line.equals("") && !line.startsWith("#")) {
                                                               // split only at the first '=' sign
                                                               String[] keyValue = line.split(String.valueOf(p), 2);
                                                               if (keyValue.length < 2) {
                                                                               continue;
                                                               }
                                                               this.put(keyValue[0], keyValue[1]);
                                               }
                               }
                               r.close();
                }

                /**
                 * Writes a # line with the current date, then one key=value line per entry in the
                 * table's enumeration order, without escaping; holding the lock on this keeps the
                 * enumeration stable against concurrent puts.
                 */
                private void storePlain(BufferedWriter awriter) throws IOException {
                               awriter.write("#" + new Date().toString());
                               awriter.newLine();
                               synchronized (this) {
                                               Enumeration<?> e = this.keys();
                                               while (e.hasMoreElements()) {
                                                               String key = (String) e.nextElement();
                                                               String val = (String) this.get(key);
                                                               awriter.write(key + "=" + val);
                                                               awriter.newLine();
                                               }
                               }
                               awriter.flush();
                }
}
