/*
 * Stores and lists directory-server entries of one ldap_type in the ldap table, building on
 * LdapDao. The read methods count or list rows of that type, and the list comes newest id first.
 * insert sanitizes, validates and writes one row, then invalidates the cached "ldap" table so
 * later reads see it. Each method that touches the database opens its own config connection and
 * closes it before returning.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nxd.data.LdapData;
import nxd.util.DbConnection;
import nxd.util.IpUtil;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

public class AdapDao extends LdapDao
{
    @Override
    public int selectCount()
    {
        String sql =
        "select count(*) from ldap where ldap_type = 1";

        DbConnection dc = DaoUtil.getDbConfig();
        int count = dc.queryInt(sql);
        dc.close();

        return count;
    }
    
    @Override
    public List<LdapData> selectList()
    {
        String sql = String.format("select * from ldap where ldap_type = %s order by id desc",
                                   LdapData.TYPE_AD);
        List<LdapData> list = new ArrayList<>();
        
        DbConnection dc = DaoUtil.getDbConfig();
        
        ResultRow rs = dc.query(sql);
        
        // The inherited toLdapData turns each row into an LdapData, and "order by id desc" puts
        // the newest entries first.
        while (rs.next())
        {
            list.add(toLdapData(rs));
        }
        
        rs.close();
        dc.close();
        
        return list;
    }
    
    /**
     * The checks run in order and stop at the first failure, so only that one reason is logged.
     */
    private boolean validate(LdapData data)
    {
        if (IpUtil.isValidIp(data.host) == false)
        {
            logger.error("ADcP, Invalid host IP!");
            
            return false;
        }
        else if (StringUtil.isEmpty(data.admin))
        {
            logger.error("ADcP, Admin missing!");
            
            return false;
        }
        else if (StringUtil.isEmpty(data.basedn))
        {
            logger.error("ADcP, Base DN missing!");
            
            return false;
        }
        else if (Arrays.stream(data.dnsIp.split(",")).allMatch(IpUtil::isValidIp) == false)
        {
            logger.error("ADcP, Invalid MS DNS IP!");
            
            return false;
        }
        
        return true;
    }
    
    @Override
    public boolean insert(LdapData data)
    {
        // Sanitizing before validate means validation sees the same cleaned values that are then
        // written.
        data.sanitize();        
        
        if (validate(data) == false)
            return false;
        
        DbConnection dc = DaoUtil.getDbConfig();
        
        String sql =
        "insert into ldap(host, admin, passwd, basedn, domain, period, ldap_type, dns_ip)";
        sql += " values(?, ?, ?, ?, ?, ?, ?, ?)";
        
        if (dc.execute(sql, data.host, data.admin, data.passwd, data.basedn, data.domain,
                      data.period, data.ldapType, data.dnsIp) == false)
        {
            logger.error("DB error!");
            dc.close();
            
            return false;
        }
        dc.close();
        
        // This runs only after a successful write. A failed execute returns early and leaves the
        // cache as it was.
        tableCache.invalidate("ldap");
        
        return true;
    }
}
