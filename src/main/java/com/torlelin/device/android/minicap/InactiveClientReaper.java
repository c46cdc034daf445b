/*
 * Periodic task that stops idle sessions: it copies the idle ones out of the manager's map under
 * its read lock, then stops each asynchronously after the lock is released.
 */
package com.torlelin.device.android.minicap;

class InactiveClientReaper implements Runnable {
  final MinicapClientManager minicapClientManager;

  InactiveClientReaper(final MinicapClientManager minicapClientManager) {
    this.minicapClientManager = minicapClientManager;
  }

  @Override
  public void run() {
    Object[] instances = null;
    try {
      minicapClientManager.lock.readLock().lock();
      // If the scan throws, instances stays null, so nothing is stopped this round and the next
      // scheduled run tries again.
      instances = minicapClientManager.clients.values().stream().filter(MinicapSession::isIdle)
          .toArray();
    } catch (final Throwable t) {
      MinicapClientManager.LOG
          .warn(() -> "Could not detect inactive instances of class " + MinicapSession.class
              .getSimpleName()
              , t);
    } finally {
      minicapClientManager.lock.readLock().unlock();
    }
    if (instances != null && instances.length > 0) {
      for (final Object instance : instances) {
        // Each session's stop is caught on its own, so one failing stop does not keep the others
        // from being stopped.
        try {
          final MinicapSession client = (MinicapSession) instance;
          // the client may have become active again since the scan
          if (client.isIdle()) {
            client.stopClient(StopMode.NOW_ASYNCHRONEOUSLY);
          }
        } catch (final Throwable t) {
          MinicapClientManager.LOG.warn(
              () -> "Exception occurred while stopping an inactive instances of class " +
                  MinicapSession.class.getSimpleName(), t);
        }
      }
    }
  }
}
