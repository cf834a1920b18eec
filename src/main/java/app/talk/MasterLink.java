/*
 * Declares the exchange with the master node: connect, sendLine, readResponse and disconnect.
 * TalkCommands builds the login, lookup and invalidation requests on these four methods.
 */
package app.talk;

import app.dns.handler.RemoteError;

public interface MasterLink {

	public boolean connect();
	public void disconnect();
	public boolean sendLine(String msg);
	public String readResponse();

	public boolean login(String cltIp, String userName);
	public boolean loginAlt(String cltIp, String userName);
	public boolean logout(String userName);
	public boolean loginByToken(String token, String passwd);

	public void invalidate(String table);

	public RemoteError findRemoteError(String host, String qt);

	public boolean isAlive();

	public String findUser(String cltIp);
}
