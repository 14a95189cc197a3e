package com.pelmerio.commons.json;

import java.text.MessageFormat;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons JSON exception, the base of
 * RdbcException.
 */
public class JsonException extends Exception {
	private static final long serialVersionUID = 1L;

	public JsonException(Throwable cause) {
		super(cause);
	}

	/**
	 * The parameters are put in for {0}, {1}... as MessageFormat does; with none, msg is kept as is.
	 */
	public JsonException(Throwable cause, String msg, Object... parameters) {
		super(parameters.length==0 ? msg : MessageFormat.format(msg, parameters), cause);
	}
}
