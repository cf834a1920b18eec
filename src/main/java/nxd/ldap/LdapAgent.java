/*
 * Connects to an LDAP directory through JNDI with a simple password bind and reads users, groups
 * and their memberships for three directory layouts: Active Directory, POSIX and groupOfNames.
 * Settings come either from a database row found by id or from constructor arguments, and each
 * constructor then rewrites the login name into the form its directory type expects. One of the
 * bind methods must succeed before any search, since every search runs on the context that bind
 * stores, and close should follow. Searches page through results, drop names that match the
 * exclude rules, and store failures in lastError instead of throwing. listEntries picks the
 * listing for the configured type.
 */
package nxd.ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import app.AppConfig;
import app.Database;
import nxd.util.DbConnection;
import nxd.util.ResultRow;
import nxd.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapAgent {
  private Logger logger = null;
  private AppConfig appContext = null;

  /**
   * Type codes compared against ldapType. loadConfig reads them from the ldap_type column, and
   * normalizeLoginName and listEntries branch on them.
   */
  public static final int TYPE_ACTIVE_DIRECTORY = 1;
  public static final int TYPE_POSIX = 2;
  public static final int TYPE_GROUP_OF_NAMES = 3;

  /**
   * Used by buildProviderUrl only when port is still 0. The plain port is used without SSL and the
   * SSL port with it.
   */
  private final int DEFAULT_PORT = 389;
  private final int SSL_PORT = 636;

  /**
   * Set by bind and stays null until a bind succeeds. A search called before that fails on the
   * null context, and its catch block logs the error and stores it in lastError.
   */
  private LdapContext context = null;

  private String host = "";
  private int port = 0;
  private boolean useSsl = false;
  private String sslCertificateCn = "";
  private String adminUser = "";
  private String password = "";
  private String baseDn = "";
  /**
   * Starts as the login or admin name and is rewritten by normalizeLoginName into a UPN (Active
   * Directory) or a cn= DN (the other two types). uidDn is only filled by buildDns and stays empty
   * otherwise.
   */
  private String unameDn = "";
  private String uidDn = "";

  /**
   * Maps an Active Directory primaryGroupToken, as text, to the group's sAMAccountName.
   * loadPrimaryGroups fills it lazily, and close clears it so the next search reloads it.
   */
  private Map<String, String> primaryGroupNames = null;
  private int ldapType = TYPE_ACTIVE_DIRECTORY;
  private boolean followReferral = false;
  /**
   * Holds the text of the latest caught exception. Only catch blocks assign it, so a later
   * successful call does not reset it.
   */
  private String lastError = "";

  /**
   * The raw exclude rule text from the database. parseExcludeRules splits it into the two arrays
   * below. The nine-argument constructor never parses it, so both arrays stay null there and
   * isExcluded excludes nothing.
   */
  private String excludeKeyword = "";
  private String[] excludedNames = null;
  private String[] excludedKeywords = null;

  /**
   * default constructor
   */
  public LdapAgent() {
    logger = LoggerFactory.getLogger(getClass());
    appContext = AppConfig.getInstance();
  }

  /**
   * Loads the server settings by id and uses the given login name and password.
   */
  public LdapAgent(final int ldapId, final String loginName, final String password) {
    // Chaining to this() first gives loadConfig the logger and appContext it uses.
    this();
    loadConfig(ldapId);

    // Assigned after loadConfig so the given password replaces the stored one. normalizeLoginName
    // also needs the loaded ldapType and baseDn.
    this.unameDn = loginName;
    this.password = password;
    normalizeLoginName();
  }

  /**
   * Loads the server settings by id and uses the stored admin account.
   */
  public LdapAgent(final int ldapId) {
    this();
    loadConfig(ldapId);

    // Binds as the stored admin account with the stored password, both read by loadConfig.
    this.unameDn = this.adminUser;
    normalizeLoginName();
  }

  /**
   * Builds an agent from explicit settings without touching the database, so adminUser stays empty
   * and no exclude rules apply.
   */
  public LdapAgent(
      final String host,
      final String adminUser,
      final String password,
      final String basedn,
      final int ldapType,
      final boolean followReferral,
      final boolean useSsl,
      final int ldapPort,
      final String sslCn) {
    this();

    this.host = host;
    this.unameDn = adminUser;
    this.password = password;
    this.baseDn = basedn;
    this.ldapType = ldapType;
    this.followReferral = followReferral;
    this.useSsl = useSsl;
    this.port = ldapPort;
    this.sslCertificateCn = sslCn;
    // Runs last because the rewrite depends on ldapType and baseDn set above.
    normalizeLoginName();
  }

  private void loadConfig(final int ldapId) {
    final String sql =
        "select * from ldap" +
        " where id = " + ldapId;

    // The try-with-resources closes both the row and the connection. Any exception is logged and
    // stored. Fields read before the failure keep their new values, and the rest keep their
    // defaults.
    try (DbConnection conn = Database.getInstance().getConnection();
        ResultRow row = conn.queryOne(sql);) {
      host = row.getString("host");
      port = row.getInt("port");
      useSsl = row.getBoolean("use_ssl");
      sslCertificateCn = row.getString("ssl_certificate_cn");

      adminUser = row.getString("admin");
      password = row.getString("passwd");
      baseDn = row.getString("basedn");

      ldapType = row.getInt("ldap_type");
      followReferral = row.getBoolean("follow_referral");

      excludeKeyword = row.getString("exclude_keyword");
    } catch (Exception e) {
      lastError = e.toString();
      logger.error("LALA, Couldn't find the server. - {}", e.toString());
    }

    // When appContext.ldapMode is 3, a server configured as POSIX is handled with the groupOfNames
    // listing and login form instead.
    if ((ldapType == TYPE_POSIX) && (appContext.ldapMode == 3)) {
      ldapType = TYPE_GROUP_OF_NAMES;
    }

    // Runs even after a failed load. In that case excludeKeyword may still be its initial empty
    // string, which gives empty rule arrays.
    parseExcludeRules();
  }

  /**
   * [name] entries are excluded by exact match, "phrase" and bare words by substring.
   */
  private void parseExcludeRules() {
    // Example: [Domain Users] "test acct" temp guest gives excludedNames = {Domain Users} and
    // excludedKeywords = {test acct, temp, guest}. Bracketed parts are taken first, so quotes
    // inside brackets stay part of the exact name.
    String srcString = excludeKeyword;
    List<String> list1 = new ArrayList<>();
    // Matches one bracketed part with no nested brackets. An empty pair [] yields an empty string,
    // which the check below skips.
    Pattern pattern1 = Pattern.compile("\\[[^\\[\\]]*\\]");
    Matcher matcher1 = pattern1.matcher(srcString);
    while (matcher1.find()) {
      String str = matcher1.group();
      str = str.replaceAll("^\\[|\\]$", "");
      if (StringUtil.isEmpty(str) == false)
        list1.add(str);
    }

    // Deletes the bracketed parts from the text so their words are not picked up again as
    // substring keywords.
    srcString = srcString.replaceAll(pattern1.pattern(), "");
    srcString = srcString.trim();

    List<String> list2 = new ArrayList<>();
    Pattern pattern2 = Pattern.compile("\"[^\"]*\"");
    Matcher matcher2 = pattern2.matcher(srcString);
    while (matcher2.find()) {
      String str = matcher2.group();
      str = str.replaceAll("\"", "");
      if (StringUtil.isEmpty(str) == false)
        list2.add(str);
    }

    // Quoted phrases are removed before the whitespace split so a phrase stays one keyword.
    srcString = srcString.replaceAll(pattern2.pattern(), "");
    srcString = srcString.trim();

    // Text that is empty after trimming splits into a single empty element, which the isEmpty
    // check drops.
    String[] arr = srcString.split("\\s+");
    for (String s : arr) {
      if (StringUtil.isEmpty(s) == false)
        list2.add(s);
    }

    excludedNames = list1.toArray(new String[0]);
    excludedKeywords = list2.toArray(new String[0]);
  }

  private void normalizeLoginName() {
    // Any other type value leaves the login name unchanged.
    if (ldapType == TYPE_ACTIVE_DIRECTORY)
      appendUpnSuffix();
    else if ((ldapType == TYPE_POSIX) || (ldapType == TYPE_GROUP_OF_NAMES))
      buildDns();
  }

  /**
   * convert dn to domain name, ex: dc=example,dc=com to example.com
   */
  private String dnToDomain(String dn) {
    // remove any space
    dn = dn.replaceAll("\\s+", "");
    // Lowercasing lets DC= match the dc= prefix test. Example: "DC=Example, DC=com" becomes
    // "dc=example,dc=com" and then "example.com". For "ou=x,dc=a,dc=b" the ou part is skipped,
    // giving "a.b". A DN with no dc part gives "".
    dn = dn.toLowerCase();

    // dc=example,dc=com
    String[] domain_parts = dn.split(",");
    StringBuilder builder = new StringBuilder();
    int i, len = domain_parts.length, count = 0;
    for (i = 0; i < len; i++) {
      if (domain_parts[i].startsWith("dc=")) {
        // The post-increment puts a dot before every dc value except the first.
        if (count++ > 0)
          builder.append('.');
        builder.append(domain_parts[i].replaceFirst("^dc=", ""));
      }
    }

    return builder.toString();
  }

  /**
   * Example: unameDn = user, basedn = dc=example,dc=com gives user@example.com
   */
  private void appendUpnSuffix() {
    String domain_value = dnToDomain(baseDn);
    // Only a plain name gets the suffix. A name with '=' is already a DN and one with '@' is
    // already a UPN. An empty domain from a baseDn without dc parts also leaves the name as it is.
    if ((unameDn.indexOf('=') == -1)
        && (unameDn.indexOf('@') == -1)
        && (StringUtil.isNotEmpty(domain_value))) {
      unameDn = String.format("%s@%s", unameDn, domain_value);
    }
  }

  /**
   * Example: unameDn = user, basedn = o=example gives cn=user,o=example and uid=user,o=example
   */
  private void buildDns() {
    // A name containing '=' is taken as a full DN and left as it is, and uidDn stays empty.
    if (unameDn.indexOf('=') == -1) {
      // only escape space
      unameDn = unameDn.replaceAll(" ", "\\ ");

      // uidDn is built before unameDn is overwritten because both use the same bare name.
      uidDn = String.format("uid=%s,%s", unameDn, baseDn);
      unameDn = String.format("cn=%s,%s", unameDn, baseDn);
    }
  }

  /**
   * Exact names are checked first, then keywords as case-sensitive substrings. Example: the
   * keyword temp excludes both tempuser and contempt. Null arrays mean nothing is excluded.
   */
  private boolean isExcluded(final String name) {
    if (excludedNames != null)
      for (String s : excludedNames)
        if (name.equals(s))
          return true;

    if (excludedKeywords != null)
      for (String s : excludedKeywords)
        if (name.contains(s))
          return true;

    return false;
  }

  /**
   * Escapes the characters that have a meaning in an LDAP search filter.
   */
  private static String escapeFilterValue(final String value) {
    // Each listed character becomes a backslash followed by its two-digit hex code, so "a*b"
    // becomes "a\2ab" and can't act as a wildcard or close the filter early.
    if (value == null)
      return null;

    StringBuilder builder = new StringBuilder();
    for (char ch : value.toCharArray()) {
      switch (ch) {
        case '\\':
          builder.append("\\5c");
          break;
        case '*':
          builder.append("\\2a");
          break;
        case '(':
          builder.append("\\28");
          break;
        case ')':
          builder.append("\\29");
          break;
        case '\0':
          builder.append("\\00");
          break;
        default:
          builder.append(ch);
      }
    }
    return builder.toString();
  }

  private String buildProviderUrl() {
    // default port number
    if (port == 0) {
      port = DEFAULT_PORT;
      if (useSsl)
        port = SSL_PORT;
    }

    // use certificate's CN as host when override.
    String finalHost = host;
    // When a certificate CN is configured, it replaces host in the URL. host itself then only
    // appears in log text and toString.
    if (StringUtil.isNotEmpty(sslCertificateCn))
      finalHost = sslCertificateCn;

    // connect to
    if (useSsl)
      return "ldaps://" + finalHost + ":" + port;
    else
      return "ldap://" + finalHost + ":" + port;
  }

  /**
   * try to make connection.
   */
  public boolean bind(final String loginName) {
    // Create the initial directory context
    Hashtable<String, String> env = new Hashtable<>();
    // Uses the JNDI LDAP provider that ships with the JDK.
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    String providerUrl = buildProviderUrl();
    logger.debug("LAc, Provider URL = {}", providerUrl);

    env.put(Context.PROVIDER_URL, providerUrl);
    // 'simple' for clear text passwords
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    // The principal is the caller's name, but the credential is always the password field.
    env.put(Context.SECURITY_PRINCIPAL, loginName);
    env.put(Context.SECURITY_CREDENTIALS, password);

    // Without this setting, JNDI uses its default referral handling.
    if (followReferral)
      env.put(Context.REFERRAL, "follow");

    // The named socket factory is only used for SSL without a certificate CN override. JNDI loads
    // it by class name when it connects.
    if (useSsl && StringUtil.isEmpty(sslCertificateCn))
      env.put("java.naming.ldap.factory.socket", "nxd.dao.MySSLSocketFactory");

    try {
      // With simple authentication, creating the context connects and binds. An exception here
      // therefore means the connection or the login failed, and the previous context field is left
      // as it was.
      context = new InitialLdapContext(env, null);
    } catch (Exception e) {
      lastError = e.toString();
      logger.error("LAc, uname = {}, error = {}.", loginName, e.toString());
      return false;
    }

    logger.info("LAc, Connected to {}, uname = {}", host, loginName);
    return true;
  }

  public boolean bindAsLogin() {
    return bind(unameDn);
  }

  public boolean bindWithFallback() {
    // Only POSIX tries the uid= DN first. groupOfNames also builds uidDn but goes straight to the
    // cn= DN, and Active Directory has no uidDn. A failed first attempt still leaves its error in
    // lastError even if the second succeeds.
    if ((ldapType == TYPE_POSIX) && StringUtil.isNotEmpty(uidDn))
      if (bind(uidDn))
        return true;

    return bind(unameDn);
  }

  /**
   * close the connection
   */
  public void close() {
    // Clearing the cache makes the next group lookup reload it. Errors from close, including a
    // context that was never bound, are swallowed.
    if (primaryGroupNames != null)
      primaryGroupNames.clear();
    try {
      context.close();
    } catch (Exception e) {}
  }

  private void loadPrimaryGroups() {
    if (primaryGroupNames == null)
      primaryGroupNames = new HashMap<>();

    NamingEnumeration<SearchResult> answer = null;

    try {
      byte[] cookie = null;
      // The paging control is marked critical, so a server without paged results rejects the
      // search. The page size comes from appContext.ldapPageSize.
      context.setRequestControls(new Control[] { new PagedResultsControl(appContext.ldapPageSize, Control.CRITICAL) });

      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      searchControls.setReturningAttributes(new String[] { "sAMAccountName", "primaryGroupToken" });

      String searchFilter = "objectClass=group";

      do {
        // The same search is sent once per page, and the request control set at the end of the
        // loop carries the cookie that selects the next page.
        answer = context.search(baseDn, searchFilter, searchControls);

        while ((answer != null) && answer.hasMore()) {
          SearchResult sr = answer.next();
          Attributes attrs = sr.getAttributes();

          if (attrs == null)
            continue;

          try {
            // An entry missing either attribute makes get() on null throw. The inner catch skips
            // only that entry.
            String sid_str = attrs.get("primaryGroupToken").get().toString();
            String groupName = attrs.get("sAMAccountName").get().toString();

            if (isExcluded(groupName)) {
              logger.debug("LAgPGM, Found an excluded name as a gname, {}.", groupName);
              continue;
            }

            primaryGroupNames.put(sid_str, groupName);
          } catch (Exception e) {
            logger.debug("LAgPGM, {}", e.toString());
            continue;
          }
        }

        // Response controls are read after the page's enumeration is used up. If there are none,
        // the loop stops.
        Control[] controls = context.getResponseControls();
        if (controls == null)
          break;
        for (Control control : controls)
          if (control instanceof PagedResultsResponseControl)
            cookie = ((PagedResultsResponseControl) control).getCookie();

        // getCookie returns null when the server has no more pages, which ends the do-while loop.
        context.setRequestControls(new Control[] { new PagedResultsControl(appContext.ldapPageSize, cookie, Control.CRITICAL) });
      } while (cookie != null);

    } catch (PartialResultException pre) {
      logger.debug("LAgPGM, {}", pre.toString());
    } catch (Exception e) {
      lastError = e.toString();
      logger.error("LAgPGM, {}", e.toString());
    } finally {
      try {
        if (answer != null)
          answer.close();
      } catch (Exception e) {}
    }
  }

  /**
   * Returns the primary group and the member groups of the given sAMAccountName.
   */
  public String[] getUserGroups(String userName) {
    // The token-to-name map must be loaded first because the user entry only carries the
    // primaryGroupID number.
    if ((primaryGroupNames == null) || primaryGroupNames.isEmpty())
      loadPrimaryGroups();

    List<String> groups = new ArrayList<>();
    NamingEnumeration<SearchResult> answer = null;

    try {
      byte[] cookie = null;
      context.setRequestControls(new Control[] { new PagedResultsControl(appContext.ldapPageSize, Control.CRITICAL) });

      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      searchControls.setReturningAttributes(new String[] { "sAMAccountName", "primaryGroupID", "memberOf" });
      // The user name is escaped before being joined into the filter, so characters such as * or )
      // match literally.
      String searchFilter = "(&(|(objectClass=person)(objectClass=user))(sAMAccountName=" + escapeFilterValue(userName) + "))";

      do {
        answer = context.search(baseDn, searchFilter, searchControls);

        while ((answer != null) && answer.hasMore()) {
          SearchResult sr = answer.next();
          Attributes attrs = sr.getAttributes();

          if (attrs == null)
            continue;

          try {
            // Active Directory doesn't list the primary group in memberOf, so it is looked up from
            // primaryGroupID through the cached map and added separately.
            String name = primaryGroupNames.get(attrs.get("primaryGroupID").get().toString());

            if (StringUtil.isEmpty(name) == false) {
              if (isExcluded(name) == false)
                groups.add(name);
              else
                logger.debug("LAfG, Found an excluded name as a primary group, {}.", name);
            }

            // If memberOf is missing, get() on null throws. The catch keeps the primary group that
            // was already added and skips the rest.
            for (int i = 0; i < attrs.get("memberOf").size(); i++) {
              // Example: "CN=Sales,OU=Groups,DC=example,DC=com" gives "Sales".
              String name2 = extractRdnValue(attrs.get("memberOf").get(i).toString());
              if (isExcluded(name2) == false)
                groups.add(name2);
              else
                logger.debug("LAfG, Found an excluded name as a piomary group, {}.", name2);
            }
          } catch (Exception e) {
            logger.debug("LAfG, {}", e.toString());
          }
        }

        Control[] controls = context.getResponseControls();
        if (controls == null)
          break;
        for (Control control : controls)
          if (control instanceof PagedResultsResponseControl)
            cookie = ((PagedResultsResponseControl) control).getCookie();

        context.setRequestControls(new Control[] { new PagedResultsControl(appContext.ldapPageSize, cookie, Control.CRITICAL) });
      } while (cookie != null);
    } catch (PartialResultException pre) {
      logger.debug("LAgPGM, {}", pre.toString());
    } catch (Exception e) {
      lastError = e.toString();
      logger.error("LAfG, {}", e.toString());
    } finally {
      try {
        if (answer != null)
          answer.close();
      } catch (Exception e) {}
    }

    // Returns an empty array when the user isn't found or the search fails.
    return groups.toArray(new String[0]);
  }

  public Object[] listActiveDirectoryEntries() {
    if ((primaryGroupNames == null) || primaryGroupNames.isEmpty())
      loadPrimaryGroups();

    // <name, namedEntry>
    Map<String, NamedEntry> users = new HashMap<>();
    // <name, null>
    Map<String, String> groups = new HashMap<>();
    // <user, group>
    List<String[]> entryMemberships = new ArrayList<>();
    NamingEnumeration<SearchResult> answer = null;

    try {
      byte[] cookie = null;
      context.setRequestControls(new Control[] { new PagedResultsControl(appContext.ldapPageSize, Control.CRITICAL) });

      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // objectClass is requested so users and groups can be told apart inside one combined search.
      searchControls.setReturningAttributes(new String[] { "sAMAccountName", "primaryGroupID", "memberOf", "objectClass" });
      // exclude computer account
      String searchFilter = "(| (&(objectClass=user)(!(objectClass=computer))) (objectClass=group))";

      do {
        answer = context.search(baseDn, searchFilter, searchControls);

        while ((answer != null) && answer.hasMore()) {
          SearchResult sr = answer.next();
          Attributes attrs = sr.getAttributes();

          if (attrs == null)
            continue;

          try {
            boolean isGroup = false;
            // The match is exact and case-sensitive on the value "group". Every other result is
            // treated as a user.
            for (int i = 0; i < attrs.get("objectClass").size(); i++)
              if (attrs.get("objectClass").get(i).toString().equals("group"))
                isGroup = true;

            String sam_name = attrs.get("sAMAccountName").get().toString();
            // still have computer account
            if (sam_name.endsWith("$"))
              continue;
            // StringUtil.limit is applied before the exclude check and the map key, so every later
            // step uses the same form of the name.
            sam_name = StringUtil.limit(sam_name, 64);

            if (isExcluded(sam_name)) {
              if (isGroup)
                logger.debug("LAgOAA, Found an excluded name as a group, {}.", sam_name);
              else
                logger.debug("LAgOAA, Found an excluded name as a user, {}.", sam_name);
              continue;
            }

            // Group entries only register their name. Memberships come from the user side, through
            // primaryGroupID and memberOf.
            if (isGroup) {
              groups.put(sam_name, null);
              continue;
            } else {
              // The id is 0 and the entry keeps the full DN. A repeated name replaces the earlier
              // map entry.
              users.put(sam_name, new NamedEntry(0, sam_name, sr.getNameInNamespace()));
            }

            // A user without primaryGroupID throws here. The user is already stored, but none of
            // its memberships are recorded.
            String primary_group_name = primaryGroupNames.get(attrs.get("primaryGroupID").get().toString());
            if (StringUtil.isEmpty(primary_group_name) == false) {
              primary_group_name = StringUtil.limit(primary_group_name, 64);
              groups.put(primary_group_name, null);
              entryMemberships.add(new String[] { sam_name, primary_group_name });
            }

            for (int i = 0; i < attrs.get("memberOf").size(); i++) {
              // Strips a leading upper-case "CN=" and everything from the first comma on. Example:
              // "CN=Sales,OU=Groups,DC=example,DC=com" gives "Sales".
              String member_cn = attrs.get("memberOf").get(i).toString().replaceAll("^CN=|,.*$", "");
              member_cn = StringUtil.limit(member_cn, 64);

              if (isExcluded(member_cn)) {
                logger.debug("LAgOAA, Found an excluded name as a group, {}.", member_cn);
                continue;
              }

              groups.put(member_cn, null);
              entryMemberships.add(new String[] { sam_name, member_cn });
            }
          } catch (Exception e) {
            logger.debug("LAgOAA, {}", e.toString());
            continue;
          }
        }

        Control[] controls = context.getResponseControls();
        if (controls == null)
          break;
        for (Control control : controls)
          if (control instanceof PagedResultsResponseControl)
            cookie = ((PagedResultsResponseControl) control).getCookie();

        context.setRequestControls(new Control[] { new PagedResultsControl(appContext.ldapPageSize, cookie, Control.CRITICAL) });
      } while (cookie != null);

    } catch (PartialResultException pre) {
      logger.debug("LAgOAA, {}", pre.toString());
    } catch (Exception e) {
      lastError = e.toString();
      logger.error("LAgOAA, {}", e.toString());
    } finally {
      try {
        if (answer != null)
          answer.close();
      } catch (Exception e) {}
    }

    // Returns users (name to NamedEntry), groups (names as keys with null values) and user/group
    // pairs. After a failure it holds whatever was collected before the failure.
    return new Object[] { users, groups, entryMemberships };
  }

  /**
   * Takes the value of the first RDN, ex: cn=name,o=example to name.
   */
  private String extractRdnValue(String str) {
    return StringUtil.limit(str.replaceAll("^[^=]*=|,.+$", ""), 64);
  }

  public Object[] listPosixEntries() {
    // <name, namedEntry>
    Map<String, NamedEntry> users = new HashMap<>();
    // <name, null>
    Map<String, String> groups = new HashMap<>();
    // <user, group>
    List<String[]> entryMembership = new ArrayList<>();

    NamingEnumeration<SearchResult> answer = null;

    try {
      byte[] cookie = null;
      context.setRequestControls(new Control[] { new PagedResultsControl(appContext.ldapPageSize, Control.CRITICAL) });

      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // memberUid is read from groups and memberOf from users. Memberships are gathered from both
      // sides, so the same pair can appear twice.
      searchControls.setReturningAttributes(new String[] { "cn", "uid", "memberUid", "memberOf", "objectClass" });
      String searchFilter = "(|(objectClass=posixAccount)(objectClass=inetOrgPerson)(objectClass=posixGroup))";

      do {
        answer = context.search(baseDn, searchFilter, searchControls);

        while ((answer != null) && answer.hasMore()) {
          SearchResult sr = answer.next();
          Attributes attrs = sr.getAttributes();

          if (attrs == null)
            continue;

          try {
            boolean isGroup = false;
            // An entry is a group only if it has the posixGroup class. Every other result is
            // treated as a user.
            for (int i = 0; i < attrs.get("objectClass").size(); i++) {
              if (attrs.get("objectClass").get(i).toString().equals("posixGroup")) {
                isGroup = true;
                break;
              }
            }

            Attribute attr;
            if (isGroup) {
              // A plain cn such as "admins" has no '=' and passes through unchanged except for
              // anything after a comma.
              String gname = extractRdnValue(attrs.get("cn").get().toString());
              if (StringUtil.isEmpty(gname))
                continue;

              if (isExcluded(gname)) {
                logger.debug("LAgOAO, Found an excluded name as a group, {}.", gname);
                continue;
              }

              groups.put(gname, null);
              attr = attrs.get("memberUid");
              // A group with no members stays in groups but adds no pairs.
              if ((attr == null) || (attr.size() == 0)) {
                logger.debug("LAgOAO, No memberUid found. group, {}.", gname);
                continue;
              }

              for (int i = 0; i < attrs.get("memberUid").size(); i++) {
                // memberUid may hold plain uids or DNs. "uid=john,ou=people,dc=x" and "john" both
                // give "john". These names aren't checked against the users map.
                String uname = extractRdnValue(attrs.get("memberUid").get(i).toString());
                if (StringUtil.isEmpty(uname) == false) {
                  if (isExcluded(uname) == false)
                    entryMembership.add(new String[] { uname, gname });
                  else
                    logger.debug("LAgOAO, Found an excluded name as a user, {}.", uname);
                }
              }
            } else {
              // The cn fallback only applies when the uid value is empty. An entry with no uid
              // attribute throws here and is skipped by the catch.
              String uname = attrs.get("uid").get().toString();
              if (StringUtil.isEmpty(uname))
                uname = extractRdnValue(attrs.get("cn").get().toString());
              if (StringUtil.isEmpty(uname))
                continue;

              if (isExcluded(uname)) {
                logger.debug("LAgOAO, Found an excluded name as a user, {}.", uname);
                continue;
              }

              users.put(uname, new NamedEntry(0, uname, sr.getNameInNamespace()));
              attr = attrs.get("memberOf");
              if ((attr == null) || (attr.size() == 0)) {
                logger.debug("LAgOAO, No memberOf found.");
                continue;
              }

              for (int i = 0; i < attrs.get("memberOf").size(); i++) {
                String gname = extractRdnValue(attrs.get("memberOf").get(i).toString());
                if (StringUtil.isEmpty(gname) == false) {
                  if (isExcluded(gname) == false)
                    entryMembership.add(new String[] { uname, gname });
                  else
                    logger.debug("LAgOAO, Found an excluded name as a group, {}.", gname);
                }
              }
            }
          } catch (Exception e) {
            logger.debug("LAgOAO, " + e.toString());
          }
        }

        Control[] controls = context.getResponseControls();
        if (controls == null)
          break;
        for (Control control : controls)
          if (control instanceof PagedResultsResponseControl)
            cookie = ((PagedResultsResponseControl) control).getCookie();

        context.setRequestControls(new Control[] { new PagedResultsControl(appContext.ldapPageSize, cookie, Control.CRITICAL) });
      } while (cookie != null);
    } catch (PartialResultException pre) {
      logger.debug("LAgOAO, {}", pre.toString());
    } catch (Exception e) {
      lastError = e.toString();
      logger.error("LAgOAO, {}", e.toString());
    } finally {
      try {
        if (answer != null)
          answer.close();
      } catch (Exception e) {}
    }

    return new Object[] { users, groups, entryMembership };
  }

  public Object[] listGroupOfNamesEntries() {
    // <name, namedEntry>
    Map<String, NamedEntry> users = new HashMap<>();
    // <name, null>
    Map<String, String> groups = new HashMap<>();
    // <user, group>
    List<String[]> entryMembership = new ArrayList<>();

    NamingEnumeration<SearchResult> answer = null;

    try {
      byte[] cookie = null;
      context.setRequestControls(new Control[] { new PagedResultsControl(appContext.ldapPageSize, Control.CRITICAL) });

      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // Unlike the POSIX listing, the group entries' member values are not requested, so
      // memberships come only from the users' groupMembership.
      searchControls.setReturningAttributes(new String[] { "cn", "groupMembership", "objectClass" });
      String searchFilter = "(|(objectClass=Person)(objectClass=inetOrgPerson)(objectClass=groupOfNames))";

      do {
        answer = context.search(baseDn, searchFilter, searchControls);

        while ((answer != null) && answer.hasMore()) {
          SearchResult sr = answer.next();
          Attributes attrs = sr.getAttributes();

          if (attrs == null)
            continue;

          try {
            boolean isGroup = false;
            for (int i = 0; i < attrs.get("objectClass").size(); i++) {
              if (attrs.get("objectClass").get(i).toString().equals("groupOfNames")) {
                isGroup = true;
                break;
              }
            }

            // cn is the name for both users and groups. An entry whose cn reduces to an empty
            // string is skipped.
            String uname = extractRdnValue(attrs.get("cn").get().toString());
            if (uname.length() == 0)
              continue;

            if (isGroup) {
              if (isExcluded(uname)) {
                logger.debug("LAgOAE, Found an excluded name as a group, {}.", uname);
                continue;
              }

              groups.put(uname, null);
              continue;
            }

            // is a user
            if (isExcluded(uname)) {
              logger.debug("LAgOAE, Found an excluded name as a user, {}.", uname);
              continue;
            }

            users.put(uname, new NamedEntry(0, uname, sr.getNameInNamespace()));

            // A user without groupMembership throws here. The user stays in users but has no
            // pairs.
            for (int i = 0; i < attrs.get("groupMembership").size(); i++) {
              String gname = extractRdnValue(attrs.get("groupMembership").get(i).toString());
              if (gname.length() != 0)
                entryMembership.add(new String[] { uname, gname });
            }
          } catch (Exception e) {
            logger.error("LdapAgent.get_obj_arr_ed, " + e.toString());
          }
        }

        Control[] controls = context.getResponseControls();
        if (controls == null)
          break;
        for (Control control : controls)
          if (control instanceof PagedResultsResponseControl)
            cookie = ((PagedResultsResponseControl) control).getCookie();

        context.setRequestControls(new Control[] { new PagedResultsControl(appContext.ldapPageSize, cookie, Control.CRITICAL) });
      } while (cookie != null);
    } catch (PartialResultException pre) {
      logger.debug("LdapAgent.get_obj_arr_ed, " + pre.toString());
    } catch (Exception e) {
      lastError = e.toString();
      logger.error("LdapAgent.get_obj_arr_ed, " + e.toString());
    } finally {
      try {
        if (answer != null)
          answer.close();
      } catch (Exception e) {}
    }

    return new Object[] { users, groups, entryMembership };
  }

  public Object[] listEntries() {
    // Returns null for a type value that matches none of the three constants.
    if (ldapType == TYPE_ACTIVE_DIRECTORY)
      return listActiveDirectoryEntries();
    else if (ldapType == TYPE_POSIX)
      return listPosixEntries();
    else if (ldapType == TYPE_GROUP_OF_NAMES)
      return listGroupOfNamesEntries();

    return null;
  }

  public boolean hasAnyEntry() {
    NamingEnumeration<SearchResult> answer = null;

    try {
      // No paging control is set here because the count limit of 1 asks for at most one entry.
      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      searchControls.setReturningAttributes(new String[] { "sAMAccountName" });
      searchControls.setCountLimit(1);
      // The filter covers both Active Directory classes and person, so it checks that the bind and
      // baseDn reach some entries.
      String searchFilter = "(|(objectClass=person)(objectClass=user)(objectClass=group))";

      answer = context.search(baseDn, searchFilter, searchControls);

      // Any search error returns false and is stored in lastError.
      if ((answer != null) && answer.hasMore())
        return true;
      else
        return false;
    } catch (Exception e) {
      lastError = e.toString();
      logger.error("LAp, {}", e.toString());
      return false;
    } finally {
      try {
        if (answer != null)
          answer.close();
      } catch (Exception e) {}
    }
  }

  /**
   * Writes every entry's cn under baseDn to standard output, one numbered line per entry.
   */
  public void printAllCns() {
    NamingEnumeration<SearchResult> answer = null;

    try {
      byte[] cookie = null;
      context.setRequestControls(new Control[] { new PagedResultsControl(appContext.ldapPageSize, Control.CRITICAL) });

      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      searchControls.setReturningAttributes(new String[] { "cn" });
      String searchFilter = "(objectClass=*)";

      do {
        answer = context.search(baseDn, searchFilter, searchControls);

        // The counter restarts for each page. With a page size of 100, the second page is numbered
        // from 1 again.
        int count = 0;
        while ((answer != null) && answer.hasMore()) {
          SearchResult sr = answer.next();
          Attributes attrs = sr.getAttributes();

          if (attrs == null)
            continue;

          try {
            // An entry without cn prints the exception text in place of its line.
            String cn = attrs.get("cn").get().toString();
            System.out.printf("%s, %s\n", ++count, cn);
          } catch (Exception e) {
            System.out.println(e.toString());
          }
        }

        Control[] controls = context.getResponseControls();
        if (controls == null)
          break;
        for (Control control : controls)
          if (control instanceof PagedResultsResponseControl)
            cookie = ((PagedResultsResponseControl) control).getCookie();

        context.setRequestControls(new Control[] { new PagedResultsControl(appContext.ldapPageSize, cookie, Control.CRITICAL) });
      } while (cookie != null);
    } catch (Exception e) {
      lastError = e.toString();
      logger.error("LApA, {}", e.toString());
    } finally {
      try {
        if (answer != null)
          answer.close();
      } catch (Exception e) {}
    }
  }

  public String getLastError() {
    // Never returns null, so callers can print the result directly.
    return (lastError == null) ? "" : lastError;
  }

  @Override
  public String toString() {
    // The password is left out of this text.
    return String.format("host = %s, unameDn = %s, basedn = %s", host, unameDn, baseDn);
  }

  public static void main(final String[] args) {
    // Connects without SSL on port 389 as a POSIX server, binds with the given DN, and lists all
    // cn values. If the bind fails, it prints the stored error instead.
    LdapAgent ldap = new LdapAgent("192.168.0.102", "cn=admin,o=example", "<password>", "o=example", LdapAgent.TYPE_POSIX, true, false, 389, "");
    if (ldap.bindAsLogin())
      ldap.printAllCns();
    else
      System.out.println(ldap.getLastError());

    // Runs whether or not the bind succeeded. close ignores a context that was never created.
    ldap.close();
  }
}
