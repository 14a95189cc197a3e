package com.pelmerio.commons.util.io;

import com.pelmerio.commons.Platform;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons StreamUtil with the member rdbc
 * calls.
 */
public class StreamUtil {

	/**
	 * Closes a non-null stream; an IOException goes to Platform.log.
	 */
	public static void close(InputStream is) {
		if(is!=null) {
			try {
				is.close();
			} catch(IOException ex) {
				Platform.log(ex);
			}
		}
	}
}
