/*
 * Exercises Utility's process, file and stream helpers against a real shell, real files and
 * /dev/full. Each test works inside a TemporaryFolder rule, so it starts from fresh folders that
 * JUnit removes afterwards. The delete test builds a tree, removes it with exclusions, checks what
 * survives, then removes the rest.
 */
package com.syletix.apm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
		// The shell prints 2000 lines on stdout, then one on stderr, and exits 3. With true
		// passed, the handler must see 2001 lines with "err" last, and the exit code must come
		// back as the result.
		int rc = Utility.syncExecProcess(Arrays.asList("sh", "-c", "seq 1 2000; echo err >&2; exit 3"), null, null, true, handler);
		assertEquals(3, rc);
		assertEquals(2001, lines.size());
		assertEquals("err", lines.get(2000));
		// An empty command list gives -1 rather than an exception.
		assertEquals(-1, Utility.syncExecProcess(new ArrayList<String>(), null, null));
	}

	@Test
	public void copyFileAndRecursiveDeleteActOnFiles() throws Exception {
		File src = tmp.newFile("a.txt");
		Files.write(src.toPath(), "data".getBytes());
		File dir = tmp.newFolder("work");
		File keep = new File(dir, "keep");
		File sub = new File(dir, "sub/deep");
		// keep is an empty folder to exclude; sub/deep is created two levels down to receive the
		// copy.
		assertTrue(keep.mkdir() && sub.mkdirs());
		assertTrue(Utility.copyFile(src.getPath(), new File(sub, "b.txt").getPath()));
		assertEquals("data", new String(Files.readAllBytes(new File(sub, "b.txt").toPath())));

		// an excluded file inside another folder keeps that folder; its siblings still go
		File kept = new File(dir, "other/c.txt");
		File sibling = new File(dir, "z.txt");
		assertTrue(kept.getParentFile().mkdir() && kept.createNewFile() && sibling.createNewFile());
		// Each excluded canonical path is written in its own brackets, one after another. keep is
		// excluded as a folder and kept as a single file, whose parent other/ must survive. sub/
		// and z.txt must go, and the call returns true although dir itself remains.
		assertTrue(Utility.recursiveDelete(dir, "[" + keep.getCanonicalPath() + "][" + kept.getCanonicalPath() + "]"));
		assertTrue(keep.exists() && kept.exists());
		assertFalse(new File(dir, "sub").exists() || sibling.exists());
		// With null exclusions everything goes, dir itself included.
		assertTrue(Utility.recursiveDelete(dir, null));
		assertFalse(dir.exists());
	}

	@Test
	public void copyInStreamKeepsTextWholeAndReportsAFailedWrite() throws Exception {
		// a two-byte character across the 4096-byte chunk boundary
		StringBuilder text = new StringBuilder();
		// 4095 ASCII bytes put the two UTF-8 bytes of é at indexes 4095 and 4096. Decoding each
		// 4096-byte chunk on its own would split the character.
		for (int i = 0; i < 4095; i++) {
			text.append('a');
		}
		text.append("\u00e9 done");
		byte[] bytes = text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		assertEquals(text.toString(), Utility.copyInStreamBuffer(new java.io.ByteArrayInputStream(bytes)).toString());
		try {
			// /dev/full opens normally but fails every write for lack of space, so
			// copyInStreamToFile must throw IOException rather than return.
			Utility.copyInStreamToFile(new java.io.ByteArrayInputStream(bytes), new File("/dev/full"));
			fail("a full disk was reported as copied");
		} catch (java.io.IOException expected) {
			// the write error comes through
		}
	}
}
