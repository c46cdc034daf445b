package com.torlelin.device;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.utils.ResultBuffer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

/**
 * Fetches the first web dump chunk, starts fetching any remaining chunks, and applies each element
 * entry to the tracker.
 */
final class ChunkParser implements Runnable {
    private AbstractDevice agent;
    private NameResolver reader;
    private boolean recursive;
    private ReadyTracker listener;

    ChunkParser(final AbstractDevice agent, final NameResolver reader, final boolean recursive,
                final ReadyTracker listener) {
        this.agent = agent;
        this.reader = reader;
        this.recursive = recursive;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // Fetch the first chunk and parse it
            ResultBuffer output = new ResultBuffer();
            HybridWebElement.fetchWebEntryChunk(-1, this.agent, this.reader, this.recursive, output, null);

            String result;

            result = output.toString();

            // Check and see if a missing chunk appears to exist
            boolean missing;

            // The marker is looked for in the raw text first; when found, the rest is requested
            // here and missing stops the second check below from requesting it twice.
            if (missing = result.indexOf("some_t_H_i_N_g_L_e_f_t__") != -1) {
                // Fetch the remaining chunks
                HybridWebElement.fetchMissingWebChunk(this.agent, this.reader, this.recursive, this.listener);
            }

            JsonReader reader;

            reader = new JsonReader(new StringReader(result));

            // Parse the chunk
            JsonParser parser;

            parser = new JsonParser();

            JsonObject root;

            // Text that is not a JSON object throws here; the outer catch logs it and the finally
            // block still releases the tracker.
            root = parser.parse(reader).getAsJsonObject();

            // Verify the chunk doesn't have unfinished business
            try {
                if (!missing) {
                    JsonElement e;

                    if ((e = root.get("some_t_H_i_N_g_L_e_f_t__")) != null) {
                        if (e.getAsBoolean())
                            HybridWebElement.fetchMissingWebChunk(this.agent, this.reader, this.recursive, this.listener);
                    }
                }
            } catch (Throwable T) {
                HybridWebElement.log.error("Error while parsing 'some_t_H_i_N_g_L_e_f_t__': ", T);
            }

            // Proceed to process each active element in the chunk
            JsonElement e;
            JsonArray elements;

            if ((e = root.get("c")) != null) {
                if ((elements = e.getAsJsonArray()) != null) {
                    for (int i = 0; i < elements.size(); i++) {
                        // Each entry has its own try, so a bad entry is logged with its index and
                        // the loop goes on.
                        try {
                            if ((e = elements.get(i)) == null)
                                continue;

                            JsonObject element;

                            if ((element = e.getAsJsonObject()) == null)
                                continue;

                            if (element.get("isValid") == null)
                                continue;

                            // Valid entries are stored by numeric id and invalid ones removed by
                            // id as a string; entries without isValid are skipped.
                            if (element.get("isValid").getAsBoolean()) {
                                // Build the raw string for the value of the element
                                JsonElement rawID;
                                JsonElement rawValue;

                                rawID = element.get("id");
                                rawValue = element.get("value");

                                String value = null;

                                if (rawValue != null) {
                                    // toString gives the JSON text, which must be wrapped in
                                    // braces that are then stripped. Example: {"a":1} is stored as
                                    // "a":1.
                                    value = rawValue.toString().trim();
                                    if (!(value.startsWith("{") && value.endsWith("}"))) {
                                        // Complain!
                                        ImageStudioHelpers.throwInternalError("Unrolled value for id " + rawID.getAsInt() + "is '" + value + "' is not inside {}", HybridWebElement.log);
                                    } else
                                        value = value.substring(1, value.length() - 1);

                                }

                                // Update the values of this web chunk
                                if (rawID != null && value != null) {
                                    this.listener.setChunk(rawID.getAsInt(), value);
                                }
                            } else {
                                this.listener.removeChunk(element.get("id").getAsString());
                            }
                        } catch (Throwable T) {
                            HybridWebElement.log.error("Error while parsing array element #" + i + ": ", T);
                        }
                    }
                }
            }
        } catch (Throwable T) {
            boolean probablyHasBeenRenamed = false;
            try {
                probablyHasBeenRenamed = WebDumpElement.class.getDeclaredField("c") == null;
            } catch (NoSuchFieldException e) {
                probablyHasBeenRenamed = true;
            } catch (Exception e) {
            }
            if (probablyHasBeenRenamed)
                HybridWebElement.log.error("Field c of class WebDumpElement has probably been renamed", T);
            else
                HybridWebElement.log.error("Error while parsing a chunk: ", T);
        } finally {
            // Always release the tracker
            this.listener.release();
        }
    }
}
