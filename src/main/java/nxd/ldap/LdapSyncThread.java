package nxd.ldap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.Database;
import nxd.util.DateUtils;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import nxd.util.StringUtil;
import app.talk.ClientService;
import app.util.TokenUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sync from LDAP servers, to import user/group information.
 */
public class LdapSyncThread extends Thread
{
	private Logger				logger		= null;
	private Database				dbManager	= null;
	private ClientService				cacheManager	= null;
	
	
	/**
	 * The thread name appears in thread dumps and logs.
	 */
	public LdapSyncThread()
	{
		setName("LdapUpdater" );
		logger = LoggerFactory.getLogger( getClass() );
		cacheManager = ClientService.getInstance();
		dbManager = Database.getInstance();
	}// constructor
	
	
	/**
	 * Load user and group information from database
	 * "user.id, user.name, user.ldap_dn, and grp.name".. <br>
	 * 
	 * @param ldapId
	 *            LDAP data source id
	 * @return [0] Map<ldapUserName, NamedEntry>, [1]
	 *         Map<ldapGroupName, grp.id>
	 */
	private Object[] loadLdapData( int ldapId )
	{
		logger.debug( "LUgDM, ldapId = {}", ldapId );
		DbConnection db = dbManager.getConnection();
		
		// Keyed by user name, so a duplicate name overwrites the earlier row. Only users of this
		// source are loaded.
		Map<String, NamedEntry> userMap = new HashMap<String, NamedEntry>();
		ResultRow rs = db.query( "select id, name, ldap_dn"
				+ " from user where ldap_id = " + ldapId );
		while ( rs.next() )
		{
			int uid = rs.getInt( "id" );
			String usrName = rs.getString( "name" );
			String dn = rs.getString( "ldap_dn" );
			userMap.put( usrName, new NamedEntry( uid, usrName, dn ) );
		}// while rs;
		rs.close();
		
		Map<String, String> grpMap = new HashMap<String, String>();
		// Unlike users, groups are loaded for every LDAP source (any ldap_id above 0). Ids are
		// kept as strings.
		rs = db.query( "select id, name from grp"
				+ " where ldap_id > 0" );
		while ( rs.next() )
		{
			grpMap.put( rs.getString( "name" ), rs.getString( "id" ) );
		}// while rs;
		rs.close();
		
		db.close();
		return new Object[] { userMap, grpMap };
	}// loadLdapData
	
	
	/**
	 * Load user-grp records from database "user_id,grp_id" -> null
	 * 
	 * @param ldapId
	 *            LDAP data source id
	 */
	private Map<String, String> loadUserGroupRelations( int ldapId )
	{
		logger.debug( "LUgDRM, ldapId = {}", ldapId );
		DbConnection db = dbManager.getConnection();
		
		// Used as a set. The key is "userId,grpId", for example "12,5", and the value is always
		// null.
		Map<String, String> apMap = new HashMap<String, String>();
		ResultRow rs = db.query( "select user_id, grp_id from user_grp"
				+ " where ldap_id = " + ldapId );
		while ( rs.next() )
		{
			StringBuilder key = new StringBuilder();
			key.append( rs.getString( "user_id" ) ).append( ',' );
			key.append( rs.getString( "grp_id" ) );
			apMap.put( key.toString(), null );
		}
		rs.close();
		db.close();
		return apMap;
	}// loadUserGroupRelations
	
	
	/**
	 * Sync users from ldap server to database.
	 * 
	 * @param usersFromDb
	 *            Moditable, from database.
	 * @param usersFromLdap
	 *            Reference, from ldap server
	 * @param ldapId
	 *            The ldap server
	 * @return Added amount.
	 */
	private int syncUsers( Map<String, NamedEntry> usersFromDb,
			Map<String, NamedEntry> usersFromLdap, int ldapId )
	{
		logger.debug( "LUiU, ldapId = {}", ldapId );
		DbConnection db = dbManager.getConnection();
		String SQL;
		
		// Counts inserts only. dn updates are not included in the return value.
		int cnt = 0;
		for ( NamedEntry ldapUser : usersFromLdap.values() )
		{
			NamedEntry dbUser = usersFromDb.get( ldapUser.userName );
			if ( dbUser == null )
			{
				/* Skip if the name already exists, ignoring case. */
				SQL = "select count(*) from user where lower(name) = ?";
				// Checks all users from any source, case-insensitively. An existing "Bob"
				// therefore stops LDAP user "bob" from being imported.
				if ( db.queryInt( SQL,
						new String[] { ldapUser.userName.toLowerCase() } ) > 0 )
					continue;
				
				String usrToken = TokenUtil.generateUniqueToken( db, 8 );
				SQL = "insert into user(name, ldap_id, token, ldap_dn)"
						+ " values(?, ?, ?, ?)";
				Object[] values = { ldapUser.userName, ldapId, usrToken,
						ldapUser.ldapDn };
				if ( db.execute( SQL, values ) )
					++cnt;
			} else if ( StringUtil.isSame( ldapUser.ldapDn, dbUser.ldapDn ) == false )
			{
				/* There's a change of ldap_dn! */
				SQL = "update user set ldap_dn = ? where"
						+ " name = ? and ldap_id = ?";
				Object[] values = { ldapUser.ldapDn, ldapUser.userName, ldapId };
				db.execute( SQL, values );
			}// if dbUser
		}// for ldapUser
		db.close();
		return cnt;
	}// syncUsers
	
	
	/** Delete obsolete users. */
	private int deleteUsers( Map<String, NamedEntry> usersFromDb,
			Map<String, NamedEntry> usersFromLdap, int ldapId )
	{
		logger.debug( "LUdU, ldapId = {}", ldapId );
		DbConnection db = dbManager.getConnection();
		String SQL;
		
		int cnt = 0;
		// Removes this source's users whose exact name is missing from LDAP. The ldap_id filter
		// keeps other sources' users untouched.
		for ( NamedEntry dbUser : usersFromDb.values() )
		{
			NamedEntry ldapUser = usersFromLdap.get( dbUser.userName );
			if ( ldapUser == null )
			{
				SQL = "select count(*) from user where name = ? and"
						+ " ldap_id = ?";
				Object[] values = { dbUser.userName, ldapId };
				if ( db.queryInt( SQL, values ) > 0 )
				{
					SQL = "delete from user where name = ? and ldap_id = ?";
					if ( db.execute( SQL, values ) )
						++cnt;
				}
			}// if ldapUser
		}// for usersFromDb
		db.close();
		return cnt;
	}// deleteUsers
	
	
	/** Add new groups. */
	private int addGroups( Map<String, String> grpFromDb,
			Map<String, String> grpFromLdap, int ldapId )
	{
		logger.debug( "LUiG, ldapId = {}", ldapId );
		DbConnection db = dbManager.getConnection();
		String SQL;
		
		int cnt = 0;
		for ( String grpName : grpFromLdap.keySet() )
		{
			// grpFromDb covers all sources, so a name used by any LDAP source counts as present
			// and is not inserted again.
			if ( grpFromDb.containsKey( grpName ) == false )
			{
				SQL = "select id from grp where name = ?"
						+ " and ldap_id > 0";
				int id = db.queryInt( SQL, new String[] { grpName } );
				// A positive id means the group now exists. It is recorded in grpFromDb rather
				// than inserted. deleteGroups then keeps it, because the name is also in LDAP.
				if ( id > 0 )
				{
					grpFromDb.put( grpName, id + "" );
					continue;
				}
				
				SQL = "insert into grp(name, ldap_id)"
						+ " values(?, ?)";
				Object[] values = { grpName, ldapId };
				if ( db.execute( SQL, values ) )
					++cnt;
			}// if grpFromDb
		}// for grpFromLdap
		db.close();
		return cnt;
	}// addGroups
	
	
	/** Delete non-existent groups. */
	private int deleteGroups( Map<String, String> grpFromDb,
			Map<String, String> grpFromLdap, int ldapId )
	{
		logger.debug( "LUdG, ldapId = {}", ldapId );
		DbConnection db = dbManager.getConnection();
		
		int cnt = 0;
		for ( String grpName : grpFromDb.keySet() )
		{
			// grpFromDb includes other sources' groups. The count query below limits deletion to
			// groups owned by this ldapId.
			if ( grpFromLdap.containsKey( grpName ) == false )
			{
				String SQL = "select count(*) from grp where name = ? and"
						+ " ldap_id = ?";
				Object[] values = { grpName, ldapId };
				if ( db.queryInt( SQL, values ) > 0 )
				{
					SQL = "delete from grp where name = ? and ldap_id = ?";
					if ( db.execute( SQL, values ) )
						++cnt;
				}
			}// if grpFromLdap
		}// for grpFromDb
		db.close();
		return cnt;
	}// deleteGroups
	
	
	/** Add new user-grp relations. */
	private int addUserGroups( Map<String, String> uFromDb,
			Map<String, String> uFromLdap, int ldapId )
	{
		logger.debug( "LUiR, ldapId = {}", ldapId );
		DbConnection db = dbManager.getConnection();
		String SQL;
		
		int cnt = 0;
		for ( String pairKey : uFromLdap.keySet() )
		{
			if ( uFromDb.containsKey( pairKey ) == false )
			{
				/* Skip malformed keys. */
				String[] pair = pairKey.split( "," );
				if ( pair.length < 2 )
					continue;
				String userId = pair[0];
				String grpId = pair[1];
				
				SQL = "insert into user_grp(user_id, grp_id, ldap_id)"
						+ " values(?, ?, ?)";
				Object[] vars = new Object[] { userId, grpId, ldapId };
				if ( db.execute( SQL, vars ) )
					++cnt;
			}// if uFromDb
		}// for uFromLdap
		db.close();
		return cnt;
	}// addUserGroups
	
	
	/** Delete non-existent user-grp relations. */
	private int deleteUserGroups( Map<String, String> uFromDb,
			Map<String, String> uFromLdap, int ldapId )
	{
		logger.debug( "LUdR, ldapId = {}", ldapId );
		DbConnection db = dbManager.getConnection();
		String SQL;
		
		int cnt = 0;
		// Only relations of this ldapId are loaded, so deletion never touches other sources'
		// links.
		for ( String pairKey : uFromDb.keySet() )
		{
			if ( uFromLdap.containsKey( pairKey ) == false )
			{
				String[] pair = pairKey.split( "," );
				if ( pair.length < 2 )
					continue;
				String userId = pair[0];
				String grpId = pair[1];
				
				SQL = "delete from user_grp where user_id = ? and"
						+ " grp_id = ? and ldap_id = ?";
				Object[] vars = new Object[] { userId, grpId, ldapId };
				if ( db.execute( SQL, vars ) )
					++cnt;
			}// if uFromLdap
		}// for uFromDb
		db.close();
		return cnt;
	}// deleteUserGroups
	
	
	/** Remove relations whose user or group no longer exists. */
	private int deleteOrphanRelations()
	{
		logger.debug( "LUdR, Delete orphan data." );
		DbConnection db = dbManager.getConnection();
		int cnt = 0;
		// Runs across all sources. It catches links left behind by the user and group deletes made
		// earlier in this sync.
		String SQL = "select count(*) from user_grp"
				+ " where user_id not in (select id from user)"
				+ " or grp_id not in (select id from grp)";
		// The count is read before the delete and reported as the number removed. It becomes 0 if
		// the delete fails.
		cnt = db.queryInt( SQL );
		
		SQL = "delete from user_grp"
				+ " where user_id not in (select id from user)"
				+ " or grp_id not in (select id from grp)";
		if ( db.execute( SQL ) == false )
			cnt = 0;
		
		db.close();
		return cnt;
	}// deleteOrphanRelations
	
	
	/**
	 * Build user-grp.id pairs from database ids. <br>
	 * Here we have valid dbUsers and dbGrps from database. complete Final
	 * PairMap(dbId, dbId)
	 * 
	 * @param ldapPairMap
	 *            List of {ldapUserName, ldapGroupName}
	 */
	private Map<String, String> buildRelationMap(
			Map<String, NamedEntry> dbUsers, Map<String, String> dbGrps,
			List<String[]> ldapPairMap )
	{
		logger.debug( "LUgLRM, Get LDAP relatioin map." );
		Map<String, String> apMap = new HashMap<String, String>();
		// Turns LDAP name pairs into database id pairs, so it needs maps reloaded after inserts.
		// Pairs whose user or group has no database id are dropped.
		for ( String[] pair : ldapPairMap )
		{
			NamedEntry u = dbUsers.get( pair[0] );
			if ( u == null )
			{
				/* Ignore potential error data. */
				logger.info( "LUgLRM, No ldapUser!" );
				continue;
			}
			String grpId = dbGrps.get( pair[1] );
			
			if ( u.userId == 0 )
			{
				/* Ignore potential error data. */
				logger.info( "LUgLRM, No ldaUser.id!" );
				continue;
			}
			if ( StringUtil.isEmpty( grpId ) )
			{
				/* Ignore potential error data. */
				logger.info( "LUgLRM, Missing grpId!" );
				continue;
			}
			StringBuilder key = new StringBuilder();
			key.append( u.userId ).append( ',' ).append( grpId );
			apMap.put( key.toString(), null );
		}// for ldapPairMap
		
		return apMap;
	}// buildRelationMap
	
	
	/**
	 * Sync with a LDAP server.
	 * 
	 * @param ldapId
	 *            LDAP record id in database.
	 * @return null if there's obvious error.
	 */
	@SuppressWarnings("unchecked")
	public String syncLdap( int ldapId )
	{
		LdapAgent ldapAgent = new LdapAgent( ldapId );
		if ( ldapAgent.bindAsLogin() == false )
		{
			logger.error( "LUu, LDAP connection failed, {}", ldapId );
			ldapAgent.close();
			return null;
		}
		logger.info( "LUu, Importing from {}", ldapAgent.toString() );
		
		/* On LDAP read timeout, just bypass the update. */
		Object[] obs = ldapAgent.listEntries();
		// Any other error also bypasses the update, as the listing may be cut short.
		if ( ldapAgent.getLastError().length() > 0 )
		{
			logger.error( "LUu, Error from LDAP, {}", ldapAgent.getLastError() );
			if ( ldapAgent.getLastError().contains( "timeout" ) )
			{
				logger.error( "LUu, We have read timeout error!"
						+ " We bypass LDAP update this time!" );
			}
			ldapAgent.close();
			return null;
		}
		Map<String, NamedEntry> usersFromLdap = (Map<String, NamedEntry>) obs[0];
		Map<String, String> grpsFromLdap = (Map<String, String>) obs[1];
		List<String[]> ldapUgRelations = (List<String[]>) obs[2];
		// Without this stop, an empty LDAP result would make deleteUsers remove every user of this
		// source.
		if ( usersFromLdap.isEmpty() )
		{
			logger.error( "LUu, No user imported from LDAP server!" );
			ldapAgent.close();
			return null;
		}
		
		obs = loadLdapData( ldapId );
		Map<String, NamedEntry> usersFromDb = (Map<String, NamedEntry>) obs[0];
		Map<String, String> grpsFromDb = (Map<String, String>) obs[1];
		
		int addUserCnt = 0;
		int delUserCnt = 0;
		int addGrpCnt = 0;
		int delGrpCnt = 0;
		int addRCnt = 0;
		int delRCnt = 0;
		
		int u_g_Cnt = 0;
		// Users and groups must be synced before relations, because relation keys use database ids
		// assigned by these inserts.
		addUserCnt = syncUsers( usersFromDb, usersFromLdap, ldapId );
		delUserCnt = deleteUsers( usersFromDb, usersFromLdap, ldapId );
		addGrpCnt = addGroups( grpsFromDb, grpsFromLdap, ldapId );
		delGrpCnt = deleteGroups( grpsFromDb, grpsFromLdap, ldapId );
		
		u_g_Cnt = addUserCnt + delUserCnt + addGrpCnt + delGrpCnt;
		// Reload only when something changed. Otherwise the loaded maps already match the
		// database.
		if ( u_g_Cnt > 0 )
		{
			/* Re-read the updated user and group data. */
			obs = loadLdapData( ldapId );
			usersFromDb = (Map<String, NamedEntry>) obs[0];
			grpsFromDb = (Map<String, String>) obs[1];
		}
		
		/* Relations from database, and relations from LDAP. */
		Map<String, String> relations = loadUserGroupRelations( ldapId );
		Map<String, String> ldapPairMap = buildRelationMap( usersFromDb,
				grpsFromDb, ldapUgRelations );
		
		addRCnt = addUserGroups( relations, ldapPairMap, ldapId );
		delRCnt = deleteUserGroups( relations, ldapPairMap, ldapId );
		
		// Orphan removals are added to the deleted-relation count and to the total that triggers a
		// cache reload.
		int k = deleteOrphanRelations();
		delRCnt += k;
		
		k = u_g_Cnt + addRCnt + delRCnt;
		String msg = String.format( "Added user = %s,"
				+ " Deleted user = %s,"
				+ " Added group = %s,"
				+ " Deleted group = %s,"
				+ " Added relation = %s,"
				+ " Deleted relation = %s",
				addUserCnt, delUserCnt,
				addGrpCnt, delGrpCnt,
				addRCnt, delRCnt );
		logger.info( "LUu, logMsg = {}", msg );
		
		/* Cache update if there's rec changes. */
		if ( k > 0 )
		{
			cacheManager.reload( "grp" );
			cacheManager.reload( "user" );
		}// if cnt
		
		ldapAgent.close();
		return msg;
	}// syncLdap
	
	
	/** Sync with all LDAP servers. */
	public void syncAll()
	{
		// Syncs every source once, regardless of its period.
		String SQL = "select * from ldap";
		try (DbConnection db = Database.getInstance().getConnection();
				ResultRow rs = db.query( SQL );)
		{
			while ( rs.next() )
			{
				int id = rs.getInt( "id" );
				syncLdap( id );
			}// while rs;
		}// try
	}// syncAll
	
	
	@Override
	public void run()
	{
		int lastMinute = 0;
		while ( true )
		{
			// Polls every second but acts at most once for each new minute value.
			StringUtil.sleep( 1000 );
			
			int currentMinute = DateUtils.currentMinutes();
			if ( currentMinute == lastMinute )
				continue;
			lastMinute = currentMinute;
			
			String SQL = "select * from ldap";
			try (DbConnection db = Database.getInstance().getConnection();
					ResultRow rs = db.query( SQL );)
			{
				while ( rs.next() )
				{
					int id = rs.getInt( "id" );
					// The period is in minutes, and 0 or less disables the source. For example,
					// period 15 syncs when the minute value is 0, 15, 30 and so on.
					int period = rs.getInt( "period" );
					
					/* Bypass if update is disabled. */
					if ( period <= 0 )
						continue;
					if ( currentMinute % period == 0 )
					{
						// Runs while this result set is still open. syncLdap uses its own
						// connections.
						syncLdap( id );
					}
				}// while rs;
			}// try
		}// while true
	}// run
	
	
	/**
	 * Runs one full sync of all sources without starting the thread.
	 */
	public static void main( String[] args )
	{
		LdapSyncThread sync = new LdapSyncThread();
		sync.syncAll();
	}// main
	
}// LdapSyncThread
