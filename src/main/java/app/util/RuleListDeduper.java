package app.util;

import java.util.Arrays;
import java.util.List;

import nxd.common.FileUtil;
import nxd.common.StringUtil;

public class RuleListDeduper {

	public static void main(String[] args) {
		String[] rules = FileUtil.readLines("c:/imsi/rules.txt", "utf-8");
		System.out.println(rules.length);
		List deduped = StringUtil.dedupe(Arrays.asList(rules));
		System.out.println(deduped.size());

		String res = StringUtil.join(deduped, "\n");
		FileUtil.writeText("c:/imsi/res.txt", res, "utf-8");  

	}

}
