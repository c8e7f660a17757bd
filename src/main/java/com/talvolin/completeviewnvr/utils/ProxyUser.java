/*
 * Holds the settings returned for a proxy login: the servers the user may reach, display names for
 * the proxy and for each server, whether server details are shown, a disabled flag and an optional
 * custom login-failure message.
 */
package com.talvolin.completeviewnvr.utils;

import java.util.Map;

public class ProxyUser
{
	private final long[] allowedServers;
    private boolean isDisabled = false;
    private final String proxyServerDisplayName;
    private final Map<Long,String> serverDisplayNames;
    private final boolean displayServerDetails;
    private final String customAuthErrorMessage;

    public ProxyUser(long[] allowedServers, boolean isDisabled, String proxyServerDisplayName, Map<Long, String> serverDisplayNames, boolean displayServerDetails, String customAuthErrorMessage)
	{
		this.allowedServers = allowedServers;
		this.isDisabled = isDisabled;
        this.proxyServerDisplayName = proxyServerDisplayName;
        this.displayServerDetails = displayServerDetails;
        this.serverDisplayNames = serverDisplayNames;
        this.customAuthErrorMessage = customAuthErrorMessage;
	}

	public long[] getAllowedServers()
	{
		return this.allowedServers;
	}

    public String getDisplayName()
    {
        return this.proxyServerDisplayName;
    }

    public Map<Long,String> getServerDisplayNames()
    {
        return this.serverDisplayNames;
    }

    public boolean displayServerDetails()
    {
        return this.displayServerDetails;
    }

    public String getCustomAuthErrorMessage()
    {
        // An empty message becomes null, so callers need only a null check to fall back to their
        // own text; null stays null.
        return ("".equals(this.customAuthErrorMessage)) ? null : this.customAuthErrorMessage;
    }

}
