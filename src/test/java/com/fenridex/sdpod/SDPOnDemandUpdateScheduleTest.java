/*
 * Runs SDPOnDemandUpdateSchedule end to end and checks both the JSON it returns and the updates
 * and notes it hands to the host. setUp must come first: it points server.home at a fresh
 * temporary folder and host.data at the test records, starts the local cloud server, and empties
 * the static lists WorkOrderUtil.updates and APIUtil.notes that every test reads. Each call to
 * execute then writes a fresh SDPOD.xml holding the cloud's current port and runs a new action
 * once.
 */
package com.fenridex.sdpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.manageengine.servicedesk.actionplugin.executor.ExecutorData;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.CloudServer;

// Runs the action as the host does, against the host and cloud stand-ins with the test's own
// settings and records (src/test/resources).
public class SDPOnDemandUpdateScheduleTest {

	/**
	 * Each test gets a new folder, so an SDPOD.xml written by one test never reaches the next.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private HttpServer cloud;

	@Before
	public void setUp() throws Exception {
		System.setProperty("server.home", home.getRoot().getPath());
		System.setProperty("host.data", resource("host.json").getPath());
		// Port 0 lets the system pick a free port; execute and restartCloud read the real port
		// back from the server's address.
		cloud = CloudServer.start(0, resource("cloud.json").getPath());
		// Both lists are static and outlive a test, so they are emptied before each one.
		WorkOrderUtil.updates.clear();
		APIUtil.notes.clear();
	}

	@After
	public void tearDown() {
		cloud.stop(0);
	}

	@Test
	public void updatesOnlyTheChangedRequestWithAPrivateNote() throws Exception {
		assertJson("{'result':'success','message':'updated'}", execute());
		// A one-element list means request 101 is the only request that gets an update.
		assertJson("[{'priority':'High','departmentID':2,'requestID':101,'templateID':7,'is_from_custom_trigger':true}]", WorkOrderUtil.updates);
		assertJson("[{'requestID':101,'userID':1,'comment':'synced','isPublic':'false'}]", APIUtil.notes);
	}

	@Test
	public void sendsCategoryLevelsTogetherAndFormatsDateFields() throws Exception {
		// Each pair of arguments is an old text and its replacement; this pair rewrites the view
		// element's opening text so the action reads the Category view instead.
		execute("<view_name>Synced", "<view_name>Category");
		assertJson("[{'category':'Hardware','sub category':'Laptop','item':'Battery','due by':'01 Jan 2026, 10:00:00','departmentID':2,'requestID':103,'templateID':8,'is_from_custom_trigger':true}]", WorkOrderUtil.updates);
	}

	@Test
	public void takesTheDepartmentFromBuNameAndItsDefaultTemplate() throws Exception {
		// Putting bu_name ahead of view_name gives departmentID 3 and templateID 30, which come
		// from the host records for Facilities.
		execute("<view_name>Synced", "<bu_name>Facilities</bu_name><view_name>Untemplated");
		assertJson("[{'priority':'High','departmentID':3,'requestID':104,'templateID':30,'is_from_custom_trigger':true}]", WorkOrderUtil.updates);
	}

	@Test
	public void reportsTheFailureTextsAndUpdatesNothing() throws Exception {
		// Replacing the whole view element with an empty string leaves the settings with no view
		// name.
		assertJson("{'result':'failure','message':'Mention viewname in the xml to update the requests'}", execute("<view_name>Synced</view_name>", ""));
		// With /nowhere/ in the request path, the cloud answers 404 and no request comes back.
		assertJson("{'result':'failure','message':'no requests'}", execute("/api/v3/requests/", "/nowhere/"));
		// Neither failing run may reach the update call.
		assertTrue(WorkOrderUtil.updates.isEmpty());
	}

	@Test
	public void getsAnOAuthTokenAndANewOneWhenTheCloudRefusesTheCachedOne() throws Exception {
		String staticToken = "<auth_token>test-token</auth_token>";
		// Removing the static auth_token element means the action has to get its token through the
		// refresh-token grant.
		assertJson("{'result':'success','message':'updated'}", execute(staticToken, ""));
		restartCloud();
		// After the restart, the cloud no longer accepts the token from the first run, so this
		// success needs a newly issued token.
		assertJson("{'result':'success','message':'updated'}", execute(staticToken, ""));
		// One update for each successful run.
		assertEquals(2, WorkOrderUtil.updates.size());
		restartCloud();
		// With the refresh token also changed, the grant is refused and the run fails without
		// adding an update.
		assertJson("{'result':'failure','message':'no requests'}", execute(staticToken, "", "test-refresh", "wrong-refresh"));
		assertEquals(2, WorkOrderUtil.updates.size());
	}

	// A restarted cloud stand-in has forgotten the tokens it issued.
	private void restartCloud() throws Exception {
		int port = cloud.getAddress().getPort();
		cloud.stop(0);
		cloud = CloudServer.start(port, resource("cloud.json").getPath());
	}

	private static File resource(String name) throws Exception {
		// getResource returns null for a name not on the classpath, so toURI then throws
		// NullPointerException.
		return new File(SDPOnDemandUpdateScheduleTest.class.getResource("/" + name).toURI());
	}

	// Writes the test settings, each pair of arguments replaced, and runs the action once.
	private JSONObject execute(String... replacements) throws Exception {
		// PORT must be replaced here rather than in the file, since the port is only known once
		// setUp has started the server.
		String settings = new String(Files.readAllBytes(resource("SDPOD.xml").toPath()), "UTF-8").replace("PORT", String.valueOf(cloud.getAddress().getPort()));
		// Replacements run in argument order, each applied to the text the previous one produced;
		// an odd count of arguments throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2) {
			settings = settings.replace(replacements[i], replacements[i + 1]);
		}
		File conf = new File(home.getRoot(), "server/default/conf");
		conf.mkdirs();
		Files.write(new File(conf, "SDPOD.xml").toPath(), settings.getBytes("UTF-8"));
		// A new action and an empty ExecutorData for every call, as for a single scheduled run.
		return new SDPOnDemandUpdateSchedule().execute(new ExecutorData());
	}

	// Compares as JSON, whatever the order of keys and the types of numbers.
	private static void assertJson(String expected, Object actual) {
		// Wrapping both sides in one-element arrays lets similar compare an object and a list in
		// the same way; the failure message is the actual value.
		assertTrue(actual.toString(), new JSONArray("[" + expected + "]").similar(new JSONArray().put(JSONObject.wrap(actual))));
	}
}
