/*
 * Serializes a ScalingEntityConfiguration with standard Java object streams. It reads the object
 * back through an ObjectInputStream that resolves only the class names listed in ALLOWED_CLASSES
 * and refuses every proxy class. Any IOException or ClassNotFoundException, including the
 * InvalidClassException raised for a refused class, is rethrown wrapped in an unchecked
 * RuntimeException.
 */
package com.symelia.multi_stripe.scaling_entity.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ScalingEntityConfigCodec {

  /**
   * Names are matched exactly, so byte[] appears under its JVM name and a subclass must be listed
   * on its own. The address types are here because the configuration stores an InetSocketAddress.
   */
  private static final Set<String> ALLOWED_CLASSES = new HashSet<>(Arrays.asList(
      ScalingEntityConfiguration.class.getName(),
      String.class.getName(),
      UUID.class.getName(),
      SocketAddress.class.getName(),
      InetSocketAddress.class.getName(),
      InetAddress.class.getName(),
      Inet4Address.class.getName(),
      Inet6Address.class.getName(),
      byte[].class.getName()
  ));

  public byte[] encode(ScalingEntityConfiguration config) {
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      // The inner try closes the object stream before toByteArray runs, so its buffered data is
      // written into baos first.
      try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
        oos.writeObject(config);
        oos.flush();
      }
      return baos.toByteArray();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public ScalingEntityConfiguration decode(byte[] bytes) {
    try {
      ByteArrayInputStream is = new ByteArrayInputStream(bytes);
      ObjectInputStream ois = new ObjectInputStream(is) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          if (!ALLOWED_CLASSES.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unexpected class in entity configuration");
          }
          return super.resolveClass(desc);
        }

        @Override
        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
          throw new InvalidClassException("Unexpected proxy class in entity configuration");
        }
      };
      return (ScalingEntityConfiguration) ois.readObject();
    }
    catch (IOException | ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
}
