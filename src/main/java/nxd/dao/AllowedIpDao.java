/*
 * Manages the allowed_ip row of address lists and decides whether a client may open the admin GUI.
 * selectOne turns each stored comma list into a space-separated one. isAllowedIpGui reads that row
 * and matches the client address against the GUI list, accepting entries separated by commas or
 * spaces. update sanitizes and writes all five lists, then invalidates the cached "allowed_ip"
 * table.
 */
package nxd.dao;

import nxd.data.AllowedIpData;
import nxd.util.DbConnection;
import nxd.util.IpUtil;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

public class AllowedIpDao extends FirstDao
{
    public AllowedIpData selectOne()
    {
        AllowedIpData allowedIpData = new AllowedIpData();
        
        String sql =
        "select * from allowed_ip";
        
        try (DbConnection dc = DaoUtil.getDbConfig();
                ResultRow rs = dc.queryOne(sql))
        {
            allowedIpData.dnsAllowed = rs.getString("dns_allowed").replaceAll(",", " ");
            allowedIpData.dnsBlocked = rs.getString("dns_blocked").replaceAll(",", " ");
            allowedIpData.loginAllowed = rs.getString("login_allowed").replaceAll(",", " ");
            allowedIpData.guiAllowed = rs.getString("gui_allowed").replaceAll(",", " ");
            allowedIpData.bypassAll = rs.getString("bypass_all").replaceAll(",", " ");
        }
        catch (Exception ex)
        {
            logger.error(ex.toString());
            // Unknown, so isAllowedIpGui lets no outside address in.
            allowedIpData.guiAllowed = null;
        }
        
        return allowedIpData;
    }
    
    public boolean update(AllowedIpData allowedIpData)
    {
        allowedIpData.sanitize();
        
        DbConnection dc = DaoUtil.getDbConfig();
        
        String sql =
        "update allowed_ip set dns_allowed = ?, dns_blocked = ?, login_allowed = ?";
        sql += ", gui_allowed = ?, bypass_all = ?";
        
        if (dc.execute(sql, allowedIpData.dnsAllowed, allowedIpData.dnsBlocked,
                allowedIpData.loginAllowed, allowedIpData.guiAllowed,
                allowedIpData.bypassAll) == false)
        {
            logger.error("DB error!");
            dc.close();
            
            return false;        
        }
        dc.close();
        
        tableCache.invalidate("allowed_ip");
        
        return true;
    }
    
    public boolean isAllowedIpGui(String remoteAddr)
    {
        // Private addresses are let in before the table is even read.
        if (IpUtil.isPrivateIp(remoteAddr))
            return true;
        
        AllowedIpData allowedIpData = selectOne();
        
        if (allowedIpData.guiAllowed == null)
            return false;
        
        // An empty GUI list places no limit on outside addresses.
        if (StringUtil.isEmpty(allowedIpData.guiAllowed))
            return true;
        
        remoteAddr += ".";
        
        // Splitting on either separator handles both commas that may be stored and the spaces
        // selectOne produced.
        String[] arr = allowedIpData.guiAllowed.split("\\s+|,");
        
        for (String s : arr)
        {
            // A whole address matches only itself; an entry ending in "." is a prefix.
            if (remoteAddr.startsWith(s.endsWith(".") ? s : s + "."))
                return true;
        }
        
        return false;
    }
}
