/*
 * Supplies the Transcriber array to use for a given persistence-capable class.
 */
package com.sap.jdo;

public interface TranscriberFactory {

  Transcriber[] getTranscriber(Class pcClass);

}
