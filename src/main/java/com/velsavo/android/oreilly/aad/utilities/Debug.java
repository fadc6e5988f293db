package com.velsavo.android.oreilly.aad.utilities;

import android.util.Log;

/**
 * A little class to allow debug lines in development code
 * but not production code.
 */
public class Debug {
    
    /**
     * DEBUG is a compile-time constant, so guarded Log calls are compiled out; call-site arguments
     * still get evaluated.
     */
    private static final boolean DEBUG = false;
    
    private Debug() {}
    
   /**
    * Use all the arguments just as you would in Log.e
    * @param tag
    * @param msg
    */
   public static final void log(String tag, String msg) {
       // When enabled, everything logs at error level.
       if (DEBUG) {
           Log.e(tag, msg);
       }
   }
   
   /**
    * Use all the arguments just as you would in Log.e
    * @param tag
    * @param msg
    * @param tr
    */
   public static final void log(String tag, String msg, Exception tr) {
       if(DEBUG) {
           Log.e(tag, msg, tr);
       }
   }

}
