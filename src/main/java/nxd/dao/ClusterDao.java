package nxd.dao;

import app.AppConfig;

/**
 * The node's role in a cluster, as the settings file gives it.
 */
public class ClusterDao {

	/**
	 * Read from the settings on every call; the class holds no state.
	 */
	public boolean isSlave() {
		return AppConfig.getInstance().isSlaveNode;
	}
}
