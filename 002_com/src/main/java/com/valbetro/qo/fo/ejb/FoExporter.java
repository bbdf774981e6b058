package com.valbetro.qo.fo.ejb;

/**
 * An export of a file operation, written from its only implementer FoFileExporter.
 */
public interface FoExporter {
	int export() throws Exception;
}
