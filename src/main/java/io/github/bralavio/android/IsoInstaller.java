package io.github.bralavio.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reads an Xbox 360 disc image and copies the game files out of it: the
 * "$SystemUpdate" folder is skipped, everything else is written untouched
 * to the game folder. default.xex is checked by size and hash before it is
 * kept.
 */
final class IsoInstaller {
    private static final int SECTOR = 2048;
    private static final byte[] MAGIC =
            "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);

    /** Partition offsets probed, in order, for the game partition. */
    private static final long[] PARTITION_OFFSETS =
            {0x00000000L, 0x0FD90000L, 0x02080000L, 0x18300000L};

    private static final long EXPECTED_XEX_FNV1A = 7090670576069960117L;
    private static final long EXPECTED_XEX_SIZE = 16_887_808L;

    /** Payload bytes fully written so far. */
    final AtomicLong bytesDone = new AtomicLong();
    /** Payload bytes the whole install will write (for the progress). */
    final AtomicLong bytesTotal = new AtomicLong();
    /** When set, the copy loop stops and throws. */
    final AtomicBoolean cancel = new AtomicBoolean();

    private static final class Entry {
        final String path;
        final long offset;
        final long size;
        Entry(String path, long offset, long size) {
            this.path = path;
            this.offset = offset;
            this.size = size;
        }
    }

    void install(FileChannel iso, File gameFolder) throws IOException {
        long partition = findPartition(iso);
        ByteBuffer root = read(iso, partition + 64 * 1024L + MAGIC.length, 8);
        List<Entry> files = new ArrayList<>();
        listDirectory(iso, partition,
                root.getInt(0) & 0xFFFFFFFFL, root.getInt(4) & 0xFFFFFFFFL,
                "", 0, files);

        Entry xex = null;
        List<Entry> others = new ArrayList<>();
        long total = 0;
        for (Entry entry : files) {
            // "$SystemUpdate" files are not carried over.
            if (entry.path.toLowerCase().startsWith("$systemupdate/"))
                continue;
            if (entry.path.equalsIgnoreCase("default.xex"))
                xex = entry;
            else
                others.add(entry);
            total += entry.size;
        }
        if (xex == null)
            throw new IOException("The disc image has no default.xex, so "
                    + "it is not a game disc.");
        if (xex.size != EXPECTED_XEX_SIZE)
            throw new IOException("This disc image is a different game or a "
                    + "different release. This port needs Fight Night "
                    + "Champion (USA, Europe) for Xbox 360.");

        bytesTotal.set(total);
        bytesDone.set(0);
        if (!gameFolder.isDirectory() && !gameFolder.mkdirs())
            throw new IOException("Could not create " + gameFolder + ".");
        if (gameFolder.getUsableSpace() < total)
            throw new IOException("Not enough free space: the game needs "
                    + (total >> 20) + " MB in " + gameFolder + ".");

        for (Entry entry : others)
            copyOut(iso, entry, new File(gameFolder, entry.path), false);

        // default.xex last, under a staging name, and only renamed once
        // its hash matches the expected release, so a partially written
        // default.xex is never left in the game folder.
        File staging = new File(gameFolder, "default.xex.partial");
        long hash = copyOut(iso, xex, staging, true);
        if (hash != EXPECTED_XEX_FNV1A) {
            staging.delete();
            throw new IOException("This disc image is a different release "
                    + "of the game. This port needs Fight Night Champion "
                    + "(USA, Europe) for Xbox 360.");
        }
        File target = new File(gameFolder, "default.xex");
        if (!staging.renameTo(target))
            throw new IOException("Could not finish the installation in "
                    + gameFolder + ".");
    }

    private static ByteBuffer read(FileChannel channel, long position, int size)
            throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size)
                .order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            int n = channel.read(buffer, position + buffer.position());
            if (n < 0)
                throw new IOException(
                        "The disc image ends unexpectedly (it may be "
                                + "incomplete).");
        }
        buffer.flip();
        return buffer;
    }

    private static long findPartition(FileChannel channel) throws IOException {
        for (long base : PARTITION_OFFSETS) {
            if (base + 64 * 1024L + MAGIC.length > channel.size())
                continue;
            if (read(channel, base + 64 * 1024L, MAGIC.length)
                    .equals(ByteBuffer.wrap(MAGIC)))
                return base;
        }
        throw new IOException("This file is not an Xbox 360 disc image "
                + "(no game partition found).");
    }

    /** Walks one directory table of the partition file system with an
     *  explicit stack of entry offsets, recursing into subdirectories and
     *  collecting files with their full paths. */
    private static void listDirectory(FileChannel channel, long partition,
            long start, long size, String base, int depth, List<Entry> out)
            throws IOException {
        if (size == 0)
            return;
        // Caps: 32 nesting levels and 64 MiB of table.
        if (depth > 32 || size > 64 << 20)
            throw new IOException(
                    "The disc image has a damaged directory structure.");
        ByteBuffer buffer = read(channel, partition + start * SECTOR,
                (int) size);
        // A damaged (or hand-crafted) table can loop its entries into each
        // other; each 4-byte slot is visited at most once.
        boolean[] visited = new boolean[(int) (size / 4) + 1];
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        pending.push(0);
        while (!pending.isEmpty()) {
            int offset = pending.pop();
            if (offset + 14 > size || visited[offset / 4])
                continue;
            visited[offset / 4] = true;
            int left = buffer.getShort(offset) & 0xFFFF;
            int right = buffer.getShort(offset + 2) & 0xFFFF;
            if (left == 0xFFFF)
                continue; // empty entry: nothing here to install
            long dataStart = buffer.getInt(offset + 4) & 0xFFFFFFFFL;
            long dataSize = buffer.getInt(offset + 8) & 0xFFFFFFFFL;
            int attributes = buffer.get(offset + 12) & 0xFF;
            int nameLen = buffer.get(offset + 13) & 0xFF;
            if (offset + 14 + nameLen > size)
                continue;
            byte[] nameBytes = new byte[nameLen];
            for (int i = 0; i < nameLen; i++)
                nameBytes[i] = buffer.get(offset + 14 + i);
            String name = new String(nameBytes, StandardCharsets.ISO_8859_1);
            if (left != 0)
                pending.push(left * 4);
            if (right != 0)
                pending.push(right * 4);

            if (name.isEmpty() || name.equals(".") || name.equals("..")
                    || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                    || name.indexOf('\u0000') >= 0)
                throw new IOException(
                        "The disc image contains an unsafe file name.");
            String path = base + name;
            if ((attributes & ATTRIBUTE_DIRECTORY) != 0)
                listDirectory(channel, partition, dataStart, dataSize,
                        path + "/", depth + 1, out);
            else
                out.add(new Entry(path,
                        partition + dataStart * SECTOR, dataSize));
        }
    }

    private static final int ATTRIBUTE_DIRECTORY = 0x10;

    /** Copies one file out of the image, optionally hashing the content
     *  (FNV-1a, only for default.xex), and adds the written bytes to
     *  bytesDone. */
    private long copyOut(FileChannel channel, Entry entry, File target,
            boolean hash) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Could not create " + parent + ".");
        long fnv = 0xcbf29ce484222325L;
        ByteBuffer copyBuffer = ByteBuffer.allocate(4 << 20);
        try (FileOutputStream out = new FileOutputStream(target)) {
            FileChannel dst = out.getChannel();
            long pos = entry.offset;
            long remaining = entry.size;
            while (remaining > 0) {
                if (cancel.get())
                    throw new IOException("Installation cancelled.");
                copyBuffer.clear();
                copyBuffer.limit((int) Math.min(remaining, copyBuffer.capacity()));
                int n = channel.read(copyBuffer, pos);
                if (n <= 0)
                    throw new IOException(
                            "The disc image ends unexpectedly (it may be "
                                    + "incomplete).");
                copyBuffer.flip();
                if (hash) {
                    byte[] array = copyBuffer.array();
                    for (int i = 0; i < n; i++) {
                        fnv = (fnv ^ (array[i] & 0xFFL)) * 0x100000001b3L;
                    }
                }
                while (copyBuffer.hasRemaining())
                    dst.write(copyBuffer);
                pos += n;
                remaining -= n;
                bytesDone.addAndGet(n);
            }
        }
        return fnv;
    }
}
