/*
 * Groups test method names by suite, keeping each suite's names in a set so repeated names
 * collapse; addTest returns this, so calls can be chained.
 */
package com.torlelin.device.ios.xcuitest;

import com.torlelin.image.agent.InternalException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TestSelection
{
	private final boolean			runAll;

	private Map<String, Set<String>>	suites;

	public TestSelection()
	{
		runAll = false;
		suites = new HashMap<>();
	}

	public TestSelection addTest(String suite, String test)
	{
		suiteTests(suite).add(test);
		return this;
	}

	/**
	 * Creates an empty set the first time a suite is seen, so later calls for that suite add to
	 * the same set.
	 */
	private Set<String> suiteTests(String suite)
	{
		if (runAll == true)
		{
			throw new InternalException(null, "Can not cuostume tests and suites - running all tests", InternalException.INTERNAL_ERROR);
		}

		if (suites.get(suite) != null)
		{
			return suites.get(suite);
		}
		suites.put(suite, new HashSet<>());

		return suites.get(suite);
	}

}
