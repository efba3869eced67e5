/*
 * Gives controllers a protected activate that only runs the inherited init. The constructor just
 * passes the shared components to ViewController and leaves appConfig unassigned.
 */
package com.brivono.fs.ekey.application;

/**
 * Base of the controllers that are started by their own start methods. Subclasses import the
 * UI view interface of the same simple name, so they extend the activity controller through
 * this class.
 */
public abstract class BaseController extends ViewController {

	/** The build configuration; its accessors are static. */
	protected AppConfig appConfig;

	protected BaseController(AppComponents components) {
		super(components);
	}

	/**
	 * Registers the controller for events and runs onActivate.
	 */
	protected void activate() {
		init();
	}
}
