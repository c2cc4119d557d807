/*
 * Checks how the controller's environment reads properties after setProperties. Given several
 * names, it returns the value of the first name present. The int and boolean readers fall back to
 * the given default only when no name is present, or, for int, when the value is empty or not a
 * number.
 */
package com.syletix.apm.common.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syletix.apm.common.control.ControllerRegistry;

import java.util.Properties;

import org.junit.Test;

public class BaseEnvironmentTest {

	@Test
	public void lookupsTakeTheFirstNamedValueOrTheDefault() {
		IEnvironment env = ControllerRegistry.getController().getEnv();
		Properties p = new Properties();
		p.setProperty("new.name", "7");
		p.setProperty("old.name", "3");
		p.setProperty("flag", "true");
		p.setProperty("empty", "");
		p.setProperty("bad", "12x");
		env.setProperties(p);

		// "missing" is absent, so old.name, listed before new.name, wins with "3" even though
		// new.name holds "7".
		assertEquals("3", env.getProperty("missing", "old.name", "new.name"));
		assertNull(env.getProperty("missing"));
		assertEquals(7, env.getIntProperty(-1, "missing", "new.name"));
		assertEquals(-1, env.getIntProperty(-1, "empty"));
		assertEquals(-1, env.getIntProperty(-1, "bad"));
		assertEquals(-1, env.getIntProperty(-1, "missing"));
		assertTrue(env.getBooleanProperty(false, "missing", "flag"));
		assertTrue(env.getBooleanProperty(true, "missing"));
		// new.name is present with "7", which is not "true", so the result is false and the
		// default true is not used.
		assertFalse(env.getBooleanProperty(true, "new.name"));
	}
}
