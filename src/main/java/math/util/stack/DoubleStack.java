/*
 * Array-backed stack of primitive doubles that grows when full. Popping an empty stack throws
 * EmptyStackException, and size is the top index plus one.
 */
package math.util.stack;

import java.util.EmptyStackException;

class DoubleStack {
   private int top_of_stack = -1;
   private double[] doubles;

   DoubleStack() {
      this(5);
   }

   DoubleStack(int capacity) {
      if(capacity <= 0) {
         throw new IllegalArgumentException("Stack\'s capacity must be positive");
      } else {
         this.doubles = new double[capacity];
         this.top_of_stack = -1;
      }
   }

   double pop() {
      if(this.top_of_stack == -1) {
         throw new EmptyStackException();
      } else {
         return this.doubles[this.top_of_stack--];
      }
   }

   void push(double value) {
      // The index is raised before the check, so it equals the array length exactly when the array
      // was already full.
      ++this.top_of_stack;
      double[] current = this.doubles;
      // grow by about 20% when full
      if(this.top_of_stack == current.length) {
         // The +1 keeps growth positive for tiny arrays: length 5 becomes (int)(5*1.2)+1 = 7, and
         // length 1 becomes 2.
         double[] grown = new double[(int)((double)current.length * 1.2D) + 1];
         System.arraycopy(current, 0, grown, 0, current.length);
         this.doubles = grown;
      }

      this.doubles[this.top_of_stack] = value;
   }

   int size() {
      return this.top_of_stack + 1;
   }
}
