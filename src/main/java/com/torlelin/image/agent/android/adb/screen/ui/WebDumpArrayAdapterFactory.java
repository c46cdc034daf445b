/*
 * Supplies WebDumpArrayAdapter for WebDumpElement array types only, returning null otherwise so
 * Gson keeps looking for another factory.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

final class WebDumpArrayAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
	@Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (!WebDumpElement[].class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        // getDelegateAdapter skips this factory, so the delegate is Gson's own array adapter and
        // not this one again; nullSafe lets JSON null read as null.
        TypeAdapter<WebDumpElement[]> delegate = (TypeAdapter<WebDumpElement[]>) gson.getDelegateAdapter(this, TypeToken.get(WebDumpElement[].class));
        TypeAdapter<JsonElement> jsonAdapter = gson.getAdapter(JsonElement.class);
        return (TypeAdapter<T>) new WebDumpArrayAdapter(this, delegate, jsonAdapter).nullSafe();
    }
}
