package com.lc.ibps.base.core.util.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONValue;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

/**
 * JSON helpers on json-smart's permissive parser, the one JsonPath reads with, so the lenient
 * text that the model writes ({name:'',age:0}) is read too. Parsed maps and lists are
 * json-smart's, whose toString() is JSON text.
 */
public class JsonUtil {

	public static String getJSONString(Object obj) {
		return JSONValue.toJSONString(obj);
	}

	public static boolean isJsonObject(String json) {
		// Text that does not parse gives false rather than an exception.
		return parse(json) instanceof Map;
	}

	public static boolean isJsonArray(String json) {
		return parse(json) instanceof List;
	}

	public static boolean isNotJson(String json) {
		Object obj = parse(json);
		// True for null, for text that does not parse and for a lone number or string.
		return !(obj instanceof Map || obj instanceof List);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMapFromJson(String json) {
		Object obj = parse(json);
		if (!(obj instanceof Map)) throw new IllegalArgumentException("Not a JSON object: " + json);
		return (Map<String, Object>) obj;
	}

	/**
	 * A JSON array as a list of maps. An element that is text is parsed as a JSON object.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getDTOList(String json) {
		Object obj = parse(json);
		if (!(obj instanceof List)) throw new IllegalArgumentException("Not a JSON array: " + json);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Object element : (List<Object>) obj) {
			// A string element is parsed in turn. A number or null element becomes text that is no
			// object, so getMapFromJson throws.
			list.add(element instanceof Map ? (Map<String, Object>) element : getMapFromJson(String.valueOf(element)));
		}
		return list;
	}

	/**
	 * The parsed value, or null when the text does not parse.
	 */
	private static Object parse(String json) {
		if (json == null) return null;
		try {
			// Permissive mode accepts single quotes and unquoted keys, the form the model writes.
			return new JSONParser(JSONParser.MODE_PERMISSIVE).parse(json);
		} catch (ParseException e) {
			return null;
		}
	}
}
