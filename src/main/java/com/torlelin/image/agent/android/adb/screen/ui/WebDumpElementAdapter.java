/*
 * Gson TypeAdapter for WebDumpElement arrays that accepts the children either as a JSON array or
 * as a string holding JSON array text. Reading first pulls a JsonElement tree through
 * jsonElementAdapter and then converts it with objectAdapter. Writing delegates straight to
 * objectAdapter.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;

@SuppressWarnings({ "rawtypes", "unchecked" })
class WebDumpElementAdapter extends TypeAdapter<WebDumpElement[]> {

	final WebDumpAdapterFactory parentFactory;
	final TypeAdapter objectAdapter;
	final TypeAdapter jsonElementAdapter;

	// From the casts below, of converts whole WebDumpElement arrays and of2 reads JsonElement
	// trees.
	WebDumpElementAdapter(WebDumpAdapterFactory webdumpadapterfactory, TypeAdapter of, TypeAdapter of2) {
		parentFactory = webdumpadapterfactory;
		objectAdapter = of;
		jsonElementAdapter = of2;
	}

	public void writeElements(JsonWriter out, WebDumpElement[] value) throws IOException {
		objectAdapter.write(out, value);
	}

	public WebDumpElement[] readElements(JsonReader in) throws IOException {
		JsonElement readProperty = (JsonElement) jsonElementAdapter.read(in);
		WebDumpElement[] elements;
		// the children may arrive either as a JSON array or as a string holding the array
		if (readProperty.isJsonArray()) {
			// A real array is converted directly from the already-parsed tree.
			elements = (WebDumpElement[]) objectAdapter.fromJsonTree(readProperty);
		} else {
			String arrayAsString = readProperty.getAsString();
			// A string value is parsed again as JSON text with a fresh reader. For example, the
			// value "[]" yields an empty array.
			JsonReader reader = new JsonReader(new StringReader(arrayAsString));
			elements = (WebDumpElement[]) objectAdapter.read(reader);
		}
		return elements;
	}

	@Override
	public WebDumpElement[] read(JsonReader jsonreader) throws IOException {
		return readElements(jsonreader);
	}

	@Override
	public void write(JsonWriter jsonwriter, WebDumpElement[] webdumpelements) throws IOException {
		writeElements(jsonwriter, webdumpelements);
	}

}
