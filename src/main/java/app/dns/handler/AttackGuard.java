/*
 * Watches DNS traffic for possible attacks by counting accesses per domain and per client IP in
 * one shared window. When a count reaches its limit, the key joins a suspect list, attackSuspected
 * is set, a warning is logged, and an admin email is queued if alerts are active. isSuspectDomain
 * and isSuspectIp read those lists. The counters, lists and flag are cleared together, either by
 * reset or automatically once the access cap for the window is passed.
 */
package app.dns.handler;

import java.util.ArrayList;

import app.AppConfig;
import app.alert.AlertConfig;
import app.alert.AlertMonitor;
import app.alert.PostBox;
import nxd.dns.ClientState;
import nxd.info.AppInfo;
import nxd.data.FileInfoStore;
import app.util.RateCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attacker detection to protect ourselves.
 */
public class AttackGuard
{
	private Logger							logger			= null;
	private AppConfig							config	= null;
	private RateCounter					domainCounter;
	private RateCounter					ipCounter;
	private ArrayList<String>		suspectDomains;
	private ArrayList<String>		suspectIps;
	/**
	 * Thresholds apply within one window, so a domain needs 200 accesses, and an IP needs 400,
	 * before the next reset.
	 */
	private final int						domainLimit	= 200;
	private final int						ipLimit			= 400;
	private int									addCount		= 0;
	private final int						maxAddCount	= 4000;
	
	/**
	 * Either counter can set this flag; only reset clears it.
	 */
	public boolean							attackSuspected	= false;
	private FileInfoStore				domainRegistry;
	private ClientState		protectionSettings;
	
	
	public AttackGuard()
	{
		logger = LoggerFactory.getLogger( getClass() );
		config = AppConfig.getInstance();
		domainCounter = new RateCounter();
		ipCounter = new RateCounter();
		suspectDomains = new ArrayList<String>();
		suspectIps = new ArrayList<String>();
		domainRegistry = FileInfoStore.getInstance();
		protectionSettings = ClientState.getInstance();
	}
	
	
	/** Reset everything. */
	public void reset()
	{
		domainCounter.clear();
		ipCounter.clear();
		suspectDomains.clear();
		suspectIps.clear();
		addCount = 0;
		attackSuspected = false;
	}// reset
	
	
	/**
	 * Accumulate access history to search for potential attackers.
	 * 
	 * @param domain
	 *            Domain name
	 * @param ip
	 *            IP address
	 */
	public void recordAccess( String domain, String ip )
	{
		// The comparison sees the value before the increment, so calls 1 to 4000 pass and the
		// 4001st clears all state. Reset then sets addCount to 0, and that call's own access is
		// counted in the fresh window.
		if ( addCount++ >= maxAddCount )
		{
			logger.info( "SeverProtection.addCnt, Reset by MAX_ADD_CNT." );
			reset();
		}
		// Equality fires only when the count lands exactly on 200, not on later accesses. The
		// registry lookup runs only at that moment, and the count still grows for bypass domains
		// that are never marked.
		if ( domainCounter.increase( domain, 1 ) == domainLimit
				&& ! domainRegistry.lookup( domain ).isFilterOnlyBypass() )
		{
			suspectDomains.add( domain );
			attackSuspected = true;
			logger.warn( "SeverProtection.addCnt,"
					+ " Attacker suspect found by domain count!"
					+ " domain = {}, ip = {}.",
					domain, ip );
			AlertConfig alertConfig = AlertConfig.getInstance();
			if ( alertConfig.isActive() )
			{
				String appSign = AppInfo.getInstance().getProductName();
				String title = String.format(
						"%s, Attacker suspect found by domain count on %s!",
						appSign, config.serverName );
				String result = "";
				String advice;
				// Only the alert wording depends on this setting; this method only records
				// suspects.
				if ( protectionSettings.dropAttackRequestByDomain )
				{
					advice = String.format(
							"We will block attack target domain for less than 1 minute."
									+ " Blocked domain = %s.",
							domain );
				} else
				{
					advice = String.format(
							"This is a warning message. There's no actual block yet."
									+ " Suspected target domain = %s.",
							domain );
				}
				String content = AlertMonitor.renderAlertEmail( advice );
				// The admin address fills both address arguments, and the result argument is an
				// empty string.
				PostBox.getInstance().addEmail( title, content,
						alertConfig.adminEmail, alertConfig.adminEmail,
						result );
			}
		}
		// Unlike the domain check, there is no bypass exemption, so any IP reaching 400 in the
		// window is marked.
		if ( ipCounter.increase( ip, 1 ) == ipLimit )
		{
			suspectIps.add( ip );
			attackSuspected = true;
			logger.warn( "SeverProtection.addCnt,"
					+ " Attacker suspect found by IP count!"
					+ " domain = {}, ip = {}.",
					domain, ip );
			AlertConfig alertConfig = AlertConfig.getInstance();
			if ( alertConfig.isActive() )
			{
				String appSign = AppInfo.getInstance().getProductName();
				String title = String.format(
						"%s, Attacker suspect found by IP count on %s!", appSign,
						config.serverName );
				String result = "";
				String advice;
				if ( protectionSettings.dropAttackRequestByIp )
				{
					advice = String.format(
							"We will block attack source IP for less than 1 minute."
									+ " Blocked IP = %s.",
							ip );
				} else
				{
					advice = String.format(
							"This is a warning message. There's no actual block yet."
									+ " Suspected attacker IP = %s.",
							ip );
				}
				String content = AlertMonitor.renderAlertEmail( advice );
				PostBox.getInstance().addEmail( title, content,
						alertConfig.adminEmail, alertConfig.adminEmail,
						result );
			}
		}
	}// recordAccess
	
	
	/** Is domain in the suspect domain list? */
	public boolean isSuspectDomain( String domain )
	{
		// A linear scan with exact, case-sensitive matching, so a differently cased domain is not
		// found.
		for ( String s : suspectDomains )
		{
			if ( s.equals( domain ) )
				return true;
		}
		return false;
	}// isSuspectDomain
	
	
	/** Is this IP in the suspect IP list? */
	public boolean isSuspectIp( String ip )
	{
		// Matching is exact string equality, so the IP must be passed in the same text form that
		// was recorded.
		for ( String s : suspectIps )
		{
			if ( s.equals( ip ) )
				return true;
		}
		return false;
	}// isSuspectIp
	
}// AttackGuard
