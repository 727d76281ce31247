package com.fenvito.util.logging;

/**
 * Kinds of log files that SimpleLog writes; each kind has its own file extension.
 */
public enum SimpleLogType {
	/**
	 * The extension is appended to the spec, e.g. spec "applog" gives "applog.log".
	 */
	LOG(".log");

	private final String extension;

	SimpleLogType(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}
}
