/*
 * A source of bytes that AppUtils.readAllBytes drains; both reads have InputStream's meaning and
 * return -1 at the end of input.
 */
package io;

import java.io.IOException;

public interface ByteInput {
  int read(byte[] buffer, int offset, int length) throws IOException;

  int read() throws IOException;
}
