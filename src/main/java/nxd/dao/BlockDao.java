/*
 * Supplies the data for a block or login page shown to a DNS-filtered client. The constructor
 * fixes the request's host name, the client address, the local config row and whether the client
 * is exempt. setReason then looks up why this client was blocked for a domain, and the getters and
 * checks read from that result. The domain checks compare against the configured login and logout
 * domains. getRemoteUserPolicy returns the cached policy text for a client, either raw or
 * Base64-encoded.
 */
package nxd.dao;

import java.net.IDN;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import app.AppConfig2;
import nxd.data.ConfigData;
import app.dns.handler.ReasonCodes;
import app.dns.handler.RemoteError;
import nxd.util.DbConnection;
import nxd.util.FileUtil;
import nxd.util.IpUtil;
import nxd.util.StringUtil;

import org.apache.commons.codec.binary.Base64;

public class BlockDao extends FirstDao
{
    private ConfigData config = null;
    private boolean slave = false;
    private boolean exempt = false;
    private String domain = null;
    private String remoteAddr = null;
    private RemoteError reasonInfo = null;

    public BlockDao(HttpServletRequest req)
    {
        slave = new ClusterDao().isSlave();
        config = new ConfigDao().selectOneLocal();
        remoteAddr = req.getRemoteAddr();

        // domain starts empty, so a URL that fails to parse still leaves a string for
        // normalizeDomain and the equality checks.
        domain = "";
        try
        {
            domain = new URL(req.getRequestURL().toString()).getHost();
        }
        catch (Exception ex)
        {
            logger.error(ex.toString());
        }
        domain = normalizeDomain(domain);

        // An exempt client is not asked to log in by isLoginRequired unless the request is for the
        // login domain.
        exempt = tableCache.isExemptIp(remoteAddr);
    }

    /**
     * Must run before getReason, getUser, getPolicy, getGroup, getCategory or isBlankBlock,
     * because they read reasonInfo without a null check. A missing cache entry becomes an empty
     * RemoteError instead of null.
     */
    public void setReason(String domain)
    {
        StringUtil.checkLength(50);

        reasonInfo = tableCache.findReason(remoteAddr, domain);
        if (reasonInfo == null)
            reasonInfo = new RemoteError();
    }

    public void setReason()
    {
        setReason(domain);
    }

    /**
     * Punycode labels are turned back into Unicode and the result is lowercased, so "Example.COM"
     * becomes "example.com" before the comparisons with the configured domains.
     */
    private String normalizeDomain(String domain)
    {
        String tempDomain = domain;

        if (domain.contains("xn--"))
            tempDomain = IDN.toUnicode(domain);

        return tempDomain.toLowerCase();
    }

    /**
     * A blank block applies when the reason is the text for code 19, or when any of the domain's
     * categories is a custom category flagged for blank blocking.
     */
    public boolean isBlankBlock()
    {
        if (reasonInfo.reason.equals(ReasonCodes.toText(19)))
            return true;              

        String categories = tableCache.getCategories(domain);
        // An empty or "/NOTFOUND" category result returns before any database connection is
        // opened.
        if (StringUtil.isEmpty(categories) ||
            categories.startsWith("/NOTFOUND"))
            return false;

        DbConnection dc = DaoUtil.getDbConfig();

        // The value is a comma list of category ids, checked one by one until the first hit. For
        // "3, 12", id 3 is queried first and, if it has no flagged row, then id 12.
        String[] arr = categories.split(",");
        
        boolean found = false;
        for (String categoryId : arr)
        {
            categoryId = categoryId.trim();

            String sql = String.format("select count(*) from category_custom where id = %s" +
                                       " and blank_block = 'TRUE'",
                                       categoryId);

            int cnt = dc.queryInt(sql);
            
            if (cnt > 0)
            {
               found = true;
               
               break;
            }
        }
        
        dc.close();       
        
        return found;
    }

    public boolean isLogoutDomain()
    {
        return domain.equals(config.logoutDomain);
    }

    public boolean isLoginDomain()
    {
        return domain.equals(config.loginDomain);
    }

    /**
     * The order of checks decides the answer. The login domain always needs a login, and disabled
     * redirection never does. A recorded block reason means the block page is shown instead. Only
     * after these do enableLogin and the exemption decide.
     */
    public boolean isLoginRequired()
    {
        if (isLoginDomain())
            return true;
        else if (config.disableLoginRedirection)
        {
            System.out.println("BlockDao.isLoginRequired, Login redirection disabled. No need to login.");

            return false;
        }
        else if (reasonInfo != null)
        {
            if (StringUtil.isEmpty(reasonInfo.reason) == false)
                return false;
        }

        return ((config.enableLogin) && (exempt == false));
    }

    public boolean isInvalidRequest()
    {
        return domain.equals("localhost");
    }

    public String getDomain()
    {
        return domain;
    }

    public String getReason()
    {
        return reasonInfo.reason;
    }
    
    public String getUser()
    {
        return reasonInfo.user;
    }
    
    public String getPolicy()
    {
        return reasonInfo.policy;
    }

    public String getGroup()
    {
        return reasonInfo.group;
    }

    public String getCategory()
    {
        return reasonInfo.category;
    }
    
    public String getLoginDomain()
    {
        return config.loginDomain;
    }

    public String getLogoutDomain()
    {
        return config.logoutDomain;
    }
    
    public String getRemoteUserPolicy(String query, boolean direct)
    {
        // Any IP given as the query is replaced by the caller's own address, so an address lookup
        // only returns the requester's own policy. Non-IP names pass through unchanged.
        if (IpUtil.isValidIp(query))
            query = remoteAddr;

        String text = StringUtil.null2str(tableCache.getUserPolicy(query));
        
        if (direct)
            return text;
        else
        {
            // getBytes uses the platform default charset before encoding.
            byte[] bytes = Base64.encodeBase64(text.getBytes());
            
            return new String(bytes);
        }
    }

    public String getCloudflareIp()
    {
        return FileUtil.getValue(AppConfig2.configFile, AppConfig2.cloudflareIpKey);
    }
}
