/*
 * An RdbcException subtype that also implements CancelProcessingException, so callers can catch it
 * as an rdbc error or as a cancellation.
 */
package com.pelmerio.rdbc;

import com.pelmerio.commons.util.CancelProcessingException;

public class RdbcConnectionClosedException extends RdbcException implements CancelProcessingException {
	
	private static final long serialVersionUID = 1L;

	public RdbcConnectionClosedException(Throwable cause) {
		super(cause);
	}

	public RdbcConnectionClosedException(Throwable cause,String msg, Object... parameters) {
		super(cause,msg,parameters);
	}
}
