/*
 * Builds test APKs, runs AdkMetadataHarvester on each and checks what it reports: the app's
 * package, label and version from the manifest, and whether the agent is present. harvest starts
 * the harvester and waits on a latch that the registered listener counts down, so the getters are
 * read only after the harvester signals, failing after 60 seconds.
 */
package com.syletix.apm.android.adk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdkMetadataHarvesterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void harvestsManifestPackagesAndAgentVersion() throws Exception {
		AdkMetadataHarvester plain = harvest(TestApk.build(tmp.newFolder("plain"), true));
		assertTrue(plain.getPackageList().contains(TestApk.PACKAGE));
		assertEquals("TestApp", plain.getApplName());
		assertEquals("7", plain.getAppVersionCode());
		assertEquals("1.7", plain.getAppVersionName());
		assertFalse(plain.isAdkInstalled());

		File dir = tmp.newFolder("agent");
		File apk = TestApk.build(dir, true);
		// dx takes the app's compiled classes together with the agent jar, and the result replaces
		// classes.dex, so the agent's package appears in the DEX.
		TestApk.addEntry(apk, "classes.dex", TestApk.dex(new File(dir, "agent.dex"), new File(dir, "build/classes"),
				new File("../stubs/agent/target/DynatraceUEM.jar")));
		AdkMetadataHarvester withAgent = harvest(apk);
		assertTrue(withAgent.getPackageList().contains("com.dynatrace.apm.uem.mobile.android"));
		assertTrue(withAgent.isAdkInstalled());
	}

	static AdkMetadataHarvester harvest(File apk) throws Exception {
		// The second constructor argument is null in both cases.
		AdkMetadataHarvester harvester = new AdkMetadataHarvester(apk.getPath(), null);
		CountDownLatch ready = new CountDownLatch(1);
		// The listener must be registered before harvest() so the signal cannot be missed.
		harvester.registerListener(ready::countDown);
		harvester.harvest();
		assertTrue(ready.await(60, TimeUnit.SECONDS));
		return harvester;
	}
}
