package com.pelmerio.rdbc;

import com.pelmerio.commons.json.JsonException;

/**
 * Exception used by the rdbc classes to report errors.
 */
public class RdbcException extends JsonException {

	private static final long serialVersionUID = 1L;

	public RdbcException(Throwable cause) {
		super(cause);
	}

	/**
	 * The message and its parameters are passed unchanged to JsonException.
	 */
	public RdbcException(Throwable cause,String msg, Object... parameters) {
		super(cause,msg,parameters);
	}
}
