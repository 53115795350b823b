package oracle.jsp.parse;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Extracts the entries of a zip archive that a filter accepts, without inflating the others. The
 * archive's central directory is read first, and only the accepted entries are then read and
 * inflated, which is what makes scanning large jars for their TLDs fast.
 * <p>
 * After processZip, getNames holds the accepted entry names and getExplodedEntries their
 * contents (one byte[] each), both in central directory order, so element i of one belongs to
 * element i of the other. Each processZip call adds to what earlier calls found, and closes the
 * archive it is given.
 * <p>
 * ZIP64 archives (over 65535 entries or 4 GB) are not read.
 */
public class FilteredZipExtractor
{
  /**
   * Accepts the tag library descriptors a jar provides: entries under META-INF/, at any depth,
   * whose names end in .tld, .TLD or .otld. For example "META-INF/tlds/c.tld".
   */
  public static class TLDZipFilter
  {
    public boolean accept(String entryName)
    {
      return entryName.startsWith("META-INF/") &&
             (entryName.endsWith(".tld") || entryName.endsWith(".TLD") ||
              entryName.endsWith(".otld"));
    }
  }

  private static final int LOCAL_HEADER_SIG   = 0x04034b50;
  private static final int CENTRAL_HEADER_SIG = 0x02014b50;
  private static final int END_HEADER_SIG     = 0x06054b50;
  private static final int LOCAL_HEADER_LEN   = 30;
  private static final int CENTRAL_HEADER_LEN = 46;
  private static final int END_HEADER_LEN     = 22;
  private static final int MAX_COMMENT_LEN    = 0xFFFF;
  private static final int METHOD_STORED      = 0;
  private static final int METHOD_DEFLATED    = 8;
  private static final int FLAG_ENCRYPTED     = 0x1;
  private static final Charset UTF8 = Charset.forName("UTF-8");

  private TLDZipFilter filter;
  private List names = new ArrayList();
  private List explodedEntries = new ArrayList();

  public FilteredZipExtractor(TLDZipFilter filter)
  {
    this.filter = filter;
  }

  /**
   * Reads an archive from a stream. The stream is read to its end (the central directory is at
   * the end of an archive) and closed.
   */
  public void processZip(InputStream in)
    throws IOException, DataFormatException
  {
    byte[] archive;
    try
    {
      ByteArrayOutputStream bufOut = new ByteArrayOutputStream(64 * 1024);
      byte[] buf = new byte[8192];
      for (int len = in.read(buf); len != -1; len = in.read(buf))
        bufOut.write(buf, 0, len);
      archive = bufOut.toByteArray();
    }
    finally
    {
      in.close();
    }
    process(new ArraySource(archive));
  }

  /**
   * Reads an archive file. The file is closed afterwards.
   */
  public void processZip(RandomAccessFile file)
    throws IOException, DataFormatException
  {
    try
    {
      process(new FileSource(file));
    }
    finally
    {
      file.close();
    }
  }

  /**
   * The names of the accepted entries, for example "META-INF/c.tld".
   */
  public Collection getNames()
  {
    return names;
  }

  /**
   * The contents of the accepted entries, one byte[] per name.
   */
  public Collection getExplodedEntries()
  {
    return explodedEntries;
  }

  private void process(Source src)
    throws IOException, DataFormatException
  {
    long endPos = findEndHeader(src);
    byte[] end = new byte[END_HEADER_LEN];
    src.read(endPos, end, 0, END_HEADER_LEN);
    int count = u16(end, 10);
    long cdSize = u32(end, 12);
    long cdOffset = u32(end, 16);
    if (count == 0xFFFF || cdSize == 0xFFFFFFFFL || cdOffset == 0xFFFFFFFFL)
      throw new ZipException("ZIP64 archives are not supported");
    if (cdOffset + cdSize > endPos)
      throw new ZipException("invalid central directory offset");

    byte[] cd = new byte[(int)cdSize];
    src.read(cdOffset, cd, 0, cd.length);
    int pos = 0;
    for (int i = 0; i < count; i++)
    {
      if (pos + CENTRAL_HEADER_LEN > cd.length || s32(cd, pos) != CENTRAL_HEADER_SIG)
        throw new ZipException("invalid central directory header");
      int flags = u16(cd, pos + 8);
      int method = u16(cd, pos + 10);
      long crc = u32(cd, pos + 16);
      long csize = u32(cd, pos + 20);
      long size = u32(cd, pos + 24);
      int nameLen = u16(cd, pos + 28);
      int extraLen = u16(cd, pos + 30);
      int commentLen = u16(cd, pos + 32);
      long localOffset = u32(cd, pos + 42);
      if (pos + CENTRAL_HEADER_LEN + nameLen > cd.length)
        throw new ZipException("invalid central directory header");
      // Names are read as UTF-8 whether or not the UTF-8 flag is set, as the JDK's zip classes
      // do by default.
      String name = new String(cd, pos + CENTRAL_HEADER_LEN, nameLen, UTF8);
      pos += CENTRAL_HEADER_LEN + nameLen + extraLen + commentLen;

      if (name.endsWith("/") || !filter.accept(name))
        continue;
      if ((flags & FLAG_ENCRYPTED) != 0)
        throw new ZipException("encrypted entry: " + name);
      names.add(name);
      explodedEntries.add(readEntry(src, name, method, localOffset, csize, size, crc));
    }
  }

  /**
   * The data of an entry starts after its local header, whose name and extra field lengths may
   * differ from those in the central directory.
   */
  private byte[] readEntry(Source src, String name, int method, long localOffset,
                           long csize, long size, long crc)
    throws IOException, DataFormatException
  {
    byte[] local = new byte[LOCAL_HEADER_LEN];
    src.read(localOffset, local, 0, LOCAL_HEADER_LEN);
    if (s32(local, 0) != LOCAL_HEADER_SIG)
      throw new ZipException("invalid local header: " + name);
    long dataPos = localOffset + LOCAL_HEADER_LEN + u16(local, 26) + u16(local, 28);
    if (csize > Integer.MAX_VALUE - 1 || size > Integer.MAX_VALUE)
      throw new ZipException("entry too large: " + name);

    byte[] data;
    if (method == METHOD_STORED)
    {
      data = new byte[(int)csize];
      src.read(dataPos, data, 0, data.length);
    }
    else if (method == METHOD_DEFLATED)
    {
      // Raw deflate data needs one extra byte of input after the data.
      byte[] compressed = new byte[(int)csize + 1];
      src.read(dataPos, compressed, 0, (int)csize);
      data = new byte[(int)size];
      Inflater inflater = new Inflater(true);
      try
      {
        inflater.setInput(compressed);
        int off = 0;
        while (!inflater.finished() && off < data.length)
        {
          int n = inflater.inflate(data, off, data.length - off);
          if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
            throw new ZipException("truncated entry: " + name);
          off += n;
        }
        if (off != data.length)
          throw new ZipException("invalid entry size: " + name);
      }
      finally
      {
        inflater.end();
      }
    }
    else
    {
      throw new ZipException("unsupported compression method " + method + ": " + name);
    }

    CRC32 check = new CRC32();
    check.update(data, 0, data.length);
    if (check.getValue() != crc)
      throw new ZipException("invalid entry CRC: " + name);
    return data;
  }

  /**
   * The end of central directory record is the last 22 bytes of the archive unless the archive
   * has a comment, so it is searched backwards over the largest possible comment.
   */
  private static long findEndHeader(Source src) throws IOException
  {
    long len = src.length();
    if (len < END_HEADER_LEN)
      throw new ZipException("not a zip archive");
    int tailLen = (int)Math.min(len, END_HEADER_LEN + MAX_COMMENT_LEN);
    byte[] tail = new byte[tailLen];
    long tailPos = len - tailLen;
    src.read(tailPos, tail, 0, tailLen);
    for (int i = tailLen - END_HEADER_LEN; i >= 0; i--)
    {
      if (s32(tail, i) == END_HEADER_SIG &&
          i + END_HEADER_LEN + u16(tail, i + 20) == tailLen)
        return tailPos + i;
    }
    throw new ZipException("not a zip archive");
  }

  private static int u16(byte[] b, int off)
  {
    return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
  }

  private static long u32(byte[] b, int off)
  {
    return s32(b, off) & 0xFFFFFFFFL;
  }

  private static int s32(byte[] b, int off)
  {
    return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) |
           ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
  }

  /**
   * Random access to the bytes of an archive.
   */
  private interface Source
  {
    long length() throws IOException;

    void read(long pos, byte[] buf, int off, int len) throws IOException;
  }

  private static class ArraySource implements Source
  {
    private byte[] bytes;

    ArraySource(byte[] bytes)
    {
      this.bytes = bytes;
    }

    public long length()
    {
      return bytes.length;
    }

    public void read(long pos, byte[] buf, int off, int len) throws IOException
    {
      if (pos < 0 || pos + len > bytes.length)
        throw new EOFException();
      System.arraycopy(bytes, (int)pos, buf, off, len);
    }
  }

  private static class FileSource implements Source
  {
    private RandomAccessFile file;

    FileSource(RandomAccessFile file)
    {
      this.file = file;
    }

    public long length() throws IOException
    {
      return file.length();
    }

    public void read(long pos, byte[] buf, int off, int len) throws IOException
    {
      file.seek(pos);
      file.readFully(buf, off, len);
    }
  }
}
