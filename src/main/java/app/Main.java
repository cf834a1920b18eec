/*
 * Starts the whole server from the constructor in a fixed order. It configures logging and reads
 * the node role, then checks ports, directories and databases. Next it starts the background
 * services and the DNS pipeline, where UDP and optional TLS servers feed one shared RequestQueue
 * that RequestHandler threads drain. After that come the embedded H2 TCP database, optional
 * NetFlow and RADIUS listeners, and finally the embedded Tomcat server. The node role (master,
 * slave or stand-alone) and the blacklist type decide which services start. Helpers such as
 * ShutdownHook, ConfigLoader, HandyMan and the exception handlers receive `this`, and
 * reloadResolvers rebuilds the handler threads against the same queue.
 */
package app;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nettrack.net.netflow.Collector;
import nettrack.net.netflow.V5FlowHandler;

import app.alert.AlertMonitor;
import app.alert.PostBox;
import nxd.classifier.DomainClassifier;
import nxd.cluster.ClusterInfo;
import clustersync.ClusterSyncThread;
import nxd.dic.CategoryList;
import nxd.data.DomainChecker;
import nxd.data.DomainList;
import nxd.dic.KomodiaDictionary;
import nxd.data.SessionManager;
import nxd.dic.ZveloDictionary;
import nxd.dns.AdapResolver;
import nxd.dns.CnameCache;
import nxd.dns.DynDomainMapper;
import nxd.dns.LocalZones;
import nxd.dns.ResolverFactory;
import nxd.dns.ServerInfoProvider;
import nxd.dns.ZoneTransfer;
import app.dns.handler.RequestHandler;
import app.dns.handler.RequestQueue;
import nxd.ldap.LdapSyncThread;
import nxd.log.LogFacade;
import app.talk.LocalListener;
import app.talk.LoginListener;
import app.talk.MasterClient;
import app.talk.NodeListener;
import app.talk.TlsServer;
import app.talk.UdpServer;
import app.policy.DomainSwitcher;
import app.report.RecatManager;
import app.report.ReportManager;
import app.util.BlocklistUpdater;
import app.util.JahaslistUpdater;
import nxd.util.DateUtils;
import nxd.util.DbConnection;
import nxd.util.FileUtil;
import nxd.util.IpUtil;
import nxd.util.StringUtil;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.PropertyConfigurator;
import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.util.RadiusServer;
import org.xbill.DNS.Resolver;

public class Main 
{
	/**
	 * Assigned only after log4j has been configured in the constructor, so every message goes
	 * through those settings.
	 */
	Logger logger = null;
	RequestQueue requestQueue = null;
	/**
	 * Handler threads now serving the queue; created lazily and replaced as a whole by
	 * reloadResolvers.
	 */
	List<RequestHandler> resolverThreads = null;
	/**
	 * Running counter used as the handler ID and never reset, so with 4 threads per start the
	 * first start numbers them 1 to 4 and one reload numbers them 5 to 8.
	 */
	int threadCount = 0;
	AppConfig config = null;
	private ConfigLoader configLoader = null;
	LogFacade logFacade = null;
	/**
	 * One resolver shared by every handler and by CnameCache; replaced each time
	 * startResolverThreads runs.
	 */
	Resolver resolver = null;
	/**
	 * Previous start_time read from the config table before it is overwritten; stays 0 on slave
	 * nodes or when that query throws.
	 */
	int startTime = 0;
	Server tcpServer = null;
	Tomcat tomcat = null;

	public Main()
	{		
		// Registered before anything else, so the hook also runs when a later startup check calls
		// System.exit.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));

		// Must run first, because the path fields read in the next lines come from AppConfig2.
		AppConfig2.init();
		
		Properties prop = FileUtil.loadProperties(AppConfig2.propertiesPath);
		// Points the rolling file appender at the runtime log path and silences the tinyradius
		// logger below FATAL before log4j is configured.
		prop.setProperty("log4j.appender.rollingfile.File", AppConfig2.logFilePath);
		prop.setProperty("log4j.logger.org.tinyradius", "FATAL");
		PropertyConfigurator.configure(prop);		
		
		// Obtained only after PropertyConfigurator.configure so the logger picks up the properties
		// set above.
		logger = LoggerFactory.getLogger(this.getClass());

		System.out.println("*********************************************************************");
		System.out.println("NxFilter v4.5.1.7");
		System.out.println("  Company : Example Corp");
		System.out.println("  Homepage : http://www.product.example");
		System.out.println("  Email : support@product.example");
		System.out.println("*********************************************************************");

		logger.info("MM, Starting {} v{}", "NxFilter", "4.5.1.7");
		
		// A stop file present at startup is deleted before any service starts.
		File stopFile = new File(AppConfig2.stopFile);
		if (stopFile.exists()){
			logger.info("MM, Stop file found at startup. We delete the file.");
			stopFile.delete();
		}
		
		config = AppConfig.getInstance();
		
		if (config.isMasterNode){
			logger.info("MM, It's running as a master node.");
		}else if (config.isSlaveNode){
			logger.info("MM, It's running as a slave node.");
		}else{
   			logger.info("MM, It's running stand alone.");
		}
		
		if (config.isSlaveNode){
			
			// A failed ping is only logged; startup goes on and the blacklist request below is
			// still made.
			MasterClient mc = MasterClient.getInstance();
				
			if (!mc.ping()){
				logger.error("MM, Can't connect master node!");
			}
			
			// The master's value is adopted only when it is positive and differs from the local
			// one; 0 or a negative result keeps the local type.
			int blacklistType = StringUtil.versionToInt(mc.requestBlacklist());
			if (blacklistType > 0){
				if (config.blacklistType != blacklistType){
					config.setBlacklistType(blacklistType);
					logger.info("MM, Blacklist type set to be the same as master-node. blacklist_type = {}", config.blacklistType);
				}
			}
			
			ClusterInfo.getInstance().start();
			logger.info("MM, MasterCheck started.");
		}
		
		// Runs before any service starts and may end the JVM if a port, directory or database
		// check fails.
		checkStartupRequirements();

		configLoader = new ConfigLoader(this);
		configLoader.start();
		logger.info("MM, ConfigLoader started.");
		
		StringUtil.sleep(2000);
		
		License license = License.getInstance();
		logger.info("MM, License serial = {}", license.getSerial());

		LicenseChecker lc = new LicenseChecker();
		lc.start();
		logger.info("MM, LicenseChecker started.");
		
		// Blacklist types 3, 4 and 5 each start a different dictionary, and type 3 loads its data
		// before its thread starts.
		if (config.blacklistType == 3){
			ZveloDictionary zd = ZveloDictionary.getInstance();
			zd.load();
			zd.start();
			logger.info("MM, ZveloDic started.");
		}
		
		if (config.blacklistType == 4){
			KomodiaDictionary kd = KomodiaDictionary.getInstance();
			kd.start();
			logger.info("MM, KomodiaDic started.");
		}
		
		// On a slave the ruleset is copied before the type 5 category list starts.
		if (config.isSlaveNode){
			JahaslistUpdater vi = new JahaslistUpdater();
			vi.copyRulesetToSlave();
		}

		if (config.blacklistType == 5){
			CategoryList cl = CategoryList.getInstance();
			cl.start();
			logger.info("MM, JahasDic started.");
			
			DomainClassifier.getInstance();
			logger.info("MM, NxClassifier started.");
		}
		
		ServerInfoProvider bdr = ServerInfoProvider.getInstance();
		bdr.start();
		logger.info("MM, BlockDomainResolver started.");

		DomainList wkDic = DomainList.getInstance();
		logger.debug("MM, wkDic.size() == " + wkDic.size());

		// Called only to create the singleton at this point in startup.
		SessionManager.getInstance();

		logFacade = LogFacade.getInstance();
		logFacade.start();
		logger.info("MM, LogFacade started.");
		
		AlertMonitor am = new AlertMonitor();
		am.start();
		logger.info("MM, AlertMan started.");
		
		PostBox pb = PostBox.getInstance();
		pb.start();
		logger.info("MM, PostBox started.");
		
		// LDAP sync runs on master and stand-alone nodes only; its uncaught exceptions go to a
		// handler that holds this instance.
		if (!config.isSlaveNode){
			LdapSyncThread ldap = new LdapSyncThread();
			ldap.setUncaughtExceptionHandler(new LdapExceptionHandler(this));
			ldap.start();
			logger.info("MM, LdapUpdater started.");
		}

		LocalListener ll = new LocalListener();
		ll.start();
		logger.info("MM, LocalListener started.");
		
		LoginListener login = new LoginListener();
		login.start();
		logger.info("MM, LoginListener started.");

		HandyMan hm = new HandyMan(this);
		hm.start();
		logger.info("MM, HandyMan started.");

		ReportManager rm = new ReportManager();
		rm.start();
		logger.info("MM, ReportMan started.");
		
		if (config.isMasterNode){
			NodeListener nl = NodeListener.getInstance();
			nl.start();
			logger.info("MM, NodeListener started.");
		}

		// Called only to create the singleton before zone transfer and the resolvers start.
		LocalZones.getInstance();
		
		if (!config.isSlaveNode){
			DynDomainMapper.getInstance().start();
			logger.info("MM, DynDomainMapper started.");
		}

		ZoneTransfer zone = ZoneTransfer.getInstance();
		zone.start();
		logger.info("MM, ZoneTransfer started.");

		AdapResolver adap = AdapResolver.getInstance();
		adap.loadResolvers();
		
		if (!config.isSlaveNode){
			RecatManager recat = new RecatManager();
			recat.start();
			logger.info("MM, RecatMan started.");
		}
			
		// Created after the services above, sized from config, and shared by CnameCache, the
		// handler threads and the UDP and TLS servers.
		requestQueue = new RequestQueue(config.requestQueueSize);
		
		CnameCache cc = CnameCache.getInstance();
		// CnameCache gets the queue here and its resolver later, inside startResolverThreads.
		cc.setRequestQueue(requestQueue);
		cc.start();

		// Handlers start before UdpServer, so the queue already has consumers when the first
		// request arrives.
		startResolverThreads();
		logger.info("MM, RequestHandler started.");

		UdpServer udpServer = new UdpServer(requestQueue);
		udpServer.start();
		logger.info("MM, UdpServer started.");

		if (config.tlsEnabled){
			try{
				// The keystore system properties are set before TlsServer is created; a failure
				// here is only logged and the TLS server still starts.
				System.setProperty("javax.net.ssl.keyStore", config.getKeystorePath());
				System.setProperty("javax.net.ssl.keyStorePassword", config.getKeystorePassword());

			}catch (Exception ex){
				logger.error("MM, {}.", ex);
			}
			
			TlsServer tlsServer = new TlsServer(requestQueue);
			tlsServer.start();
			logger.info("MM, TlsServer started.");
		}
		
		startTcpDb();
		logger.info("MM, Starting TCP DB.");
		
		// NetFlow and RADIUS run only on non-slave nodes, and only when enabled in config.
		if (config.useNetflow && !config.isSlaveNode){
			startNetflowCollector();
			logger.info("MM, Netflow collector started.");
		}
		
		if (config.useRadius && !config.isSlaveNode){
			startRadiusServer();
			logger.info("MM, Radius server started.");
		}
		
		if (config.isSlaveNode){
			ClusterSyncThread cs = new ClusterSyncThread();
			cs.start();
			logger.info("MM, ClusterSync started.");
		}
		
		if (!config.isSlaveNode){
			
			// Reads the previous start time into the field, then stores the current seconds; an
			// exception leaves startTime at 0 and startup continues.
			try (DbConnection conn = Database.getInstance().getConfigConnection()) {
				startTime = conn.queryInt("select start_time from config");
				long now = DateUtils.currentSeconds();
				conn.execute("update config set start_time = " + now);
			}catch(Exception ex){
			}
		}

		// Tomcat starts last because startTomcat blocks in await until the server stops, so the
		// constructor does not return while it runs.
		if (config.tomcatEnabled){
			logger.info("MM, Starting Tomcat.");
			startTomcat();
		}
	}
	
	/**
	 * Uses RadiusHandler as the tinyradius server; start(false, true) opens only the accounting
	 * listener on radiusAcctPort, not authentication.
	 */
	private void startRadiusServer(){
		RadiusServer server = new RadiusHandler(this);
		server.setAcctPort(config.radiusAcctPort);
		server.start(false, true);
	}
	
	/**
	 * Errors such as an unresolvable netflowIp or a busy port are logged, and startup continues
	 * without a collector.
	 */
	private void startNetflowCollector(){
		try{
			Collector collector = new Collector(config.netflowPort);
			V5FlowHandler flowHandler = new V5FlowHandler(InetAddress.getByName(config.netflowIp), 100);
			flowHandler.addAccountant(new NetflowAccountant(this));
			collector.addFlowHandler(flowHandler);
			collector.start();
			
		}catch(Exception ex){
			logger.error("MsC, {}", ex.toString());
		}
	}

	/**
	 * Gets a resolver from ResolverFactory, exits the JVM if none is available, hands it to
	 * CnameCache, then starts config.resolverThreadCount handlers on the shared queue.
	 */
	private void startResolverThreads(){

		// Created only on first use, so a reload reuses the list that reloadResolvers has just
		// cleared.
		if (resolverThreads == null){
			resolverThreads = new ArrayList<>();
		}

		resolver = ResolverFactory.getInstance().getResolver();
		if (resolver == null){
			logger.error("MsH, rhResolver == null!");
			System.exit(-1);
		}
		CnameCache.getInstance().setResolver(resolver);

		// A count of 0 starts no handlers, and nothing then drains the queue.
		for (int i = 0; i < config.resolverThreadCount; i++){
			RequestHandler rh = new RequestHandler(++threadCount, resolver, requestQueue);
			rh.setUncaughtExceptionHandler(new ResolverExceptionHandler(this));
			rh.start();
			resolverThreads.add(rh);
		}
	}

	/**
	 * Does nothing when no handlers were started; otherwise it retires the old handlers, starts
	 * new ones, then reloads DomainChecker and the type 3 or type 5 dictionary. Type 4 is not
	 * reloaded here.
	 */
	public void reloadResolvers(){
		if (resolverThreads == null || resolverThreads.isEmpty()){
			return;
		}

		for (RequestHandler rh : resolverThreads){
			rh.retire();
		}

		// Cleared so the list afterwards holds only the threads that startResolverThreads creates.
		resolverThreads.clear();

		startResolverThreads();

		DomainChecker dc = DomainChecker.getInstance();
		dc.reload();
		
		if (config.blacklistType == 3){
			ZveloDictionary zd = ZveloDictionary.getInstance();
			zd.load();
		}
		
		if (config.blacklistType == 5){
			DomainClassifier cl = DomainClassifier.getInstance();
			cl.reload();
		}
	}

	/**
	 * Builds Tomcat with the default HTTP connector on httpPort, an optional plain connector on
	 * 443, and an HTTPS connector on httpsPort.
	 */
	private void startTomcat(){

		String baseDir = AppConfig2.tomcatBaseDir;
		String webappDir = config.getWebappDir();
		String keystorePath = config.getKeystorePath();
		String keystorePassword = config.getKeystorePassword();

		tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir);
		// The webapp is mounted at the root context.
		tomcat.addWebapp(null, "", webappDir);
		tomcat.setPort(config.httpPort);

		Connector connector = tomcat.getConnector();
		connector.setURIEncoding("utf-8");
		if (!config.bindAddress.equals("0.0.0.0")){
			connector.setAttribute("address", config.bindAddress);
		}

		// A plain connector on 443 with connectionTimeout 1 and acceptCount 0, with no SSL
		// attributes.
		if (config.port443Enabled){
			connector = new Connector();
			connector.setPort(443);
			connector.setAttribute("connectionTimeout", 1);
			connector.setAttribute("acceptCount", 0);
			if (!config.bindAddress.equals("0.0.0.0")){
				connector.setAttribute("address", config.bindAddress);
			}
			tomcat.getService().addConnector(connector);
		}

		// With port443Enabled and httpsPort 443, only the plain 443 connector exists; with
		// httpsPort 8443, both a plain 443 and an HTTPS 8443 connector are added.
		if (config.port443Enabled && config.httpsPort == 443){
			// port 443 is already taken by the connector above
		}else{
			connector = new Connector();
			connector.setPort(config.httpsPort);
			connector.setSecure(true);

			connector.setScheme("https");

			connector.setAttribute("keystoreFile", keystorePath);
			connector.setAttribute("keystorePass", keystorePassword);
			connector.setAttribute("clientAuth", "false");

			// The connector offers only TLSv1.2.
			connector.setAttribute("sslProtocol", "TLSv1.2");
			connector.setAttribute("sslEnabledProtocols", "TLSv1.2");

			connector.setAttribute("SSLEnabled", true);

			connector.setURIEncoding("utf-8");

			connector.setAttribute("ciphers", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,"
					+ "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,"
					+ "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384,"
					+ "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384,"
					+ "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256,"
					+ "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,"
					+ "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,"
					+ "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA,"
					+ "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA,"
					+ "TLS_DHE_DSS_WITH_AES_256_CBC_SHA,"
					+ "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,"
					+ "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,"
					+ "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256,"
					+ "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256,"
					+ "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256,"
					+ "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,"
					+ "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,"
					+ "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA,"
					+ "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,"
					+ "TLS_DHE_DSS_WITH_AES_128_CBC_SHA,"
					+ "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,"
					+ "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,"
					+ "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,"
					+ "TLS_RSA_WITH_AES_256_GCM_SHA384,"
					+ "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384,"
					+ "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384,"
					+ "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384,"
					+ "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,"
					+ "TLS_RSA_WITH_AES_128_GCM_SHA256,"
					+ "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256,"
					+ "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256,"
					+ "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256,"
					+ "TLS_EMPTY_RENEGOTIATION_INFO_SCSVF");

			if (!config.bindAddress.equals("0.0.0.0")){
				connector.setAttribute("address", config.bindAddress);
			}

			tomcat.getService().addConnector(connector);
		}

		// Adds the APR lifecycle listener, then start() and await() block this thread; any
		// exception ends the JVM.
		try{
			StandardServer server = (StandardServer) tomcat.getServer();
			AprLifecycleListener listener = new AprLifecycleListener();
			server.addLifecycleListener(listener);

			tomcat.start();
			tomcat.getServer().await();

		}catch (Exception ex){
			logger.error("MsT, {}", ex.toString());
			System.exit(-1);
		}
	}
	
	private void startTcpDb(){
		try {
			
			// Only used to check StringUtil.isValidIpList; the value itself is never passed to H2.
			String allowedIp = config.getTcpAllowedIp();
			
			// The DB server runs in one of three modes. A valid IP list or a master allows remote
			// access (H2 1.4.200 has no per-IP filter), and otherwise access is local only.
			// Errors are printed and startup continues.
			if (StringUtil.isValidIpList(allowedIp)){
				
				tcpServer = Server.createTcpServer("-baseDir", 
                    AppConfig2.dbBaseDir, "-tcpPort", config.tcpDbPort + "", "-tcpAllowOthers");
			
				tcpServer.start();				
			}else{
				
				if (config.isMasterNode){

					tcpServer = Server.createTcpServer("-baseDir", 
						AppConfig2.dbBaseDir, "-tcpPort", config.tcpDbPort + "", "-tcpAllowOthers");
			
					tcpServer.start();
				}else{
					
					tcpServer = Server.createTcpServer("-baseDir", 
						AppConfig2.dbBaseDir, "-tcpPort", config.tcpDbPort + "");
			
					tcpServer.start();
				}
			}
			
		} catch (Exception ex) {
			// Failures go to stdout rather than the logger, tcpServer may stay null, and startup
			// continues.
			System.out.println("MsHT, " + ex.toString());
		}
	}

	/**
	 * Checks in a fixed order: web ports, directories, database creation and updates, a retried
	 * config connection and a version check. Slave nodes return after the version check; other
	 * nodes also check the traffic and blacklist DBs and fill in defaults.
	 */
	private void checkStartupRequirements(){
		
		if (config.bindAddress.equals("0.0.0.0")){
			
			if (config.tomcatEnabled && IpUtil.isPortInUse(config.httpPort)){
				logger.error("MiS, {} port already being used!", config.httpPort);
				System.exit(-1);
			}
			
			if (config.tomcatEnabled && IpUtil.isPortInUse(config.httpsPort)){
				logger.error("MiS, {} port already being used!", config.httpsPort);
				System.exit(-1);
			}
			
		}else{

			if (config.tomcatEnabled && IpUtil.isPortInUseAt(config.bindAddress, config.httpPort, 1000)){
				logger.error("MiS, {} port already being used!", config.httpPort);
				System.exit(-1);
			}

			if (config.tomcatEnabled && IpUtil.isPortInUseAt(config.bindAddress, config.httpsPort, 1000)){
				logger.error("MiS, {} port already being used!", config.httpsPort);
				System.exit(-1);
			}
		}

		// File.mkdir creates a single level, so each parent directory must already exist or the
		// JVM exits.
		File file = new File(AppConfig2.dataDir);

		if (!file.isDirectory()){
			boolean b = file.mkdir();
			if (!b){
				logger.error("MiS, Couldn't create {}!", file.toString());
				System.exit(-1);
			}
		}

		// The webapp and web root directories are never created here; if either is absent, the JVM
		// exits.
		file = new File(config.getWebappDir());
		if (!file.isDirectory()){
			logger.error("MiS, {} missing!", file.toString());
			System.exit(-1);
		}

		file = new File(AppConfig2.webRootDir);
		if (!file.isDirectory()){
			logger.error("MiS, {} missing!", file.toString());
			System.exit(-1);
		}

		file = new File(AppConfig2.dbBaseDir);
		if (!file.isDirectory()){
			boolean b = file.mkdir();
			if (!b){
				logger.error("MiS, Couldn't create {}!", file.toString());
				System.exit(-1);
			}
		}
		
		file = new File(AppConfig2.tmpDir);
		if (!file.isDirectory()){
			boolean b = file.mkdir();
			if (!b){
				logger.error("MiS, Couldn't create {}!", file.toString());
				System.exit(-1);
			}
		}
		
		file = new File(AppConfig2.tomcatBaseDir);
		if (!file.isDirectory()){
			boolean b = file.mkdir();
			if (!b){
				logger.error("MiS, Couldn't create {}!", file.toString());
				System.exit(-1);
			}
		}

		file = new File(AppConfig2.logsDir);
		if (!file.isDirectory()){
			boolean b = file.mkdir();
			if (!b){
				logger.error("MiS, Couldn't create {}!", file.toString());
				System.exit(-1);
			}
		}

		file = new File(AppConfig2.reportsDir);
		if (!file.isDirectory()){
			boolean b = file.mkdir();
			if (!b){
				logger.error("MiS, Couldn't create {}!", file.toString());
				System.exit(-1);
			}
		}

		file = new File(AppConfig2.backupDir);
		if (!file.isDirectory()){
			boolean b = file.mkdir();
			if (!b){
				logger.error("MiS, Couldn't create {}!", file.toString());
				System.exit(-1);
			}
		}

		// The databases are created one after another and each failure exits; updateConfigDb runs
		// last, after all of them exist.
		boolean b = DbSetup.createConfigDb(logger);
		if (!b){
			logger.error("MiS, Couldn't create config DB!");
			System.exit(-1);
		}

		b = DbSetup.createTrafficDb(logger);
		if (!b){
			logger.error("MiS, Couldn't create traffic DB!");
			System.exit(-1);
		}
        
        b = DbSetup.createLocalDb(logger);
		if (!b){
			logger.error("MiS, Couldn't create local DB!");
			System.exit(-1);
		}

        b = DbSetup.createPstcacheDb(logger);
		if (!b){
			logger.error("MiS, Couldn't create pstcache DB!");
			System.exit(-1);
		}
        
        b = DbSetup.createCacheDb(logger);
		if (!b){
			logger.error("MiS, Couldn't create cache DB!");
			System.exit(-1);
		}

		b = DbSetup.createJahaslistDb(logger);
		if (!b){
			logger.error("MiS, Couldn't create jahaslist DB!");
			System.exit(-1);
		}
        
        b = DbSetup.updateConfigDb(logger);
		if (!b){
			logger.error("MiS, Couldn't update config DB!");
			System.exit(-1);
		}
		
		Database db = Database.getInstance();
		db.holdOpen();
		DbConnection conn = db.getConfigConnection();
		
		// dbCount grows before the test, so the loop logs 30 errors about 2 s apart and exits on
		// the 31st broken connection, roughly 60 s in.
		int dbCount = 0;
		while (conn.isBroken()){
			dbCount++;
			if (dbCount > 30){
				System.exit(-1);
			}
			logger.error("MiS, Couldn't connect to config DB!");
			StringUtil.sleep(2000);			
			conn = db.getConfigConnection();
		}
		
		// Dots are stripped from the software version before conversion; a lower DB version ends
		// the JVM, while a higher one only logs a warning.
		int dbVersion = StringUtil.versionToInt(conn.queryString("select version from config"));
		int swVersion = StringUtil.versionToInt("4.5.1.7".replaceAll("\\.", ""));

		if (dbVersion < swVersion){
			conn.close();
			logger.error(String.format("MiS, DB version smaller than software version! - DB = %s, Software = %s", dbVersion, swVersion));
			System.exit(-1);
		}
        
        if (dbVersion > swVersion){
            conn.close();
			logger.warn(String.format("MiS, DB version bigger than software version! - DB = %s, Software = %s", dbVersion, swVersion));
		}
		
		conn.close();

		// Slave nodes stop here and skip the traffic and blacklist checks, the defaults and the
		// imports below.
		if (config.isSlaveNode){
			return;
		}
		
		// A broken traffic DB is only logged, while a broken blacklist DB ends the JVM.
		conn = db.getTrafficConnection();
		if (conn.isBroken()){
			logger.error("MiS, Couldn't connect to traffic DB!");
        }
		conn.close();

		conn = db.getBlacklistConnection();
		if (conn.isBroken()){
			logger.error("MiS, Couldn't connect to blacklist DB!");
			System.exit(-1);
		}
		conn.close();
		
		conn = db.getConfigConnection();		
		
		// An empty block_redi_ip is filled with this machine's local IP.
		String blockRediIp = conn.queryString("select block_redi_ip from config limit 1");
		if (blockRediIp.length() == 0){
			conn.execute("update config set block_redi_ip = ?", new Object[]{IpUtil.getLocalIp()});
		}
        
		String autoSwitchDomain = conn.queryString("select use_auto_switch from policy_nxproxy");
		// When auto switch is on, auto_switch_domain is refreshed on each start from
		// DomainSwitcher.
		if (StringUtil.parseBoolean(autoSwitchDomain)){
			conn.execute("update policy_nxproxy set auto_switch_domain = ?", new Object[]{DomainSwitcher.getAutoSwitchDomain()});
		}
		
		conn.close();

		// Each populate step writes only when its columns are still null, so later starts leave
		// edited content alone.
		populateCommonBypass();
		populateBlockPages();

		JahaslistUpdater iu = new JahaslistUpdater();
		iu.importCategories();
		
		if (!config.isSlaveNode){
			BlocklistUpdater bu = new BlocklistUpdater();
			bu.clearActiveThread();
		}
	}

    /**
     * Runs only if some row has a null domain; the update has no WHERE clause, so every row then
     * gets the contents of common-bypass.txt.
     */
    private void populateCommonBypass(){

        Database db = Database.getInstance();
        DbConnection conn = db.getConfigConnection();
        int count = conn.queryInt("select count(*) from common_bypass where domain is null");
        if (count == 0){
            conn.close();
            return;
        }

        logger.info("Main.populateCommonBypass, Populating common_bypass.");

        String web = FileUtil.readFile(AppConfig2.webRootDir + "/common-bypass.txt");
        if (!conn.execute("update common_bypass set domain = ?", new Object[]{web})){
			logger.error("Main.populateCommonBypass, DB error when updating common_bypass!");
		}
        conn.close();
    }
	
	/**
	 * Runs only if a row has all three pages null; then every row gets all three pages, read from
	 * the web root.
	 */
	private void populateBlockPages(){

        Database db = Database.getInstance();
        DbConnection conn = db.getConfigConnection();
        int count = conn.queryInt("select count(*) from block_page where block_page is null and login_page is null and welcome_page is null");
        if (count == 0){
            conn.close();
            return;
        }

        logger.info("MpBB, Populating block_page, login_page, welcome_page.");

        String blockPage = FileUtil.readFile(AppConfig2.webRootDir + "/block,block.html");
        String loginPage = FileUtil.readFile(AppConfig2.webRootDir + "/block,login.html");
        String welcomePage = FileUtil.readFile(AppConfig2.webRootDir + "/block,welcome.html");
        
        // Encoded with Base64 before storing; getBytes() uses the platform default charset.
        blockPage = new String(Base64.encodeBase64(blockPage.getBytes()));
        loginPage = new String(Base64.encodeBase64(loginPage.getBytes()));
        welcomePage = new String(Base64.encodeBase64(welcomePage.getBytes()));
        
        if (!conn.execute("update block_page set block_page = ?, login_page = ?, welcome_page = ?", 
                new Object[]{blockPage, loginPage, welcomePage})){
			logger.error("MpBB, DB error when updating block_page!");
		}
        conn.close();
    }

	/**
	 * All startup work happens in the constructor, and the main thread stays there while Tomcat
	 * awaits.
	 */
	public static void main(String[] args)
	{
		new Main();
	}
}
