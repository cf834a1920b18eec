/*
 * Answers GET requests according to the action parameter, which defaults to "HX" when empty. Slash
 * actions are answered locally through the ClientService and ServerInfoProvider singletons. "HX"
 * and "ZX" are sent as one pipe-joined UDP datagram to the configured server, and the reply is
 * written back HTML-escaped. Any other action, or a lookup that fails, echoes the escaped domain
 * instead. The constructor configures log4j from the properties file before obtaining the logger
 * and the services.
 */
package nxd.www;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.AppConfig;
import app.AppConfig2;
import nxd.util.FileUtil;
import nxd.util.IpUtil;
import nxd.util.StringUtil;
import nxd.dns.ServerInfoProvider;
import app.talk.ClientService;

import org.apache.log4j.PropertyConfigurator;
import com.google.common.html.HtmlEscapers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HxListener extends HttpServlet {

	private static final long serialVersionUID = 452986577333237012L;
	private Logger logger = null;
	private AppConfig settings = null;
	private ClientService clientService = null;
	private ServerInfoProvider serverInfoService = null;
	
	public HxListener () {
		String fn = AppConfig2.propertiesPath;
		Properties prop = FileUtil.loadProperties(fn);
		prop.setProperty("log4j.appender.rollingfile.File", AppConfig2.logFilePath);
		prop.setProperty("log4j.appender.stdout.Target", "System.out");
		PropertyConfigurator.configure(prop);
		logger = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();
		clientService = ClientService.getInstance();
		serverInfoService = ServerInfoProvider.getInstance();
	}
	
	/* 以 UDP 送出查詢給 nxserver, 並等待回應
	 * Return: 若不成功, 傳回 null; 否則傳回 nxserver 的回應
	 */
	private String hxLookup(String line) {
		// Empty input returns null, the same value as any failure, so callers need only test for
		// an empty result.
		if (StringUtil.isEmpty(line))  return null;
		
		String str = null;
		
		// Try-with-resources closes the socket on every path. The 2000 ms timeout makes receive
		// throw on a silent server; the catch below logs it and null is returned.
		try (DatagramSocket socket = new DatagramSocket()) { 
			socket.setSoTimeout(2000);
			
			byte[] sendbuf = line.getBytes();
			int port = settings.nxPort;
			DatagramPacket packet = new DatagramPacket(sendbuf, sendbuf.length, InetAddress.getByName(settings.getNxServer()),port);
			socket.send(packet);
			
			// receive truncates any datagram longer than these 512 bytes.
			byte[] rcvBuf = new byte[512];
			packet.setData(rcvBuf);
			socket.receive(packet);
			
			str = new String(packet.getData()).trim();
		}
		catch (Exception e) {
			logger.error("HxListener.hxLookup, line = {}, error = {}",line,e.toString());
		}
		
		return str;
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
					
		String cltIp = request.getRemoteAddr();
		String action = StringUtil.null2str(request.getParameter("action"));
		String name = StringUtil.null2str(request.getParameter("domain"));
		// The "token" parameter lands in ip. The /RUP and /CBK actions use it as an address, and
		// the relayed message uses it as the third field.
		String ip = StringUtil.null2str(request.getParameter("token"));
		String uname = StringUtil.null2str(request.getParameter("uname"));
		String md5uname = StringUtil.null2str(request.getParameter("md5uname"));
		String osname = StringUtil.null2str(request.getParameter("osname"));
		
		if (StringUtil.isEmpty(action))  action = "HX";
		logger.debug("HxListener.doGet, cltIp = {}, domain = {}, uname = {}, action = {}.",
						new Object[] {cltIp,name,uname,action});
		
		boolean bError = false;
		
		// Each slash action is matched by prefix and returns at once. None of the prefixes
		// overlap, but a longer action such as "/PINGX" still matches "/PING".
		if (action.startsWith("/RUP")) {  // resume upload
			if (IpUtil.isValidIp(ip))  ip = cltIp;
			out.print(StringUtil.null2str(clientService.resumeUpload(ip)));
			return;
		}
		if (action.startsWith("/CBK")) {  // check breakout
			if (IpUtil.isValidIp(ip))  ip = cltIp;
			out.print(StringUtil.null2str(clientService.checkBreakout(ip)));
			return;
		}
		if (action.startsWith("/NXP")) {  // api, next port
			out.print(StringUtil.null2str(clientService.nextPort()));
			return;
		}
		if (action.startsWith("/NXR")) {  // api, next recycle
			out.print(StringUtil.null2str(clientService.nextRecycle()));
			return;
		}
		if (action.startsWith("/IBR")) {  // is broadcast recommanded
			// Waits 50 ms before answering /IBR.
			StringUtil.sleep(50);
			out.print(StringUtil.null2str(clientService.isBroadcastRecommended(cltIp,name)));
			return;
		}

		// get basic info
		if (action.startsWith("/GBI")) {
			out.print(StringUtil.null2str(serverInfoService.getBasicInfo()));
			return;
		}
		if (action.startsWith("/PING")) {  // ping
			out.print("/OK");
			return;
		}
		
		if (action.startsWith("/LNZ")) {  // ipysign
			// /LNZ is served only to clients with a private address; any other client gets "/ERR".
			// The service's "/OK" reply is rewritten to "/OKX".
			if (IpUtil.isPrivateIp(cltIp)==false) { out.print("/ERR"); return; }
		    String str = StringUtil.null2str(ClientService.getInstance().ipySign(cltIp,ip,uname));
		    if (str.equals("/OK"))  str = "/OKX";
		    out.print(str);
		    return;
		}
		
		if (action.startsWith("/CXL")) {  // cxapply
			out.print(StringUtil.null2str(clientService.cxApply(cltIp,uname,md5uname,osname)));
			return;
		}		
		
		// Only exact "ZX" or "HX" is relayed. Either one with an empty domain ends with an empty
		// body.
		if (action.equals("ZX") || action.equals("HX")) {	
			if (StringUtil.isEmpty(name))  return;
		}
		else
			bError = true;
	
		// 傳送的資料格式 action|name|token|uname|cltIp
		if (bError==false) {
			action = action.replace('|','_');
			name = name.replace('|','_');
			ip = ip.replace('|','_');
			uname = uname.replace('|','_');
			cltIp = cltIp.replace('|', '_');
			
			String str = action+"|"+name+"|"+ip+"|"+uname+"|"+cltIp;
			str = hxLookup(str);
			if (StringUtil.isNotEmpty(str)) {
				out.print(HtmlEscapers.htmlEscaper().escape(str));
				return;
			}
		}
		
		// Reached for an unknown action or an empty lookup reply, and returns the domain as given.
		out.print(HtmlEscapers.htmlEscaper().escape(name));
	}
}
