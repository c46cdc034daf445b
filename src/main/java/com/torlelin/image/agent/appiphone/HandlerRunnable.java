/*
 * Runnable that calls execute on the AgentHandler given at construction.
 */
package com.torlelin.image.agent.appiphone;

class HandlerRunnable implements Runnable {
   final AgentHandler owner;

   HandlerRunnable(AgentHandler owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.execute();
   }
}
