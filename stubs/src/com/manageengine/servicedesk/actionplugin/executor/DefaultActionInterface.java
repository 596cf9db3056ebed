// Stand-in for the host's custom action type: the host creates the action and calls execute.
package com.manageengine.servicedesk.actionplugin.executor;

import org.json.JSONObject;

public abstract class DefaultActionInterface {

	public abstract JSONObject execute(ExecutorData executorData) throws Exception;
}
