// Stand-in for what the host hands to a custom action; the action reads nothing from it.
package com.manageengine.servicedesk.actionplugin.executor;

public class ExecutorData {
}
