/*
 * Keeps one registered minicap client per device serial and drives creation, retry, failure and
 * shutdown through the shared MinicapStateMachine. createClient first waits for stop and restart
 * states to clear. It then requests START_CREATING or RESTART_CREATING with a ClientCreationTask
 * and blocks until the serial reaches RUNNING or FAILED_TO_CREATE, while the task and handlers
 * cycle through SET_UP and RETRY_TO_SET_UP. It also caches a softly referenced ShellFallbackDevice
 * per serial, and a watchdog started at construction retires idle clients. perish clears the
 * running flag, which ends pending retries, and then tries to terminate each registered client.
 */
package com.torlelin.device.android.minicap.client;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.minicap.IMinicapClientCustomization;
import com.torlelin.device.android.minicap.MinicapClient;
import com.torlelin.device.android.minicap.MinicapClientPool;
import com.torlelin.logging.AppLogger;
import com.torlelin.logging.assertions.Assertions;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.GuardedValue;
import com.torlelin.utils.LazyValue;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.NullSafe;
import com.torlelin.utils.QuadFunction;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.lang.ref.Reference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * This class manages all {@link MinicapClient}.<br>
 * The manager maintains a map of clients.<br>
 * The manager maintains external access to the shell from minicap.<br>
 * The manager contains the logic of the Minicap state machine.
 */
public class MinicapClientManager implements MinicapClientPool, Runnable
{
	/**
	 * Lazily built singleton; building it also schedules the watchdog, so the first getInstance
	 * call starts background work.
	 */
	private static final LazyValue <MinicapClientManager> initializer = LazyValue.of( MinicapClientManager::new );
	static final AppLogger _log = AppLogger.getLogger( MinicapClientManager.class );
	/**
	 * Copies the map's values into an array, so callers iterate over a snapshot rather than the
	 * live map.
	 */
	private static final Function <Map <String, com.torlelin.device.android.minicap.client.MinicapClient>, Object[]> valuesToArray =
			(final Map <String, com.torlelin.device.android.minicap.client.MinicapClient> map) -> map.values().toArray();

	// these do not include software clients
	private final Map <String, com.torlelin.device.android.minicap.client.MinicapClient> clients = new HashMap <>();
	/**
	 * Guards the clients map; most access goes through readWith and writeWith, while removeClient
	 * takes the write lock explicitly around direct map access.
	 */
	private final GuardedValue <Map <String, com.torlelin.device.android.minicap.client.MinicapClient>> lockedClients = new GuardedValue <>( clients );
	/**
	 * Maps each serial to a soft reference of its fallback wrapper, so the wrapper can be
	 * reclaimed under memory pressure and rebuilt by clientFactory on next use.
	 */
	private final GuardedValue <Map <String, Reference <ShellFallbackDevice>>> lockedSoftClients =
			new GuardedValue <>( new HashMap <>() );
	/**
	 * Returns the cached wrapper or builds a new one; here it is only invoked inside the write
	 * lock of lockedSoftClients.
	 */
	private final QuadFunction<Map <String, Reference <ShellFallbackDevice>>, String,
			AndroidDeviceControl, IDevice, ShellFallbackDevice> clientFactory;
	/**
	 * Scanned by the watchdog, which removes each client it stops or disposes.
	 */
	final Set< com.torlelin.device.android.minicap.client.MinicapClient > activeClients = Collections.synchronizedSet( new HashSet <>() );
	/**
	 * Holds, per serial, the (revision, blank) pairs recorded by removeClient; these go to the
	 * launcher and are cleared once a launch succeeds.
	 */
	final MapWithCollection < String, Pair < Integer, Boolean > > clientCounts =
			MapWithCollection.newListBased( HashSet::new );
	/**
	 * Cleared by perish; while it is false, setup attempts are skipped and retries give up.
	 */
	final AtomicBoolean running = new AtomicBoolean( true );
	final MinicapStateMachine stateMachine = MinicapStateMachine.getInstance();

	public static MinicapClientManager getInstance()
	{
		return initializer.get();
	}

	private MinicapClientManager()
	{
		clientFactory = new SoftClientFactory( this );

		final ClientWatchdog watchdog = new ClientWatchdog( this );
		// The watchdog first runs one WAIT_PERIOD after construction and then once every
		// WAIT_PERIOD.
		BackgroundExecutor.getInstance().scheduleNamedRepeating( "MinicapClient watchdog", watchdog,
				com.torlelin.device.android.minicap.client.MinicapClient.WAIT_PERIOD.ms(), com.torlelin.device.android.minicap.client.MinicapClient.WAIT_PERIOD.ms(), TimeUnit.MILLISECONDS );
	}

	@Override
	public synchronized void perish()
	{
		// Cleared first, so setup attempts still cycling in the state machine give up instead of
		// creating new clients during shutdown.
		running.set( false );
		final String prefix = getClass().getSimpleName() + ".perish() ";
		_log.d( () -> prefix + "has started" );
		// Termination runs on a background thread so this call can cap its wait at the timeout
		// below; if the wait times out, the task is not cancelled and keeps running.
		final Future<?> future = BackgroundExecutor.getInstance().submitNamedTask( "Minicap perish", this );
		final long timeout = 20L;

		try
		{
			future.get( timeout, TimeUnit.SECONDS );
			_log.d( () -> prefix + "has finished" );
		}
		catch ( final InterruptedException e )
		{
			_log.e( () -> prefix + " has been interrupeted", e );
			// Restores the interrupt flag that was cleared when InterruptedException was caught.
			Thread.currentThread().interrupt();
		}
		catch ( final ExecutionException e )
		{
			_log.e( () -> prefix + " has ended up with an error", e );
		}
		catch ( final TimeoutException e )
		{
			_log.e( () -> prefix + " has not finished in " + timeout + "sec", e );
		}
	}

	@Override
	public void run()
	{
		// Takes a snapshot of the registered clients; each is moved to TERMINATED, and a failure
		// on one is logged without stopping the others.
		final Object[] runningClients = lockedClients.readWith( valuesToArray );
		if ( runningClients != null && runningClients.length > 0 )
		{

			for ( final Object client : runningClients )
			{
				try
				{
					((com.torlelin.device.android.minicap.client.MinicapClient) client).transitTo( DeviceState2.TERMINATED );
				}
				catch ( final Exception e )
				{
					_log.e( () -> "An error occurred while stopping client", e );
				}
			}
		}

	}

	@Override
	public MinicapClient get( final String deviceSerial, final AndroidDeviceControl deviceController, final IDevice device )
	{
		// Makes sure the fallback wrapper exists for this serial before the lookup; unlike
		// createClient this never starts a client, so it returns null when none is registered.
		getOrCreateSoftClient( deviceSerial, deviceController, device );
		return getRegisteredClient( deviceSerial );
	}

	public MinicapClient getRegisteredClient( final String deviceSerial )
	{
		// The serial's state stays locked until the finally block, so it cannot change between
		// being read and being checked against the map.
		final DeviceState2 state = stateMachine.lockAndGetState( deviceSerial );

		try
		{
			final MinicapClient client = lockedClients.readWith( Map::get, deviceSerial );

			// A missing client is only inconsistent in RUNNING, and a present one only in the
			// stopped, setup or failure states listed below; violations are reported through
			// Assertions and the client is still returned.
			if ( client == null )
			{
				Assertions.check( state != DeviceState2.RUNNING, () ->
						"Registry contains no minicap client for device #" + deviceSerial + ", while it is in state RUNNING",
						_log );
			}
			else
			{
				Assertions.check( !Funcs.containsSame( state, DeviceState2.STOPPED, DeviceState2.SET_UP, DeviceState2.RETRY_TO_SET_UP,
						DeviceState2.START_CREATING, DeviceState2.UNKNOWN_DEVICE, DeviceState2.RESTART_CREATING,
						DeviceState2.ALMOST_STOPPED, DeviceState2.FAILED_TO_CREATE, DeviceState2.TERMINATED ), () ->
								"Registry contains a minicap client for device #" + deviceSerial + ", while it is in state " + state,
						_log );
			}
			return client;
		}
		finally
		{
			stateMachine.unlockState( deviceSerial );
		}
	}

	@Override
	public MinicapClient createClient( final String deviceSerial, final StepReporter stepReporter,
									   final IMinicapClientCustomization clientCustomization, final IDevice device, final AndroidDeviceControl deviceController )
	{
		// The fallback wrapper is passed on as the device controller, so creation runs its shell
		// work through it.
		final ShellFallbackDevice softClient = getOrCreateSoftClient( deviceSerial, deviceController, device );
		return createClientWithPrevious( deviceSerial, stepReporter, clientCustomization, device, softClient, null );
	}

	MinicapClient createClientWithPrevious( final String deviceSerial, final StepReporter stepReporter,
											final IMinicapClientCustomization clientCustomization, final IDevice device, final AndroidDeviceControl deviceController,
											final DeviceContext previousAttempt )
	{

		// A fresh request also waits for ALMOST_STOPPED to clear; a retry with a previous attempt
		// does not.
		if ( previousAttempt == null )
		{
			stateMachine.awaitOtherStates( deviceSerial, DeviceState2.TO_STOP, DeviceState2.TO_RESTART,
					DeviceState2.RESTART_CREATING, DeviceState2.ALMOST_STOPPED );
		}
		else
		{
			stateMachine.awaitOtherStates( deviceSerial, DeviceState2.TO_STOP, DeviceState2.TO_RESTART,
					DeviceState2.RESTART_CREATING );
		}

		// An offline device moves straight to UNKNOWN_DEVICE at revision 0 and yields null.
		if ( !device.isOnline() )
		{
			stateMachine.transitOnId( DeviceState2.UNKNOWN_DEVICE, 0, deviceSerial );
			return null;
		}

		// An already registered client is reused rather than starting a second creation.
		final MinicapClient registeredClient = getRegisteredClient( deviceSerial );
		if ( registeredClient != null )
		{
			return registeredClient;
		}

		// A single deadline covers all attempts: with a 30000 ms timeout requested at time T,
		// RetryCreationHandler only schedules retries that fall before T+30000.
		final long creationDeadline = System.currentTimeMillis() + clientCustomization.getTimeoutOfAllAttemptsToStartMinicap()
				.ms();
		final DeviceState2 startState = previousAttempt == null ? DeviceState2.START_CREATING : DeviceState2.RESTART_CREATING;

		// The task runs as the transition's callback; ILLEGAL_OUTCOME means this request did not
		// start creation, so whatever client is registered now, possibly null, is returned.
		if ( stateMachine.requestTransitOnId( startState, -2, deviceSerial,
				new ClientCreationTask( this, deviceSerial, stepReporter, clientCustomization, device, previousAttempt,
						deviceController, creationDeadline ) ).outcome == TransitResult.ILLEGAL_OUTCOME )
		{
			return getRegisteredClient( deviceSerial );
		}
		else
		{
			// Blocks until the retry cycle ends in RUNNING, which returns the registered client,
			// or FAILED_TO_CREATE, which returns null.
			final DeviceState2 creationState = stateMachine.awaitAnyState( deviceSerial, DeviceState2.FAILED_TO_CREATE,
					DeviceState2.RUNNING );
			if (creationState == DeviceState2.RUNNING)
				return getRegisteredClient( deviceSerial );
			else
				return null;
		}
	}

	void retrySetUp( final String deviceSerial, final StepReporter stepReporter,
					 final IMinicapClientCustomization clientCustomization, final IDevice device,
					 final DeviceContext previousAttempt, int revision, final AndroidDeviceControl deviceController )
	{
		// After perish the attempt is skipped and RETRY_TO_SET_UP is entered, where
		// RetryCreationHandler sees running as false and gives up.
		if ( running.get() )
		{
			trySetUpClient( deviceSerial, stepReporter, clientCustomization, device, previousAttempt, revision, deviceController );
		}
		else
		{
			++revision;
			stateMachine.transitOnId( DeviceState2.RETRY_TO_SET_UP, revision, deviceSerial );
		}
	}

	/**
	 * Replaces any client already registered for the serial.
	 */
	void putClient( final String deviceSerial, final com.torlelin.device.android.minicap.client.MinicapClient minicapClient )
	{
		lockedClients.writeWith( Map::put, deviceSerial, minicapClient );
	}

	/**
	 * Removes the mapping only if it still points to dependent by identity; otherwise the current
	 * client is returned and left in place. For example, if the map holds client B and A is
	 * passed, B stays registered and is returned. A positive revision is first recorded, together
	 * with the blank flag, in clientCounts for later launches.
	 */
	MinicapClient removeClient( final String deviceSerial, final MinicapClient dependent, final Integer currentRevision,
								final boolean blank )
	{

		try
		{
			lockedClients.writeLock();
			if ( currentRevision > 0 )
			{
				clientCounts.add( deviceSerial, Pair.of( currentRevision, blank ) );
			}

			final MinicapClient current = clients.get( deviceSerial );
			return current == dependent ? clients.remove( deviceSerial ) : current;

		}
		finally
		{
			lockedClients.writeUnlock();
		}
	}

	/**
	 * Runs the commands through the controller and trims the output; StringUtils.trim returns null
	 * for null, so a missing result stays null.
	 */
	static String resolveProperty( final AndroidDeviceControl shellRunner, final String... shellCommands )
	{
		return StringUtils.trim( (String) NullSafe.plain( shellRunner )
				.map( deviceControl -> deviceControl.runShell( shellCommands ) )
				.get() );
	}

	/**
	 * Makes one launch attempt. On success it clears the serial's recorded revisions and returns
	 * the client. If the launcher returns null or throws a NullPointerException, the serial moves
	 * to RETRY_TO_SET_UP at the next revision and null is returned.
	 */
	private com.torlelin.device.android.minicap.client.MinicapClient trySetUpClient( final String deviceSerial, final StepReporter stepReporter,
										  final IMinicapClientCustomization clientCustomization, final IDevice device,
										  final DeviceContext previousAttempt, int revision, final AndroidDeviceControl deviceController )
	{
		try
		{
			final MinicapClientLauncher preparer = new MinicapClientLauncher( deviceSerial, this, stepReporter,
					clientCustomization );

			final com.torlelin.device.android.minicap.client.MinicapClient client = preparer.launch( previousAttempt, clientCounts, device, revision, deviceController );

			if ( client != null )
			{
				clientCounts.removeAll( deviceSerial );
				return client;
			}
		}
		catch ( final NullPointerException ex )
		{
			_log.e( () -> "Null pointer exception while setting up a minicap client for device#" + deviceSerial, ex );
		}

		++revision;
		stateMachine.transitOnId( DeviceState2.RETRY_TO_SET_UP, revision, deviceSerial );
		return null;
	}

	private ShellFallbackDevice getOrCreateSoftClient( final String deviceSerial,
													   final AndroidDeviceControl realDevice, final IDevice iDevice )
	{
		// Runs clientFactory inside the write lock of lockedSoftClients, which returns the cached
		// wrapper or stores and returns a fresh one.
		return lockedSoftClients.writeWith( clientFactory, deviceSerial, realDevice, iDevice );
	}

	/**
	 * Returns the cached wrapper for the serial, or realDevice when none was created or its soft
	 * reference has been cleared.
	 */
	public AndroidDeviceControl getClientDevice( final String deviceSerial, final AndroidDeviceControl realDevice )
	{
		return Funcs.defaultIfNull( NullSafe.plain(
				lockedSoftClients.readWith( Map::get, deviceSerial ) )
				.mapTo( Reference::get )
				.get(), realDevice );
	}

	/**
	 * Scales a decimal integer string and rounds half up: for example, "1079" with 0.5 gives
	 * 539.5, which becomes "540". A non-numeric string throws NumberFormatException.
	 */
	static String scaleSize( final String stringSize, final double scaleRatio )
	{
		return String.valueOf( Math.round( Integer.valueOf( stringSize ) * scaleRatio ) );
	}

	/**
	 * Drops the first three entries of the process command and runs the rest as shell commands;
	 * for example, [a, b, c, d, e] runs d and e.
	 */
	private static String getCommandArguments( final AndroidDeviceControl deviceController, final ProcessBuilder appProcess )
	{
		final List< String > shellCommands = appProcess.command();
		final String[] commandArgs = shellCommands.subList( 3, shellCommands.size() )
				.toArray( new String[0] );
		return resolveProperty( deviceController, commandArgs );
	}

	static void logStage( final String stage )
	{
		_log.d( () -> "Stage: " + stage );
	}
}
