package nxd.classifier;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.Database;
import nxd.dao.ClassifierRulesetDao;
import nxd.data.ClassifierRulesetData;
import nxd.util.DbConnection;

/**
 * Holds classifier_ruleset and classifier_setup for its callers. The first getInstance loads
 * both; ConfigLoader and Main reload them when the tables change.
 * This is a singleton class.
 */
public class DomainClassifier {
	private static DomainClassifier instance = null;

	private Logger logger = null;
	/**
	 * Volatile, so a reload is seen without locking; the list is replaced whole, never changed in
	 * place here.
	 */
	private volatile List<ClassifierRulesetData> rules = new ArrayList<>();
	private volatile int modCnt = 0;

	public static synchronized DomainClassifier getInstance() {
		if (instance == null) {
			instance = new DomainClassifier();
		}
		return instance;
	}

	private DomainClassifier() {
		logger = LoggerFactory.getLogger(getClass());
		// Runs under getInstance's lock, so the first caller waits until both tables are loaded.
		reload();
	}

	public void loadRuleset() {
		List<ClassifierRulesetData> list = ClassifierRulesetDao.selectList(Database.getInstance().getRulesetConnection());
		// Assigned only after the whole list is read, so a reader sees the old list or the new
		// one, never part of one.
		rules = list;
		logger.info("DClR, {} rules loaded.", list.size());
	}

	public void loadSetup() {
		try (DbConnection conn = Database.getInstance().getRulesetConnection()) {
			modCnt = conn.queryInt("select mod_cnt from classifier_setup");
		}
		logger.info("DClS, modCnt = {}.", modCnt);
	}

	public void reload() {
		// Rules and modCnt are set one after the other, so a reader in between can see the new
		// rules with the old modCnt.
		loadRuleset();
		loadSetup();
	}

	/**
	 * The rules loaded last.
	 */
	public List<ClassifierRulesetData> getRules() {
		return rules;
	}

	/**
	 * classifier_setup.mod_cnt as loaded last: how often the rules were edited.
	 */
	public int getModCnt() {
		return modCnt;
	}
}
