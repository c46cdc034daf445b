/*
 * Gson adapter for WebDumpElement arrays that accepts either a JSON array or a string holding one.
 * The value is read as a JsonElement: an array is converted by the delegate, and a string is
 * parsed again as JSON by the delegate.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;

final class WebDumpArrayAdapter extends TypeAdapter<WebDumpElement[]> {
	private TypeAdapter delegate;
	private TypeAdapter jsonAdapter;

	WebDumpArrayAdapter(WebDumpArrayAdapterFactory factory,
			TypeAdapter delegate, TypeAdapter jsonAdapter) {
		this.delegate = delegate;
		this.jsonAdapter = jsonAdapter;
	}

	@Override
	public WebDumpElement[] read(JsonReader in) throws IOException {
		JsonElement json = (JsonElement) jsonAdapter.read(in);
		if (json.isJsonArray()) {
			return (WebDumpElement[]) delegate.fromJsonTree(json);
		} else {
			String jsonString = json.getAsString();
			in = new JsonReader(new StringReader(jsonString));
			return (WebDumpElement[]) delegate.read(in);
		}
	}

	@Override
	public void write(JsonWriter out, WebDumpElement[] value) throws IOException {
		// Writing always produces a plain array.
		delegate.write(out, value);
	}
}
