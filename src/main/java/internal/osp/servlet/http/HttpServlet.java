/*
 * Dispatches an HTTP request to a per-method handler chosen by the request's method name, handling
 * Last-Modified and conditional GET along the way. The generic service entry checks that both
 * objects are HTTP types and passes them to the HTTP service, which parses the method with
 * HttpUtil.HttpMethod and switches on it. Each doXxx handler answers 405 until a subclass
 * overrides it. getLastModified feeds both the conditional GET check and the Last-Modified header.
 */
package internal.osp.servlet.http;

import internal.atlaslite.jcce.util.HttpUtil;
import internal.osp.servlet.GenericServlet;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.ServletResponse;

import java.io.IOException;

/**
 * @see javax.servlet.http.HttpServlet
 * @see jakarta.servlet.http.HttpServlet
 */
public abstract class HttpServlet extends GenericServlet {

  protected void doHead(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    resp.sendError(405, "HEAD not supported");
  }

  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    resp.sendError(405, "GET not supported");
  }

  protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    resp.sendError(405, "POST not supported");
  }

  protected void doPut(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    resp.sendError(405, "PUT not supported");
  }

  protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    resp.sendError(405, "DELETE not supported");
  }

  protected void doOptions(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    resp.sendError(405, "OPTIONS not supported");
  }

  protected void doTrace(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    resp.sendError(405, "TRACE not supported");
  }

  /**
   * Returning -1 means the modification time is unknown: GET then skips the If-Modified-Since
   * check and no Last-Modified header is written.
   */
  protected long getLastModified(final HttpServletRequest req) {
    return -1L;
  }

  protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    final HttpUtil.HttpMethod method;
    try {
      method = HttpUtil.HttpMethod.fromRequest(req.getMethod());

    } catch (final IllegalArgumentException e) {
      // A method name that HttpMethod cannot parse gets 405 with the raw name in the message, and
      // no handler runs.
      resp.sendError(405, req.getMethod() + " not allowed");
      return;
    }

    switch (method) {
      case HEAD:
        // HEAD gets the same Last-Modified header as GET but is never answered with 304.
        conditionallySetLastModified(resp, getLastModified(req));
        doHead(req, resp);
        break;

      case OPTIONS:
        doOptions(req, resp);
        break;

      case GET:
        final long lastModified = getLastModified(req);
        if (lastModified == -1L) {
          doGet(req, resp);
        } else {
          // Assumes getDateHeader returns -1 when the requested header does not exist
          if (req.getDateHeader("If-Modified-Since") < lastModified) {
            conditionallySetLastModified(resp, lastModified);
            doGet(req, resp);
          } else {
            resp.setStatus(304);
          }
        }
        break;

      case POST:
        doPost(req, resp);
        break;

      case PUT:
        doPut(req, resp);
        break;

      case DELETE:
        doDelete(req, resp);
        break;

      case TRACE:
        doTrace(req, resp);
        break;

      default:
        // A method that parses but has no case above gets 501, not the 405 used for unparseable
        // names.
        resp.sendError(501, method.toXml() + " not implemented");
    }
  }

  protected void conditionallySetLastModified(final HttpServletResponse resp, final long lastModified) {
    // Writes the header only for a known time (0 or more) and never overwrites a Last-Modified
    // header already present on the response.
    if (lastModified >= 0L && !resp.containsHeader("Last-Modified")) {
      resp.setDateHeader("Last-Modified", lastModified);
    }
  }

  @Override
  public void service(final ServletRequest req, final ServletResponse resp) throws ServletException, IOException {
    // Both checks run before any dispatch, so a non-HTTP pair fails with ServletException and
    // nothing is written to the response.
    if (!(req instanceof HttpServletRequest)) {
      throw new ServletException("Non-HTTP request");
    }
    if (!(resp instanceof HttpServletResponse)) {
      throw new ServletException("Non-HTTP response");
    }
    service((HttpServletRequest)req, (HttpServletResponse)resp);
  }
}
