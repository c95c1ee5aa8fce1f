package com.nortafen.lib.medicnfc.exception;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Checked exception from message management. It carries a MANAGER_EXCEPTION_TYPE that tells
 * callers which outcome occurred.
 */
public class TagMessageManagerException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Written after the default fields during serialization as a format marker.
	 */
	public static final int MODEL_VERSION = 0;

	public enum MANAGER_EXCEPTION_TYPE {
		MESSAGE_COMPLETED, MESSAGE_INCOMPLETE, MAINFETS_ERROR_DETECTED, UNKNOWN_ERROR
	}
	 
	/**
	 * Fixed at construction; it is null if the caller passes null.
	 */
	private MANAGER_EXCEPTION_TYPE mType;
	
	public TagMessageManagerException(String detailMessage, MANAGER_EXCEPTION_TYPE type) {
		super(detailMessage);
		mType = type;
	}
	
	/**
	 * @return the exception type 
	 */
	public MANAGER_EXCEPTION_TYPE getType() {
		return mType;
	}

	/**
	 * Custom serialization method.
	 * 
	 * @param out
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// readObject reads only the default fields, and the stream skips this trailing version
		// value.
		out.writeObject(new Integer(MODEL_VERSION));
	}

	/**
	 * Custom serialization method.
	 * 
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
	}
}
