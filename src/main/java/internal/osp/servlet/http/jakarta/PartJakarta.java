package internal.osp.servlet.http.jakarta;

import internal.osp.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Adapts a jakarta multipart part to the OSP Part. Every method passes straight to the delegate.
 */
public class PartJakarta implements Part {

  /**
   * Wraps a jakarta.servlet.http.Part with an OSP wrapper.
   *
   * @param part The part to wrap
   * @return {@code null} if the passed in {@code part} is {@code null}, otherwise a new OSP Part wrapper that delegates to the passed in {@code part}
   */
  public static Part wrap(final jakarta.servlet.http.Part part) {
    // Null gives null, and any other part gives a new wrapper each call.
    if (part != null) {
      return new PartJakarta(part);
    } else {
      return null;
    }
  }

  /**
   * Never null, because the private constructor is reached only after wrap's null check.
   */
  private final jakarta.servlet.http.Part m_delegate;

  private PartJakarta(final jakarta.servlet.http.Part delegate) {
    super();

    m_delegate = delegate;
  }

  protected jakarta.servlet.http.Part getDelegate() {
    return m_delegate;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return getDelegate().getInputStream();
  }

  @Override
  public String getContentType() {
    return getDelegate().getContentType();
  }

  @Override
  public String getName() {
    return getDelegate().getName();
  }

  @Override
  public long getSize() {
    return getDelegate().getSize();
  }

  @Override
  public void write(final String fileName) throws IOException {
    // The file name is passed unchanged to the container, which decides how to resolve it.
    getDelegate().write(fileName);
  }

  @Override
  public void delete() throws IOException {
    // This removes the container's stored data for the part, not just this wrapper.
    getDelegate().delete();
  }

  @Override
  public String getHeader(final String name) {
    return getDelegate().getHeader(name);
  }

  @Override
  public Collection<String> getHeaders(final String name) {
    return getDelegate().getHeaders(name);
  }

  @Override
  public Collection<String> getHeaderNames() {
    return getDelegate().getHeaderNames();
  }
}
