/*
 * Builds random uppercase strings and picks a token that no row in the user table already holds.
 * It draws candidates one at a time and checks each with a count query until one is unused.
 */
package app.util;

import java.security.SecureRandom;

import nxd.util.DbConnection;

public class TokenUtil {
	
	private static final SecureRandom random = new SecureRandom();
	
	/**
	 * Each of the length characters is drawn on its own from 36 symbols using the shared
	 * SecureRandom, so a length of 0 or less yields "".
	 */
	public static String randomAlphanumeric(int length) {
		String s1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder sb =new StringBuilder();
		for (int i=0;i<length;i++) {
			char c = s1.charAt( random.nextInt(s1.length()) );
			sb.append(c);
		}
		return sb.toString();
	}
	
	/* 產生n個字母 */
	public static String randomLetters(int length) {
		String s1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		StringBuilder sb =new StringBuilder();
		for (int i=0;i<length;i++) {
			char c = s1.charAt( (int)(Math.random()*s1.length()) );
			sb.append(c);
		}
		return sb.toString();
	}
	
	public static String generateUniqueToken(DbConnection dbc, int len) {
		String token;
		String chkSql = "select count(*) from user where token = ?";
		
		// Allows up to 10000 draws, each checked against the user table. If every draw collides,
		// the sentinel "TOKENERR" is returned, so callers must test for it before using the
		// result.
		for (int j=0;j<10000;j++) {
			token = randomAlphanumeric(len);		
			int count = dbc.queryInt(chkSql, new Object[]{token});
			if (count == 0)
				return token;
		}
		return "TOKENERR";		
	}
}
