/*
 * Retry policies that a caller resets with init() and then polls with shouldTry() before each
 * attempt, with intervalMills kept for the caller to wait between attempts.
 */
package com.talvilia.printer.facade

sealed class Retry private constructor(val intervalMills : Long) {
  abstract fun init()
  
  abstract fun shouldTry() : Boolean
  
  class Times(private val times : Int, intervalMills : Long) : Retry(intervalMills) {
    private var retryTimes : Int = 0
    
    override fun init() {
      retryTimes = 0
    }
    
    /**
     * The count is compared before it is incremented, so with times = 3 the calls return true,
     * true, true, then false.
     */
    override fun shouldTry() : Boolean {
      return retryTimes ++ < times
    }
    
    override fun toString() : String {
      return "Retry.Times{times = ${times}, intervalMills = ${intervalMills}}"
    }
  }
  
  class Duration(private val duration : Int, intervalMills : Long) : Retry(intervalMills) {
    private var startTime : Long = Long.MAX_VALUE
    
    override fun init() {
      startTime = System.currentTimeMillis()
    }
    
    /**
     * Call init() first, because the start time is only set there.
     */
    override fun shouldTry() : Boolean {
      return (System.currentTimeMillis() - startTime) < duration
    }
    
    override fun toString() : String {
      return "Retry.Duration{duration = ${duration}, intervalMills = ${intervalMills}}"
    }
  }
}
