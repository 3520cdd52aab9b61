/*
 * Runs TLS over a socket channel by sitting between the caller's plaintext buffers and the network
 * through an SSLEngine. Callers fill the send buffer and drain the receive buffer. sendFromBuffer
 * wraps plaintext into the encrypted send buffer and flushes it to the socket, and recvToBuffer
 * unwraps ciphertext, reading more from the socket when a record is incomplete. initialize runs
 * the first handshake in blocking mode, and later handshakes the engine asks for go through
 * exclusiveHandshake, so one thread runs them while the others wait on a shared future. Sending
 * holds cryptedSendBuffer's monitor, receiving holds cryptedRecvBuffer's, and the closed flag and
 * handshake future are guarded by this.
 */
package com.symelia.security.ssl;

import com.tc.net.core.AbstractBufferManager;
import com.symelia.security.AuthenticatingBufferManager;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.SocketChannel;
import java.security.Principal;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLBufferManager extends AbstractBufferManager implements AuthenticatingBufferManager {

  private static final Logger logger = LoggerFactory.getLogger(SSLBufferManager.class);
  /**
   * Source for handshake wraps, so wrap can only emit handshake records and never picks up
   * application data.
   */
  private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0)
                                                            .asReadOnlyBuffer();

  private final SocketChannel socketChannel;
  private final SSLEngine     sslEngine;
  /**
   * Plaintext the caller fills; kept in write mode between calls, since sendFromBuffer flips it
   * for wrap and compacts it afterwards.
   */
  private final ByteBuffer    sendBuffer;
  /**
   * Ciphertext waiting for the socket; flush drains and clears it, always under this buffer's
   * monitor.
   */
  private final ByteBuffer    cryptedSendBuffer;
  private final ByteBuffer    recvBuffer;
  /**
   * Ciphertext read from the socket but not yet unwrapped; flipped for unwrap and compacted after,
   * so a partial record stays at the front until pump adds the rest.
   */
  private final ByteBuffer    cryptedRecvBuffer;
  /**
   * Guarded by this; set by close and read through checkNotClosed.
   */
  private boolean             closed = false;
  /**
   * Backs off on zero-byte non-blocking reads and writes instead of spinning.
   */
  private final SSLIOWaiter   iowait = new SSLIOWaiter();

  /**
   * Reference to the current SSL handshake.  This is initialized to a completed 
   * future to simplify the logic of the fast path. Protected by "this".
   */
  private CompletableFuture<Void> handshaking = new CompletableFuture<>();

  public SSLBufferManager(SocketChannel socketChannel, SSLEngine sslEngine) {
    this.socketChannel = socketChannel;
    this.sslEngine = sslEngine;
    // Plaintext buffers take the session's application size and encrypted ones its packet size, so
    // a single TLS record fits either way.
    this.sendBuffer = ByteBuffer.allocateDirect(sslEngine.getSession().getApplicationBufferSize());
    this.cryptedSendBuffer = ByteBuffer.allocateDirect(sslEngine.getSession().getPacketBufferSize());
    this.recvBuffer = ByteBuffer.allocateDirect(sslEngine.getSession().getApplicationBufferSize());
    this.cryptedRecvBuffer = ByteBuffer.allocateDirect(sslEngine.getSession().getPacketBufferSize());
    // Go into this connection with a completed handshake
    handshaking.complete(null);
  }

  /**
   * Must run before any send or receive. Holding blockingLock keeps other threads from changing
   * the blocking mode while it is switched on for the handshake.
   */
  public void initialize() throws IOException {
    synchronized(socketChannel.blockingLock()) {
      boolean wasBlocking = socketChannel.isBlocking();
      boolean started = false;
      try {
        socketChannel.configureBlocking(true);
        // Set only once the switch to blocking succeeded, so finally restores the mode only if it
        // was changed.
        started = true;
//  make sure we are blocking mode, so to make SSL handshake straightforward
        sslEngine.beginHandshake();
        // Called directly rather than through exclusiveHandshake, because the future was completed
        // in the constructor and nothing else can be using the manager yet.
        handshake();
      } catch (IllegalBlockingModeException imbe) {
        /* The connection attempt was aborted during the handshake.
         * Just return and leave the orderly shutdown to the connection.
         */
      } finally {
        if (started) {
          socketChannel.configureBlocking(wasBlocking);
        }
      }
    }
  }

  @Override
  public String getPrincipal() {
    // For a peer name such as "CN=node1,OU=ops" the result is "node1"; a name that isn't valid
    // LDAP syntax comes back unchanged.
    try {
      SSLSession session = sslEngine.getSession();
      Principal principal = session.getPeerPrincipal();
      String name = principal.getName();
      try {
        LdapName ldapName = new LdapName(name);
        List<Object> commonNames = ldapName.getRdns().stream()
            .filter(rdn->rdn.getType().equalsIgnoreCase("CN"))
            .map(Rdn::getValue)
            .collect(Collectors.toList());
        // The CN is returned only when there is exactly one whose value is a String; none,
        // several, or a non-String value fall back to the full name.
        if (commonNames.size() == 1 && commonNames.get(0) instanceof String) {
          return (String) commonNames.get(0);
        } else {
          return name;
        }
      } catch (InvalidNameException e) {
        return name;
      }
    } catch (SSLPeerUnverifiedException ignore) {
      // No principal exists when the engine established no peer identity, for example on a server
      // not requiring client certificates.
      return null;
    }
  }

  @Override
  protected ByteBuffer getRecvBuffer() {
    return recvBuffer;
  }

  @Override
  protected ByteBuffer getSendBuffer() {
    return sendBuffer;
  }

  @Override
  public int sendFromBuffer() throws IOException {
    int sent = 0;
    // Finishes any pending handshake first, so the wrap below only ever sees application data.
    exclusiveHandshake();
    synchronized(cryptedSendBuffer) {
      sendBuffer.flip();
      SSLEngineResult sslEngineResult;

      // handshake already completed above
      sslEngineResult = sslEngine.wrap(sendBuffer, cryptedSendBuffer);

      // Compacting keeps unconsumed plaintext at the front for the next call.
      sendBuffer.compact();
      if (logger.isDebugEnabled()) log("send: " + sslEngineResult.getStatus() + " consumed: " + sslEngineResult.bytesConsumed());
      switch (sslEngineResult.getStatus()) {
        case CLOSED:
          throw new EOFException();
        case BUFFER_OVERFLOW:
        case BUFFER_UNDERFLOW:
          // NOOP? flush() will give the data to channel and empty the buffer
          break;
        case OK:
          // The count is plaintext bytes consumed, not ciphertext written: wrapping 100 queued
          // bytes returns 100 even though flush writes more to the socket.
          int consumed = sslEngineResult.bytesConsumed();
          sent += consumed;
          break;
      }
      // Flushes while still holding the monitor, so wraps from other threads cannot interleave
      // records in the buffer.
      flush();
    }
    return sent;
  }

  @Override
  public int recvToBuffer() throws IOException {
    int received = 0;
    boolean retry;
    int pumped = 0;
    // Loops until plaintext is produced or a read brings no new bytes.
    do {
      retry = false;
      exclusiveHandshake();
      synchronized(cryptedRecvBuffer) {
        cryptedRecvBuffer.flip();

        // handshake already completed above
        SSLEngineResult sslEngineResult = sslEngine.unwrap(cryptedRecvBuffer, recvBuffer);

        cryptedRecvBuffer.compact();
        if (logger.isDebugEnabled()) log("recv: " + sslEngineResult.getStatus() + " produced: " + sslEngineResult.bytesProduced());
        switch (sslEngineResult.getStatus()) {
          case CLOSED:
            throw new EOFException();
          case BUFFER_OVERFLOW:
            break;
          case BUFFER_UNDERFLOW:
            pumped += pump();
            // Retries only when bytes were read but no plaintext has come out yet: an underflow
            // followed by a 50-byte pump unwraps again, while a zero-byte pump returns 0.
            if (pumped > 0 && received == 0) {
              if (logger.isDebugEnabled()) log("recv: retry:" + sslEngineResult.getStatus() + " pumped: " + pumped + " " + received);
              retry = true;
            }
            break;
          case OK:
            received += sslEngineResult.bytesProduced();
            // An OK unwrap that produced nothing, such as one consuming a non-data record, is
            // retried once bytes have been pumped.
            if (pumped > 0 && received == 0) {
              retry = true;
              if (logger.isDebugEnabled()) log("pumped > 0 byte but 0 byte was produced, retrying... ");

            }
            break;
        }
      }
    } while(retry);
    return received;
  }

  /**
   * Reads whatever the socket has into cryptedRecvBuffer. A non-blocking zero read backs off
   * through iowait for growing delays, or ends with EOF if the manager is closed; any other read
   * resets the backoff count, and -1 or a closed or unconnected channel ends with EOF.
   */
  private int pump() throws IOException {
    int read = 0;
    if (socketChannel.isOpen() && socketChannel.isConnected()) {
      read = this.socketChannel.read(cryptedRecvBuffer);
      if (logger.isDebugEnabled()) log("pumped: " + read);
      if (read == 0) {
        if (socketChannel.isBlocking()) {
          throw new AssertionError();
        } else {
          if (!checkNotClosed()) {
            throw new EOFException();
          }
          iowait.shortReadWait();
        }
      } else {
        iowait.resetReadWaitCount();
      }
      if (read == -1) {
        throw new EOFException();
      }
    } else {
      throw new EOFException();
    }
    return read;
  }

  /**
   * Writes until the buffer is empty. A non-blocking zero-byte write backs off with a rising try
   * count: a yield, then waits of 2, 4, 8 ms and so on, up to 1000 ms. The buffer is then cleared
   * for the next wrap.
   */
  private int flush() throws IOException {
    cryptedSendBuffer.flip();
    int wrote = 0;
    int inc = 0;
    int tryCount = 0;
    while (cryptedSendBuffer.hasRemaining()) {
      inc = this.socketChannel.write(cryptedSendBuffer);
      if (inc == -1) {
        throw new EOFException();
      }
      if (logger.isDebugEnabled()) log("flushed: " + inc);
      if (inc == 0 && !this.socketChannel.isBlocking()) {
        if (checkNotClosed()) {
          iowait.shortWriteWait(tryCount++);
        }
      }
      wrote += inc;
    }
    cryptedSendBuffer.clear();
    return wrote;
  }

  /**
   * Clearing both plaintext buffers drops any data still queued for sending or not yet read.
   */
  private synchronized void setClosed() {
    this.closed = true;
    this.sendBuffer.clear();
    this.recvBuffer.clear();
  }

  /**
   * Also clears the plaintext buffers once closed, so leftover data is dropped by whichever path
   * checks first.
   */
  private synchronized boolean checkNotClosed() {
    if (this.closed) {
      sendBuffer.clear();
      recvBuffer.clear();
    }
    return !this.closed;
  }

  /**
   * Only one thread at a time can do a (re)handshake.
   */
  private void exclusiveHandshake() throws IOException {
    boolean runHandshake = false;
    CompletableFuture<Void> handshakeHandle = null;
    // Under this, a new handshake starts only if the previous one is done and the engine still
    // reports handshake work; otherwise the caller joins the current future.
    synchronized(this) {
      if (handshaking.isDone()) {
        SSLEngineResult.HandshakeStatus status = sslEngine.getHandshakeStatus();
        switch ( status ) {
          case FINISHED:
          case NOT_HANDSHAKING:
            break;
          default:
            handshaking = new CompletableFuture<>();
            runHandshake = true;
            break;
        }
      }
      handshakeHandle = handshaking;
    }

    // Runs outside the lock so other threads can reach get and wait on the same future.
    if ( runHandshake ) {
      try {
        handshake();
        handshakeHandle.complete(null);
      } catch ( IOException ioe ) {
        // Make sure everyone else waiting on the handshake completes too
        handshakeHandle.completeExceptionally(ioe);
      } catch ( Throwable t ) {
        // Make sure everyone else waiting on the handshake completes too
        handshakeHandle.completeExceptionally(t);
      }
    }

    try {
      // Every thread, including the one that ran the handshake, sees a failure as an IOException,
      // with non-IO causes wrapped.
      handshakeHandle.get();
      return;
    } catch ( InterruptedException ie ) {
      throw new IOException(ie);
    } catch ( ExecutionException ee ) {
      Throwable t = ee.getCause();
      if ( t instanceof IOException ) {
        throw (IOException)t;
      } else {
        throw new IOException(t);
      }
    }
  }

  /**
   * Driven by the engine's status on each pass until it reports FINISHED, NOT_HANDSHAKING, or a
   * CLOSED result.
   */
  private void handshake() throws IOException {
    boolean finished = false;
    while (!finished) {
      if (logger.isDebugEnabled()) log("handshake: " + sslEngine.getHandshakeStatus());
      switch (sslEngine.getHandshakeStatus()) {
        case FINISHED:
          finished = true;
          break;

        case NEED_TASK:
          runDelegatedTasks();
          break;

        // Underflow means an incomplete record, so pump reads more and the loop tries again;
        // overflow only checks the closed flag.
        case NEED_UNWRAP:
          synchronized(cryptedRecvBuffer) {
            cryptedRecvBuffer.flip();
            SSLEngineResult sslEngineResult = sslEngine.unwrap(cryptedRecvBuffer, recvBuffer);
            cryptedRecvBuffer.compact();
            switch (sslEngineResult.getStatus()) {
              case BUFFER_OVERFLOW:
                checkNotClosed();
                break;
              case BUFFER_UNDERFLOW:
                if (logger.isDebugEnabled()) log("handshake: underflow:" + cryptedRecvBuffer);
                pump();
                break;
              case CLOSED:
                finished = true;
                break;
              case OK:
                break;
            }
          }
          break;

        case NEED_WRAP:
          synchronized ( cryptedSendBuffer ) {
            try {
              SSLEngineResult sslEngineResult = sslEngine.wrap(EMPTY_BUFFER, cryptedSendBuffer);
              switch (sslEngineResult.getStatus()) {
                case BUFFER_OVERFLOW:
                  checkNotClosed();
                  break;
                case BUFFER_UNDERFLOW:
                  checkNotClosed();
                  break;
                case CLOSED:
                  finished = true;
                  break;
                case OK:
                  break;
              }
            } finally {
              // In finally, so any handshake bytes already wrapped reach the socket even if wrap
              // throws; inside the monitor, as flush drains and clears cryptedSendBuffer.
              flush();
            }
          }
          break;

        case NOT_HANDSHAKING:
          finished = true;
          break;
      }
    }
  }

  /**
   * Runs each delegated task on the calling thread until the engine has none left.
   */
  private void runDelegatedTasks() {
    while (true) {
      Runnable run = sslEngine.getDelegatedTask();
      if (run == null) {
        break;
      }
      run.run();
    }
  }

  /**
   * setClosed runs first and clears sendBuffer, so the wraps below carry only the close record.
   * The loop repeats closeOutbound, wrap and flush until the engine reports CLOSED or its outbound
   * side is done, running any handshake the engine requires between passes.
   */
  @Override
  public void close() throws IOException {
    setClosed();
    // Orderly shutdown of the outbound side
    boolean finishOutbound = !sslEngine.isOutboundDone();
    while ( finishOutbound ) {
      sslEngine.closeOutbound();
      synchronized (cryptedSendBuffer) {
        sendBuffer.flip();
        SSLEngineResult res = sslEngine.wrap(sendBuffer, cryptedSendBuffer);
        sendBuffer.compact();
        flush();
        if ( res.getStatus() == SSLEngineResult.Status.CLOSED ) {
          // This time, we are really closed
          finishOutbound = false;
        } else {
          // Maybe a half-closed state. Spin to let other threads in here
          finishOutbound = !sslEngine.isOutboundDone();
          if (logger.isDebugEnabled()) log("closeHandshake: " + res.getStatus() + " produced: " + res.bytesProduced());
        }
      }

      // make sure the handshake is completed
      exclusiveHandshake();
    }

    // closeInbound may throw SSLException if inbound data is still pending
    if ( !sslEngine.isInboundDone() ) {
      try {
        sslEngine.closeInbound();
      } catch ( SSLException se ) {
        // Goes through log, which writes at debug level, so the exception is visible only with
        // debug logging enabled.
        log(se.toString());
      }
    }
  }

  private void log(String s) {
    // Tags each message with the engine's role, so client and server traces can be told apart.
    String id = sslEngine.getUseClientMode() ? "client" : "server";
    logger.debug(id + ": " + s);
  }
}
