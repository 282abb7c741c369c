/*
 * Forwards every HttpServletRequest call unchanged to one request given at construction, so it can
 * be handed to code that needs a request object while all state stays on the wrapped one. No
 * method adds, filters or caches anything. Attributes set or removed, sessions created and bodies
 * read all act on the wrapped request, and anyone holding that request sees the changes. The raw
 * Enumeration and Map return types follow the pre-generics servlet interface it implements.
 */
package com.ibm.mm.was.user.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 *
 * This class is a wrapper around HttpServletRequest that just passes all calls
 * on to the HttpServletRequest that it is wrapping around.
 */
public class DummyServletRequest implements HttpServletRequest {
  private static final String COPYRIGHT = "Licensed Materials - Property of IBM, " + //$NON-NLS-1$
                                               ", (C) " + "5724-U69 Copyright IBM Corp. 2008, 2010" + //$NON-NLS-1$
                                               " - All Rights reserved. US Government Users Restricted Rights " + //$NON-NLS-1$
                                               "- Use, duplication or disclosure restricted by GSA ADP Schedule Contract " + //$NON-NLS-1$
                                               "with IBM Corp."; //$NON-NLS-1$
  /**
   * The only state; it is final, so one wrapper forwards to the same request for its whole life.
   */
  private final HttpServletRequest internalRequest;

  /**
   * The argument is stored as given with no null check; a null request is accepted here and each
   * later call then fails with NullPointerException.
   */
  public DummyServletRequest(HttpServletRequest req) {
    internalRequest = req;
  }

  @Override
  public String getAuthType() {
    return internalRequest.getAuthType();
  }

  @Override
  public String getContextPath() {
    return internalRequest.getContextPath();
  }

  @Override
  public Cookie[] getCookies() {
    return internalRequest.getCookies();
  }

  @Override
  public long getDateHeader(String name) {
    // Under the servlet contract the wrapped request returns -1 when the header is absent and
    // throws IllegalArgumentException when it cannot be parsed as a date; that result passes
    // straight through.
    return internalRequest.getDateHeader(name);
  }

  @Override
  public String getHeader(String name) {
    return internalRequest.getHeader(name);
  }

  @Override
  public Enumeration getHeaderNames() {
    return internalRequest.getHeaderNames();
  }

  @Override
  public Enumeration getHeaders(String name) {
    return internalRequest.getHeaders(name);
  }

  @Override
  public int getIntHeader(String name) {
    // Likewise -1 for a missing header and NumberFormatException for a non-integer value, both
    // passed through untouched.
    return internalRequest. getIntHeader(name);
  }

  @Override
  public String getMethod() {
    return internalRequest.getMethod();
  }

  @Override
  public String getPathInfo() {
    return internalRequest.getPathInfo();
  }

  @Override
  public String getPathTranslated() {
    return internalRequest.getPathTranslated();
  }

  @Override
  public String getQueryString() {
    return internalRequest.getQueryString();
  }

  @Override
  public String getRemoteUser() {
    return internalRequest.getRemoteUser();
  }

  @Override
  public String getRequestURI() {
    return internalRequest.getRequestURI();
  }

  @Override
  public StringBuffer getRequestURL() {
    return internalRequest.getRequestURL();
  }

  @Override
  public String getRequestedSessionId() {
    return internalRequest.getRequestedSessionId();
  }

  @Override
  public String getServletPath() {
    return internalRequest.getServletPath();
  }

  @Override
  public HttpSession getSession() {
    // Under the servlet contract this creates a session on the wrapped request if none exists,
    // whereas getSession(false) returns null in that case.
    return internalRequest.getSession();
  }

  @Override
  public HttpSession getSession(boolean create) {
    return internalRequest.getSession(create);
  }

  @Override
  public Principal getUserPrincipal() {
    return internalRequest.getUserPrincipal();
  }

  @Override
  public boolean isRequestedSessionIdFromCookie() {
    return internalRequest.isRequestedSessionIdFromCookie();
  }

  @Override
  public boolean isRequestedSessionIdFromURL() {
    return internalRequest.isRequestedSessionIdFromURL();
  }

  @Override
  public boolean isRequestedSessionIdFromUrl() {
    // Differently cased variant required by the interface, forwarded the same way as
    // isRequestedSessionIdFromURL above.
    return internalRequest.isRequestedSessionIdFromUrl();
  }

  @Override
  public boolean isRequestedSessionIdValid() {
    return internalRequest.isRequestedSessionIdValid();
  }

  @Override
  public boolean isUserInRole(String role) {
    return internalRequest.isUserInRole(role);
  }

  @Override
  public Object getAttribute(String name) {
    return internalRequest.getAttribute(name);
  }

  @Override
  public Enumeration getAttributeNames() {
    return internalRequest.getAttributeNames();
  }

  @Override
  public String getCharacterEncoding() {
    return internalRequest.getCharacterEncoding();
  }

  @Override
  public int getContentLength() {
    return internalRequest.getContentLength();
  }

  @Override
  public String getContentType() {
    return internalRequest.getContentType();
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    // Servlet rules allow the body to be read through either this stream or getReader, not both;
    // because both calls reach the same wrapped request, that limit holds across the wrapper and
    // the original together.
    return internalRequest.getInputStream();
  }

  @Override
  public String getLocalAddr() {
    return internalRequest.getLocalAddr();
  }

  @Override
  public String getLocalName() {
    return internalRequest.getLocalName();
  }

  @Override
  public int getLocalPort() {
    return internalRequest.getLocalPort();
  }

  @Override
  public Locale getLocale() {
    return internalRequest.getLocale();
  }

  @Override
  public Enumeration getLocales() {
    return internalRequest.getLocales();
  }

  @Override
  public String getParameter(String name) {
    return internalRequest.getParameter(name);
  }

  @Override
  public Map getParameterMap() {
    return internalRequest.getParameterMap();
  }

  @Override
  public Enumeration getParameterNames() {
    return internalRequest.getParameterNames();
  }

  @Override
  public String[] getParameterValues(String name) {
    return internalRequest.getParameterValues(name);
  }

  @Override
  public String getProtocol() {
    return internalRequest.getProtocol();
  }

  @Override
  public BufferedReader getReader() throws IOException {
    return internalRequest.getReader();
  }

  /**
   * The interface method is deprecated in the servlet API; the annotation only silences the
   * warning for calling it on the wrapped request.
   */
  @SuppressWarnings("deprecation")
  @Override
  public String getRealPath(String path) {
    return internalRequest.getRealPath(path);
  }

  @Override
  public String getRemoteAddr() {
    return internalRequest.getRemoteAddr();
  }

  @Override
  public String getRemoteHost() {
    return internalRequest.getRemoteHost();
  }

  @Override
  public int getRemotePort() {
    return internalRequest.getRemotePort();
  }

  @Override
  public RequestDispatcher getRequestDispatcher(String path) {
    return internalRequest.getRequestDispatcher(path);
  }

  @Override
  public String getScheme() {
    return internalRequest.getScheme();
  }

  @Override
  public String getServerName() {
    return internalRequest.getServerName();
  }

  @Override
  public int getServerPort() {
    return internalRequest.getServerPort();
  }

  @Override
  public boolean isSecure() {
    return internalRequest.isSecure();
  }

  @Override
  public void removeAttribute(String name) {
    // Attribute changes go to the wrapped request's attributes, so they are seen through the
    // original request and through any other wrapper over it.
    internalRequest.removeAttribute(name);

  }

  @Override
  public void setAttribute(String name, Object value) {
    internalRequest.setAttribute(name, value);
  }

  @Override
  public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
    // Per the servlet contract this must happen before parameters or the body are read, or the
    // wrapped request ignores it.
    internalRequest.setCharacterEncoding(env);
  }
}
