/*
 * Loads a province→city→district table from a UTF-8 resource next to this class into nested
 * Hashtables, then answers lookups against it by level. The table that initChinaCitysHashtable
 * returns is the input findAreaStringArr reads. Each lookup returns a fresh array, so callers
 * never get the stored key sets.
 */
package eltario.her.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * 省市区数据, 来自同包下的 china_city.txt (每行: 省\t市\t区1,区2,...)
 */
public class ChinaCityUtil {

	/** 省 -> 市 -> 区 */
	public static Hashtable<String, Hashtable<String, String[]>> initChinaCitysHashtable() {
		Hashtable<String, Hashtable<String, String[]>> table = new Hashtable<String, Hashtable<String, String[]>>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					ChinaCityUtil.class.getResourceAsStream("china_city.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.trim().split("\t");
				// Lines with fewer than three tab-separated fields are skipped, blank lines
				// included. A later line with the same province and city replaces the earlier
				// district list.
				if (parts.length < 3) continue;
				Hashtable<String, String[]> citys = table.get(parts[0]);
				if (citys == null) {
					citys = new Hashtable<String, String[]>();
					table.put(parts[0], citys);
				}
				citys.put(parts[1], parts[2].split(","));
			}
		} catch (IOException e) {
			// On a read error, the rows read so far are kept and returned.
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return table;
	}

	/** level 1: 所有省; 2: 某省的市; 3: 某省某市的区. 找不到时返回空数组 */
	public static String[] findAreaStringArr(Hashtable<String, Hashtable<String, String[]>> table,
			int level, String... names) {
		if (level == 1) {
			// The order comes from Hashtable iteration, not from the file or any sort.
			return table.keySet().toArray(new String[0]);
		}
		// For levels 2 and 3, names[0] is the province, and a null or unknown name gives an empty
		// array. Any level other than 1 or 2 takes the district path.
		Hashtable<String, String[]> citys = names[0] == null ? null : table.get(names[0]);
		if (citys == null) return new String[0];
		if (level == 2) {
			return citys.keySet().toArray(new String[0]);
		}
		String[] regions = names[1] == null ? null : citys.get(names[1]);
		// Returns a copy so callers can't alter the stored list.
		return regions == null ? new String[0] : regions.clone();
	}
}
