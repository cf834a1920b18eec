package app.talk;

import java.io.PrintWriter;

import app.AppConfig;

/**
 * Serves logins from other machines (logon scripts and agents) on AppConfig.bindAddress, port
 * AppConfig.loginPort: /PING, /L, /LM, /LO, /U, /FU.
 */
public class LoginListener extends LineListener {

	public LoginListener() {
		super("LoginListener", AppConfig.getInstance().bindAddress, AppConfig.getInstance().loginPort);
	}

	@Override
	protected boolean handle(String cmd, String line, PrintWriter writer, String peerIp) {
		// Login lines only; /E, /LK and /INV from here are unknown and get no reply.
		return handleLogin(cmd, line, writer);
	}
}
