// Stand-in for the host's API: departments and view rows from the host's records; every note it
// receives is printed and kept in notes.
package com.adventnet.servicedesk.api;

import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIUtil {

	public static List<HashMap> notes = new Vector<HashMap>();

	public static Long getDepartmentID(String departmentName) throws Exception {
		JSONObject departments = SDDataManager.getInstance().getHostData().getJSONObject("departments");
		return departments.has(departmentName) ? departments.getLong(departmentName) : null;
	}

	public static Vector getSrepActiveDepartments(Long userID) throws Exception {
		Vector departmentIDs = new Vector();
		JSONArray ids = SDDataManager.getInstance().getHostData().getJSONObject("activeDepartments").optJSONArray(String.valueOf(userID));
		for (int i = 0; ids != null && i < ids.length(); i++) {
			departmentIDs.add(ids.getLong(i));
		}
		return departmentIDs;
	}

	public static Vector fetchRequestDetailsForView(String viewName, Long userID, Long departmentID, Range range, Object... ignored) throws Exception {
		JSONArray rows = SDDataManager.getInstance().getHostData().getJSONObject("views").optJSONArray(viewName);
		if (rows == null) {
			throw new Exception("No view named " + viewName);
		}
		Vector requests = new Vector();
		for (int i = range.getStart(); i < rows.length() && i < range.getStart() + range.getCount(); i++) {
			JSONObject row = rows.getJSONObject(i);
			HashMap<String, String> map = new HashMap<String, String>();
			Iterator<String> keys = row.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, row.get(key).toString());
			}
			requests.add(map);
		}
		return requests;
	}

	public static void addRequestNote(HashMap note) {
		System.out.println("host: note " + new JSONObject(note));
		notes.add(note);
	}
}
