package io.github.bralavio.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes a small disc image: the volume descriptor at 64 KiB, then each directory table (entries
 * chained through their right links) followed by what it lists, each at whole sectors.
 */
final class DiscImage {
  private static final int SECTOR = 2048;
  private final RandomAccessFile out;
  private long nextSector = 34;

  private DiscImage(RandomAccessFile out) {
    this.out = out;
  }

  /**
   * A folder is a map from names to byte[] contents, Long sizes (zero-filled files) or further
   * folders.
   */
  static File write(File file, Map<String, Object> root) throws IOException {
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
      DiscImage image = new DiscImage(out);
      long[] table = image.folder(root);
      out.seek(64 * 1024);
      out.write("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII));
      out.write(littleEndian((int) table[0], (int) table[1]));
    }
    return file;
  }

  private static byte[] littleEndian(int... values) {
    ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
    for (int value : values) buffer.putInt(value);
    return buffer.array();
  }

  /** Writes the table, then what it lists; returns the table's {sector, bytes}. */
  @SuppressWarnings("unchecked")
  private long[] folder(Map<String, Object> entries) throws IOException {
    int size = 0;
    for (String name : entries.keySet()) size += (14 + name.length() + 3) & ~3;
    long sector = nextSector;
    nextSector += size / SECTOR + 1;
    ByteBuffer table = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    for (Map.Entry<String, Object> entry : entries.entrySet()) {
      Object content = entry.getValue();
      long[] place = content instanceof Map ? folder((Map<String, Object>) content) : data(content);
      byte[] name = entry.getKey().getBytes(StandardCharsets.ISO_8859_1);
      int next = table.position() + ((14 + name.length + 3) & ~3);
      table.putShort((short) 0).putShort((short) (next == size ? 0 : next / 4));
      table.putInt((int) place[0]).putInt((int) place[1]);
      table.put((byte) (content instanceof Map ? 0x10 : 0x80)).put((byte) name.length).put(name);
      table.position(next);
    }
    out.seek(sector * SECTOR);
    out.write(table.array());
    return new long[] {sector, size};
  }

  private long[] data(Object content) throws IOException {
    long sector = nextSector;
    long size;
    out.seek(sector * SECTOR);
    if (content instanceof byte[]) {
      out.write((byte[]) content);
      size = ((byte[]) content).length;
    } else {
      size = (Long) content;
      out.setLength(Math.max(out.length(), sector * SECTOR + size));
    }
    nextSector += (size + SECTOR - 1) / SECTOR + 1;
    return new long[] {sector, size};
  }
}
