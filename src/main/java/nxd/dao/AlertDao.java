/*
 * Loads and saves the single alert settings row: admin email addresses, SMTP server details,
 * sending period and the set of alerting categories. selectOne also gathers every system and
 * custom category and marks those enabled by the stored alert_category value. update sanitizes and
 * validates before writing, then invalidates the cached "alert" table on success. test sends a
 * test email through the PostBox singleton and reports the outcome as a boolean.
 */
package nxd.dao;

import java.util.BitSet;

import app.alert.PostBox;
import nxd.data.AlertData;
import nxd.data.CategoryData;
import nxd.util.DbConnection;
import nxd.util.IpUtil;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

public class AlertDao extends FirstDao
{
    /**
     * The email is optional, but any given address must be valid. A positive period turns email
     * alerts on, and then both an admin email and an SMTP host are required. With period 0 both
     * may be empty.
     */
    private boolean validateAlert(AlertData data)
    {
        if (StringUtil.isNotEmpty(data.adminEmail))
        {
            if (IpUtil.isValidEmail(data.adminEmail) == false)
            {
                logger.error("ADcP, Invalid email!");

                return false;
            }
        }
        
        if (data.period > 0)
        {
            if (StringUtil.isEmpty(data.adminEmail) ||
                StringUtil.isEmpty(data.smtpHost))
            {
                logger.error("ADcP, Email alert option requires admin email and" +
                              " SMTP host!");
            
                return false;
            }
        }

        return true;
    }
    
    public AlertData selectOne()
    {
        AlertData data = new AlertData();
        DbConnection dc = DaoUtil.getDbConfig();
        
        String sql =
        "select * from alert";
        
        ResultRow rs = dc.queryOne(sql);
        
        data.adminEmail = rs.getString("admin_email");
        data.adminCc= rs.getString("admin_cc");
        data.smtpHost = rs.getString("smtp_host");
        data.smtpPort = rs.getInt("smtp_port");
        data.smtpEncType = rs.getInt("smtp_enc_type");
        data.smtpUser = rs.getString("smtp_user");
        data.smtpPasswd = rs.getString("smtp_passwd");
        data.period = rs.getInt("period");
        data.systemOnly = rs.getBoolean("system_only");

        // "ALL" enables every category. Any other value is read as a bit set whose set bits are
        // the enabled category ids.
        String alertCategory = rs.getString("alert_category");
        
        boolean isAll = false;
        if (alertCategory.equals("ALL"))
            isAll = true;

        BitSet bs = StringUtil.toBitSet(alertCategory);

        // System categories come first, then custom ones, and both are looked up in the same bit
        // set by id.
        data.alertCategoryList = new CategorySystemDao().selectList();
        data.alertCategoryList.addAll(new CategoryCustomDao().selectList());

        for (CategoryData categoryData : data.alertCategoryList)
        {
            // Categories whose bit is clear keep their checkFlag unchanged.
            if (isAll == false)
            {
                if (bs.get(categoryData.id) == false)
                    continue;
            }

            categoryData.checkFlag = true;
        }
        
        rs.close();
        dc.close();
        
        return data;
    }
    
    public boolean update(AlertData data)
    {
        data.sanitize();

        if (validateAlert(data) == false)
            return false;

        DbConnection dc = DaoUtil.getDbConfig();

        String sql =
        "update alert set";
        sql += " admin_email = ?, admin_cc = ?, smtp_host = ?, smtp_port = ?";
        sql += ", smtp_enc_type = ?, smtp_user = ?, smtp_passwd = ?, period = ?";
        sql += ", system_only = ?, alert_category = ?";

        // systemOnly is stored as an integer. The category selection is written from
        // alertCategory, not from alertCategoryList.
        if (dc.execute(sql, data.adminEmail, data.adminCc, data.smtpHost, data.smtpPort,
                      data.smtpEncType, data.smtpUser, data.smtpPasswd, data.period, 
                      StringUtil.toInt(data.systemOnly), data.alertCategory) == false)
        {
            logger.error("DB error!");
            dc.close();

            return false;
        }
        dc.close();

        tableCache.invalidate("alert");

        return true;
    }
    
    /**
     * Any exception from sending is logged and turned into false.
     */
    public boolean test()
    {
        PostBox pb = PostBox.getInstance();
        
        try
        {
            pb.sendTestEmail();
        }
        catch (Exception ex)
        {
            logger.error("ADt, Test email failed! - {}", ex.toString());
            
            return false;
        }
        
        return true;
    }
}
