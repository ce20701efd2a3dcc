/*
 * Marker type with no members, returned in arrays by TranscriberFactory.
 */
package com.sap.jdo;

public interface Transcriber {
}
