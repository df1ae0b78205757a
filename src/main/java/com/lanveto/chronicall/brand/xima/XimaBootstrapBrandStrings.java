/*
 * Provides the default brand's text for the branding interface, with the same seven app-type cases
 * as the other brand's implementation. Each lookup returns "" for null or for an unlisted type
 * instead of throwing. The results are fixed literals with no state, so one shared instance per
 * brand constant is enough.
 */
package com.lanveto.chronicall.brand.xima;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.chronicall.brand.BootstrapBrandStrings;

public class XimaBootstrapBrandStrings implements BootstrapBrandStrings
{
	@Override
	public String companyName()
	{
		return "Acme Systems";
	}

	@Override
	public String productName()
	{
		return "Chronicall";
	}

	@Override
	public String companyWebsite()
	{
		return "http://www.acme-systems.example";
	}
	
	@Override
	public String appFullName(AppType appType)
	{
		// A switch on a null enum would throw NullPointerException, so null is turned away first.
		if(appType == null)
		{
			return "";
		}
		
		switch(appType)
		{
			case AGENT_DASHBOARD:
				return "Chronicall Agent Dashboard";
				
			case DESKTOP:
				return "Chronicall Desktop";
				
			case FULL_SCREEN:
				return "Chronicall Fullscreen Wallboard";
				
			case DATAGRID_NODE:
				return "Chronicall Data Grid Node";
				
			case RECORDING_LIBRARY_SERVER:
				return "Chronicall Recording Library";
				
			case REALTIME_NODE:
				return "Chronicall Realtime Node";
				
			case MULTIMEDIA_SERVER:
				return "Chronicall Multimedia";
				
			// A type added to AppType without a case here returns an empty string, not an error.
			default:
				return "";
		}
	}
	
	@Override
	public String appShortName(AppType appType)
	{
		if(appType == null)
		{
			return "";
		}
		
		// Short names mostly omit the product name, for example "Data Grid Node" against the full
		// "…Data Grid Node", while the desktop entry keeps it.
		switch(appType)
		{
			case AGENT_DASHBOARD:
				return "Agent Dashboard";
				
			case DESKTOP:
				return "Chronicall Desktop";
				
			case FULL_SCREEN:
				return "Fullscreen Wallboard";
				
			case DATAGRID_NODE:
				return "Data Grid Node";
				
			case RECORDING_LIBRARY_SERVER:
				return "Recording Library";
				
			case REALTIME_NODE:
				return "Realtime Node";
				
			case MULTIMEDIA_SERVER:
				return "Multimedia";
				
			default:
				return "";
		}
	}
	
	@Override
	public String appDescription(AppType appType)
	{
		if(appType == null)
		{
			return "";
		}
		
		// The agent dashboard, recording library and multimedia descriptions match the other brand
		// word for word; the rest differ only in the embedded product name.
		switch(appType)
		{
			case AGENT_DASHBOARD:
				return "Realtime widgets, pop-up call notifications, and more.";
				
			case DESKTOP:
				return "Runs Chronicall as a native java application.";
				
			case FULL_SCREEN:
				return "Auto-Launching Fullscreen Chronicall Wallboard";
				
			case DATAGRID_NODE:
				return "Aids the Chronicall Server by caching call data for quick reporting access.";
				
			case RECORDING_LIBRARY_SERVER:
				return "Processes and archives call recordings.";
				
			case REALTIME_NODE:
				return "Assists the Chronicall Server in tracking Realtime stats and hosting Realtime connections.";
				
			case MULTIMEDIA_SERVER:
				return "Provides voice, chat, and email integration to your contact center.";
				
			default:
				return "";
		}
	}

	@Override
	public String supportSite()
	{
		return "http://www.acme-systems.example/support";
	}	
}
