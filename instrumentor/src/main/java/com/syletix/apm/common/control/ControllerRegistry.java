package com.syletix.apm.common.control;

public class ControllerRegistry {

	/**
	 * The single process-wide controller, replaced by each successful createController() call.
	 */
	private static IController controller = null;

	/**
	 * Return the controller used in the ControllerRegistry, creating the default one when none is set
	 * @return controller set previously in the registry
	 */
	public static IController getController() {
		if (controller == null) {
			getDefaultController();
		}
		return controller;
	}

	/**
	 * Create a controller for this process and register it
	 * @return the registered controller
	 */
	public static IController getLocalController() {
		return getDefaultController();
	}
	
	/**
	 * Create the default controller
	 * @return default controller
	 */
	public static IController getDefaultController() {
		// Builds a new BaseController on every call and makes it the registered one.
		return createController(BaseController.class.getName());
	}
	
	/**
	 * Create the controller of the specified class name
	 *  
	 * @param clsName
	 * @return controller
	 */

	public static IController createController(String clsName) {

		// A null name changes nothing and returns the current controller, which may be null.
		if(clsName == null) {
			return controller;
		}
		
		try {
			Class<IController> c = (Class<IController>) Class.forName(clsName);
			// On failure the previous controller stays registered and is returned.
			controller = c.newInstance();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		return controller;
	}

}
