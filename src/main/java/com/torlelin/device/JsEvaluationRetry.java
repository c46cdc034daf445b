/*
 * Moves through JavaScript evaluation ids on an iOS controller, one advance() call at a time. It
 * keeps the current id, a success flag and whether a next id is ready. The owner controller
 * supplies the result check, the reuse test, the release and the search for the next unevaluated
 * id in the dump.
 */
package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.ios.CannotEvaluateJSException;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

class JsEvaluationRetry {
  final IosDeviceController owner;
  private ViewNode dump;
  private Integer currentId;
  private int mode;
  private Map<Integer, Pair<String, String>> results;
  private boolean success;
  private boolean evaluated;

  public JsEvaluationRetry(
      IosDeviceController owner,
      ViewNode dump,
      Integer currentId,
      int mode,
      Map results,
      boolean success) {
    this.owner = owner;
    this.dump = dump;
    this.currentId = currentId;
    this.mode = mode;
    this.results = results;
    this.success = success;
  }

  public boolean isEvaluated() {
    return evaluated;
  }

  public Integer getCurrentId() {
    return currentId;
  }

  public boolean isSuccess() {
    return success;
  }

  /**
   * A normal return from getSimpleResult sets success and clears evaluated. On
   * CannotEvaluateJSException, if isUnused returns true the id goes up by one. Otherwise mode 0
   * releases the id and other modes reload results from getTabMap, then a new id is searched for.
   */
  public JsEvaluationRetry advance() {
    try {
      success = owner.getSimpleResult(currentId);

    } catch (CannotEvaluateJSException ccr) {
      success = owner.isUnused(currentId, success);
      if (success) {
        currentId++;
        evaluated = true;
        return this;
      }
      if (mode == 0) {
        try {
          owner.releaseUnexecuted(currentId);
        } catch (Exception err) {
        }
      } else {
        results = owner.getTabMap();
      }

      try {
        // Cleared first, so only the search result decides currentId.
        currentId = null;
        currentId = owner.findUnevaluated(dump, null, results);
      } catch (Exception err) {
        // A failed search ends the step with an IllegalStateException that carries the cause.
        throw new IllegalStateException("Searching for an unevaluated id failed", err);
      }
      // evaluated is true only when the search found a next id.
      if (currentId != null) evaluated = true;
      else evaluated = false;
      return this;
    }
    evaluated = false;
    return this;
  }
}
