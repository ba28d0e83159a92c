/*
 * Tells whether an SSID names a device access point: exactly 16 characters and starting with
 * GTO-GDO- or GTO-AGO-, with null rejected.
 */
package com.calnelio.gtoaccess.util;

public class DeviceAPUtil
{
  public static boolean isDeviceNetwork( String ssid )
  {
    if( ssid == null )
    {
      return false;
    }

    if( ssid.length() != 16 )
    {
      return false;
    }

    return ssid.startsWith( "GTO-GDO-" ) || ssid.startsWith( "GTO-AGO-" );
  }
}
