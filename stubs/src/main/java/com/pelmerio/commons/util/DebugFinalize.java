package com.pelmerio.commons.util;

import com.pelmerio.commons.Platform;

import java.lang.ref.Cleaner;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons DebugFinalize. Held by an owner,
 * it reports through Platform.log an owner garbage-collected without close.
 */
public class DebugFinalize {
	public static final boolean DEBUG_FINALIZE = false;
	private static final Cleaner CLEANER = Cleaner.create();
	private final AtomicBoolean closed = new AtomicBoolean();

	public DebugFinalize(Class<?> owner, String info) {
		AtomicBoolean c = closed;
		String what = owner.getName()+" ("+info+") was garbage-collected without close";
		CLEANER.register(this, () -> {
			if(!c.get()) {
				Platform.log(new IllegalStateException(what));
			}
		});
	}

	public void close() {
		closed.set(true);
	}
}
