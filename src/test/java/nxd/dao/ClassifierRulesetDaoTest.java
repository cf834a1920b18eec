/*
 * Writes a ruleset file into the server home and imports it through ClassifierRulesetDao. It then
 * exports the rules to AppConfig2.tmpDir and polls the running DomainClassifier until it holds the
 * imported keywords. Every keyword starts with i10, so cleanUp can delete exactly these rows and
 * reload them into the server.
 */
package nxd.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;

import app.AppConfig2;
import nxd.classifier.DomainClassifier;
import nxd.data.ClassifierRulesetData;
import testutil.Server;

/** A ruleset file imported, exported back, and held by the running classifier. */
public class ClassifierRulesetDaoTest {

	@AfterClass
	public static void cleanUp() throws Exception {
		Server.sql("delete from classifier_ruleset where keyword like 'i10%'");
		Server.reload("classifier_ruleset");
	}

	private static boolean classifierHolds(String keyword) {
		// A linear scan of the classifier's current rules for an exact keyword match.
		for (ClassifierRulesetData r : DomainClassifier.getInstance().getRules()) {
			if (r.keyword.equals(keyword)) return true;
		}
		return false;
	}

	@Test
	public void rulesetFileImportsExportsAndReachesTheClassifier() throws Exception {
		Server server = Server.get();
		File in = new File(server.home.dir, "i10-ruleset.txt");
		// The file has a comment, two rules, a line that is not a rule and a blank line, so only 2
		// are imported. The &#44; is held as a comma in i10a,b and written back encoded on export.
		Files.write(in.toPath(), "# rules\nT,i10casino,50,15\nA,i10a&#44;b,-30,16\nno rule here\n\n".getBytes(StandardCharsets.UTF_8));
		ClassifierRulesetDao dao = new ClassifierRulesetDao();
		assertEquals(2, dao.importFile(in.getPath(), false));
		assertEquals("rules already held are not added twice", 0, dao.importFile(in.getPath(), true));
		assertFalse("deleted after import", in.exists());

		assertTrue(dao.exportFile("i10-export.txt"));
		String out = new String(Files.readAllBytes(new File(AppConfig2.tmpDir, "i10-export.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(out, out.contains("T,i10casino,50,15\n"));
		assertTrue(out, out.contains("A,i10a&#44;b,-30,16\n"));

		long end = System.currentTimeMillis() + 10000;
		while (!classifierHolds("i10a,b") && System.currentTimeMillis() < end) Thread.sleep(200);
		assertTrue(classifierHolds("i10casino"));
		assertTrue(classifierHolds("i10a,b"));
	}
}
