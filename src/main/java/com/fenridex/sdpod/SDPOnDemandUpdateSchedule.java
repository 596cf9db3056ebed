/*
 * Copies field values from a remote help desk REST API back onto matching local requests. execute
 * reads the matching menu from SDPOD.xml through readXMLFile and lists local requests from a
 * configured view. It joins their SDPOD_ID values into one search that getSDPOnDemandRequest sends
 * to the remote service. constructUpdateSDPJson flattens each returned record into a name-to-text
 * map, and updateSCPRequest compares the configured values with the local request and updates only
 * the fields that differ. The static oAuthToken is shared across calls, and generateOAuthToken
 * must fill it before a request is sent without a configured auth_token.
 */
package com.fenridex.sdpod;

import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.manageengine.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.manageengine.servicedesk.actionplugin.executor.ExecutorData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Action plugin entry point: it overrides execute, and the returned JSON carries a "result" of
 * success or failure plus a "message".
 */
public class SDPOnDemandUpdateSchedule extends DefaultActionInterface {

	private static Logger logger = Logger.getLogger(SDPOnDemandUpdateSchedule.class.getName());

	/**
	 * Cached OAuth access token. It is static, so it outlives one execute call and is shared by
	 * every instance. The empty string means no token has been generated yet, and execute tests
	 * for exactly that before generating one.
	 */
	private static String oAuthToken = "";

	@Override
	public JSONObject execute(ExecutorData executorData) throws Exception {

		try {
			logger.log(Level.INFO, "Inside SDPOnDemandUpdateSchedule:::::::::");

			// readXMLFile picks the menu element whose name attribute equals this value, ignoring
			// case. If none matches, the returned map is empty, the authenticationDetails lookup
			// yields null, and execute throws.
			String menuName = "UpdateSDPODTicket";

			// Reading XML data 
			HashMap completeDetailsMap = readXMLFile(menuName);
			HashMap authenticationDetails = (HashMap) completeDetailsMap.get("authenticationDetails");
			// getSDPOnDemandRequest drops everything after the last slash of this URL, so a value
			// ending in /requests/update is queried as /requests.
			String sdpodURL = (String) authenticationDetails.get("url");
			logger.log(Level.INFO, "sdpodURL:::::::::"+sdpodURL);

			JSONObject json = new JSONObject();
			// The system user is used for every step: reading the view, resolving departments,
			// updating requests and adding notes.
			Long userID = ServiceDeskUtil.getInstance().getSystemUser();
			Long departmentID = null;

			//Retrieving BU Name from XML
			if (authenticationDetails.containsKey("bu_name")) {
				String buName = (String) authenticationDetails.get("bu_name");
				if (buName != null && !"".equals(buName.trim())) {
					// A configured bu_name is resolved to a department ID. If it resolves to null,
					// the fallback below still runs.
					departmentID = APIUtil.getDepartmentID(buName);
				}
			}

			//If there's only one department for the Support Rep
			if (departmentID == null) {
				// Department 1 is the default. It is replaced only when the user has exactly one
				// active department; with zero or several, 1 stays.
				departmentID = 1L;
				Vector departmentIDs = APIUtil.getSrepActiveDepartments(userID);
				if (departmentIDs != null && departmentIDs.size() == 1) {
					departmentID = (Long) departmentIDs.get(0);
				}
			}

			logger.log(Level.INFO, "User :::: "+userID+" Dept ::::: "+departmentID);

			// Without view_name there is no set of local requests to sync, so the run stops with a
			// failure result instead.
			if (authenticationDetails.containsKey("view_name")) {
				
				// Getting SCP requests from the view configured in xml
				String view_name = (String) authenticationDetails.get("view_name");
				// requestMap holds one entry per local row, keyed by its SDPOD_ID, plus a
				// "sdpod_ids" entry with the comma-joined IDs.
				JSONObject requestMap = getSupportCenterRequests(view_name, userID, departmentID);
				// A token is generated only when no fixed auth_token is configured and the cache
				// is still empty. Later runs reuse the cached token until the retry path below
				// refreshes it.
				if (!authenticationDetails.containsKey("auth_token") && "".equals(oAuthToken)) {
					generateOAuthToken(authenticationDetails);
				}
				
				//Requesting for existing AuthToken
				if (authenticationDetails.containsKey("auth_token")) {
					logger.log(Level.INFO, "::: Fetching request through authToken :::");
					String auth_token = (String) authenticationDetails.get("auth_token");
					// An empty view gives "".split(","), which is one empty string, so the remote
					// search still runs with a single empty display ID.
					String response = getSDPOnDemandRequest(sdpodURL, auth_token, requestMap.optString("sdpod_ids").split(","));
					json = constructUpdateSDPJson(response, completeDetailsMap, userID, departmentID, requestMap);
				}
				else {
					//Requesting for OAuthAuthToken
					String response = getSDPOnDemandRequest(sdpodURL, null, requestMap.optString("sdpod_ids").split(","));
					// An empty body means the call failed, for example a 401 on an expired cached
					// token. Refresh the token once and retry. A second empty result is not JSON,
					// and constructUpdateSDPJson then reports the configured failure message.
					if (!"".equals(response)) {
						json = constructUpdateSDPJson(response, completeDetailsMap, userID, departmentID, requestMap);
					}
					else {
						generateOAuthToken(authenticationDetails);
						response = getSDPOnDemandRequest(sdpodURL, null, requestMap.optString("sdpod_ids").split(","));
						json = constructUpdateSDPJson(response, completeDetailsMap, userID, departmentID, requestMap);
					}
				}
				logger.log(Level.INFO, "json:::::::::"+json);
			}
			else {
				json.put("result", "failure");
				json.put("message", "Mention viewname in the xml to update the requests");
			}					

			return json;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private JSONObject getSupportCenterRequests(String view_name, Long userID, Long departmentID) throws Exception {
		JSONObject json = new JSONObject();
		// The Range(0, 100) window here and the row_count of 100 in the remote search keep both
		// sides to the same page size. Rows beyond it are not synced in this run.
		Vector requests = APIUtil.fetchRequestDetailsForView(view_name, userID, departmentID, new Range(0, 100), null, null, null);

		Iterator<HashMap> it1 = requests.iterator();
		String sdpod_ids = "";
		// Example: rows with SDPOD_ID 11 and 12 give "11,12", and the keys "11" and "12" each map
		// to their row. A duplicate ID appears twice in the list, but only the later row is kept
		// in the map.
		while (it1.hasNext()) {
			HashMap<String, String> map = it1.next();
			String sdpod_id = map.get("SDPOD_ID");
			sdpod_ids += sdpod_id;
			if (it1.hasNext()) {
				sdpod_ids += ",";
			}
			json.put(sdpod_id, new JSONObject(map));
		}
		json.put("sdpod_ids", sdpod_ids);
		return json;
	}

	//Get All request response from SDOnDemand
	private String getSDPOnDemandRequest(String sdpodURL, String auth_token, String[] sdpod_ids) throws Exception {
		StringBuffer response = new StringBuffer("");
		try {

			// The last path segment of the configured URL is cut off to reach the list endpoint
			// that takes the input_data query.
			String requestURL = sdpodURL.substring(0, sdpodURL.lastIndexOf("/"));

			JSONArray displayIDs = new JSONArray(sdpod_ids);

			JSONObject input_data = new JSONObject();
			JSONObject list_info = new JSONObject();
			JSONObject search_criteria = new JSONObject();
			// An EQ condition with an array of values matches any request whose display_id is in
			// the list. This is how one call fetches every ID from the view.
			search_criteria.put("field", "request.display_id");
			search_criteria.put("condition", "EQ");
			search_criteria.put("values", displayIDs);
			list_info.put("search_criteria", search_criteria);
			list_info.put("row_count", "100");

			JSONArray fieldsRequired = new JSONArray(new String[]{"id","subject","description","mode","group","item","level","priority","status","subcategory","category","template","display_id","udf_fields","technician","resolution"});
			list_info.put("fields_required", fieldsRequired);
			input_data.put("list_info", list_info);
			// The whole search object is URL-encoded into a single input_data query parameter of
			// the GET request.
			String param = URLEncoder.encode(input_data.toString(),"UTF-8");
			requestURL += "?input_data="+param;

			URL url = new URL(requestURL);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

			try {
				urlConn.setRequestMethod("GET");
				urlConn.setRequestProperty("Accept", "vnd.manageengine.v3+json");
				// A configured auth_token is sent as the Authorization value exactly as written.
				// Otherwise the cached OAuth token is sent with its scheme prefix, which is only
				// the bare prefix while the cache is empty.
				if (auth_token != null && !"".equals(auth_token)) {
					urlConn.setRequestProperty("Authorization", auth_token);
				}
				else {
					urlConn.setRequestProperty("Authorization", "Zoho-oauthtoken "+ oAuthToken);
				}

				urlConn.connect();
				int result = urlConn.getResponseCode();

				// A 401 leaves the response empty, and execute reads that as the signal to refresh
				// the token and retry. For the listed error codes the error stream is read, so
				// their body reaches constructUpdateSDPJson, which reports failure when no
				// "requests" array is present.
				if (result != 401) {
					BufferedReader bufRead = null;

					if (result == 400 || result == 403 || result == 404 || result == 415 || result == 500) {
						bufRead = new BufferedReader(new InputStreamReader(urlConn.getErrorStream()));
					}
					else {
						// For any other status of 400 or above, getInputStream throws an
						// IOException. The catch below turns this into an empty response as well.
						bufRead = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
					}
					String output;
					while ((output = bufRead.readLine()) != null) {
						// Lines are appended without separators, which does not affect JSON
						// parsing.
						response.append(output);
					}

					bufRead.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				urlConn.disconnect();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Every failure path returns the empty string rather than throwing, so callers tell
		// failure from success only by an empty or non-JSON body.
		return response.toString();
	}

	//Generate OAuth Access Token
	private void generateOAuthToken(HashMap authenticationDetails) throws Exception {
		// A default token endpoint is used unless the menu supplies oauth_url.
		String oAuthUrl = "https://accounts.zoho.com/oauth/v2/token";
		if (authenticationDetails.containsKey("oauth_url")) {
			oAuthUrl = (String) authenticationDetails.get("oauth_url");
		}
		String client_id = (String) authenticationDetails.get("client_id");
		String client_secret = (String) authenticationDetails.get("client_secret");
		String refresh_token = (String) authenticationDetails.get("refresh_token");

		// The refresh-token grant travels entirely as query parameters on a POST with no body.
		oAuthUrl += "?client_id="+client_id;
		oAuthUrl += "&client_secret="+client_secret;
		oAuthUrl += "&refresh_token="+refresh_token;
		oAuthUrl += "&grant_type=refresh_token";

		PostMethod post = new PostMethod(oAuthUrl);
		HttpClient httpclient = new HttpClient();
		try {
			int result = httpclient.executeMethod(post);
			String response = post.getResponseBodyAsString();
			// The cache changes only on a 200 response whose JSON contains access_token. Otherwise
			// the previous value, possibly empty, is kept, and exceptions are swallowed so execute
			// carries on.
			if (response != null && result == 200) {
				JSONObject oAuth = new JSONObject(response.trim());
				if (oAuth.has("access_token")) {
					oAuthToken = oAuth.optString("access_token");
					logger.log(Level.INFO, "Access Token generated!!");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
	}

	//Parsing XML File
	private HashMap readXMLFile(String menuXMLName) throws Exception {
		HashMap completeDetailsMap = new HashMap();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringElementContentWhitespace(true);
		factory.setIgnoringComments(true);
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		String homeDir = SDDataManager.getInstance().getRootDir()+File.separator;
		String confDir = homeDir + File.separator + "server" + File.separator + "default" + File.separator + "conf";
		String fileName = "SDPOD.xml";

		InputStream inputStream = new FileInputStream(new File(confDir, fileName));
		InputSource is = new InputSource(new InputStreamReader(inputStream, "UTF-8"));
		is.setEncoding("UTF-8");
		Document actionMenuDoc = builder.parse(is);

		NodeList menuList = actionMenuDoc.getElementsByTagName("menu");

		String menuName;

		for (int i = 0; i < menuList.getLength(); i++) {
			Node menuNode = menuList.item(i);
			NamedNodeMap menuNodeAttr = menuNode.getAttributes();
			// Every menu element needs a name attribute; a missing attribute makes getNamedItem
			// return null and the parse throws.
			menuName = menuNodeAttr.getNamedItem("name").getNodeValue();

			// When several menus match, each one overwrites the four entries, so the last matching
			// menu wins.
			if (menuXMLName.equalsIgnoreCase(menuName)) {
				String url;
				String auth_token;
				String view_name;
				String bu_name;
				String refresh_token;
				String client_id;
				String client_secret;
				String oauth_url;
				HashMap authenticationDetails = new HashMap();
				HashMap responseDetailsMap = new HashMap();
				HashMap successNFailureMesgMap = new HashMap();
				ArrayList notesArr = new ArrayList();

				NodeList mainchildNodes = menuNode.getChildNodes();
				// getChildNodes also returns whitespace text nodes. Their names match none of the
				// branches, so they are skipped.
				for (int k = 0; k < mainchildNodes.getLength(); k++) {
					Node mainChildNode = mainchildNodes.item(k);
					String mainNodeName = mainChildNode.getNodeName();
					if ("success".equalsIgnoreCase(mainNodeName)) {
						// Success and failure messages are stored untrimmed, unlike the request
						// values below.
						String successMesg = mainChildNode.getTextContent();
						successNFailureMesgMap.put("successMesg", successMesg);
					}
					else if ("failure".equalsIgnoreCase(mainNodeName)) {
						String failureMesg = mainChildNode.getTextContent();
						successNFailureMesgMap.put("failureMesg", failureMesg);
					}
					else if ("request".equalsIgnoreCase(mainNodeName)) {
						NodeList requestList = mainChildNode.getChildNodes();
						for (int temp = 0; temp < requestList.getLength(); temp++) {
							Node reqNode = requestList.item(temp);
							String reqNodeName = reqNode.getNodeName();
							if ("url".equalsIgnoreCase(reqNodeName)) {
								url = reqNode.getTextContent();
								authenticationDetails.put("url", url.trim());
							}
							else if ("auth_token".equalsIgnoreCase(reqNodeName)) {
								auth_token = reqNode.getTextContent();
								authenticationDetails.put("auth_token", auth_token.trim());
							}
							else if ("refresh_token".equalsIgnoreCase(reqNodeName)) {
								refresh_token = reqNode.getTextContent();
								authenticationDetails.put("refresh_token", refresh_token.trim());
							}
							else if ("client_id".equalsIgnoreCase(reqNodeName)) {
								client_id = reqNode.getTextContent();
								authenticationDetails.put("client_id", client_id.trim());
							}
							else if ("client_secret".equalsIgnoreCase(reqNodeName)) {
								client_secret = reqNode.getTextContent();
								authenticationDetails.put("client_secret", client_secret.trim());
							}
							else if ("oauth_url".equalsIgnoreCase(reqNodeName)) {
								oauth_url = reqNode.getTextContent();
								authenticationDetails.put("oauth_url", oauth_url.trim());
							}
							else if ("view_name".equalsIgnoreCase(reqNodeName)) {
								view_name = reqNode.getTextContent();
								authenticationDetails.put("view_name", view_name.trim());
							}
							else if ("bu_name".equalsIgnoreCase(reqNodeName)) {
								bu_name = reqNode.getTextContent();
								authenticationDetails.put("bu_name", bu_name.trim());
							}
						}
					}

					else if ("response".equalsIgnoreCase(mainNodeName)) {

						NodeList responseList = mainChildNode.getChildNodes();
						for (int temp = 0; temp < responseList.getLength(); temp++) {
							Node respNode = responseList.item(temp);
							String resNodeName = respNode.getNodeName();
							// Each param needs both a name and a value child; if either is
							// missing, key or value stays null and trim throws. A later param with
							// the same name replaces an earlier one. Values may hold $field
							// placeholders that updateSCPRequest resolves.
							if ("param".equalsIgnoreCase(resNodeName)) {
								NodeList childParamNodes = respNode.getChildNodes();
								String key=null;
								String value=null;
								for (int w = 0; w < childParamNodes.getLength(); w++) {
									Node childNode = childParamNodes.item(w);

									String nodeName = childNode.getNodeName();
									String nodeValue = childNode.getTextContent();
									if ("name".equalsIgnoreCase(nodeName)) {
										key = nodeValue;
									}
									else if ("value".equalsIgnoreCase(nodeName)) {
										value = nodeValue;
									}
								}
								responseDetailsMap.put(key.trim(), value.trim());
							}
							else if ("notes".equalsIgnoreCase(resNodeName)) {
								// Every note is collected, but updateSCPRequest posts only the
								// first one.
								NodeList childParamNodes = respNode.getChildNodes();
								for (int w = 0; w < childParamNodes.getLength(); w++) {
									Node childNode = childParamNodes.item(w);

									String nodeName = childNode.getNodeName();
									String nodeValue = childNode.getTextContent();

									if ("note".equalsIgnoreCase(nodeName)) {
										notesArr.add(nodeValue);
									}
								}

							}
						}
					}
				}
				completeDetailsMap.put("authenticationDetails", authenticationDetails);
				completeDetailsMap.put("responseDetailsMap", responseDetailsMap);
				completeDetailsMap.put("notesArray", notesArr);
				completeDetailsMap.put("successNFailureMesgMap", successNFailureMesgMap);
			}
		}
		return completeDetailsMap;
	}

	//Constructing update SDP Request
	private JSONObject constructUpdateSDPJson(String sdpResponse, HashMap completeDetailsMap, Long userID, Long departmentID, JSONObject reqMap) throws Exception {
		JSONObject json = new JSONObject();
		JSONObject resultJson = null;
		try {
			// An empty or non-JSON body throws JSONException here and leaves resultJson null,
			// which routes the run to the failure message.
			if(sdpResponse != null){
				resultJson = new JSONObject(sdpResponse.trim());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "resultJson:::::::::"+resultJson);
		try {                         
			HashMap successNFailureMap = (HashMap) completeDetailsMap.get("successNFailureMesgMap");
			// A response that is not JSON, or has no "requests" array, is reported with the
			// configured failure message.
			if (resultJson != null && resultJson.has("requests")) {                           
				JSONArray requests = resultJson.getJSONArray("requests");
				for (int i = 0; i < requests.length(); i++) {
					// For these lookup fields the remote value is an object, and only its "name"
					// is kept. For example, {"status":{"name":"Open"}} becomes status=Open.
					List fieldObj = Arrays.asList("mode", "group", "requester", "item", "level","impact", "priority", "subcategory", "status", "template", "urgency", "technician", "category", "request_type", "site");
					JSONObject apiObject = requests.getJSONObject(i);
					HashMap replaceMesgMap = new HashMap(); 
					Iterator<String> it = apiObject.keys();
					while(it.hasNext())
					{
						String key = it.next();
						Object val = apiObject.get(key);
						// Flattening rules: resolution keeps its "content", listed lookups keep
						// "name", and udf_fields contribute date fields, formatted, and plain
						// string values. Top-level strings are kept as they are. Numbers, booleans
						// and other nested objects are dropped.
						if(val instanceof JSONObject)
						{
							if("resolution".equals(key))
							{
								replaceMesgMap.put(key, ((JSONObject) val).optString("content"));
							}
							else if(fieldObj.contains(key))
							{
								replaceMesgMap.put(key, ((JSONObject) val).optString("name"));
							}
							else if("udf_fields".equals(key))
							{
								Iterator<String> udfItr = ((JSONObject)val).keys();
								while(udfItr.hasNext())
								{
									String udfKey = udfItr.next();
									Object udfVal = ((JSONObject)val).opt(udfKey);
									if(udfVal instanceof JSONObject)
									{
										if(udfKey.contains("date"))
										{

											// The "null" check covers a JSON null value that
											// optString renders as text.
											String timeInMS = ((JSONObject)udfVal).optString("value");
											if(timeInMS != null && !"".equals(timeInMS) && !"null".equals(timeInMS))
											{
												// The value is read as epoch milliseconds and
												// formatted with the pattern shown. A non-numeric
												// value throws, which the outer catch swallows, so
												// the remaining records are skipped and the returned
												// json stays empty.
												timeInMS = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),Long.parseLong(timeInMS),"dd MMM yyyy, HH:mm:ss","");
												replaceMesgMap.put(udfKey, timeInMS);
											}
										}
									}
									else if(udfVal instanceof String)
									{
										replaceMesgMap.put(udfKey, (String)udfVal);
									}
								}
							}
						}
						else if(val instanceof String)
						{
							replaceMesgMap.put(key, (String)val);
						}
					}

					// The remote display_id is the key that links a record back to its local row.
					// If no row matches, scpRequest is null and updateSCPRequest fails inside its
					// own catch, skipping that record.
					JSONObject scpRequest = reqMap.optJSONObject(apiObject.optString("display_id"));
					logger.log(Level.INFO, "replaceMesgMap:::::::::"+replaceMesgMap);
					updateSCPRequest(completeDetailsMap, replaceMesgMap, userID, departmentID, scpRequest);
				}
				// Success is reported once the loop ends, because updateSCPRequest swallows its
				// own exceptions, so a single record can fail without changing this result.
				json.put("result", "success");
				json.put("message", (String) successNFailureMap.get("successMesg"));
			} 
			else {
				json.put("result", "failure");
				json.put("message", (String) successNFailureMap.get("failureMesg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	//Preparing SCP Request to update
	private void updateSCPRequest(HashMap completeDetailsMap, HashMap replaceMesgMap, Long userID, Long departmentID, JSONObject scpRequest) throws Exception {
		try {
			HashMap responseDetailsMap = (HashMap) completeDetailsMap.get("responseDetailsMap");
			ArrayList notesArr = (ArrayList) completeDetailsMap.get("notesArray");
			HashMap updateReqMap = new HashMap();
			logger.log(Level.INFO,"SCP Request ::::: "+scpRequest);
			// The local request ID comes from the row fetched from the view.
			Long requestID = Long.parseLong(scpRequest.optString("requestID"));
			Iterator iter = responseDetailsMap.keySet().iterator();
			while(iter.hasNext())
			{
				String key = (String) iter.next();
				String val = (String) responseDetailsMap.get(key);
				String scpVal;
				// The local row stores these two fields as subCategory and supportRep. Every other
				// configured name is looked up on the row unchanged, and a missing field reads as
				// "".
				if("sub category".equals(key))
				{
					scpVal = scpRequest.optString("subCategory");
				}
				else if("support rep".equals(key))
				{
					scpVal = scpRequest.optString("supportRep");
				}
				else
				{
					scpVal = scpRequest.optString(key);
				}

				// A value containing $ is a placeholder: every $ is removed and the rest names a
				// flattened remote field. For example, "$status" with remote Open and local
				// Resolved queues status=Open. If the remote field is absent, the key is skipped.
				if(val.contains("$"))
				{
					val = val.replace("$", "");
					if (replaceMesgMap.containsKey(val))
					{
						val = (String) replaceMesgMap.get(val);
						if(!scpVal.equals(val))
						{
							// Update keys are trimmed and lowercased, while the comparison above
							// used the configured key as written.
							updateReqMap.put(key.trim().toLowerCase(), val);
						}
					}
				}
				else
				{
					// Literal values are compared against the local value and queued when they
					// differ. A literal "" never differs from a missing local field, so it is
					// never sent.
					if(!scpVal.equals(val))
					{
						updateReqMap.put(key.trim().toLowerCase(), val);
					}
				}
			}
			// Category, sub category and item are filled in together whenever any one of them
			// changes.
			updateReqMap = checkRequestCategoryMap(responseDetailsMap, replaceMesgMap, updateReqMap);
			logger.log(Level.INFO, "updateReqMap :::: "+updateReqMap);
			if (updateReqMap.size() > 0)
			{
				// These control keys are added only after the size check, so they never make an
				// unchanged request look changed.
				updateReqMap.put("departmentID", departmentID);
				updateReqMap.put("is_from_custom_trigger", true);
				updateReqMap.put("requestID", requestID);
				Long templateID ;
				// The row's own template is kept when present; otherwise the department's default
				// template is used.
				if(scpRequest.has("templateId"))
				{
					templateID = scpRequest.optLong("templateId");
				}
				else
				{
					templateID = WorkOrderUtil.getInstance().getDefaultTemplateId(departmentID);
				}
				updateReqMap.put("templateID",templateID);              
				logger.log(Level.INFO, "Template ::: "+templateID);
				WorkOrderUtil.getInstance().updateRequestEmailCommand(updateReqMap, userID);
				// After each update, only the first configured note is added, as a non-public
				// note.
				if(notesArr.size() > 0)
				{
					String notes = (String) notesArr.get(0);

					HashMap notesAddHash = new HashMap();
					notesAddHash.put("requestID", requestID);
					notesAddHash.put("userID", userID);
					notesAddHash.put("comment", notes);
					notesAddHash.put("isPublic", "false");

					APIUtil.addRequestNote(notesAddHash);
				}
				logger.log(Level.INFO, "RequestID : "+requestID + " updated Successfully");
			}
			else
				logger.log(Level.INFO, "RequestID : "+requestID + " need not to be updated since no changes detected");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	//function to check key level 
	private HashMap checkRequestCategoryMap(HashMap responseDetailsMap, HashMap replaceMesgMap, HashMap updateReqMap) throws Exception {
		// When any level of the category hierarchy is queued, the levels that did not change are
		// added from the configuration so the hierarchy is sent complete. For example, if only
		// item changed and category is "$category" with remote Hardware, category=Hardware is
		// added too.
		if (updateReqMap.containsKey("item") || updateReqMap.containsKey("sub category")||updateReqMap.containsKey("category"))
		{
			if (!updateReqMap.containsKey("category") && responseDetailsMap.containsKey("category"))
			{
				String val = (String) responseDetailsMap.get("category");
				if (val.contains("$"))
				{
					// The placeholder branch ignores the text after the $ and always reads the
					// fixed remote field for this level.
					val = val.replace("$", "");
					if (replaceMesgMap.containsKey("category"))
					{
						val = (String) replaceMesgMap.get("category");
						updateReqMap.put("category", val);  
					}
				}
				else
				{
					updateReqMap.put("category", val);      
				}
			}
			if (!updateReqMap.containsKey("sub category") && responseDetailsMap.containsKey("sub category"))
			{
				String val = (String) responseDetailsMap.get("sub category");
				if (val.contains("$"))
				{
					val = val.replace("$", "");
					// The remote field is named subcategory without a space, unlike the configured
					// key "sub category".
					if (replaceMesgMap.containsKey("subcategory"))
					{
						val = (String) replaceMesgMap.get("subcategory");
						updateReqMap.put("sub category", val);  
					}
				}
				else
				{
					updateReqMap.put("sub category", val);  
				}
			}
			if (!updateReqMap.containsKey("item") && responseDetailsMap.containsKey("item"))
			{
				String val = (String) responseDetailsMap.get("item");
				if (val.contains("$"))
				{
					val = val.replace("$", "");
					if (replaceMesgMap.containsKey("item"))
					{
						val = (String) replaceMesgMap.get("item");
						updateReqMap.put("item", val);
					}
				}
				else
				{
					updateReqMap.put("item", val);
				}
			}
		}

		// The same map object is returned, already changed in place.
		return updateReqMap;
	}
}
