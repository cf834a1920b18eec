// Stand-in for the NetTrack NetFlow library (nettrack.net.netflow), which no package registry serves.
// Only the members this server calls: the receiver of the flows a V5FlowHandler decodes.
package nettrack.net.netflow;

public interface Accountant {

	void account(Flow flow);
}
