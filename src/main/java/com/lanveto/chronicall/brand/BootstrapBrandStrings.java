/*
 * Declares the branded text an installer shows: company, product and support strings, plus a full
 * name, short name and description for each app type.
 */
package com.lanveto.chronicall.brand;

import com.lanveto.bootstrap.installation.common.AppType;

public interface BootstrapBrandStrings
{		
	String companyName();
	
	String productName();
	
	String companyWebsite();
	
	String appFullName(AppType appType);
	
	String appShortName(AppType appType);
	
	String appDescription(AppType appType);
	
	String supportSite();
}
