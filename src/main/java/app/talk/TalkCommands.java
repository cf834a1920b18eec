/*
 * Holds both sides of the master-node protocol. The client helpers send one command through a
 * MasterLink, read a reply where one is expected, disconnect on failure, and turn the reply into a
 * result. The handle methods parse a received command line, consult SessionManager or ErrorStore,
 * and write exactly one reply line. /OK signals success, /NOTFOUND a missing entry, and other
 * replies carry data.
 */
package app.talk;

import java.io.PrintWriter;

import nxd.data.SessionManager;
import app.dns.handler.ErrorStore;
import app.dns.handler.RemoteError;
import app.policy.Session;

import org.slf4j.Logger;

public class TalkCommands {

	public static String findUser(MasterLink comm, String name) {
		// Local
		String request = null;
		String reply = null;
		// Code
		request = String.format("/FU %s", name);
		if (comm.connect() && comm.sendLine(request)) {
			reply = comm.readResponse();
		} else {
			comm.disconnect();
		}

		// This check runs after every exchange, success or failure, and closes the link when its
		// implementation reports it dead.
		if (!comm.isAlive()) {
			comm.disconnect();
		}

		return reply;
	}

	public static boolean checkUserExists(MasterLink comm, String cltIp) {
		// Local
		String ipAddress = cltIp;
		String request = null;
		String reply = null;
		// Code
		if (ipAddress.startsWith("0:0:0:0:0:0:0:1")) {
			ipAddress = "127.0.0.1";
		}

		request = "/U " + ipAddress;
		if (comm.connect() && comm.sendLine(request)) {
			reply = comm.readResponse();
		} else {
			comm.disconnect();
		}

		if (!comm.isAlive()) {
			comm.disconnect();
		}

		// Any reply other than null or /NOTFOUND counts as found, so /FOUND from handleUserCheck
		// gives true.
		return reply!=null && !reply.equals("/NOTFOUND");
	}

	public static boolean login(MasterLink comm, String cltIp, String userName) {

		// Local
		String ipAddress = cltIp;
		String reply = null;
		// Code
		if (ipAddress.startsWith("0:0:0:0:0:0:0:1")) {
			ipAddress = "127.0.0.1";
		}

		if (comm.connect() && comm.sendLine(
				String.format("/L %s %s", ipAddress, userName))) {
			reply = comm.readResponse();
		} else {
			comm.disconnect();
		}

		if (!comm.isAlive()) {
			comm.disconnect();
		}


		return (reply!=null && reply.equals("/OK"));
	}

	public static boolean loginAlt(MasterLink comm, String cltIp, String userName) {

		// Local
		String ipAddress = cltIp;
		String reply = null;
		// Code
		if (ipAddress.startsWith("0:0:0:0:0:0:0:1")) {
			ipAddress = "127.0.0.1";
		}

		// Same as login, but with the /LM command.
		if (comm.connect() && comm.sendLine(
				String.format("/LM %s %s", ipAddress, userName))) {
			reply = comm.readResponse();
		} else {
			comm.disconnect();
		}

		if (!comm.isAlive()) {
			comm.disconnect();
		}

		return (reply!=null && reply.equals("/OK"));
	}

	public static boolean logout(MasterLink comm, String userName) {
		// Local
		boolean loggedOut = false;
		// Code
		if (comm.connect() && comm.sendLine(String.format("/LO %s", userName))) {
			// True means the line was sent; no reply is read.
			loggedOut = true;
		} else {
			comm.disconnect();
		}
		if (!comm.isAlive()) {
			comm.disconnect();
		}

		return loggedOut;
	}

	public static boolean loginByToken(MasterLink comm, String token, String passwd) {
		// Local
		String reply = null;
		// Code
		if (comm.connect() && comm.sendLine(String.format("/LK %s %s", token, passwd))) {
			reply = comm.readResponse();
		} else {
			comm.disconnect();
		}

		if (!comm.isAlive()) {
			comm.disconnect();
		}

		return (reply!=null && reply.equals("/OK"));
	}

	public static void invalidate(MasterLink comm, String table) {
		// No reply is read; the other side marks the table changed.
		if (!(comm.connect() && comm.sendLine(String.format("/INV %s", table)))) {
			comm.disconnect();
		}

		if (!comm.isAlive()) {
			comm.disconnect();
		}
	}

	public static RemoteError findRemoteError(MasterLink comm, String host, String qt) {
		String reply = null;
		RemoteError remoteError = null;

		if (comm.connect() && comm.sendLine(String.format("/E %s %s", host, qt))) {
			reply = comm.readResponse();
		} else {
			comm.disconnect();
		}

		if (!comm.isAlive()) {
			comm.disconnect();
		}


		// A failed exchange and a /NOTFOUND reply both give null; any other line is parsed as a
		// RemoteError.
		if (reply!=null && !reply.equals("/NOTFOUND")) {
			remoteError = RemoteError.parse(reply);
		}

		return remoteError;
	}

	public static void handleLogout(Logger logger, String line) {
		// Local
		String userName = line.replaceFirst("/LO ", "").trim();
		// A null session ID means the user had no session, and nothing is logged.
		String sessionId = SessionManager.getInstance().logout(userName);

		if (sessionId!=null) {
			logger.info("TalkUtil.dealLogout, User logout, {}, {}", userName, sessionId);
		}
	}

	public static void handleLogin(Logger logger, String line, PrintWriter writer) {
		// Local
		SessionManager sessionManager = SessionManager.getInstance();
		boolean isNew = true;
		Session session = null;
		String cltIp = null;
		String userName = null;
		String arg = line.replaceFirst("/L ", "").trim();
		String[] kv = arg.split("\\s+", 2);
		if (kv.length==2) {
			cltIp = kv[0];
			userName = kv[1];

			isNew = sessionManager.register(cltIp, userName);
			// /OK is written only if the session can be found after register, whether it was new
			// or refreshed.
			session = sessionManager.findSession(cltIp, userName);

			if (session!=null) {
				if (isNew) {
					logger.info("TalkUtil.dealLogin, New login session for {}, {}",
							cltIp, session.name);
				} else {
					logger.debug("TalkUtil.dealLogin, Login session refreshed for {}, {}",
							cltIp, session.name);
				}
				writer.println("/OK");
				return;
			} else {
				logger.error("TalkUtil.dealLogin, Couldn't find the user {}, {}",
						cltIp, userName);
			}
		}

		writer.println("/ERR");
	}


	public static void handleUserCheck(String line, PrintWriter writer) {
		// Local
		String ipAddress = line.replaceFirst("/U ", "").trim();
		Session session = SessionManager.getInstance().findByIp(ipAddress);
		// Code
		if (session!=null) {
			writer.println("/FOUND");
		} else {
			writer.println("/NOTFOUND");
		}
	}

	public static void handleErrorQuery(String line, PrintWriter writer) {
		// Local
		String arg = line.replaceFirst("/E ", "").trim();
		String[] fields = arg.split("\\s+");
		RemoteError remoteError = null;
		// Code
		if (fields.length==2) {
			String host = fields[0];
			String qt = fields[1];
			remoteError = ErrorStore.getInstance().findRemoteError(host, qt);
		}

		if (remoteError==null) {
			writer.println("/NOTFOUND");
		} else {
			// The entry is written with toLine, the form that findRemoteError turns back into a
			// RemoteError with parse.
			writer.println(remoteError.toLine());
		}
	}

	public static void handleFindUser(String line, PrintWriter writer) {
		// Local
		String ipAddress = line.replaceFirst("/FU ", "").trim();
		Session session = SessionManager.getInstance().findByIp(ipAddress);
		// Code
		if (session!=null) {
			writer.println(session.name);
		} else {
			writer.println("/NOTFOUND");
		}
	}
}
