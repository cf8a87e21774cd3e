/*
 * Orders zip entries by name ignoring letter case, by comparing the uppercased names.
 */
package com.priravan.common.util;

import java.util.Comparator;
import java.util.zip.ZipEntry;

final class ZipEntryNameComparator implements Comparator {

	@Override
	public int compare(Object a, Object b) {
		return compareEntryNames((ZipEntry) a, (ZipEntry) b);
	}

	public int compareEntryNames(ZipEntry z1, ZipEntry z2) {
		if (z1 != null && z2 != null) {
			return z1.getName().toUpperCase()
					.compareTo(z2.getName().toUpperCase());
		}

		// If either entry is null, the two count as equal.
		return 0;
	}
}
