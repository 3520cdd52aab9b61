package com.symelia.security.authentication;

import com.tc.net.core.BufferManager;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ScatteringByteChannel;

/**
 * A {@link BufferManager} implementation that inserts a 4 byte length and some extra data
 * before the first message, which is presumed to be the connection handshake.  All other
 * operation is delegated to an underlying {@code BufferManager}.
 */
public class ExtraDataSendingBufferManager extends DelegatingBufferManager {
  /**
   * Own copy of the wrapped manager because the superclass field is private.
   */
  private final BufferManager underlying;
  private final ByteBuffer extraData;
  private final ByteBuffer extraDataLength;

  /**
   * {@code false} until the extra data and the captured first byte have been sent, and then {@code true}
   * thereafter.
   */
  private boolean justDelegate;

  /**
   * The first byte of the first message received at this {@code BufferManager}
   */
  private ByteBuffer firstByte;

  public ExtraDataSendingBufferManager(BufferManager underlying, ByteBuffer extraData) {
    super(underlying);
    this.underlying = underlying;
    this.extraData = extraData;

    // Four-byte big-endian prefix, the ByteBuffer default. Example: 37 bytes of extra data give 00
    // 00 00 25. Taken from remaining() now, so extraData must already be positioned for reading.
    this.extraDataLength = ByteBuffer.allocate(4);
    this.extraDataLength.putInt(extraData.remaining());
    this.extraDataLength.flip();
  }

  /**
   * Captures the first byte of the first message; once the extra data has been sent, forwards
   * directly to the underlying {@code BufferManager} implementation.
   *
   * @param src the data to forward; only its first byte is taken before delegation starts
   * @return the number of bytes taken from {@code src}
   */
  @Override
  public synchronized int forwardToWriteBuffer(ByteBuffer src) {
    // Until the prefix, data and held byte are sent, at most one byte is taken and the rest stays
    // in src for the caller to offer again.
    if (justDelegate) {
      return underlying.forwardToWriteBuffer(src);
    } else {
      return captureFirstByte(src);
    }
  }

  @Override
  public synchronized int forwardToWriteBuffer(ScatteringByteChannel src) throws IOException {
    if (justDelegate) {
      return underlying.forwardToWriteBuffer(src);
    } else {
      return captureFirstByte(src);
    }
  }

  /**
   * After one byte is held, returns 0 until sendFromBuffer has sent it, so the writer must call
   * sendFromBuffer before more data is accepted.
   */
  private int captureFirstByte(ByteBuffer src) {
    //If we are here, we haven't read any data yet on this channel
    if (firstByte == null && src.remaining() > 0) {
      //Save away the first byte; it is sent after the extra data
      firstByte = ByteBuffer.wrap(new byte[]{src.get()});
      return 1;
    } else {
      return 0;
    }
  }

  private int captureFirstByte(ScatteringByteChannel src) throws IOException {
    int read;
    if (firstByte == null) {
      firstByte = ByteBuffer.allocate(1);
      read = src.read(firstByte);
      switch (read) {
        case -1:
          // End of stream before any byte is an error, since there is no handshake to send.
          throw new EOFException();
        case 0:
          //Don't delegate, but return 0 so we try again
          firstByte = null;
          break;
        default:
          // Flipped so the single byte is readable when sendFromBuffer forwards it.
          firstByte.flip();
          break;
      }
    } else {
      read = 0;
    }
    return read;
  }

  /**
   * Sends the extra data and then the captured first byte, and then just delegates.
   *
   * @return the number of first-byte bytes sent, or the result of calling {@code #sendFromBuffer()} on the
   * underlying {@code BufferManager} once delegating
   * @throws IOException if there was a problem sending data
   */
  @Override
  public synchronized int sendFromBuffer() throws IOException {
    // The goal of this method is to delegate after 'firstByte' has been sent
    while (!justDelegate) {
      // send the extra data
      if (extraDataLength.remaining() > 0) {
        // Order is fixed: length prefix, then extra data, then the held byte, so the peer reads
        // the length before the payload and the handshake.
        forwardAndSend(extraDataLength);
      } else if (extraData.remaining() > 0) {
        forwardAndSend(extraData);
      } else if (firstByte == null) {
        // No first byte was captured, so just delegate
        justDelegate = true;
      } else {
        // forwardAndSend keeps calling sendFromBuffer until everything it forwarded has been sent.
        int forwarded = forwardAndSend(firstByte);
        if (forwarded > 0) {
          // The first byte has been sent after the extra data
          firstByte = null;
          justDelegate = true;
        }
        // Counts only the held byte, not the prefix or extra data, so callers see just their own
        // bytes as sent.
        return forwarded;
      }
    }
    // Later calls come straight here; if no byte was ever captured, the prefix and data are still
    // sent first.
    return underlying.sendFromBuffer();
  }

  /**
   * Forwards {@code byteBuffer} to the underlying buffer manager then requests that the
   * same number of bytes be sent to the channel.
   * @param byteBuffer the {@code ByteBuffer} from which bytes are to be forwarded
   * @return the number of bytes forwarded
   * @throws IOException if an error occurs sending data
   */
  private int forwardAndSend(ByteBuffer byteBuffer) throws IOException {
    // forward the byte buffer and read the returned number of bytes written
    int forwarded = underlying.forwardToWriteBuffer(byteBuffer);
    // send as much as was forwarded
    for (int sent = 0; sent < forwarded; sent += underlying.sendFromBuffer());
    return forwarded;
  }
}
