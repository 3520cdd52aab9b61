package com.symelia.security.ssl;

/**
 * Backoff for empty socket reads and writes. The read count carries over between reads until a
 * read returns data. Write attempts are counted only within one flush.
 */
class SSLIOWaiter {

  private volatile int readWaitCount = 0;

  void resetReadWaitCount() {
    readWaitCount = 0;
  }


  void shortReadWait() {
    commonBackoffWait(readWaitCount++);
  }

  /*
   * Backs off the calling thread so it doesn't busy wait on the socket: yields on the
   * first attempt, then waits exponentially longer, capped at one second.
   */
  private synchronized long commonBackoffWait(int count) {
    try {
      if (count == 0) {
        Thread.yield();
        return 0;
      }
      long waitTime;
      // Worked values: count 1 waits 2 ms, count 9 waits 512 ms, and count 10 gives 1024, which is
      // capped to 1000. Count 63 shifts to a negative value, which also becomes 1000.
      waitTime = (1L << count); // no worries for reasonable size of N
      if (waitTime <= 0 || waitTime > 1000) {
        waitTime = 1000;
      }
      wait(waitTime);
      return waitTime;
    } catch (InterruptedException ie) {
      // Keeps the interrupt flag set for the caller and signals it with -1.
      Thread.currentThread().interrupt();
      return -1;
    }
  }



  void shortWriteWait(int tryCount) {
    commonBackoffWait(tryCount);
  }

  long testWaitTimes(int count) {
    return commonBackoffWait(count);
  }

  int checkTestReadCount() {
    return readWaitCount;
  }

}
