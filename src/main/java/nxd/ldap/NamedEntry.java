package nxd.ldap;

import nxd.util.StringUtil;

/**
 * Mini class to hold user id, name, and dn. used in maps.
 */
class NamedEntry
{
	/* Database record id */
	public int		userId		= 0;
	/**
	 * Key in the sync maps. buildRelationMap skips entries whose userId is 0.
	 */
	public String	userName	= "";
	public String	ldapDn		= "";
	
	
	public NamedEntry( int id, String name, String dn )
	{
		userId = id;
		userName = StringUtil.null2str( name );
		// The sync compares ldapDn with StringUtil.isSame to decide whether the database dn needs
		// updating.
		ldapDn = StringUtil.null2str( dn );
	}// constructor
	
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "LdapUser{" );
		sb.append( "id=" ).append( userId );
		sb.append( ", name=" ).append( userName );
		sb.append( ", ldapDn=" ).append( ldapDn );
		sb.append( '}' );
		return sb.toString();
	}// toString
	
}// NamedEntry
