/*
 * EUExBroadLinkTest checks how uexBroadLink.requestDispatch answers: most api ids call back at
 * once, while api id 10000 answers later through the main looper. The test's plug-in is a separate
 * instance but shares the host's view, so its callbacks land in host.view.calls.
 */
package org.sytavik.wbpalmstar.plugin.uexbroadlink;

import static org.junit.Assert.assertEquals;

import host.PluginHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EUExBroadLinkTest {
	private final PluginHost host = new PluginHost();
	private final EUExBroadLink plugin = new EUExBroadLink(host.context, host.view);

	@Test
	public void requestAnswersAtOnce() {
		// No await is needed here, because the callback is already in calls when requestDispatch
		// returns.
		plugin.requestDispatch(new String[] {"{\"api_id\":11,\"command\":\"probe_list\"}"});
		assertEquals("uexBroadLink.cbRetval(0,0,'{\"code\":0,\"msg\":\"success\","
				+ "\"api_id\":11,\"command\":\"probe_list\"}')", host.view.calls.get(0));
	}

	@Test
	public void easyConfigAnswersThroughHandlerAndDropsOneSentWhilePending() throws Exception {
		plugin.requestDispatch(new String[] {"{\"api_id\":10000,\"command\":\"first\"}"});
		plugin.requestDispatch(new String[] {"{\"api_id\":10000,\"command\":\"second\"}"});
		assertEquals(0, host.view.calls.size());
		// This waits for one answer and then 300 ms of quiet. Only the first command is answered,
		// since the second came while the first was pending.
		List<String> answers = host.await(0, 1, 300);
		assertEquals(1, answers.size());
		assertEquals("first", new org.json.JSONObject(PluginHost.data(answers.get(0))).getString("command"));
		// Once the first has answered, a new request is accepted again and gets its own answer.
		plugin.requestDispatch(new String[] {"{\"api_id\":10000,\"command\":\"third\"}"});
		assertEquals(1, host.await(1, 1, 0).size());
	}
}
