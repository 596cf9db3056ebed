// Stand-in for the host's data manager: the host home (system property server.home, default the
// working directory) and the host's records, read from one JSON file (system property host.data,
// default stubs/host.json).
package com.adventnet.servicedesk.server.utils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class SDDataManager {

	private static SDDataManager instance = new SDDataManager();

	public static SDDataManager getInstance() {
		return instance;
	}

	public String getRootDir() {
		return System.getProperty("server.home", System.getProperty("user.dir"));
	}

	public JSONObject getHostData() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("host.data", "stubs/host.json"))), "UTF-8"));
	}
}
