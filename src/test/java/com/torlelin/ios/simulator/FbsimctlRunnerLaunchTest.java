package com.torlelin.ios.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XCTest runner of a simulator, launched through fbsimctl as the runner's launcher does it. The
 * fbsimctl here is a script that starts the runner and a test manager as its children and prints
 * its launch line; the runner's ping is answered on loopback.
 */
public class FbsimctlRunnerLaunchTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 60000)
	public void runnerAndItsTestManagerAreFoundByTheirPidsOnceTheRunnerAnswers() throws Exception {
		File fbsimctl = folder.newFile("fbsimctl");
		Files.write(fbsimctl.toPath(), ("#!/bin/bash\nsleep 60 &\nrunner=$!\n(exec -a testmanagerd sleep 60) &\n"
				+ "echo \"$1 booted: launch: Process XCTRunner $3/XCTRunner | PID $runner\"\nexec sleep 60\n")
				.getBytes(StandardCharsets.UTF_8));
		assertTrue(fbsimctl.setExecutable(true));
		HttpServer runner = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		runner.createContext("/ping", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		runner.start();
		// the simulator resources, fbsimctl among them, as they stand unpacked
		SimulatorResources resources = new SimulatorResources() {
			@Override
			synchronized String prepareResourcesPath() {
				return folder.getRoot().getPath();
			}
		};
		try (RunnerProcess launched = new FbsimctlXcodebuildLauncher(resources).takeScreenshot("agent-test-sim", 20000, 12,
				runner.getAddress().getPort(), 80)) {
			assertTrue(launched.isAlive());
			assertEquals("sleep\u000060\u0000", commandLine(launched.getRunnerPid()));
			assertEquals("testmanagerd\u000060\u0000", commandLine(launched.getTestManagerPid()));
		} finally {
			runner.stop(0);
		}
	}

	private static String commandLine(int pid) throws Exception {
		return new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/cmdline")), StandardCharsets.UTF_8);
	}
}
