/*
 * Mutable int counter holding an ElementOwner; inc adds any amount, negatives included, and
 * returns the new total.
 */
package com.torlelin.image.agent.appiphone;

public class IntCounter {
   int value;
   final ElementOwner owner;

   public IntCounter(ElementOwner owner, int initialValue) {
      this.owner = owner;
      value = initialValue;
   }

   public int get() {
      return value;
   }

   public int inc(int incArg) {
      value += incArg;
      return value;
   }

}
