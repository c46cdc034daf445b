package com.torlelin.lcmt.jira;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a list of device names from a report property, separated by commas or semicolons.
 */
final class DeviceListParser
{
	private DeviceListParser()
	{
	}

	static String[] parseDeviceList( Object value )
	{
		List<String> names = new ArrayList<>();
		if ( value != null )
		{
			for ( String name : value.toString().split( "[,;]" ) )
			{
				if ( !name.trim().isEmpty() )
				{
					names.add( name.trim() );
				}
			}
		}
		return names.toArray( new String[0] );
	}
}
