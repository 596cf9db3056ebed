// Stand-in for the host's request handling: default templates from the host's records; every
// update it receives is printed and kept in updates.
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class WorkOrderUtil {

	public static List<HashMap> updates = new Vector<HashMap>();
	private static WorkOrderUtil instance = new WorkOrderUtil();

	public static WorkOrderUtil getInstance() {
		return instance;
	}

	public Long getDefaultTemplateId(Long departmentID) throws Exception {
		return SDDataManager.getInstance().getHostData().getJSONObject("defaultTemplates").getLong(String.valueOf(departmentID));
	}

	public void updateRequestEmailCommand(HashMap updateReqMap, Long userID) {
		System.out.println("host: update " + new JSONObject(updateReqMap));
		updates.add(updateReqMap);
	}
}
