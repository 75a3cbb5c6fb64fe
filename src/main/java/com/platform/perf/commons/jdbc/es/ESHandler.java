package com.platform.perf.commons.jdbc.es;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.platform.perf.commons.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class ESHandler {
	static final String SCROLL_CONTEXT_TIME = "15s";
	static final int SCROLL_SIZE = 5000;
	static final String VERSION_NOT_INIT = "Version Not Initialized";
	String esVersion = VERSION_NOT_INIT;
	RestClient client = null;
	static ESJsonUtil jsonUtil = new ESJsonUtil();
	static Logger logger = null;
	private static String OPERATION_UPDATE_KEY = "update";
	private static String OPERATION_INSERT_KEY = "insert";

	public ESHandler(String host) {
		ArrayList<String> arr = new ArrayList<>();
		arr.add(host);
		// Each handler has a client of its own, so handlers for different clusters can be used
		// side by side.
		client = getClientInstance(arr, null, null, null);
	}

	public ESHandler(ArrayList<String> hosts) {
		client = getClientInstance(hosts, null, null, null);
	}

	public ESHandler(ArrayList<String> hosts, String username, String password) {
		client = getClientInstance(hosts, username, password, null);
	}

	public ESHandler(ArrayList<String> hosts, String username, String password,
			String trustedCaPath) {
		client = getClientInstance(hosts, username, password, trustedCaPath);
	}

	/**
	 * Get the RestClient instance. If username/password are provided,
	 * they will be used to authenticate clients. If trustedCaPath is provided,
	 * https calls will be used, trusting the X.509 CA certificate file specified
	 * in that trustedCaPath. Auth (password/username) and certification (CA file)
	 * can be used independently or jointly.
	 * 
	 * @param hosts
	 *            The connection info ("host:port" entries)
	 * @param username
	 *            (optional) If provided, used by the CredentialsProvider.
	 * @param password
	 *            (optional) If provided, used by the CredentialsProvider.
	 * @param trustedCaPath
	 *            (optional) If provided, https calls will be used, trusting
	 *            the provided CA certificate
	 * @return The instance of RestClient
	 */
	public RestClient getClientInstance(ArrayList<String> hosts, String username, String password,
			String trustedCaPath) {
		if (null != hosts && hosts.size() > 0) {
			String protocol = "http";
			if (trustedCaPath != null) {
				protocol = "https";
			}

			ArrayList<HttpHost> hostList = new ArrayList<>();
			for (int i = 0; i < hosts.size(); i++) {
				String[] info = hosts.get(i).split(":");
				// A host entry must hold exactly one colon, as in "node1:9200"; an entry without a
				// port, or with more than one colon, is only logged and skipped.
				if (info.length != 2) {
					if (logger != null) {
						logger.error(
								"The connection url [ " + hosts.get(i) + " ] is not well configured.");
					}
				} else {
					String ip = hosts.get(i).split(":")[0];
					int port = Integer.parseInt(hosts.get(i).split(":")[1]);
					hostList.add(new HttpHost(ip, port, protocol));
				}
			}
			HttpHost[] hostArr = hostList.toArray(new HttpHost[0]);

			if (hostArr.length <= 0) {
				if (logger != null) {
					logger.error("No available ES connection info.");
				}
				return null;
			}
			RestClientBuilder rcb = RestClient.builder(hostArr);
			if (trustedCaPath != null) {
				try {
					Path caCertificatePath = Paths.get(trustedCaPath);
					CertificateFactory factory = CertificateFactory.getInstance("X.509");
					Certificate trustedCa;
					try (InputStream is = Files.newInputStream(caCertificatePath)) {
						trustedCa = factory.generateCertificate(is);
					}
					// An empty in-memory PKCS12 store is created and holds only the given CA, so
					// https connections trust certificates issued by that CA.
					KeyStore trustStore = KeyStore.getInstance("pkcs12");
					trustStore.load(null, null);
					trustStore.setCertificateEntry("ca", trustedCa);
					SSLContextBuilder sslContextBuilder = SSLContexts.custom()
							.loadTrustMaterial(trustStore, null);
					SSLContext sslContext = sslContextBuilder.build();
					// Credentials are used only when both username and password are given; one
					// alone is ignored.
					if (username != null && password != null) {
						final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
						credentialsProvider.setCredentials(AuthScope.ANY,
								new UsernamePasswordCredentials(username, password));
						rcb.setHttpClientConfigCallback(
								new RestClientBuilder.HttpClientConfigCallback() {
									@Override
									public HttpAsyncClientBuilder customizeHttpClient(
											HttpAsyncClientBuilder httpClientBuilder) {
										return httpClientBuilder
												.setDefaultCredentialsProvider(credentialsProvider)
												.setSSLContext(sslContext);
									}
								});
					} else {
						rcb.setHttpClientConfigCallback(
								new RestClientBuilder.HttpClientConfigCallback() {
									@Override
									public HttpAsyncClientBuilder customizeHttpClient(
											HttpAsyncClientBuilder httpClientBuilder) {
										return httpClientBuilder.setSSLContext(sslContext);
									}
								});
					}
				} catch (KeyManagementException e) {
					e.printStackTrace();
				} catch (KeyStoreException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (CertificateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				if (username != null && password != null) {
					final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
					credentialsProvider.setCredentials(AuthScope.ANY,
							new UsernamePasswordCredentials(username, password));
					// Without a CA path, credentials are sent over plain http.
					rcb.setHttpClientConfigCallback(
							new RestClientBuilder.HttpClientConfigCallback() {
								@Override
								public HttpAsyncClientBuilder customizeHttpClient(
										HttpAsyncClientBuilder httpClientBuilder) {
									return httpClientBuilder
											.setDefaultCredentialsProvider(credentialsProvider);
								}
							});
				}
			}
			return rcb.build();
		}

		if (logger != null) {
			logger.error("No available ES connection info.");
		}

		return null;
	}

	public String getClusterStatus() {
		String status = "";
		try {
			Response response = client.performRequest("GET",
					"/_cluster/health");
			String content = EntityUtils.toString(response.getEntity());
			// The health status is upper-cased, e.g. "green" becomes "GREEN".
			status = jsonUtil.jsonToMap(content).get("status").toString().toUpperCase();
			if (logger != null)
				logger.trace("The Elasticsearch status is : " + status);
		} catch (IOException e) {
			// Any I/O failure, including an unreachable cluster, is reported as "RED" so
			// isESAvailable returns false.
			status = "RED";
		}
		return status;
	}

	public boolean isESAvailable() {
		String status = getClusterStatus();
		// YELLOW counts as available along with GREEN.
		if (status.equalsIgnoreCase("GREEN") || status.equalsIgnoreCase("YELLOW"))
			return true;
		else
			return false;
	}

	public ArrayList<String> getESNodeList() {
		ArrayList<String> list = new ArrayList<>();
		try {
			Response response = client.performRequest("GET",
					"/_nodes/http");
			String content = EntityUtils.toString(response.getEntity());
			Map<String, Object> nodes = (Map<String, Object>) jsonUtil.jsonToMap(content)
					.get("nodes");
			Iterator it = nodes.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next().toString();
				Map nodeItem = (Map) nodes.get(key);
				list.add(((Map) nodeItem.get("http")).get("publish_address").toString()
						.replaceAll("/.*:", ":"));
			}
		} catch (IOException e) {
			if (logger != null)
				logger.error(e.getMessage());
		}
		return list;
	}

	/**
	 * Get ES version
	 */
	public String ESVersion() throws IOException {
		// The version is fetched once and cached for this handler's cluster; until a request
		// succeeds it stays VERSION_NOT_INIT, the failure is thrown and each call retries.
		if (!VERSION_NOT_INIT.equalsIgnoreCase(esVersion)) {
			return esVersion;
		}
		try {

			Response response = client.performRequest("GET",
					"/?filter_path=version.number");
			String content = EntityUtils.toString(response.getEntity());
			// The filter_path query keeps only version.number, so the parsed "version" value is a
			// nested map whose toString looks like "{number=6.8.2}"; stripping "{number=" and "}"
			// leaves "6.8.2".
			esVersion = jsonUtil.jsonToMap(content).get("version").toString()
					.replace("{number=", "").replace("}", "");
			if (logger != null)
				logger.trace("The Elasticsearch version is : " + esVersion);
		} catch (ParseException e) {
			if (logger != null)
				logger.error(e.getMessage());
			throw new IOException(e.getMessage(), e);
		} catch (IOException e) {
			if (logger != null)
				logger.error(e.getMessage());
			throw e;
		}
		return esVersion;
	}

	/**
	 * 
	 * Compares two version strings.
	 *
	 * Use this instead of String.compareTo() for a non-lexicographical
	 * comparison that works for version strings. e.g. "1.10".compareTo("1.6").
	 * Missing levels count as 0, so "1.10" equals "1.10.0".
	 *
	 * @param version1
	 *            a string of ordinal numbers separated by decimal points.
	 * @param version2
	 *            a string of ordinal numbers separated by decimal points.
	 * @return The result is a negative integer if version1 is _numerically_ less
	 *         than version2. The result is a positive integer if version1 is
	 *         _numerically_ greater than version2. The result is zero if the
	 *         strings are _numerically_ equal.
	 */
	public int compareVersions(String version1, String version2) {
		String[] levels1 = version1.split("\\.");
		String[] levels2 = version2.split("\\.");
		int length = Math.max(levels1.length, levels2.length);
		for (int i = 0; i < length; i++) {
			// Missing levels count as 0, so "1.10" against "1.10.0" ends at 0, and 10 against 6 at
			// the second level makes "1.10" greater. Any non-numeric level, such as "7.0.0-beta1"
			// split into "0-beta1", throws NumberFormatException.
			Integer v1 = (i < levels1.length) ? Integer.parseInt(levels1[i]) : 0;
			Integer v2 = (i < levels2.length) ? Integer.parseInt(levels2[i]) : 0;
			int compare = v1.compareTo(v2);
			if (compare != 0) {
				return compare;
			}
		}

		return 0;
	}

	/**
	 * Index a JSON String doc with an index operation (Add it if it does not
	 * exist, update it otherwise).
	 * 
	 * @param idx
	 *            Index name
	 * @param type
	 *            Index type. This value is ignored; "doc" is used for ES
	 *            versions before 7.0
	 * @param id
	 *            ID of the doc to be indexed
	 * @param doc
	 *            The JSON String doc to be indexed
	 * @return true if success
	 */
	private boolean indexDoc(String idx, String type, String id, String doc) throws IOException {
		if (logger != null)
			logger.debug("json to be indexed ==> " + doc);
		boolean res = false;
		HttpEntity entity = new NStringEntity(doc, ContentType.APPLICATION_JSON);
		String url = "/" + idx + "/_doc/" + id; // url for ES version >= 7.0
		// Before 7.0 documents go under the "doc" type path; from 7.0 the typeless "_doc" endpoint
		// is used. For example, "6.8.2" compares below "7.0.0" and gives "/idx/doc/id".
		if (compareVersions(ESVersion(), "7.0.0") < 0)
			url = "/" + idx + "/doc/" + id;

		if (logger != null)
			logger.debug("indexDoc url is ==> " + url);

		try {
			Response indexResponse = client.performRequest("PUT", url,
					Collections.emptyMap(), entity);
			int httpStatus = indexResponse.getStatusLine().getStatusCode();
			/**
			 * HTTP_CREATED (201) means the index operation is inserting the doc
			 */
			if (httpStatus == 200 || httpStatus == 201)
				res = true;
		} catch (IOException e) {
			throw e;
		}
		return res;
	}

	/**
	 * Update an existing doc. If the doc does not exist it creates a new doc.
	 * 
	 * @param idx
	 *            Index name
	 * @param type
	 *            Index type. This value is ignored; "doc" is used for ES
	 *            versions before 7.0
	 * @param id
	 *            ID of the doc to update
	 * @param doc
	 *            The JSON String doc
	 * @return true if success
	 */
	private boolean updateDoc(String idx, String type, String id, String doc) throws IOException {
		if (logger != null)
			logger.debug("json to be updated ==> " + doc);
		boolean res = false;
		// The caller's JSON is wrapped as a partial-update body, and doc_as_upsert makes the
		// server create the document when the id does not exist yet.
		doc = "{\"doc\":" + doc + ", \"doc_as_upsert\" : true}";
		HttpEntity entity = new NStringEntity(doc, ContentType.APPLICATION_JSON);
		String url = "/" + idx + "/_update/" + id; // url for ES version >= 7.0
		// Before 7.0 the update endpoint puts "_update" after the type and id; from 7.0 it comes
		// before the id.
		if (compareVersions(ESVersion(), "7.0.0") < 0)
			url = "/" + idx + "/doc/" + id + "/_update";

		if (logger != null)
			logger.debug("updateDoc url is ==> " + url);

		try {
			Response updateResponse = client.performRequest("POST", url,
					Collections.emptyMap(), entity);
			int httpStatus = updateResponse.getStatusLine().getStatusCode();
			if (httpStatus == 200 || httpStatus == 201)
				res = true;
		} catch (IOException e) {
			throw e;
		}
		return res;
	}

	public boolean indexDoc(String index, String type, String id, Map doc) throws IOException {
		return indexDoc(index, type, id, jsonUtil.mapToJson(doc));
	}

	public boolean updateDoc(String index, String type, String id, Map doc) throws IOException {
		// The false flag passed to mapToJson here and in addBulkUpdateItem differs from the
		// one-argument call used for inserts; both update paths use the same form.
		return updateDoc(index, type, id, jsonUtil.mapToJson(doc, false));
	}

	/**
	 * Insert data in bulk mode
	 * 
	 * @param bulkData
	 * @return null or the bulk result map
	 */
	public Map bulkInsert(StringBuilder bulkData) {
		Map map = null;
		HttpEntity entity = new NStringEntity(bulkData.toString(),
				ContentType.create("application/x-ndjson"));
		String url = "/_bulk";
		try {
			Response bulkResponse = client.performRequest("POST", url,
					Collections.emptyMap(), entity);
			String res = EntityUtils.toString(bulkResponse.getEntity());
			map = jsonUtil.jsonToMap(res);
		} catch (IOException e) {
			if (logger != null)
				logger.warn(e.getMessage());
		}
		return map;
	}

	/**
	 * Check if the bulkInsert has errors
	 * 
	 * @param map
	 *            The bulkInsert result map
	 * @return true if any error found
	 */
	public boolean bulkInsertFails(Map map) {
		// Missing map, missing "errors" key or any value other than "false" all count as failure,
		// so a null result from bulkInsert reports failure.
		boolean res = true; // true as long as bulkInsert result map is empty or
							// "errors" field is true
		if (null != map && map.containsKey("errors")
				&& map.get("errors").toString().equalsIgnoreCase("false"))
			res = false;
		return res;
	}

	/**
	 * Get the "took" field in result, listing the time spent for each operation
	 * @param map
	 * @return 0 if errors, otherwise the time in ms
	 */
	public int getTookInMS(Map map) {
		// "took" is the whole bulk request time in milliseconds as reported by the server; a
		// missing map or key gives 0.
		if (null != map && map.containsKey("took")) {
			int res = Integer.parseInt(map.get("took").toString());
			return res;
		}
		return 0;
	}

	/**
	 * Add a items to be processed in bulk mode (insert or update operations).
	 * 
	 * @param operation
	 * @param index
	 * @param type
	 * @param id
	 * @param data
	 * @param sb
	 * @throws IOException when the JSON cannot be written or the cluster's version cannot be read
	 */
	public void addBulkItem(String operation, String index, String type, String id,
			Map<String, Object> data, StringBuilder sb) throws IOException {
		if (operation.equals(OPERATION_INSERT_KEY))
			addBulkInsertItem(index, type, id, data, sb);
		else if (operation.equals(OPERATION_UPDATE_KEY))
			addBulkUpdateItem(index, type, id, data, sb);
		else if (logger != null)
			logger.error("Undefined ES operation. Only [update] and [index] are allowed.");
	}

	private void addBulkInsertItem(String index, String type, String id, Map<String, Object> data,
			StringBuilder sb) throws IOException {
		// Each bulk item is an action line followed by a source line, both ending in a line break,
		// as the newline-delimited bulk format requires. The "_type" is "doc" before 7.0 and
		// "_doc" from 7.0; the type argument is not used.
		if (compareVersions(ESVersion(), "7.0.0") < 0)
			sb.append("{ \"index\":{\"_index\":\"" + index + "\", \"_type\":\"" + "doc"
					+ "\", \"_id\" : \"" + id + "\" } }\r\n");
		else
			sb.append("{ \"index\":{\"_index\":\"" + index + "\", \"_type\":\"" + "_doc"
					+ "\", \"_id\" : \"" + id + "\" } }\r\n");
		// No line break is added after the source here, so it must come from mapToJson for the
		// next action line to start on its own line.
		sb.append(jsonUtil.mapToJson(data));
	}

	private void addBulkUpdateItem(String index, String type, String id, Map<String, Object> data,
			StringBuilder sb) throws IOException {
		if (compareVersions(ESVersion(), "7.0.0") < 0)
			sb.append("{ \"update\":{\"_index\":\"" + index + "\", \"_type\":\"" + "doc"
					+ "\", \"_id\" : \"" + id + "\" } }\r\n");
		else
			sb.append("{ \"update\":{\"_index\":\"" + index + "\", \"_type\":\"" + "_doc"
					+ "\", \"_id\" : \"" + id + "\" } }\r\n");
		// An update's source line wraps the fields in a "doc" object so that only the given fields
		// are changed.
		sb.append("{ \"doc\":");
		sb.append(jsonUtil.mapToJson(data, false));
		sb.append("}\r\n");
	}

	/**
	 * Search in scroll way for max 5000 maps.
	 * 
	 * @param index
	 * @return null or search result map
	 */
	public Map<String, Object> getHeadScrollSearchResult(String index) {
		Map<String, Object> res = null;
		// The scroll keeps the search context alive for SCROLL_CONTEXT_TIME between calls; the
		// next page must be requested within that time or the scroll id is no longer valid.
		String url = "/" + index + "/_search?scroll=" + SCROLL_CONTEXT_TIME;
		// The first page holds up to SCROLL_SIZE hits; later pages come from
		// getSubsequentScrollSearchResult with the same size.
		String query = "{\"size\" : " + SCROLL_SIZE + "}";
		HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
		try {
			Response scrollResponse = client.performRequest("GET", url,
					Collections.emptyMap(), entity);
			String content = EntityUtils.toString(scrollResponse.getEntity());
			res = jsonUtil.jsonToMap(content);
		} catch (IOException e) {
			if (logger != null)
				logger.error(e.getMessage());
		}
		return res;
	}

	/**
	 * Get subsequent (up to 5000) maps
	 * @param scrollID - use getScrollID(Map m) method to get the scroll id from the previous result
	 * @return null or search result map
	 */
	public Map<String, Object> getSubsequentScrollSearchResult(String scrollID) {
		Map<String, Object> res = null;
		String url = "/_search/scroll";
		// The scroll id is put into the JSON body as it stands, so it is expected to contain no
		// quote characters.
		String query = "{\"scroll\" : \"" + SCROLL_CONTEXT_TIME + "\",\"scroll_id\":\"" + scrollID
				+ "\"}";
		HttpEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
		try {
			Response scrollResponse = client.performRequest("GET", url,
					Collections.emptyMap(), entity);
			String content = EntityUtils.toString(scrollResponse.getEntity());
			res = jsonUtil.jsonToMap(content);
		} catch (IOException e) {
			if (logger != null)
				logger.error(e.getMessage());
		}
		return res;
	}

	/**
	 * Get ID in scroll search result Map
	 * 
	 * @param res
	 *            Map retrieved from getHeadScrollSearchResult() and
	 *            getSubsequentScrollSearchResult()
	 * @return id String value
	 */
	public String getScrollID(Map<String, Object> res) {
		// Throws NullPointerException when the map lacks "_scroll_id", which includes a null
		// result from a failed search.
		return res.get("_scroll_id").toString();
	}

	/**
	 * Get hits in the result Map.
	 * 
	 * @param res
	 *            result map from getHeadScrollSearchResult() and
	 *            getSubsequentScrollSearchResult().
	 * @return List<Map<String, Object>> hits
	 */
	public ArrayList<Object> getHits(Map<String, Object> res) {
		ArrayList hitArray = new ArrayList<>();
		// A null result map or one without "hits" throws NullPointerException; only
		// getBulkResponseItems guards against a missing key.
		Map<String, Object> hits = (Map<String, Object>) res.get("hits");
		hitArray = (ArrayList) hits.get("hits");
		return hitArray;
	}

	/**
	 * Get bulk response items
	 * 
	 * @param res
	 * @return the "items" list, or an empty list if none
	 */
	public ArrayList<Object> getBulkResponseItems(Map<String, Object> res) {
		ArrayList hitArray = new ArrayList<>();
		if (null != res && res.containsKey("items")) {
			hitArray = (ArrayList) res.get("items");
		}
		return hitArray;
	}

	/**
	 * Clear ES used scrolls, releasing the resources held by the opened scrolls.
	 * Each process/thread will need to clear the scrolls that it has just opened.
	 * 
	 * @param idList
	 *            list of scroll ids to be released
	 */
	public void clearScrolls(Vector<String> idList) throws JsonProcessingException {
		if (null != idList && idList.size() > 0) {
			Map<String, Object> query = new HashMap<>();
			// All ids go in one DELETE request as a JSON array; an empty or null list sends
			// nothing.
			query.put("scroll_id", idList);
			String queryStr = jsonUtil.mapToJson(query);

			HttpEntity entity = new NStringEntity(queryStr, ContentType.APPLICATION_JSON);

			String url = "/_search/scroll";
			try {
				client.performRequest("DELETE", url, Collections.emptyMap(), entity);
			} catch (IOException e) {
				if (null != logger) {
					logger.error(e.getMessage());
				}
			}
		}
	}

	/**
	 * Set up logger from caller
	 * 
	 * @param logger
	 */
	public void setLogger(Logger logger) {
		// The logger is static, so setting it on one instance affects all of them; every log call
		// checks it for null.
		ESHandler.logger = logger;
	}

	/**
	 * Delete an existing index
	 * 
	 * @param indexName
	 */
	public void deleteIndex(String indexName) {
		try {
			client.performRequest("DELETE", "/" + indexName);
		} catch (IOException e) {
		}
	}

	/**
	 * Create an empty index
	 * 
	 * @param indexName
	 */
	public void createEmptyIndex(String indexName) {
		try {
			client.performRequest("PUT", "/" + indexName);
		} catch (IOException e) {
		}
	}

	/**
	 * Shutdown the client.
	 */
	public void closeClient() {
		// Closes this handler's client.
		if (null != client) {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		ArrayList<String> ipport = new ArrayList<>();
		ipport.add("es-node.example:9700");
		ESHandler es = new ESHandler(ipport, "esuser", "<password>",
				"/path/to/ca.crt");
		System.out.println(es.getESNodeList());
		System.out.println(es.getClusterStatus());
		es.closeClient();
	}
}
