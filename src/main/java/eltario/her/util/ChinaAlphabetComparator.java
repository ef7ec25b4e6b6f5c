/*
 * Orders strings with the Chinese-locale Collator, so place names compare by that locale's rules
 * rather than by raw character code.
 */
package eltario.her.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 中文地名按拼音排序
 */
public class ChinaAlphabetComparator implements Comparator<String> {
	private final Collator collator = Collator.getInstance(Locale.CHINA);

	@Override
	public int compare(String s1, String s2) {
		return collator.compare(s1, s2);
	}
}
