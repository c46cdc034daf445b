package com.torlelin.image.agent.cloudagent;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

public class AgentVersionRulesTest {

	@BeforeClass
	public static void startAsTheProgramDoes() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	/** A client of an agent that answers the version, as the client reads it when it connects. */
	private static CloudAgentClient agentAt(String version) {
		AgentManagementService service = (AgentManagementService) Proxy.newProxyInstance(
				AgentManagementService.class.getClassLoader(), new Class<?>[] { AgentManagementService.class },
				(proxy, method, args) -> "getVersion".equals(method.getName()) ? version : null);
		return new CloudAgentClient(service, "127.0.0.1", 0, "", false);
	}

	/** Which agent features are used depends on these bounds; each row: version, from 7.9, above 10.1, from 10. */
	@Test
	public void featureBoundsCompareMajorThenMinor() {
		String[][] rows = { { "6.9", "false", "false", "false" }, { "7.9", "true", "false", "false" }, { "7.8", "false", "false", "false" },
				{ "8.0", "true", "false", "false" }, { "10.0", "true", "false", "true" },
				{ "10.2", "true", "true", "true" }, { "11.0", "true", "true", "true" } };
		for (String[] row : rows) {
			CloudAgentClient agent = agentAt(row[0]);
			assertEquals(row[0], Boolean.valueOf(row[1]), agent.isVersionAbove7_9());
			assertEquals(row[0], Boolean.valueOf(row[2]), agent.isVersionAbove10_1());
			assertEquals(row[0], Boolean.valueOf(row[3]), agent.isVersionAtLeast10());
		}
	}
}
