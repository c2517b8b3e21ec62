/*
 * Gives out a new, independent TempFileManager on every create call.
 */
package com.hpplay.happyplay;

public class TempFileManagerFactory {
	public TempFileManagerFactory(HttpServer server) {}

	public TempFileManager create() {
		return new TempFileManager();
	}
}
