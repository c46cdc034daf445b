package com.torlelin.image.agent.appiphone.uinative;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The gson type of a command reply: a JSON object read as a map of names to values.
 */
final class ResultMapType extends TypeToken<Map<String, Object>> {
}
