/*
 * Filters file names by suffix: the mask "*" accepts every name, and any other mask accepts names
 * that end with it.
 */
package ru.dorvevio.mobilsa;

import java.io.File;
import java.io.FilenameFilter;

public final class MaskEndFilter implements FilenameFilter {
	private String mask = "*";

	public MaskEndFilter(String maskS) {
		mask = maskS;
	}

	@Override
	public boolean accept(File dir, String name) {

		if (mask.equals("*")) {
			return true;
		} else {
			return name.endsWith(mask);
		}
	}
}
