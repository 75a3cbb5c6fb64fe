package com.platform.perf.commons.jdbc.es;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns JSON texts of Elasticsearch into maps and back.
 */
public class ESJsonUtil {
	/**
	 * ObjectMapper is thread-safe once configured, so one instance serves every caller.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	public Map<String, Object> jsonToMap(String json) throws IOException {
		// The JSON must be an object at the top level; an array or a scalar throws.
		return mapper.readValue(json, new TypeReference<Map<String, Object>>() {});
	}

	/** The JSON of the map followed by "\r\n", one line of a bulk request. */
	public String mapToJson(Map map) throws JsonProcessingException {
		return mapToJson(map, true);
	}

	public String mapToJson(Map map, boolean lineBreak) throws JsonProcessingException {
		String json = mapper.writeValueAsString(map);
		// Each JSON document is kept on one line, ending in CRLF, as the lines of a bulk request
		// require.
		return lineBreak ? json + "\r\n" : json;
	}
}
