/*
 * Two comparators order files by full path ignoring case: one ascending for forward walks, the
 * other descending for backward ones.
 */
package com.torririx.player.model.strategy;

import java.io.File;
import java.util.Comparator;

public class Comparators
{
	public static final Comparator<File> s_nextFileCmp = (lhs, rhs) -> lhs.toString().compareToIgnoreCase(rhs.toString());

	public static final Comparator<File> s_prevFileCmp = (lhs, rhs) -> rhs.toString().compareToIgnoreCase(lhs.toString());
}
