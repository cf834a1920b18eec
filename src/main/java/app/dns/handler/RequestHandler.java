/*
 * Runs as a worker thread that takes DNS requests from a shared RequestQueue and decides how each
 * one is answered. run() screens each request in a fixed order: validity, license restrictions,
 * queue pressure, attack suspects, special signal and admin names, per-client bypass, and login.
 * It then classifies the domain, picks the user's policy and calls applyFilterPolicy, which sets
 * the blocked, passThrough and reason fields. talkToClient then sends a block redirect, a
 * safe-search CNAME or a JSON echo, or passes the request to forwardQuery, which tries redirects,
 * custom resolvers, zones and the cache before the upstream resolver. Most collaborators are
 * singletons fetched once in the constructor, and a static AttackGuard is shared by all handlers.
 */
package app.dns.handler;

import java.util.BitSet;

import app.AppConfig;
import app.License;
import app.RequestStats;
import nxd.cluster.ClusterInfo;
import nxd.data.AdStore;
import nxd.data.CategoryLookup;
import nxd.data.DomainChecker;
import nxd.data.DomainList;
import nxd.data.FileInfoStore;
import nxd.data.IpAllowList;
import nxd.data.IpBlockList;
import nxd.data.PolicyChecker;
import nxd.data.PolicyStore;
import nxd.data.QuotaManager;
import nxd.data.RedirectTable;
import nxd.data.SessionManager;
import nxd.dns.AdapResolver;
import nxd.dns.ClientState;
import nxd.dns.CnameCache;
import nxd.dns.DnsJsonConverter;
import nxd.dns.ForwardTask;
import nxd.dns.LocalZones;
import nxd.dns.ServerInfoProvider;
import nxd.dns.Throttle;
import nxd.dns.WildcardStore;
import nxd.dns.ZoneLookup;
import nxd.util.DateUtils;
import nxd.util.IpUtil;
import nxd.util.StringUtil;
import nxd.report.BlockStore;
import nxd.log.EventLogger;
import app.policy.FilterResult;
import nxd.policy.LocalProxyPolicy;
import app.policy.OptionFlags;
import app.policy.Session;
import app.talk.MasterClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * run() returns only when retiring is set. The try has no catch, so an exception thrown while
 * handling a request also ends the thread, after the finally block releases that request.
 */
public class RequestHandler extends Thread {
	private int		    handlerId       = 0;
	/**
	 * Carries forwarded queries and cache refreshes. The request object is passed as the
	 * asynchronous callback, so upstream replies are handled outside this loop.
	 */
	private Resolver    upstreamResolver = null;
	private RequestQueue requestQueue    = null;
	/**
	 * retire() writes this flag from another thread and run() reads it. Being volatile makes the
	 * write visible to run() without locking.
	 */
	private volatile boolean retiring	    = false;
	private Logger      logger              = null;
	private EventLogger eventLogger              = null;
	private AppConfig   cfgSettings         = null;
	private Throttle    throttle            = null;
	private PolicyStore policyById         = null;
	private FileInfoStore    fileStore           = null;
	private BlockStore  blockStore          = null;
	private DomainChecker domainChecker       = null;
	private SessionManager sessionManager       = null;
	private CategoryLookup    categoryLookup       = null;
	private ProxyLogger proxyLogger         = null;
	private QuotaManager    quotaManager         = null;
	private RedirectTable redirectTable        = null;
	private RequestStats queryCounter          = null;
	private ClusterInfo    clusterInfo          = null;
	private DomainList    domainList           = null;
	private WildcardStore wildcardStore        = null;
	private AdStore       adStore              = null;
	private AdapResolver resolverTable        = null;
	private IpAllowList    bypassIpTable        = null;
	private IpBlockList    blockIpTable         = null;
	private LocalZones    localDomainList      = null;
	private CnameCache    cnameCache           = null;
	private License cfgLicense      = null;
	private ZoneLookup    zoneLookup           = null;
	private PolicyChecker policyChecker        = null;
	private ClientState dnsCfg              = null;
	private OptionFlags    globlistCategory     = null;
	private ServerInfoProvider serverInfo           = null;
	private LocalProxyPolicy   nxProxyState         = null;
	// One guard counts the queries of all handlers.
	private static final AttackGuard attackGuard = new AttackGuard();
	
	/**
	 * Only stores the arguments and caches the singletons. Work starts when start() invokes run().
	 * The handler id goes into the thread name so log lines can be traced to one handler.
	 */
	public RequestHandler(int handlerId, Resolver re, RequestQueue requestQueue) {
		setName("RequestHandler - " + handlerId);
	    this.handlerId = handlerId;
		this.upstreamResolver = re;
		this.requestQueue = requestQueue;
		
		this.logger = LoggerFactory.getLogger(getClass());
		this.eventLogger = EventLogger.getInstance();
		this.cfgSettings = AppConfig.getInstance();
		this.throttle = Throttle.getInstance();
		this.policyById = PolicyStore.getInstance();
		this.fileStore = FileInfoStore.getInstance();
		this.blockStore = BlockStore.getInstance();
		this.domainChecker = DomainChecker.getInstance();
		this.sessionManager = SessionManager.getInstance();
		this.categoryLookup = CategoryLookup.getInstance();
		this.proxyLogger = ProxyLogger.getInstance();
		this.quotaManager = QuotaManager.getInstance();
		this.redirectTable = RedirectTable.getInstance();
		this.queryCounter = RequestStats.getInstance();
		this.clusterInfo = ClusterInfo.getInstance();
		this.domainList = DomainList.getInstance();
	    this.wildcardStore = WildcardStore.getInstance();
	    this.adStore = AdStore.getInstance();
	    this.resolverTable = AdapResolver.getInstance();
	    this.bypassIpTable = IpAllowList.getInstance();
	    this.blockIpTable = IpBlockList.getInstance();
	    this.localDomainList = LocalZones.getInstance();
	    this.cnameCache = CnameCache.getInstance();
	    this.cfgLicense = License.getInstance();
	    this.zoneLookup = ZoneLookup.getInstance();
	    this.policyChecker = PolicyChecker.getInstance();
	    this.dnsCfg = ClientState.getInstance();
	    this.globlistCategory = OptionFlags.getInstance();
	    this.serverInfo = ServerInfoProvider.getInstance();
		this.nxProxyState = LocalProxyPolicy.getInstance();
	}
	
	/**
	 * Used only so that the system block in applyFilterPolicy spares the loopback address and any
	 * address that serverInfo flags.
	 */
	private boolean isLocalAddress(String ip) {
		return ip.equals("127.0.0.1") || serverInfo.isBlocked(ip);
	}
	
	// True when the license's user or IP limit is exceeded for this request.
	private boolean canBypass(DnsRequest rq) {
		// Never true for local-zone requests or for an unlimited license. run() uses this to skip
		// domain classification, and applyFilterPolicy turns a true result into reason 17 with
		// pass-through, also counting the overflow on the license.
		if (rq.inLocalZone)
			return false;

		if (!cfgLicense.isUnlimited()) {
			String uname = rq.user.name;
			if (rq.hasRealUname())
				uname = rq.getRealUname();

			if (cfgSettings.loginEnabled && !rq.user.dummyFlag && cfgLicense.isUserLimitExceeded()) 
				return true;
			
			if (cfgLicense.isIpOverLimit(rq.clientIp)) 
				return true;
		}

		return false;
	}
	
    /**
     * Returns false when the request is blocked; the block reason is set on the request.
     */
	private boolean applyFilterPolicy(DnsRequest rq, FilterResult filter) {
		// 8 = Globlist
		if (cfgSettings.blacklistType != 8) {
			// The first rule that matches decides the result, so reordering these checks changes
			// outcomes. These license checks are skipped when blacklistType is 8. They set
			// passThrough true, so run() logs the request as blocked while talkToClient still
			// resolves it normally.
			if (cfgLicense.isBlocked() || cfgLicense.isSuspended()) {
				logger.error("RHiAD, License blocked by {}!", cfgLicense.getBlockReason());
				logger.info(cfgLicense.getStatus());

				rq.reasonCode = 123;
				rq.reason = ReasonCodes.toText(rq.reasonCode);
				rq.passThrough = true;

				return false;
			}

			if (cfgLicense.isRequestLimitExceeded()) {
				logger.error("RHiAD, Too many requests for the license!");
				logger.info(cfgLicense.getStatus());

				rq.reasonCode = 22;
				rq.reason = ReasonCodes.toText(rq.reasonCode);
				rq.passThrough = true;

				return false;
			}

			if (canBypass(rq)) {
				logger.error("RHiAD, User overflow, uname = {}, IP = {}.", rq.user.name, rq.clientIp);
				logger.info("RHiAD, {}.", cfgLicense.getStatus());
				rq.reasonCode = 17;
				rq.reason = ReasonCodes.toText(rq.reasonCode);

				cfgLicense.countOverflow();
				rq.passThrough = true;

				return false;
			}
		}

		// A global bypass-log entry only sets skipLog and then keeps checking. run() reads skipLog
		// to leave the request out of blockStore and the statistics.
		if (filter.hasNoPolicyIds() && filter.bypassLog) {
			logger.debug("RHiAD, Global byass log, {}.", rq.domain);
			rq.skipLog = true;
		}

		// System and global admin blocks force passThrough false, which overrides the log-only
		// value run() set earlier, so the client gets the block redirect even under a log-only
		// policy.
		if (filter.systemBlock && !isLocalAddress(rq.clientIp)) {
			logger.info("RHiAD, System block, {}.", rq.domain);

			rq.reasonCode = 24;
			rq.reason = ReasonCodes.toText(rq.reasonCode);
			rq.passThrough = false;

			return false;
		}

		if (filter.hasNoPolicyIds() && filter.adminBlock) {
			logger.info("RHiAD, Global admin block, {}.", rq.domain);

			rq.reasonCode = 1;
			rq.reason = ReasonCodes.toText(rq.reasonCode);
			rq.passThrough = false;

			return false;
		}

		// The three global checks apply only when the filter result carries no policy ids. The
		// scoped checks below need the current policy's id to be listed in the filter.
		if (filter.hasNoPolicyIds() && filter.bypassFilter) {
			logger.debug("RHiAD, Global bypass filter, {}.", rq.domain);
			rq.bypassFilter = true;

			return true;
		}

		// With filtering turned off, the request passes before any policy-scoped entry,
		// unclassified, category or quota check.
		if (!rq.policy.enableFilter) {
			logger.info("RHiAD, Filtering not enabled, {}.", rq.domain);

			return true;
		}

		if (filter.bypassLog && filter.hasPolicyId(rq.policy.id)) {
			logger.debug("RHiAD, Policy bypass log, {}.", rq.domain);
			rq.skipLog = true;
		}

		if (filter.adminBlock && filter.hasPolicyId(rq.policy.id)) {
			logger.info("RHiAD, Policy admin block, {}.", rq.domain);

			rq.reasonCode = 15;
			rq.reason = ReasonCodes.toText(rq.reasonCode);

			return false;
		}

		if (filter.bypassFilter && filter.hasPolicyId(rq.policy.id)) {
			logger.debug("RHiAD, Policy bypass filter, {}.", rq.domain);
			rq.bypassFilter = true;

			return true;
		}

		// Blocks from here on leave passThrough at the policy's logOnly value. Under a log-only
		// policy they are recorded, but talkToClient still resolves the query.
		if (rq.policy.blockAll) {
			logger.info("RHiAD, Block all, {}.", rq.domain);

			rq.reasonCode = 2;
			rq.reason = ReasonCodes.toText(rq.reasonCode);

			return false;
		}

		if (rq.policy.freeTime) {
			logger.info("RHiAD, Block time, {}.", rq.domain);

			rq.reasonCode = 23;
			rq.reason = ReasonCodes.toText(rq.reasonCode);

			return false;
		}

		// Applies only when the feature is on and the policy sets a positive limit. The user name
		// is the key passed to adStore.
		if (cfgSettings.bandwidthEnabled && rq.policy.bandwidthLimit > 0 && adStore.isOverLimit(rq.user.name)) {
			logger.info("RHiAD, Bandwidth limit exceeded, {}.", rq.domain);

			rq.reasonCode = 16;
			rq.reason = ReasonCodes.toText(rq.reasonCode);

			return false;
		}

		// PTR queries are exempt here because run() never classifies them.
		if (rq.policy.blockUnclass && rq.queryType != Type.PTR && rq.categories.isEmpty()) {
			logger.info("RHiAD, Unclassified domain, {}.", rq.domain);

			rq.reasonCode = 4;
			rq.reason = ReasonCodes.toText(rq.reasonCode);

			return false;
		}
		
		if (rq.policy.adRemove && rq.categories.get(cfgSettings.adCategoryId)) {
			logger.info("RHiAD, Ad-remove domain, {}.", rq.domain);

			rq.reasonCode = 19;
			rq.reason = ReasonCodes.toText(rq.reasonCode);

			return false;
		}

		// Requests for local zone domains skip these checks.
		if (!rq.inLocalZone) {
			// Domains in domainList, and SRV and PTR queries, are exempt. A maxDomainLen of zero
			// or less turns the check off. Example: with maxDomainLen 40, a 52-character A query
			// for a domain not in domainList gets reason 10 and is counted as suspicious.
			if (!domainList.contains(rq.domain) && rq.queryType != Type.SRV && rq.queryType != Type.PTR && rq.policy.maxDomainLen > 0 && rq.domain.length() > rq.policy.maxDomainLen) {
				logger.info("RHiAD, Domain too long, {}.", rq.domain);

				rq.reasonCode = 10;
				rq.reason = ReasonCodes.toText(rq.reasonCode);

				queryCounter.countSuspicious();

				return false;
			}

			// Only A, AAAA and PTR queries pass. For example, an MX query under such a policy gets
			// reason 14.
			if (rq.policy.aRecordOnly && rq.queryType != Type.A && rq.queryType != Type.AAAA && rq.queryType != Type.PTR) {
				logger.info("RHiAD, A-Record only, {}, {}.", rq.domain, rq.queryType);

				rq.reasonCode = 14;
				rq.reason = ReasonCodes.toText(rq.reasonCode);

				queryCounter.countSuspicious();

				return false;
			}

			if (rq.policy.blockCovertChan && (rq.queryType == Type.TXT || rq.queryType == Type.NULL)) {
				logger.info("RHiAD, Covert channel, {}.", rq.domain);

				rq.reasonCode = 12;
				rq.reason = ReasonCodes.toText(rq.reasonCode);

				queryCounter.countSuspicious();

				return false;
			}

			if (rq.policy.blockMailerWorm && (rq.queryType == Type.MX || rq.queryType == Type.SPF)) {
				logger.info("RHiAD, Mailer worm, {}.", rq.domain);

				rq.reasonCode = 13;
				rq.reason = ReasonCodes.toText(rq.reasonCode);

				queryCounter.countSuspicious();

				return false;
			}
		}

		// The clone is needed because and() changes a BitSet in place, and rq.categories must stay
		// whole. categoriesHash covers the full category set before any masking, for the
		// exact-match test below.
		BitSet counter = (BitSet) rq.categories.clone();
		int categoriesHash = counter.hashCode();
		
		// In Globlist mode, the global option set is matched first, and a hit blocks with reason
		// 3. Otherwise counter is rebuilt from the full categories with bits 0 through 98 cleared,
		// because clear's upper bound is exclusive. Only the remaining bits then meet the policy's
		// block set.
		if (cfgSettings.blacklistType == 8) {
			if (globlistCategory.enabled && rq.categories.get(cfgSettings.adCategoryId)) {
				logger.info("RHiAD, Ad-remove domain by Globlist, {}.", rq.domain);

				rq.reasonCode = 19;
				rq.reason = ReasonCodes.toText(rq.reasonCode);

				return false;
			}

			counter.and(globlistCategory.options);

			if (!counter.isEmpty()) {
				String cat = categoryLookup.toNames(counter);

				logger.info("RHiAD, Blocked by category ({}), {}.", cat, rq.domain);

				rq.reasonCode = 3;
				rq.blockedCategories = (BitSet) counter.clone();
				rq.reason = String.format("Blocked categories (%s)", cat);

				return false;
			}

			counter = (BitSet) rq.categories.clone();
			counter.clear(0, 99);
		}

		counter.and(rq.policy.blockCategory);
		int blockedHash = counter.hashCode();

		// With exactCategoryMatch on, equal sets give equal hashes, so the block applies when
		// every category of the domain is in the block set. Example: categories {3,7} and block
		// set {3} give an intersection of {3}, which hashes to 1242 against 1114 for {3,7}, so the
		// request is not blocked. Categories {3} alone would be blocked.
		if (!counter.isEmpty() && (!cfgSettings.exactCategoryMatch || (cfgSettings.exactCategoryMatch && categoriesHash == blockedHash))) {
			String cat = categoryLookup.toNames(counter);

			logger.info("RHiAD, Blocked by category ({}), {}.", cat, rq.domain);

			rq.reasonCode = 3;
			rq.blockedCategories = (BitSet) counter.clone();
			rq.reason = String.format("Blocked categories (%s)", cat);

			return false;
		}

		// Dummy users leave here, before the quota step, so they never consume quota.
		if (rq.user.dummyFlag) {
			return true;
		}

		// counter becomes the domain's categories that fall in the policy's quota set. Example:
		// quotaCategory {5} and categories {5,9} give {5}, which is non-empty, so the quota is
		// checked. quotaAll subjects every request to the quota.
		counter = (BitSet) rq.categories.clone();
		counter.and(rq.policy.quotaCategory);

		if (rq.policy.quotaAll || !counter.isEmpty()) {
			// When quota is granted, the request passes and consume is called for the user. The
			// matched categories are still stored in blockedCategories.
			if (quotaManager.hasQuota(rq.user.name, rq.policy.quota)) {
				rq.passThrough = true;
				rq.blockedCategories = (BitSet) counter.clone();

				quotaManager.consume(rq.user.name);
			} else {
				String cat = categoryLookup.toNames(counter);

				logger.info("RHiAD, Quota block by category ({}), {}.", cat, rq.domain);

				rq.reasonCode = 8;
				rq.blockedCategories = (BitSet) counter.clone();

				if (rq.policy.quotaAll)
					rq.reason = "No quota remained for Internet";
				else
					rq.reason = String.format("No quota remained for categories (%s)", cat);

				return false;
			}
		}

		return true;
	}
	
	private boolean isGoogleSearchHost(String s) {
		return s.matches("^(www|encrypted)\\.google\\.\\w{2,3}(\\.\\w{2})?$");
	}
	
	private boolean isYoutubeHost(String s) {
		// This cheap substring test rejects most names before the exact comparisons. The last
		// comparison still needs it to pass, because "youtube-nocookie" contains "youtube".
		if (!s.contains("youtube"))
			return false;

		return s.equals("www.youtube.com") || 
				s.equals("m.youtube.com") || 
				s.equals("youtubei.googleapis.com") || 
				s.equals("youtube.googleapis.com") || 
				s.equals("www.youtube-nocookie.com");
	}
	
	private boolean isBingHost(String s) {
		return s.equals("www.bing.com");
	}
	
	// process queries locally or remotely
	private void forwardQuery(DnsRequest rq) {
		// Redirect-table entries apply only to A queries. Every other type goes straight to the
		// resolution chain below.
		if (rq.queryType == Type.A) {
			boolean doBypass = false;
			String rCname = redirectTable.getDomain(rq.domain);
			String rIp = redirectTable.getIp(rq.domain);

			// Because && binds tighter than ||, the test is true when either target is 0.0.0.0.
			// That value turns off redirection, and the query continues to normal resolution.
			if (rCname != null && rCname.equals("0.0.0.0") || rIp != null && rIp.equals("0.0.0.0")) {
				doBypass = true;
				logger.debug("RHsFM, Redirected domain with bypass flag, {} -> {}.", rq.domain, rCname);
			}

			// An IP redirect takes precedence over a domain redirect when both are set. Custom
			// queries get the target as JSON bytes instead of a DNS answer.
			if (rIp != null && doBypass == false) {
				logger.debug("RHsFM, Redirected IP, {} -> {}.", rq.domain, rIp);

				if (rq.customQuery) {
					DnsJsonConverter.sendJson(rq, rIp.getBytes());
					return;
				}

				logger.debug("RHsFM, Redirecting to {}.", rIp);

				if (rq.signalRelay) {
					logger.debug("RHsFM, Signal relay redirection to {}.", rIp);
					DnsJsonConverter.sendRelayRedirect(rq, rIp);
				} else
					DnsJsonConverter.sendRedirect(rq, rIp);
				
				return;
			}

			if (rCname != null && doBypass == false) {
				logger.debug("RHsFM, Redirected domain, {} -> {}.", rq.domain, rCname);

				if (rq.customQuery) {
					DnsJsonConverter.sendJson(rq, rCname.getBytes());
					return;
				}

				// If no CNAME message can be built, the error is logged and the query falls
				// through to normal resolution below.
				Message answerMessage = cnameCache.buildCname(rq, rCname);

				if (answerMessage != null) {
					DnsJsonConverter.sendMessage(rq, answerMessage);
					return;
				}

				logger.error("RHsFM, Domain to domain redirection but couldn't find a CNAME cache!");
			}
		}

		// Signal relays that don't ask for resolution get the same fixed acknowledgement address
		// that talkToClient sends for signal queries.
		if (rq.signalRelay && !rq.relayResolve) {
			logger.debug("RHsFM, Signal relay, sending SUCC_KW.");

			DnsJsonConverter.sendAddress(rq, "127.100.100.100");

			return;
		}

		// Sources are tried in this order: per-domain resolver, zoneLookup, wildcardStore, the
		// private-PTR NXDOMAIN rule, the cache, and then upstream. The first one that answers ends
		// the method.
		Resolver r = resolverTable.getResolver(rq.domain);

		if (r != null) {
			rq.customResolver = true;
			logger.debug("RHsFM, AD domain #2, {}.", rq.domain);
			r.sendAsync(rq.query, rq);
			return;
		}

		Message fakeMessage = zoneLookup.lookup(rq);

		if (fakeMessage != null) {
			logger.debug("RHsFM, Found from ZoneLookup, {}.", rq.domain);

			DnsJsonConverter.sendMessage(rq, fakeMessage);

			return;
		}

		fakeMessage = wildcardStore.find(rq);

		if (fakeMessage != null) {
			logger.debug("RHsFM, From zone-transfer, {}.", rq.domain);

			DnsJsonConverter.sendMessage(rq, fakeMessage);

			return;
		}

		// Private-range reverse lookups get NXDOMAIN unless configuration allows forwarding them.
		if (rq.queryType == Type.PTR && !dnsCfg.forwardPrivatePtr() && IpUtil.isPrivatePtr(rq.domain)) {
			logger.debug("RHsFM, Answer with NX rcode, Private PTR query to public DNS, {}.", rq.domain);

			DnsJsonConverter.sendNxDomain(rq);

			return;
		}

		Message cachedMessage = cnameCache.lookup(rq);

		if (cachedMessage != null) {
			if (cfgSettings.dumpEnabled && cfgSettings.isDumpDomain(rq.domain)) {
				logger.info("RHsFM, Dump msg from a cached response to client.");
				logger.info("RHsFM, {}.", cachedMessage);
			}

			DnsJsonConverter.sendMessage(rq, cachedMessage);

			return;
		}
		
		// Above 30 forwarding errors, this handler thread sleeps one second before sending. That
		// also delays every request this handler would take from the queue next.
		if (queryCounter.getFwdErrCount() > 30) {
			System.out.println("RHsFM, Too many errors in request forwarding, need to wait for a while, " + queryCounter.getFwdErrCount());
			
			StringUtil.sleep(1000);
		}
			
		// With HTTPS DNS available, each query gets its own ForwardTask thread. Otherwise the
		// resolver sends asynchronously. Either way this method returns before the reply arrives.
		if (dnsCfg.canUseHttpsDns())
			new ForwardTask(rq, this.upstreamResolver).start();
		else
			this.upstreamResolver.sendAsync(rq.query, rq);
	}
	
	private boolean findRemoteUser(DnsRequest rq) {
		logger.debug("RequestHandler.findRemoteUser, Trying to find a remote user for {}.", rq.domain);

		if (rq.token.equals("192.168.0.100") || IpUtil.isValidIp(rq.token)) {
			rq.user = sessionManager.findByIp(rq.clientIp);

			if (rq.user != null) {
				logger.debug("RequestHandler.findRemoteUser, Found a user based on client IP, - {} = {}.", rq.clientIp, rq.user.name);

				return true;
			}
		} else {
			rq.user = sessionManager.findByToken(rq.token);

			if (rq.user == null)
				return false;

			logger.debug("RequestHandler.findRemoteUser, Found a remote user by token, {}.", rq.user.name);
			
			if (rq.hasRealUname()) {
				Session u2 = sessionManager.findByUname(rq.getRealUname());

				if (u2 != null) {
					rq.user = u2;

					logger.debug("RequestHandler.findRemoteUser, Found a remote user by realUname, {}.", rq.user.name);

					return true;
				}
			}
		}

		return rq.user != null;
	}
	
	/**
	 * Only sets the flag. run() checks it after each dequeue and after each finished request, so
	 * it takes effect within one request.
	 */
	public void retire() {
		this.retiring = true;
	}
	
	/**
	 * An empty name from sessionManager means no session existed, so nothing is logged. The
	 * cluster master is still told about the logout.
	 */
	private void logout(String clientIp) {
		String uname = sessionManager.logout(clientIp);
		if (!StringUtil.isEmpty(uname))
			logger.info("RHdL, User logout, {}, {}.", clientIp, uname);

		if (cfgSettings.clusterEnabled)
			MasterClient.getInstance().logout(clientIp);
	}
		
	// Registers a VxLogon login session for the client IP.
	private void vxLogon(String clientIp, String loginUid) {
		// The whole query name arrives as loginUid. replaceFirst treats its pattern as a regex, so
		// the leading dot matches any single character. Example: with logonDomain "corp",
		// "user1.corp" becomes "user1". Sessions are registered only for private client IPs.
		if (StringUtil.isEmpty(loginUid))
			return;

		String uname = loginUid.replaceFirst("." + cfgSettings.logonDomain, "");

		if (StringUtil.isEmpty(uname)) {
			logger.error("RHdND, Empty uname, {}.", clientIp);

			return;
		}

		if (!IpUtil.isPrivateIp(clientIp)) {
			logger.error("RHdND, Not a private IP, {}, {}.", clientIp, uname);

			return;
		}

		boolean isNew = sessionManager.register(clientIp, uname);

		// The session is looked up again after register so the log names the session user. The
		// cluster master is told only when that lookup succeeds.
		Session u = sessionManager.findSession(clientIp, uname);
		
		if (u == null)
			logger.error("RHdND, Couldn't find the user {}, {}.", clientIp, uname);
		else {
			if (isNew)
				logger.info("RHdND, New login session by VxLogon for {}, {}.", clientIp, u.name);
			else
				logger.debug("RHdND, Login session refreshed by VxLogon for {}, {}.", clientIp, u.name);
		}

		if (u != null) {
			if (cfgSettings.clusterEnabled)
				MasterClient.getInstance().login(clientIp, uname);
		}
	}
	
	private void talkToClient(DnsRequest rq) {
		// Replies are chosen in this order: block redirect, signal acknowledgement, safe-search
		// rewrite, ZX/HX or IP-host JSON echo, and otherwise forwardQuery. A blocked request with
		// passThrough true skips the first step and is answered like any other.
		if (rq.blocked && !rq.passThrough) {
			DnsJsonConverter.sendRedirectToServer(rq, false);
			return;
		}

		if (rq.signalQuery) {
			logger.debug("RequestHandler.talkToClient, Signal query, sending SUCC_KW.");

			DnsJsonConverter.sendAddress(rq, "127.100.100.100");

			return;
		}

		// Safe-search rewrites apply only to A and AAAA queries without a filter bypass. When
		// buildCname returns null, control falls through to the later steps.
		if ((rq.queryType == Type.A || rq.queryType == Type.AAAA) && !rq.bypassFilter && rq.policy.isSafeMode()) {
			if (isGoogleSearchHost(rq.domain)) {
				logger.debug("RequestHandler.talkToClient, Safe-search for Google, {}.", rq.domain);

				Message cachedMessage = cnameCache.buildCname(rq, "forcesafesearch.google.com");

				if (cachedMessage != null) {
					DnsJsonConverter.sendMessage(rq, cachedMessage);
					return;
				}
				// else - Couldn't get forcesafesearch.google.com address. Just bypass.                                       
			} else if (isBingHost(rq.domain)) {
				logger.debug("RequestHandler.talkToClient, Safe-search for Bing, {}.", rq.domain);

				Message cachedMessage = cnameCache.buildCname(rq, "strict.bing.com");

				if (cachedMessage != null) {
					DnsJsonConverter.sendMessage(rq, cachedMessage);
					return;
				}
				// else - Couldn't get strict.bing.com address. Just bypass.
			} else if (!rq.policy.warnMode && isYoutubeHost(rq.domain)) {
				// only for youtube
				logger.debug("RequestHandler.talkToClient, Safe-search for Youtube, {}.", rq.domain);

				Message cachedMessage = null;

				// safeMode 1 picks the moderate target and 2 the strict one. Any other value
				// leaves the message null, so the query is forwarded unchanged.
				if (rq.policy.safeMode == 1)
					cachedMessage = cnameCache.buildCname(rq, "restrictmoderate.youtube.com");
				else if (rq.policy.safeMode == 2)
					cachedMessage = cnameCache.buildCname(rq, "restrict.youtube.com");

				if (cachedMessage != null) {
					DnsJsonConverter.sendMessage(rq, cachedMessage);
					return;
				}
				// else - Couldn't get youtube addresses. Just bypass.                                                        
			}
		}

		// These protocols are answered by echoing the query name back as JSON, without any
		// resolution.
		if (rq.zxProtocol || rq.hxProtocol) {
			logger.debug("RequestHandler.talkToClient, Responding to ZX or HX protocol, {}.", rq.domain);
			DnsJsonConverter.sendJson(rq, rq.domain.getBytes());

			return;
		}
		
		if (rq.customQuery && IpUtil.isValidIp(rq.domain)) {
			logger.debug("RequestHandler.talkToClient, Bypassing IP host for custom query, {}.", rq.domain);
			DnsJsonConverter.sendJson(rq, rq.domain.getBytes());
			return;
		}

		forwardQuery(rq);
		return;
	}

	/**
	 * Called only when the queue is over its drop threshold. Names ending in ".local", or having a
	 * local or per-domain resolver, are always kept. Other names are kept only for A queries of at
	 * most 32 characters. Example: "foo.example.com" as AAAA is dropped, and as A (15 characters)
	 * it is kept.
	 */
	private boolean isDroppedQuery(String domain, int requestType) {
		if (!domain.endsWith(".local")
				&& localDomainList.getResolver(domain) == null
				&& resolverTable.getResolver(domain) == null) {
			if (requestType != Type.A || domain.length() > 32)
				return true;
		}

		return false;
	}
	
	/**
	 * The finally block releases the request on every path, including each continue and the
	 * retiring return at the end.
	 */
	@Override
	public void run() {
		DnsRequest rq  = null;

		while (true) {
			rq = requestQueue.nextRequest();
			// A null from the queue is skipped and the loop asks again.
			if (rq == null)
				continue;

			// A retired handler hands the request to a current one, which has the new resolver.
			if (retiring) {
				// The hand-back happens before the try, so the finally block does not release a
				// request that another handler still needs.
				requestQueue.enqueue(rq);
				return;
			}

			try {
				// Invalid queries are only written to the event log and get no reply.
				if (rq.invalid) {
					eventLogger.log(
							new String[] { "rhr","invalid query", 
									rq.domain, rq.clientIp }, 
							String.format(
									"RHr, Invalid query! domain = %s, ip = %s.",
									rq.domain, rq.clientIp)
					);

					continue;
				}

				// With a free license in Globlist mode, HTTPS queries and signal relays are
				// dropped without a reply.
				if (rq.httpsQuery && cfgLicense.isFree() && cfgSettings.blacklistType == 8) {
					logger.info("RHr, HTTPS query not allowed for Globlist!");

					continue;
				}
				
				if (rq.signalRelay && cfgLicense.isFree() && cfgSettings.blacklistType == 8) {
					logger.info("RHr, Signal relay not allowed for Globlist!");

					continue;
				}

				// Drop useless queries after queue size is over a limit
				if (requestQueue.size() > cfgSettings.queueDropThreshold && isDroppedQuery(rq.domain, rq.queryType))
					continue;

				// Cache refreshes go straight upstream, skipping all filtering, logging and reply
				// logic below.
				if (rq.cacheRefresh) {
					logger.debug("RHr, Cache refresh for {}.", rq.domain);

					this.upstreamResolver.sendAsync(rq.query, rq);

					continue;
				}

				Record question = rq.query.getQuestion();
				logger.debug("RHr, RH #{}, {}, rqSize = {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.",
						handlerId, rq.domain, requestQueue.size(), 	question.getDClass(), question.getTTL(), question.getType(), rq.clientIp);

				// An empty domain is logged and dropped with no reply.
				if (StringUtil.isEmpty(rq.domain)) {
					logger.info("RHr, Empty domain query, {}, rqSize = {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.",
							rq.domain, requestQueue.size(), question.getDClass(), question.getTTL(), question.getType(), rq.clientIp);

					continue;
				}

				// The guard is shared by all handler threads. Holding its monitor keeps recording
				// an access and checking for suspects as one step relative to other handlers.
				synchronized (attackGuard) {
					attackGuard.recordAccess(rq.domain, rq.clientIp);
					if ((dnsCfg.dropAttackRequestByDomain && attackGuard.isSuspectDomain(rq.domain))
							|| (dnsCfg.dropAttackRequestByIp && attackGuard.isSuspectIp(rq.clientIp))) {
						logger.debug("RHr, Drop attack suspect, {}, {}.", rq.domain, rq.clientIp);
						continue;
					}
				}

				if (cfgSettings.dumpEnabled) {
					if (cfgSettings.isDumpDomain(rq.domain)) {
						logger.info("RHr, Dump data of a client query.");
						logger.info("RHr, {}.", rq.query);

						Record records[] = rq.query.getSectionArray(Section.ADDITIONAL);

						if (records != null && records.length > 0) {
							Record record = records[0];

							logger.info(record.toString());
							logger.info("Type = {}, Type.OPT = {}, rdata = {}", record.getType(), Type.OPT, record.rdataToString());
						}
					}
				}

				// inLocalZone must be set before canBypass and applyFilterPolicy read it.
				// Local-zone requests skip the license-overflow and the length and record-type
				// checks.
				if (zoneLookup.contains(rq.domain))
					rq.inLocalZone = true;

				if (dnsCfg.dropPtrForPrivateIp && rq.queryType == Type.PTR && IpUtil.isPrivatePtr(rq.domain)) {
					logger.debug("RHr, Drop PTR query for private IP, {}.", rq.domain);

					DnsJsonConverter.sendNxDomain(rq);

					continue;
				}

				// Do not process IPv6 PTR queries, but send directly upstream
				if (rq.queryType == Type.PTR && rq.domain.endsWith(".ip6.arpa")) {
					logger.debug("RHr, Bypass ipv6 PTR, {}.", rq.domain);

					forwardQuery(rq);

					continue;
				}

				// The special names from here through the version signal are answered before any
				// login check or filtering, so they work for clients without a session.
				if (cfgSettings.isAdminDomain(rq.domain)) {
					DnsJsonConverter.sendAdminRedirect(rq);

					logger.debug("RHr, Admin domain redirection for {}.", rq.clientIp);

					continue;
				}

				// These are prefix tests, so any name that starts with the string matches. Signal
				// relays get a false flag on the server redirect, and all other clients get true.
				if (rq.domain.startsWith("block.corp.example")) {
					if (rq.signalRelay) {
						DnsJsonConverter.sendRedirectToServer(rq, false);

						logger.debug("RHr, Domain redirection by block domain for NxRelay, {}.", rq.clientIp);

						continue;
					}

					DnsJsonConverter.sendRedirectToServer(rq, true);

					logger.debug("RHr, Domain redirection by block domain for {}.", rq.clientIp);

					continue;
				} else if (rq.domain.startsWith("nslookup.corp.example")) {
					DnsJsonConverter.sendRedirectToServer(rq, true);

					logger.debug("RHr, Domain redirection by nslookup domain for {}.", rq.clientIp);

					continue;
				} else if (rq.domain.startsWith("home.portal.example")) {
					DnsJsonConverter.sendRedirectToServer(rq, true);

					logger.debug("RHr, Domain redirection by NXHOME_DOMAIN for {}.", rq.clientIp);

					continue;
				} else if (rq.domain.startsWith("auto-switch-")) {
					// The success address is sent only when auto-switch is on and the name exactly
					// equals the configured one. Any other "auto-switch-" name gets 127.100.100.1.
					if (nxProxyState.useAutoSwitch && rq.domain.equals(nxProxyState.autoSwitchDomain)) {
						DnsJsonConverter.sendAddress(rq, "127.100.100.100");

						logger.debug("RHr, NxProxy auto-switch domain found, domain = {}, cltIp = {}.", rq.domain, rq.clientIp);

						continue;
					}

					DnsJsonConverter.sendAddress(rq, "127.100.100.1");
						
					logger.debug("RHr, Invalid auto-switch domain found, domain = {}, cltIp = {}.", rq.domain, rq.clientIp);

					continue;
				}
				
				if (rq.queryType == Type.PTR && !dnsCfg.allowPtrForServerIp && serverInfo.isBlockedArpa(rq.domain)) {
					logger.debug("RHr, Drop PTR query for myself, {}.", rq.domain);

					DnsJsonConverter.sendNxDomain(rq);

					continue;
				}

				if (cfgSettings.isLoginDomain(rq.domain)) { // Login redirection
					DnsJsonConverter.sendRedirectToServer(rq, true);

					logger.debug("RHr, Login redirection by login domain for {}.", rq.clientIp);

					continue;
				}

				if (rq.domain.startsWith("logout.signal.corp.example") || cfgSettings.isLogoutDomain(rq.domain)) {
					// clear session if exists
					logout(rq.clientIp);

					DnsJsonConverter.sendRedirectToServer(rq, true);

					logger.debug("RHr, Logout signal for {}.", rq.clientIp);

					continue;
				}

				if (cfgSettings.useVxlogon && cfgSettings.isVxLogonDomain(rq.domain)) {
					vxLogon(rq.clientIp, rq.domain);

					DnsJsonConverter.sendRedirectToServer(rq, true);

					logger.debug("RHr, VxLogon logon signal for {}.", rq.clientIp);

					continue;
				}

				if (rq.domain.startsWith("version.signal.corp.example")) {
					DnsJsonConverter.sendVersion(rq);

					logger.debug("RHr, Version signal for {}.", rq.clientIp);

					continue;
				}

				// Local-domain resolvers win over the client IP tables and all filtering.
				Resolver r = localDomainList.getResolver(rq.domain);

				if (r != null) {
					rq.customResolver = true;

					logger.debug("RHr, Local domain = {}.", rq.domain);

					r.sendAsync(rq.query, rq);

					continue;
				}

				// Clients in either IP table are forwarded with no login or filtering.
				if (bypassIpTable.contains(rq.clientIp) || blockIpTable.contains(rq.clientIp)) {
					logger.debug("RHr, Bypass All, {} - {}.", rq.clientIp, rq.domain);

					forwardQuery(rq);

					continue;
				}

				if (rq.domain.startsWith("use-application-dns.net")) {
					logger.debug("RHr, NXDOMAIN to DOH, {} - {}.", rq.clientIp, rq.domain);

					DnsJsonConverter.sendNxDomain(rq);

					continue;
				}

				// Query type 65 gets a REFUSED reply.
				if (rq.queryType == 65) {
					logger.debug("RHr, REFUESD to Type 65, {} - {}.", rq.clientIp, rq.domain);

					DnsJsonConverter.sendRefused(rq);

					continue;
				}

				// The filter result drives the rest of this method and applyFilterPolicy. A full
				// bypass forwards at once, without login or filtering.
				FilterResult filter = fileStore.lookup(rq.domain);

				if (filter.isFullyBypassed()) {
					logger.debug("RHr, Total bypass for {}.", rq.domain);

					forwardQuery(rq);

					continue;
				}

				// A filter-only bypass skips the hostname-without-dot and blocked-type checks. A
				// blocked type is dropped with no reply.
				if (!filter.isFilterOnlyBypass()) {
					if (dnsCfg.dropHostnameWithoutDomain && rq.domain.indexOf('.') == -1) {
						logger.debug("RHr, Drop packet for hostname without domain {}.", rq.domain);

						DnsJsonConverter.sendNxDomain(rq);

						continue;
					}

					if (dnsCfg.isRequestTypeBlocked(rq.queryType)) {
						logger.info("RHr, Blocked request type! domain = {}, type = {}, ip = {}.", rq.domain, rq.queryType, rq.clientIp);

						continue;
					}
				}

				if (filter.dropPacket) {
					logger.debug("RHr, Drop packet by whitelist for {}.", rq.domain);

					continue;
				}

				// While login is disabled, remote clients get the same address sent for a failed
				// remote login, and nothing is filtered for them.
				if (!cfgSettings.loginEnabled) {
					if (rq.remoteSignal || rq.remote) {
						DnsJsonConverter.sendAddress(rq, "127.100.100.1");

						logger.warn("RHr, Login disabled for remote user! client IP = {}.", rq.clientIp);

						continue;
					}
				}

				// While the queue is full, only A and AAAA queries survive unless the filter
				// bypasses filtering.
				if (!filter.bypassFilter && requestQueue.isFull()) {
					if (rq.queryType != Type.A && rq.queryType != Type.AAAA) {
						logger.debug("RHr, Queue full drop for {}, {}.", rq.domain, rq.queryType);

						continue;
					}
				}

				// Remote users must resolve to a session before anything else. Signal names are
				// answered here, and any other domain falls through to filtering with rq.user
				// already set.
				if (cfgSettings.loginEnabled && rq.remote) {
					if (findRemoteUser(rq)) {
						if (rq.domain.equals("ping.signal.corp.example")) {
							DnsJsonConverter.sendAddress(rq, "127.100.100.100");

							// Touches blockStore only while the current minute leaves remainder 4
							// when divided by 5, such as minutes 04, 09 and 14.
							if (StringUtil.toInt(DateUtils.formatNow("mm")) % 5 == 4)
								blockStore.touch(rq);

							continue;
						}

						if (rq.domain.equals("ipupdate.signal.corp.example")) {
							// The zone entry is updated before the static-IP check, so it changes
							// even when the session update below is refused.
							zoneLookup.updateRemote(rq.clientIp, rq.token);

							if (sessionManager.isStaticIp(rq.clientIp)) {
								DnsJsonConverter.sendAddress(rq, "127.100.100.2");
								logger.error("RHr, IPUPDATE signal from a static IP user found! - {}.", rq.clientIp);

								continue;
							}

							DnsJsonConverter.sendAddress(rq, "127.100.100.100");

							sessionManager.updateRemoteIp(rq.clientIp, rq.token);

							if (StringUtil.toInt(DateUtils.formatNow("mm")) % 5 == 4)
								blockStore.touch(rq);

							continue;
						}

						if (rq.domain.equals("start.signal.corp.example") || 
								rq.domain.equals("stop.signal.corp.example") || 
								rq.domain.equals("switch.signal.corp.example")) {
							DnsJsonConverter.sendAddress(rq, "127.100.100.100");

							blockStore.touch(rq);

							continue;
						}

						if (rq.domain.endsWith("applog.signal.corp.example")) {
							DnsJsonConverter.sendAddress(rq, "127.100.100.100");

							blockStore.recordAppLog(rq);

							queryCounter.countAppLog();

							continue;
						}

						if (rq.domain.endsWith("proxylog.signal.corp.example")) {
							DnsJsonConverter.sendAddress(rq, "127.100.100.100");

							DnsRequest copy = blockStore.parseProxyLog(rq);

							proxyLogger.log(copy);
							queryCounter.countProxyLog();

							continue;
						}
					} else {
						logger.debug("RHr, Remote login failed from {}.", rq.clientIp);
						DnsJsonConverter.sendAddress(rq, "127.100.100.1");
						continue;
					}
				}

				// For local clients, rq.user is always replaced by the session found for the
				// client IP.
				if (cfgSettings.loginEnabled && !rq.remote) {
					if (StringUtil.isNotEmpty(rq.relayUname) && sessionManager.findSession(rq.clientIp, rq.relayUname) != null) {
						logger.debug("RequestHandler.run, User found by relayUname, uname = {}, ip = {}.", rq.relayUname, rq.clientIp);
					}

					rq.user = sessionManager.findByIp(rq.clientIp);

					if (rq.user == null) {
						// Names with a per-domain resolver still resolve for clients without a
						// session.
						Resolver r2 = resolverTable.getResolver(rq.domain);

						if (r2 != null) {
							rq.customResolver = true;
							logger.debug("RHr, AD domain #1, {}.", rq.domain);
							r2.sendAsync(rq.query, rq);

							continue;
						}

						// A relay client without a session is logged as blocked with reason 5. If
						// the cluster master is down, the query is forwarded unfiltered. Otherwise
						// A queries get the login redirect, and every other type is dropped
						// silently and counted as a drop.
						if (!filter.bypassAuth) {
							if (rq.signalRelay || rq.relayClient) {
								logger.debug("RHr, Anonymous user from {} blocked.", rq.clientIp);

								rq.reasonCode = 5;
								rq.reason = ReasonCodes.toText(rq.reasonCode);

								proxyLogger.log(rq);

								DnsJsonConverter.sendRedirectToServer(rq, false);

								continue;
							}

							if (cfgSettings.clusterEnabled && clusterInfo.masterDown) {
								logger.debug("RHr, Login redireciton disabled as master node down, {}.", rq.clientIp);
								forwardQuery(rq);
								continue;
							}

							if (!cfgSettings.disableLoginRedirection && rq.queryType == Type.A) {
								logger.debug("RHr, Login redirection for {}.", rq.clientIp);

								DnsJsonConverter.sendRedirectToServer(rq, true);

								throttle.recordRedirect();

								continue;
							} else {
								throttle.recordDrop();

								continue;
							}
						}

						logger.debug("RHr, Bypass authentication by whitelist for {}.", rq.domain);
					}
				}
				
				// Covers clients when login is disabled and unauthenticated clients let through by
				// bypassAuth.
				if (rq.user == null) {
					rq.setDefaultUser();
				}

				// Classification is skipped for PTR queries and license overflow, so rq.categories
				// keeps its prior value.
				if (rq.queryType != Type.PTR && !canBypass(rq)) {
					rq.categories = domainChecker.classify(rq.domain, rq.queryType);
				}

				rq.categoryNames = categoryLookup.toNames(rq.categories);
				rq.categoryIds = StringUtil.toIdString(rq.categories);

				// The first element is the policy id and the second the group given to
				// setSecondaryPolicy.
				int[] resolvedPolicy = rq.user.pickPolicy(cfgSettings.freeTime);
				rq.policy = policyById.getPolicy(resolvedPolicy[0]);
				// A missing policy drops the request with no reply, except in Globlist mode, where
				// policy 1 is used instead.
				if (rq.policy == null) {
					if (cfgSettings.blacklistType != 8) {
						logger.error("RHr, No policy for {}.", rq.user.name);
						continue;
					}

					logger.warn("RHr, You can't have more than 5 policies with Globlist!");

					rq.policy = policyById.getPolicy(1);
				}

				rq.setSecondaryPolicy(policyChecker.getGroup(resolvedPolicy[1]));
				// Set before applyFilterPolicy, so any block that doesn't reset passThrough
				// inherits the log-only setting.
				rq.passThrough = rq.policy.logOnly;

				// An expTime of zero or less means no expiry. A past expiry blocks with reason 11,
				// adds the expiry time to the reason, and forces the block redirect.
				if (rq.user.expTime > 0 && rq.user.expTime < DateUtils.currentSeconds()) {
					logger.info("RHr, Expired user, {}.", rq.domain);

					rq.reasonCode = 11;
					rq.reason = ReasonCodes.toText(rq.reasonCode) + ", " + DateUtils.format("yyyy-MM-dd HH:mm", rq.user.expTime);
					rq.passThrough = false;
					rq.blocked = true;
				}

				// Expired users skip applyFilterPolicy because they are already blocked.
				if (!rq.blocked && !applyFilterPolicy(rq, filter))
					rq.blocked = true;
				
				if (rq.blocked)
					proxyLogger.log(rq);

				// Every request that reaches this point gets a reply, blocked or not. talkToClient
				// decides between the block redirect and resolution.
				talkToClient(rq);

				// skipLog, set only by bypass-log filter entries, keeps the request out of both
				// the block store and the statistics.
				if (!rq.skipLog) {
					blockStore.record(rq);
					queryCounter.recordRequest(rq);
				}

				// Checked again after a finished request so a retiring handler stops without
				// taking another one.
				if (retiring) {
					logger.info("RHr, I am retiring.., RH #{}.", handlerId);

					return;
				}
			} finally {
				rq.release();
			}

		}
	}
}
