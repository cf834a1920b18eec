/*
 * Reads rule lines from a fixed file, removes duplicates with StringUtil.dedupe, prints both
 * counts and writes the remaining lines, newline-joined, to another file.
 */
package app.util;

import java.util.Arrays;
import java.util.List;

import nxd.util.FileUtil;
import nxd.util.StringUtil;

public class RuleListDeduper {

	public static void main(String[] args) {
		String[] rules = FileUtil.readLines("c:/imsi/rules.txt", "utf-8");
		System.out.println(rules.length);
		List deduped = StringUtil.dedupe(Arrays.asList(rules));
		System.out.println(deduped.size());

		String res = StringUtil.join(deduped, "\n");
		FileUtil.writeFile("c:/imsi/res.txt", res);  

	}

}
