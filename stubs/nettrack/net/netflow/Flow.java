// Stand-in for the NetTrack NetFlow library (nettrack.net.netflow), which no package registry serves.
// Only the members this server calls: one NetFlow v5 flow record.
package nettrack.net.netflow;

import java.net.InetAddress;

public class Flow {

	public InetAddress srcAddr;
	public InetAddress dstAddr;
	public int srcPort;
	public int dstPort;
	public int protocol;
	public long packets;
	public long octets;
}
