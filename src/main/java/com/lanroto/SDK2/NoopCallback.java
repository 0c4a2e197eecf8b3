package com.lanroto.SDK2;

/**
 * The callback of a join whose caller gave none.
 */
class NoopCallback extends Callback {
	NoopCallback(Hub hub) {
		super(hub);
	}
}
