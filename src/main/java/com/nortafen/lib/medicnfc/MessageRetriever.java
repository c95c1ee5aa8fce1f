/*
 * Empty class with no fields or methods.
 */
package com.nortafen.lib.medicnfc;

public class MessageRetriever {

}
