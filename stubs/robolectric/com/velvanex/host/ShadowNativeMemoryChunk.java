package com.velvanex.host;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in (Robolectric shadow) for the native part of Fresco's NativeMemoryChunk, whose
 * libimagepipeline exists only for Android devices. Its Java code stays Fresco's own; the
 * allocations it makes through its native methods are Java byte arrays here, each at its own
 * address, so offsets into a chunk and copies between chunks work as on the native heap.
 */
@Implements(value = NativeMemoryChunk.class, isInAndroidSdk = false)
public class ShadowNativeMemoryChunk {
  private static final TreeMap<Long, byte[]> blocks = new TreeMap<>();
  private static long nextAddress = 0x1000;

  @Implementation
  protected static void __staticInitializer__() {
    // The library load is the whole of it; nothing to load here.
  }

  @Implementation
  protected static synchronized long nativeAllocate(int size) {
    long address = nextAddress;
    nextAddress += size + 0x1000 - size % 0x1000;
    blocks.put(address, new byte[size]);
    return address;
  }

  @Implementation
  protected static synchronized void nativeFree(long address) {
    blocks.remove(address);
  }

  @Implementation
  protected static synchronized void nativeCopyToByteArray(long from, byte[] to, int offset, int count) {
    Map.Entry<Long, byte[]> block = blocks.floorEntry(from);
    System.arraycopy(block.getValue(), (int) (from - block.getKey()), to, offset, count);
  }

  @Implementation
  protected static synchronized void nativeCopyFromByteArray(long to, byte[] from, int offset, int count) {
    Map.Entry<Long, byte[]> block = blocks.floorEntry(to);
    System.arraycopy(from, offset, block.getValue(), (int) (to - block.getKey()), count);
  }

  @Implementation
  protected static synchronized void nativeMemcpy(long to, long from, int count) {
    Map.Entry<Long, byte[]> source = blocks.floorEntry(from);
    nativeCopyFromByteArray(to, source.getValue(), (int) (from - source.getKey()), count);
  }

  @Implementation
  protected static synchronized byte nativeReadByte(long from) {
    Map.Entry<Long, byte[]> block = blocks.floorEntry(from);
    return block.getValue()[(int) (from - block.getKey())];
  }
}
