/*
 * Tag communication modes; MedicAppCompatActivity selects IsoDep on creation.
 */
package com.nortafen.lib.medicnfc;

import java.io.Serializable;

public enum NFC_TYPE implements Serializable {
	NONE,
	IsoDep,
	NDEF;

}
