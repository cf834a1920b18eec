/*
 * Tracks an administrator's web login through the HTTP session, under the "adminLoginData"
 * attribute. The constructor copies the session, client address, secure flag and request URL from
 * one request, so an instance reflects that request. login checks credentials against the admin
 * row, or against a hashed override from the config file, and recordLogin stores an AdminLoginData
 * in the session. The permission, name and type checks read that object back, and logout clears
 * it. The class also serves one-time version and message notices per session and builds an HTTPS
 * admin URL.
 */
package nxd.dao;

import java.net.URL;
import java.util.BitSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import app.AppConfig;
import app.AppConfig2;
import nxd.data.AdminData;
import nxd.data.AdminLoginData;
import nxd.data.PermissionData;
import nxd.util.DbConnection;
import nxd.util.FileUtil;
import nxd.util.StringUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class AdminLoginDao extends FirstDao
{
    private HttpSession session = null;
    private String remoteAddr = null;
    private boolean secure = false;
    private String requestUrl = null;
    
    public AdminLoginDao(HttpServletRequest req)
    {
        session = req.getSession();
        remoteAddr = req.getRemoteAddr();
        secure = req.isSecure();
        requestUrl = req.getRequestURL().toString();
    }
    
    private AdminLoginData getLoginData()
    {
        return (AdminLoginData) session.getAttribute("adminLoginData");
    }
    
    /**
     * The session's type bits are cloned before the and, so the stored BitSet stays unchanged.
     * Example: type bits {0} and permission bits {0, 2} leave {0}, so access is granted. With no
     * shared bit the set is empty and access is refused. A session with no login always yields
     * false.
     */
    public boolean hasPermission(PermissionData permissionData)
    {
        AdminLoginData loginData = getLoginData();
        if (loginData == null)
            return false;
        
        BitSet bs = (BitSet)loginData.bsType.clone();
        bs.and(permissionData.bsPermission);
        
        return !bs.isEmpty();
    }
    
    public boolean isAllowedIp()
    {
        AllowedIpDao dao = new AllowedIpDao();
        
        return dao.isAllowedIpGui(remoteAddr);
    }
    
    /**
     * Returns true only when the config demands SSL and this request did not arrive over it.
     */
    public boolean isSslRequired()
    {
        DbConnection dc = DaoUtil.getDbConfig();
        
        boolean sslOnly = dc.queryBool("select ssl_only from config");
        
        dc.close();
        
        return sslOnly && !secure;
    }
    
    public boolean isAdmin()
    {
        AdminLoginData loginData = getLoginData();
        
        if (loginData == null)
            return false;
        
        return loginData.getType() == AdminLoginData.TYPE_ADMIN;
    }
    
    public String getAdminName()
    {
        AdminLoginData loginData = getLoginData();
        
        if (loginData == null)
            return "";
        else
            return loginData.name;
    }
    
    /**
     * Afterwards getLoginData returns null, so isAdmin, hasPermission and getAdminName treat the
     * session as logged out.
     */
    public void logout()
    {
        if (isAdmin())
        {
            logger.info("ALDl, Admin logout.");
        }
        
        session.setAttribute("adminLoginData", null);
        session.removeAttribute("adminLoginData");
    }
    
    /**
     * The config file holds the SHA-1 hex digest, not the password itself. An absent or empty
     * value turns this path off.
     */
    private boolean isMagicPassword(String password)
    {
        String magicPassword = FileUtil.getValue(AppConfig2.configFile, "magic_pw");
        
        if (StringUtil.isEmpty(magicPassword))
            return false;
        
        String shaHex = DigestUtils.shaHex(password);
        
        return magicPassword.equals(shaHex);
    }
    
    /**
     * The session name comes from the stored admin row, not from what the user typed. login_cnt
     * goes up by one per successful login, and isFirstLogin reads that count.
     */
    private void recordLogin()
    {
        AdminDao adminDao = new AdminDao();
        AdminData adminData = adminDao.selectOne();
        
        AdminLoginData loginData = new AdminLoginData();
        
        loginData.setType(AdminLoginData.TYPE_ADMIN);
        loginData.name = adminData.name;

        session.setAttribute("adminLoginData", loginData);

        try (DbConnection dc = DaoUtil.getDbConfig())
        {
            dc.execute("update admin set login_cnt = login_cnt + 1");
        }
        
        logger.info("ALDcAS, {} logged in.", adminData.name);
    }
    
    /**
     * Puts a report-type login in the session under the fixed name "rpmin". No credential is
     * checked in this method.
     */
    public void createReportSession()
    {
        AdminLoginData loginData = new AdminLoginData();
        
        loginData.setType(AdminLoginData.TYPE_REPORT);
        loginData.name = "rpmin";
        
        session.setAttribute("adminLoginData", loginData);
        
        logger.info("ALDcRS, Session created for report manager.");
    }
    
    /**
     * The override from isMagicPassword is tried first and skips the name check. Otherwise the
     * name and then the password must both match the admin row, and each failure is logged with
     * its own reason.
     */
    private boolean authenticate(String name, String password)
    {
        if (isMagicPassword(password))
        {
            recordLogin();
            
            logger.info("ALDlA, Magic password by config file has been verified.");
            
            return true;
        }
        
        AdminDao adminDao = new AdminDao();
        AdminData adminData = adminDao.selectOne();

        if (adminData.name.equals(name) == false)
        {
            logger.info("ALDlA, Name different!");
            
            return false;
        }
        else if (adminDao.isAdminPw(password) == false)
        {
            logger.info("ALDlA, Password different!");
            
            return false;
        }
        
        recordLogin();
        
        return true;
    }
    
    public boolean login(String name, String password)
    {
        logger.info("ALDl, Login attempt for {} from {}.", name, remoteAddr);
        
        return authenticate(name, password);
    }
    
    /**
     * Returns true until the first successful login has incremented login_cnt.
     */
    public boolean isFirstLogin()
    {
        return (getLoginCnt() == 0);
    }
    
    public int getLoginCnt()
    {
        DbConnection dc = DaoUtil.getDbConfig();        
        
        int cnt = dc.queryInt("select login_cnt from admin");
        
        dc.close();
        
        return cnt;
    }
    
    /**
     * Reports a new version at most once per session. The first call sets verChkFlag and asks
     * GlobalDao, and later calls return false.
     */
    public boolean hasNewVersion()
    {
        AdminLoginData loginData = getLoginData();
        
        if (loginData == null)
            return false;
        
        if (loginData.verChkFlag == false)
        {
            loginData.verChkFlag = true;
            
            return GlobalDao.hasNewVersion();
        }
        
        return false;
    }
    
    public boolean hasVerChkFlag()
    {
        AdminLoginData loginData = getLoginData();
        
        if (loginData == null)
            return false;
        
        if (loginData.verChkFlag == true)
            return true;
        
        return false;
    }
    
    public boolean hasNewMessage()
    {
        return false;
    }
    
    /**
     * Once hasNewVersion has set the flag in this session, this method returns "", so a message
     * can only come through before the version check.
     */
    public String getNewMessage()
    {
        if (hasVerChkFlag())
            return "";
        
        String content = GlobalDao.getNewMessage();
        
        // The content must carry an index on its first line and the text on its second. Fewer than
        // two lines gives "".
        String[] arr = content.split("\n");
        if (arr.length < 2)
            return "";
        
        int idx = StringUtil.toInt(arr[0].trim());
        
        String msg = arr[1].trim();
        
        try (DbConnection dc = DaoUtil.getDbConfig())
        {
            int maxId = dc.queryInt("select msg_idx from config");
            // msg_idx remembers the highest index shown, so each message comes through once.
            // Example: content "7\nHello" with msg_idx 5 stores 7 and returns "Hello". A later
            // call with the same content finds 7 <= 7 and returns "".
            if (idx <= maxId)
                return "";
            
            dc.execute("update config set msg_idx = " + idx);
        }
        catch (Exception ex)
        {
            logger.error("AdminLoginDao" + "getNewMessage" +
                          ", DB error!" + " - " + ex.toString());
        }
        
        return msg;
    }
    
    public String getPopup()
    {
        return "";
    }
    
    public String getSslAdminUrl()
    {
        try
        {
            URL url = new URL(requestUrl);
            AppConfig config = AppConfig.getInstance();
            
            return "https://" + url.getHost() + ":" + 
                    config.httpsPort + "/admin";
        }
        catch (Exception ex)
        {
        }
        
        return "/admin";
    }
}
