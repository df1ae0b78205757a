/*
 * Keeps one process-wide brand choice and hands out that brand's string set and install banner.
 * setBrand parses a name case-insensitively and replaces the stored brand. strings() and
 * installBanner() read whatever was stored most recently, so setBrand must run before them for a
 * non-default brand to take effect.
 */
package com.lanveto.chronicall.brand;

import com.lanveto.chronicall.brand.avaya.AvayaBootstrapBrandStrings;
import com.lanveto.chronicall.brand.xima.XimaBootstrapBrandStrings;

import java.net.URL;

public class BootstrapBrandingManager
{
	public static enum Brand
	{
		AVAYA(new AvayaBootstrapBrandStrings()),
		XIMA(new XimaBootstrapBrandStrings());
		
		private BootstrapBrandStrings strings;
		
		Brand(BootstrapBrandStrings strings)
		{
			this.strings = strings;
		}
		
		/**
		 * A null or unrecognized brandString matches no constant and yields defaultBrand, which
		 * may itself be null.
		 */
		public static Brand parse(String brandString, Brand defaultBrand)
		{
			for(Brand brand : Brand.values())
			{
				if(brand.name().equalsIgnoreCase(brandString))
				{
					return brand;
				}
			}
			
			return defaultBrand;	
		}
	}
	
	/**
	 * Starts as the default brand, so strings() works before setBrand is ever called.
	 */
	private static Brand brand = Brand.XIMA;	
	
	public static Brand getBrand()
	{
		return brand;
	}
	
	public static void setBrand(String brandString, Brand defaultBrand)
	{
		brand = Brand.parse(brandString, defaultBrand);
	}
	
	public static BootstrapBrandStrings strings()
	{
		return getBrand().strings;
	}
	
	public static URL installBanner()
	{
		// Any brand other than the first constant gets the second banner. Both resource paths
		// resolve relative to this class's package.
		if(getBrand() == Brand.AVAYA)
		{
			return BootstrapBrandingManager.class.getResource("avaya/avaya_install_banner.png");
		}
		else
		{
			return BootstrapBrandingManager.class.getResource("xima/xima_install_banner.png");
		}
	}
}
