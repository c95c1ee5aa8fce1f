package com.nortafen.lib.medicnfc.exception;

/**
 * Tag failure for an incompatible technology, outside both retry branches.
 */
public class IncompatibleTechTagCommException extends TagCommException {

	public IncompatibleTechTagCommException(String detailMessage) {
		super(detailMessage);
	}

}
