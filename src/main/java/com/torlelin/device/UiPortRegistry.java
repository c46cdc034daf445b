/*
 * Keeps one shared registry of ScreenFactory objects keyed by DeviceType, plus a separate static
 * slot for whichever UiPortProvider is installed with setProvider. registerFactory adds the
 * factory for a type, or replaces the one already there, and createFactory looks it up by the type
 * in the device's DeviceInfo. When AppConfig.useApplicationManager is set, createFactory skips the
 * map and returns a new UilessPortFactory on every call.
 */
package com.torlelin.device;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Holder;

import java.util.HashMap;

public class UiPortRegistry implements UiPortProvider {

	/**
	 * Created when the class loads; because the constructor is private, getInstance is the only
	 * way to reach it.
	 */
	private static UiPortRegistry instance = new UiPortRegistry();

	private static Holder<UiPortProvider> provider = new Holder<>();

	private HashMap<DeviceType, ScreenFactory> factories = new HashMap<>();

	public static void setProvider( final UiPortProvider provider ) {
		UiPortRegistry.provider.set( provider );
	}

	public static UiPortRegistry getInstance() {
		return instance;
	}

	public static UiPortProvider getProvider() {
		return provider.get();
	}

	private UiPortRegistry() {
	}

	@Override
	public ScreenFactory createFactory( Device deviceConnection ) {

		if ( AppConfig.useApplicationManager ) {
			return new UilessPortFactory( this );
		}

		// An unregistered type raises an InternalException with INTERNAL_ERROR instead of
		// returning a null factory.
		if ( !factories.containsKey( deviceConnection.getDeviceInfo().getDeviceType() ) ) {
			throw new InternalException( null, "Device factory could not be found for: " + deviceConnection.getDeviceInfo().getDeviceType(), InternalException.INTERNAL_ERROR );
		}

		return factories.get( deviceConnection.getDeviceInfo().getDeviceType() );
	}

	@Override
	public void registerFactory( final DeviceType deviceType, final ScreenFactory screenFactory ) {
		factories.put( deviceType, screenFactory );
	}

}
