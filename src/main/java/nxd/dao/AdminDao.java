/*
 * Reads and updates the single-row admin table, which holds the administrator name and three
 * passwords. Reads go to the local database on a cluster slave and to the config database
 * otherwise. Every write goes to the config database, is validated first and invalidates a cached
 * table on success. The admin password is stored as a SHA-1 hex digest, and isAdminPw compares
 * against that digest, while the client and report passwords are written as given.
 */
package nxd.dao;

import nxd.data.AdminData;
import nxd.util.DbConnection;
import nxd.util.ResultRow;

import org.apache.commons.codec.digest.DigestUtils;

public class AdminDao extends FirstDao
{
    public AdminData selectOne()
    {
        AdminData data = new AdminData();
        
        String sql =
        "select * from admin";
        
        // On a slave only name and admin_pw are read, so clientPw and reportPw keep whatever value
        // AdminData starts with.
        if (new ClusterDao().isSlave() == true)
        {
            try (DbConnection dc = DaoUtil.getDbLocal();
                    ResultRow rs = dc.queryOne(sql))
            {
                data.name = rs.getString("name");
                data.adminPw = rs.getString("admin_pw");
            }
            catch (Exception ex)
            {
                logger.error(ex.toString());
            }
        }
        else
        {
            try (DbConnection dc = DaoUtil.getDbConfig();
                    ResultRow rs = dc.queryOne(sql))
            {
                data.name = rs.getString("name");
                data.adminPw = rs.getString("admin_pw");
                data.clientPw = rs.getString("client_pw");
                data.reportPw = rs.getString("report_pw");
            }
            catch (Exception ex)
            {
                logger.error(ex.toString());
            }
        }
        
        return data;
    }
    
    /**
     * The name must pass the length check before the character check, and only the first failure
     * is logged.
     */
    private boolean validateAdminData(AdminData data)
    {  
        if (ParamTest.isValidNameLen(data.name) == false)
        {
            logger.error("ADcP {}", ParamTest.ERR_NAME_LEN);

            return false;
        }
        else if (ParamTest.isValidNameChar(data.name) == false)
        {
            logger.error("ADcP {}", "Only alphabet, number, [-_] allowed in name.");

            return false;
        }           
        
        return true;
    }
    
    /**
     * All three password updates share this method, so the same length and ASCII rules apply to
     * each.
     */
    private boolean validatePassword(String password)
    {
        if (ParamTest.isValidPasswdLen(password) == false)
        {
            logger.error("ADcPw {}", ParamTest.ERR_PASSWD_LEN);

            return false;
        }
        else if (ParamTest.isValidPasswdChar(password) == false)
        {
            logger.error("ADcPw {}", "Only ASCII character allowed in password.");

            return false;
        }
        
        return true;
    }
    
    public boolean update(AdminData data)
    {
        data.sanitize();
        
        if (validateAdminData(data) == false)
            return false;
        
        DbConnection dc = DaoUtil.getDbConfig();
        
        // There is no where clause, so the statement changes every row, which fits a one-row
        // table.
        String sql =
        "update admin set name = ?";
        
        if (dc.execute(sql, data.name) == false)
        {
            logger.error("DB error!");
            dc.close();
            
            return false;
        }
        dc.close();
        
        tableCache.invalidate("admin");
        
        return true;
    }
    
    public boolean updateAdminPw(String password)
    {        
        if (validatePassword(password) == false)
            return false;
        
        DbConnection dc = DaoUtil.getDbConfig();
        
        // shaHex gives the lowercase hex SHA-1 digest of the password, and isAdminPw relies on
        // exactly this form.
        if (dc.execute("update admin set admin_pw = ?", DigestUtils.shaHex(password)) == false)
        {
            logger.error("DB error!");
            dc.close();
            
            return false; 
        }
        dc.close();
        
        tableCache.invalidate("admin");
        
        return true;
    }
    
    public boolean updateClientPw(String password)
    {        
        if (validatePassword(password) == false)
            return false;
        
        DbConnection dc = DaoUtil.getDbConfig();
        
        // The value is stored as given, unlike admin_pw, so selectOne returns it in readable form.
        if (dc.execute("update admin set client_pw = ?", password) == false)
        {
            logger.error("DB error!");
            dc.close();
            
            return false; 
        }
        dc.close();
        
        tableCache.invalidate("config");
        
        return true;
    }
    
    public boolean updateReportPw(String password)
    {        
        if (validatePassword(password) == false)
            return false;
        
        DbConnection dc = DaoUtil.getDbConfig();
        
        if (dc.execute("update admin set report_pw = ?", password) == false)
        {
            logger.error("DB error!");
            dc.close();
            
            return false; 
        }
        dc.close();
        
        tableCache.invalidate("config");
        
        return true;
    }
    
    /**
     * Each call reads the row again and hashes the candidate the same way updateAdminPw did. On a
     * slave, admin_pw comes from the local database. Equal digests mean the password matches.
     */
    public boolean isAdminPw(String password)
    {
        AdminData adminData = selectOne();
        
        String shaHex = DigestUtils.shaHex(password);
        
        return shaHex.equals(adminData.adminPw);
    }
}
