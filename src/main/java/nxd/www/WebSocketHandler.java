/*
 * A Tomcat WebSocket servlet that gives each connection a RequestInbound tied to the client's
 * remote address. Binary frames are echoed back unchanged. Text frames carry slash commands
 * handled through ClientService or ServerInfoProvider, or "ZX|" queries. A query gets the remote
 * address appended, goes to the configured server over UDP through nxLookup, and the reply or the
 * domain is written back. Logger and settings are static, set once in the static block and shared
 * by every connection.
 */
package nxd.www;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import javax.servlet.http.HttpServletRequest;

import app.AppConfig;
import nxd.util.IpUtil;
import nxd.util.StringUtil;
import nxd.dns.ServerInfoProvider;
import app.talk.ClientService;

import org.apache.catalina.websocket.MessageInbound;
import org.apache.catalina.websocket.StreamInbound;
import org.apache.catalina.websocket.WebSocketServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketHandler extends WebSocketServlet {

	private static final long serialVersionUID = 452986577381232012L;
	   
	@Override
	protected StreamInbound createWebSocketInbound(String protocol, HttpServletRequest request) {
       // The address is captured at the handshake because later frames carry no request object.
       return new RequestInbound(request.getRemoteAddr());
	}
	
	static Logger logger = null;
	private static AppConfig settings = null;

	static {
		logger = LoggerFactory.getLogger("WebSocketHandler");
		settings = AppConfig.getInstance();
	}

    /* 以 UDP 送出查詢給 nxserver, 並等待回應
     * Return: 若不成功, 傳回 null; 否則傳回 nxserver 的回應
     */  
    static String nxLookup(String line)  {
    	// Works like the HTTP servlet's lookup: null for empty input or any failure. Errors here
    	// go to standard output, not the logger.
    	if (StringUtil.isEmpty(line))  return null;
    	
    	String str = null;

		// Uses a 2000 ms receive timeout and a 512-byte reply buffer, and trim drops the zero
		// bytes left after a short reply.
		try (DatagramSocket socket = new DatagramSocket()) { 
			socket.setSoTimeout(2000);
			
			byte[] sendbuf = line.getBytes();
			int port = settings.nxPort;
			DatagramPacket packet = new DatagramPacket(sendbuf, sendbuf.length, InetAddress.getByName(settings.getNxServer()), port);
			socket.send(packet);
			
			byte[] rcvBuf = new byte[512];
			packet.setData(rcvBuf);
			socket.receive(packet);
			
			str = new String(packet.getData()).trim();
		}
		catch (Exception e) {
			System.out.printf("WebSocketHandler.nxLookup, line = %s, e = %s\n",line,e.toString());
		}
		
		return str;
    }	

	static final class RequestInbound extends MessageInbound {

		String remoteAddr = "";
		
		public RequestInbound(String remoteAddr) {
			this.remoteAddr = remoteAddr;
		}
		
	    /* 可以收到資料了, 回應!
	     */    
	    @Override
	    protected void onBinaryMessage(ByteBuffer buffer) throws IOException {
	    	// Writes the received buffer straight back to the client as a binary echo.
	    	getWsOutbound().writeBinaryMessage(buffer);
	    }

	    /* 可以收到資料了, 回應!
	     */    
	    @Override
	    protected void onTextMessage(CharBuffer buffer) throws IOException {
	    	String line = buffer.toString().trim();
	    	WebSocketHandler.logger.debug("WebSocketHandler.onTextMessage, Received, {}",line);
	    	
	    	// Commands that take arguments need the trailing space. A bare "/RUP" falls through to
	    	// the "ZX|" check and is logged as an invalid query, with no reply.
	    	if (line.startsWith("/RUP ")) {
	    		String ip = line.replaceFirst("/RUP ", "").trim();
	    		if (IpUtil.isValidIp(ip))  ip = remoteAddr;
	    		String str = StringUtil.null2str(ClientService.getInstance().resumeUpload(ip));
	            getWsOutbound().writeTextMessage(CharBuffer.wrap(str.toCharArray()));
	            return;
	    	}
	    	
			if (line.startsWith("/IBR ")) {  // is broadcast recommanded
				
			String name = line.replaceFirst("/IBR ", "").trim();
			// Waits 200 ms before asking ClientService about the broadcast.
			StringUtil.sleep(200);
				String str = StringUtil.null2str(ClientService.getInstance().isBroadcastRecommended(remoteAddr,name));
				getWsOutbound().writeTextMessage(CharBuffer.wrap(str.toCharArray()));
				return;
	    	}

			// Matched without a trailing space, so "/GBI" and anything starting with it return the
			// basic info.
			if (line.startsWith("/GBI")) {  // get basic info
				String str = StringUtil.null2str(ServerInfoProvider.getInstance().getBasicInfo());
				getWsOutbound().writeTextMessage(CharBuffer.wrap(str.toCharArray()));
				return;
	    	}
	    	
			if (line.startsWith("/LNZ ")) {  // ipysign
				if (IpUtil.isPrivateIp(remoteAddr)==false) { getWsOutbound().writeTextMessage(CharBuffer.wrap("/ERR")); return; }
				line = line.replaceFirst("/LNZ ", "").trim();
				String[] tmparr = line.split("\\s+");

				String ip = tmparr[0];
				String uname = "";

				if (tmparr.length>=2) uname = tmparr[1];
			    String str = StringUtil.null2str(ClientService.getInstance().ipySign(remoteAddr,ip,uname));
			    if (str.equals("/OK"))  str = "/OKX";
				
	            getWsOutbound().writeTextMessage(CharBuffer.wrap(str.toCharArray()));		    
			    return;
			}
			
			// Needs at least three tokens. "/CXL bob abc123 linux" gives uname bob, md5uname
			// abc123 and osname linux. Fewer tokens are logged, and no reply is sent.
			if (line.startsWith("/CXL")) {
				line = line.replaceFirst("/CXL ", "").trim();
				String[] tmparr = line.split("\\s+");
				if (tmparr.length<3) {
					WebSocketHandler.logger.error("WebSocketHandler.onTextMessage, Protocol error! - {}",line);
					return;
				}
				
				String uname = tmparr[0];
				String md5uname = tmparr[1];
				String osname = tmparr[2];
				
				String str = StringUtil.null2str(ClientService.getInstance().cxApply(remoteAddr,uname,md5uname,osname));
	            getWsOutbound().writeTextMessage(CharBuffer.wrap(str.toCharArray()));
			    return;
			}
			
	    	// Every other text frame must begin with "ZX|". Anything else is logged and dropped
	    	// without a reply.
	    	if (line.startsWith("ZX|")==false) {
	    		WebSocketHandler.logger.error("WebSocketHandler.onTextMessage, Invalid query! - {}",line);
	    		return;
	    	}
	    	
	    	// split drops trailing empty strings, so "ZX|" alone yields one element and is
	    	// rejected here.
	    	String[] tmparr = line.split("\\|");
	    	if (tmparr.length<2) {
	    		WebSocketHandler.logger.error("WebSocketHandler.onTextMessage, Invalid protocol! - {}",line);
	    		return;
	    	}
	    	
	    	// 0 = action : ZX
	    	// 1 = 查詢的網域
	    	// 2 = Token，供伺服器核證使用者是否合法客戶端
	    	// 3 = 查詢者的 uname
	    	// 4 = 查詢者的 IP    	
	    	String name = tmparr[1];
	    	if (StringUtil.isEmpty(name)) {
	    		WebSocketHandler.logger.error("WebSocketHandler.onTextMessage, No domain! - {}",line);
	    		return;
	    	}
	    	// The domain needs at least one dot, so a bare "localhost" is rejected.
	    	if (name.indexOf('.')==-1) {
	    		WebSocketHandler.logger.error("WebSocketHandler.onTextMessage, No domain! - {}",line);
	    		return;
	    	}
	    	
	    	if (StringUtil.isNotEmpty(remoteAddr))  line += ("|" + remoteAddr);
	    	String str = WebSocketHandler.nxLookup(line);
	    	
	    	if (StringUtil.isNotEmpty(str)) {
	            getWsOutbound().writeTextMessage(CharBuffer.wrap(str.toCharArray()));
	            return;
	    	}
	    	
	        // When the lookup returns null or empty, the queried domain is echoed back.
	        getWsOutbound().writeTextMessage(CharBuffer.wrap(name.toCharArray()));
	    }
	}
}
