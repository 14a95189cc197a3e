package com.pelmerio.commons.util;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons marker of exceptions that cancel
 * the processing under way.
 */
public interface CancelProcessingException {
}
