/*
 * Checks that ControllerRegistry hands out one shared controller built with BaseLogger,
 * BaseEnvironment and BaseDiagContainer. It also checks that updateConfig replaces the logger with
 * the class named in comp.diag.logger.class, and goes back to BaseLogger when that name can't be
 * loaded.
 */
package com.syletix.apm.common.control;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syletix.apm.android.adk.diag.logging.AdkLogger;
import com.syletix.apm.common.diag.event.BaseDiagContainer;
import com.syletix.apm.common.diag.logging.BaseLogger;
import com.syletix.apm.common.env.BaseEnvironment;

import java.util.Properties;

import org.junit.Test;

public class ControllerRegistryTest {

	@Test
	public void defaultControllerUsesConfiguredClassesAndSwapsTheLogger() {
		IController controller = ControllerRegistry.getController();
		// A second getController call must give the very same object, so config set here also
		// affects the controller that the other tests fetch.
		assertSame(controller, ControllerRegistry.getController());
		assertSame(BaseLogger.class, controller.getLogger().getClass());
		assertSame(BaseEnvironment.class, controller.getEnv().getClass());
		assertSame(BaseDiagContainer.class, controller.getDiagContainer().getClass());

		Properties p = new Properties();
		p.setProperty("comp.diag.logger.class", AdkLogger.class.getName());
		controller.updateConfig(p);
		assertSame(AdkLogger.class, controller.getLogger().getClass());

		p.setProperty("comp.diag.logger.class", "no.such.Logger");
		controller.updateConfig(p);
		assertTrue("an unknown class falls back to BaseLogger", controller.getLogger().getClass() == BaseLogger.class);
	}
}
