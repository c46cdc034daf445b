/*
 * Runnable that fetches one chunk of web values for a device and applies it to a shared
 * MissingWebValues: a valid entry sets a stub value by its id, and an invalid entry removes that
 * stub. If the chunk shows that more values remain, either as the marker text or as the marker key
 * set to true in the JSON, it also fetches the missing chunk. Every run ends by calling
 * decFetchingThreads.
 */
package com.torlelin.device;

import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.logging.util.Assertions;
import com.torlelin.utils.StringHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

final class WebChunkParser implements Runnable {
	final Device d;
	final PropertyResolver fetcher;
	final boolean hiddenBrowserCapture;
	final HybridWebElement.MissingWebValues missingValues;

	WebChunkParser(Device d, PropertyResolver fetcher, boolean hiddenBrowserCapture, HybridWebElement.MissingWebValues missingValues) {
		this.d = d;
		this.fetcher = fetcher;
		this.hiddenBrowserCapture = hiddenBrowserCapture;
		this.missingValues = missingValues;
	}

	@Override
	public void run() {
		try {
			StringHolder result = new StringHolder();
			// The fetched chunk text is collected into result.
			HybridWebElement.fetchWebEntryChunk(-1, d, fetcher, hiddenBrowserCapture, result, null);
			String text = result.toString();
			// This is a plain text search for the marker. When it is found, the missing chunk is
			// fetched before parsing and the JSON flag check below is skipped, so one run fetches
			// the missing chunk at most once.
			boolean moreToFetch = text.contains("some_t_H_i_N_g_L_e_f_t__");
			if (moreToFetch)
				HybridWebElement.fetchMissingWebChunk(d, fetcher, hiddenBrowserCapture, missingValues);
			JsonReader reader = new JsonReader(new StringReader(text));
			JsonObject mainJsonObject = new JsonParser().parse(reader).getAsJsonObject();
			if (moreToFetch == false) {
				try {
					JsonElement leftEl = mainJsonObject.get("some_t_H_i_N_g_L_e_f_t__");
					// Only a present key with a true value triggers the fetch. A failure while
					// reading the flag is logged, and the entries are still read.
					if (leftEl != null && leftEl.getAsBoolean())
						HybridWebElement.fetchMissingWebChunk(d, fetcher, hiddenBrowserCapture, missingValues);
				} catch (Throwable e) {
					HybridWebElement.log.error("Error while parsing 'some_t_H_i_N_g_L_e_f_t__': ", e);
				}
			}
			JsonElement jsonElement = mainJsonObject.get("c");
			if (jsonElement != null) {
				JsonArray jsonArray = jsonElement.getAsJsonArray();
				if (jsonArray != null)
					for (int i = 0; i < jsonArray.size(); i++) {
						try {
							JsonElement arrayElement = jsonArray.get(i);
							if (arrayElement != null) {
								JsonObject valueObject = arrayElement.getAsJsonObject();
								if (valueObject != null && valueObject.get("isValid") != null) {
									if (valueObject.get("isValid").getAsBoolean()) {
										JsonElement idElement = valueObject.get("id");
										JsonElement valueElement = valueObject.get("value");
										String value = null;
										if (valueElement != null) {
											// The value's JSON text is used, so a JSON string
											// keeps its quotes. Surrounding braces are stripped,
											// e.g. '{"a":1}' becomes '"a":1'; any other form is
											// reported and stored unchanged.
											value = valueElement.toString().trim();
											if (value.startsWith("{") && value.endsWith("}"))
												value = value.substring(1, value.length() - 1);
											else {
												Assertions.report("Unrolled value for id " + idElement.getAsInt() + "is '"
														+ value + "' is not inside {}", HybridWebElement.log);
											}
										}
										// An entry without an id or without a value sets nothing.
										if (idElement != null && value != null) {
											missingValues.setStubValue(idElement.getAsInt(), value);
										}
									} else {
										// An invalid entry removes the stub, using its id read as
										// a string.
										missingValues.removeStub(valueObject.get("id").getAsString());
									}
								}

							}
						} catch (Throwable e) {
							// A failure on one entry is logged, and the loop moves on to the next
							// entry.
							HybridWebElement.log.error("Error while parsing array element #" + i + ": ", e);
						}
					}
			}
		} catch (Throwable e) {
			boolean c_renamed = false;
			try {
				// Chooses the log message: the rename message is logged when getDeclaredField
				// throws NoSuchFieldException, and other reflection failures fall back to the
				// generic message.
				c_renamed = WebDumpElement.class.getDeclaredField("c") == null;
			} catch (NoSuchFieldException ee) {
				c_renamed = true;
			} catch (Exception ee) {
				// do nothing
			}
			if (c_renamed) {
				HybridWebElement.log.error("Field c of class WebDumpElement has probably been renamed", e);
			} else
				HybridWebElement.log.error("Error while parsing a chunk: ", e);
		} finally {
			// Runs on every path, failures included, so each run lowers the shared fetching-thread
			// count exactly once.
			missingValues.decFetchingThreads();
		}
	}
}
