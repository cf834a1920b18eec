/*
 * Turns an HTTP GET carrying a name and a numeric record type into a DNS query for the IN class.
 * It tags the query with a TXT record built from the caller's address and user fields, sends it
 * through a dnsjava SimpleResolver to the configured server, and writes the reply as JSON. The
 * constructor sets up log4j from the properties file before it obtains the logger, then builds the
 * resolver. The logger therefore exists even when resolver setup throws.
 */
package nxd.www;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.AppConfig;
import app.AppConfig2;
import nxd.util.FileUtil;
import nxd.util.StringUtil;
import nxd.dns.DnsJsonConverter;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;

public class DnsListener extends HttpServlet {

	private static final long serialVersionUID = 452986577227137012L;
	private Logger logger = null;
	private AppConfig settings = null;
	/**
	 * Set once per servlet instance and left null if construction fails. A null resolver makes
	 * send throw inside doGet, where the error is only logged.
	 */
	private Resolver resolver = null;
	
	public DnsListener () {
		String fn = AppConfig2.propertiesPath;
		Properties prop = FileUtil.loadProperties(fn);
		prop.setProperty("log4j.appender.rollingfile.File", AppConfig2.logFilePath);
		prop.setProperty("log4j.appender.stdout.Target", "System.out");
		PropertyConfigurator.configure(prop);
		logger = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();
		try {
			String nxserver = settings.getNxServer();
			resolver = new SimpleResolver(nxserver);
			resolver.setPort(settings.nxPort);
			// dnsjava counts this timeout in seconds, so a silent server holds the request for
			// about two seconds before the error is logged.
			resolver.setTimeout(2);
		}
		catch (Exception e) {
			logger.error("DnsListener.DnsListener, Couldn't create my resolver! - "+e.toString());
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out = response.getWriter();
			
		String cltIp = request.getRemoteAddr();
		String name = StringUtil.null2str(request.getParameter("name"));		
		// StringUtil.toInt gives 0 for an unparsable type, and the check below treats 0 as an
		// invalid query.
		int type = StringUtil.toInt(request.getParameter("type"));
		boolean replyFlag = StringUtil.parseBoolean(request.getParameter("replyFlag"));
		String ownerToken = StringUtil.null2str(request.getParameter("token"));
		String ownerUname = StringUtil.null2str(request.getParameter("uname"));
		logger.debug("DnsListener.doGet, Query from {}, name = {}, type = {}, uname = {}.",
						new Object[] { cltIp,name,type,ownerUname });
		
		if (StringUtil.isEmpty(name) || type==0) {
			logger.info("DnsListener.doGet, Invalid query from {}, name = {}, type = {}.",
					new Object[] { cltIp,name,type });
			// An invalid query leaves the response with its JSON content type and an empty body.
			return;
		}
		
		try {
			// dnsjava treats a name without a trailing dot as relative, so "example.com" becomes
			// "example.com." to make it absolute.
			if (name.endsWith(".")==false) name = name + ".";
			Message query = Message.newQuery(Record.newRecord(new Name(name), type, DClass.IN));
			TXTRecord txt = null;
			
			// The TXT payload is comma-joined. With replyFlag it is "PX,<cltIp>,<uname>,<token>";
			// otherwise it is "DX,<cltIp>,<uname>", so the token is sent only in the first form.
			// The record is owned by the root name with TTL 0 and goes into the ADDITIONAL
			// section.
			if (replyFlag)  // 查得後, 要寫回去給 Owner 自己
				txt = new TXTRecord(new Name("."), DClass.IN, 0, "PX,"+cltIp+","+ownerUname+","+ownerToken);
			else  // 查得後不用寫回去
				txt = new TXTRecord(new Name("."), DClass.IN, 0, "DX,"+cltIp+","+ownerUname);
			
			query.addRecord(txt, Section.ADDITIONAL);
			Message resp = resolver.send(query);
			
			out.print(DnsJsonConverter.toJson(resp).toJSONString());
		} catch (Exception e) {
			// A bad name, a timeout or a missing resolver all end here, leaving the body empty.
			logger.error("DnsListener.doGet, Couldn't process a query! - "+e.toString());
			e.printStackTrace();
		}
	}
}
