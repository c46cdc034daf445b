/*
 * Callable that reports true while the fixed owner's getElement returns non-null, and false
 * otherwise.
 */
package com.torlelin.image.agent.appiphone;

import java.util.concurrent.Callable;

class ElementPresenceCheck implements Callable<Boolean> {
   final ElementOwner owner;

   ElementPresenceCheck(ElementOwner owner) {
      this.owner = owner;
   }

   @Override
   public Boolean call() {
      return owner.getElement() != null;
   }
}
