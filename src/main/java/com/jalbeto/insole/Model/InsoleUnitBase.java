/*
 * Constants shared by insole unit classes: connection states, side selectors, message codes and
 * read request kinds.
 */
package com.jalbeto.insole.Model;

public class InsoleUnitBase {
	/**
	 * No state uses the value 1, so 2 is the first active state.
	 */
	final protected static int STATE_NONE = 0;
	final protected static int STATE_CONNECTING = 2;
	final protected static int STATE_CONNECTED = 3;
	final protected static int STATE_DISCONNECTED = 4;
	final protected static int STATE_SCANING = 5;
	final protected static int STATE_SCANED = 6;
	
	/**
	 * Sides are signed so that the sign picks the foot and zero means both.
	 */
	protected static final int LEFT = -1;
	protected static final int BOTH = 0;
	protected static final int RIGHT = 1;
	
	protected static final int CHILD_MSG_READ = 1000;
	protected static final int CHILD_MSG_WRITE = 1001;
	protected static final int CHILD_MSG_NOTIFY = 1002;
	
	/**
	 * Instance constants, unlike the static ones above, so they are reachable only through a
	 * subclass object.
	 */
	protected final int BATTERY = 1;
	protected final int TEMPERATURE_SET = 2;
	protected final int TEMPERATURE_GET = 3;
	
	protected final int V3_TEMPERATURE = 4;
	protected final int V3_VERSION = 5;	
	protected final int V3_SECONDS = 6;	
}
