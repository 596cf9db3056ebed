// Stand-in for the host's scheduler: creates the action, runs it once and prints what it returns.
package stubs;

import com.fenridex.sdpod.SDPOnDemandUpdateSchedule;
import com.manageengine.servicedesk.actionplugin.executor.ExecutorData;

public class Runner {

	public static void main(String[] args) throws Exception {
		System.out.println(new SDPOnDemandUpdateSchedule().execute(new ExecutorData()));
	}
}
