package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Image packs and random numbers. A pack holds a count, then per image its id, its length and its
 * PNG bytes. Loading returns the images indexed by id in [0].
 */
final class ImageUtil {
  private static final Random random = new Random();

  /** The images of the pack with the given ids; null ids load all of them. */
  static Image[][] load(String path, short[] ids) throws IOException {
    // Same as loadImageGroups with one path.
    return loadImageGroups(path, ids);
  }

  static Image[][] loadImageGroups(String path, short[] ids) throws IOException {
    Image[] images = read(path, ids, null);
    return new Image[][] {images};
  }

  /** The given ids, each taken from the first of the packs that holds it. */
  static Image[][] loadImageGroups(String[] paths, short[] ids) {
    Image[] images = null;
    try {
      for (int i = 0; i < paths.length; i++) {
        // Later packs fill only the slots still null; the first pack sets the array size.
        images = read(paths[i], ids, images);
      }
    } catch (IOException e) {
      // Any read error becomes unchecked.
      throw new RuntimeException(e.toString());
    }
    return new Image[][] {images};
  }

  private static Image[] read(String path, short[] ids, Image[] images) throws IOException {
    DataInputStream in = new DataInputStream(ImageUtil.class.getResourceAsStream(path));
    short count = in.readShort();
    if (images == null) {
      // With null ids the array has one slot per image of the first pack; larger ids are skipped.
      int size = count;
      if (ids != null) {
        size = 0;
        for (int i = 0; i < ids.length; i++) {
          // The array holds up to the largest id: ids {3, 7} give 8 slots, all but 3 and 7 left
          // null.
          size = Math.max(size, ids[i] + 1);
        }
      }
      images = new Image[size];
    }
    for (int n = 0; n < count; n++) {
      short id = in.readShort();
      int length = in.readInt();
      // An id past the array, already loaded, or not asked for is skipped by its length.
      if (id < images.length && images[id] == null && (ids == null || contains(ids, id))) {
        byte[] data = new byte[length];
        in.readFully(data);
        images[id] = Image.createImage(data, 0, length);
      } else {
        in.skipBytes(length);
      }
    }
    in.close();
    return images;
  }

  private static boolean contains(short[] values, short value) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value) {
        return true;
      }
    }
    return false;
  }

  /** The distinct values of a[from .. from + count - 1], ascending; no value exceeds max. */
  static short[] subset(short[] a, int from, int count, int max) {
    // Every value must lie in 0 .. max, or indexing seen throws.
    boolean[] seen = new boolean[max + 1];
    int distinct = 0;
    for (int i = from; i < from + count; i++) {
      if (!seen[a[i]]) {
        seen[a[i]] = true;
        distinct++;
      }
    }
    short[] result = new short[distinct];
    int n = 0;
    // Collecting from seen yields ascending order: {5, 2, 5} with max 7 gives {2, 5}.
    for (short v = 0; v <= max; v++) {
      if (seen[v]) {
        result[n++] = v;
      }
    }
    return result;
  }

  /** A number in 0 .. n - 1, or 0 when n is not positive. */
  static int random(int n) {
    return n > 0 ? random.nextInt(n) : 0;
  }

  /** A number in a .. b - 1. */
  static int random(int a, int b) {
    // When b <= a this returns a.
    return a + random(b - a);
  }
}
