package com.syletix.apm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void syncExecProcessHandsEveryLineToTheHandler() throws Exception {
		final List<String> lines = new ArrayList<String>();
		Utility.OutputHandler handler = new Utility.OutputHandler() {
			@Override
			protected void onOutputLine(String line) {
				lines.add(line);
			}
		};
		int rc = Utility.syncExecProcess(Arrays.asList("sh", "-c", "seq 1 2000; echo err >&2; exit 3"), null, null, true, handler);
		assertEquals(3, rc);
		assertEquals(2001, lines.size());
		assertEquals("err", lines.get(2000));
		assertEquals(-1, Utility.syncExecProcess(new ArrayList<String>(), null, null));
	}

	@Test
	public void copyFileAndRecursiveDeleteActOnFiles() throws Exception {
		File src = tmp.newFile("a.txt");
		Files.write(src.toPath(), "data".getBytes());
		File dir = tmp.newFolder("work");
		File keep = new File(dir, "keep");
		File sub = new File(dir, "sub/deep");
		assertTrue(keep.mkdir() && sub.mkdirs());
		assertTrue(Utility.copyFile(src.getPath(), new File(sub, "b.txt").getPath()));
		assertEquals("data", new String(Files.readAllBytes(new File(sub, "b.txt").toPath())));

		assertTrue(Utility.recursiveDelete(dir, "[" + keep.getCanonicalPath() + "]"));
		assertTrue(keep.exists());
		assertFalse(new File(dir, "sub").exists());
		assertTrue(Utility.recursiveDelete(dir, null));
		assertFalse(dir.exists());
	}
}
