// Stand-in for the cloud help desk: a small local server for its request search
// (GET .../api/v3/requests) and its token endpoint (POST .../oauth/v2/token), serving the requests
// and the credentials held in one JSON file. Tokens it issues live in memory only.
// Usage: CloudServer <port> <data file>
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudServer {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("cloud stand-in listening on port " + args[0]);
	}

	public static HttpServer start(int port, String dataFile) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8"));
		Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			HashMap<String, String> query = new HashMap<String, String>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
			int status;
			JSONObject answer = new JSONObject();
			if ("POST".equals(method) && path.endsWith("/oauth/v2/token")) {
				boolean valid = "refresh_token".equals(query.get("grant_type"));
				for (String key : new String[]{"client_id", "client_secret", "refresh_token"}) {
					valid &= data.getString(key).equals(query.get(key));
				}
				status = valid ? 200 : 400;
				if (valid) {
					String token = UUID.randomUUID().toString();
					tokens.add(token);
					answer.put("access_token", token).put("expires_in", 3600);
				}
				else {
					answer.put("error", "invalid_client");
				}
			}
			else if ("GET".equals(method) && path.endsWith("/api/v3/requests")) {
				// The static token is taken as it is; an issued one stands behind a scheme word.
				String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
				String[] schemeToken = auth.split(" ", 2);
				if (data.getString("auth_token").equals(auth) || (schemeToken.length == 2 && tokens.contains(schemeToken[1]))) {
					status = 200;
					answer.put("requests", search(data.getJSONArray("requests"), new JSONObject(query.get("input_data")).getJSONObject("list_info")));
				}
				else {
					status = 401;
					answer.put("error", "invalid token");
				}
			}
			else {
				status = 404;
				answer.put("response_status", new JSONObject().put("status", "failed").put("message", "no such path " + path));
			}
			byte[] body = answer.toString().getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	// The requests whose field equals one of the criteria's values, at most row_count of them,
	// each with the required fields only.
	private static JSONArray search(JSONArray requests, JSONObject listInfo) {
		JSONObject criteria = listInfo.getJSONObject("search_criteria");
		String field = criteria.getString("field").replaceFirst("^request\\.", "");
		List<Object> values = criteria.getJSONArray("values").toList();
		String[] fields = listInfo.getJSONArray("fields_required").toList().toArray(new String[0]);
		boolean equals = "EQ".equals(criteria.getString("condition"));
		int rowCount = listInfo.getInt("row_count");
		JSONArray found = new JSONArray();
		for (int i = 0; i < requests.length() && found.length() < rowCount; i++) {
			JSONObject request = requests.getJSONObject(i);
			if (equals && values.contains(request.optString(field))) {
				found.put(new JSONObject(request, fields));
			}
		}
		return found;
	}
}
