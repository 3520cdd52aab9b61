package com.symelia.security.authentication;

import com.tc.net.core.BufferManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;

/**
 * A {@link BufferManager} that delegates all operations to a wrapped {@code BufferManager} instance.
 * This class is useful as a base class for {@code BufferManager} implementations that override selected methods
 * and want to delegate others.
 */
public class DelegatingBufferManager implements BufferManager {
  /**
   * Private, so subclasses that need the wrapped instance keep their own reference, as
   * ExtraDataSendingBufferManager does.
   */
  private final BufferManager underlying;

  /**
   * Creates a new {@code DelegatingBufferManager} wrapping the {@code BufferManager}
   * provided.
   *
   * @param underlying the {@code BufferManager} to which operations are delegated
   */
  public DelegatingBufferManager(BufferManager underlying) {
    this.underlying = underlying;
  }

  @Override
  public int forwardFromReadBuffer(ByteBuffer dest) {
    return underlying.forwardFromReadBuffer(dest);
  }

  @Override
  public int forwardToWriteBuffer(ByteBuffer src) {
    return underlying.forwardToWriteBuffer(src);
  }

  @Override
  public int sendFromBuffer() throws IOException {
    return underlying.sendFromBuffer();
  }

  @Override
  public int recvToBuffer() throws IOException {
    return underlying.recvToBuffer();
  }

  @Override
  public void close() throws IOException {
    // Closing the wrapper closes the wrapped manager too.
    underlying.close();
  }

  /**
   * The channel forms are forwarded as well; a subclass overriding only the ByteBuffer form still
   * lets channel writes pass straight through.
   */
  @Override
  public int forwardFromReadBuffer(GatheringByteChannel gbc) throws IOException {
    return underlying.forwardFromReadBuffer(gbc);
  }

  @Override
  public int forwardToWriteBuffer(ScatteringByteChannel sbc) throws IOException {
    return underlying.forwardToWriteBuffer(sbc);
  }
}
