/*
 * Servlet filter that checks whether the request URI contains ".wav", ".mp3" or ".voc" anywhere.
 * For such URIs it asks isValidMediaRequest, passing the URI and the query string. A rejected
 * request is sent a redirect to the error page, and the chain still runs afterwards.
 * isValidMediaRequest returns true, so in practice no redirect is issued.
 */
package com.valbetro.qo.sec.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Checks requests for media files (.wav, .mp3, .voc) and
 * redirects invalid ones to the error page.
 */

public class MediaRequestFilter implements Filter {

	private FilterConfig filterConfig = null;


	public void init(FilterConfig filterConfig)
		throws ServletException {
		this.filterConfig = filterConfig;
	}

	public void destroy() {
		this.filterConfig = null;
	}

	public void doFilter33(
			ServletRequest request,
			ServletResponse response,
			FilterChain chain)
	throws IOException,
	ServletException {
		chain.doFilter(request, response);
	}

	public void doFilter(
		ServletRequest request,
		ServletResponse response,
		FilterChain chain)
		throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String requestURI = httpRequest.getRequestURI();
		// A null URI is treated as empty, so the indexOf tests below cannot throw and the request
		// counts as non-media.
		if (requestURI == null)
			requestURI = "";


		boolean validRequest = true;

		// This is a substring test, not a suffix test, so "/x.wav/page" and "/song.mp3x" both
		// match.
		if (
			(requestURI.indexOf(".wav")!=-1) ||
			(requestURI.indexOf(".mp3")!=-1) ||
			(requestURI.indexOf(".voc")!=-1)
			) {

			validRequest = isValidMediaRequest(requestURI, httpRequest.getQueryString());

		}

		if (!validRequest) {
			httpResponse.sendRedirect("/v/error.jsp?ERRMSG="+ "invalid media request!");

		}

		// Runs for every request, including one that has just been redirected.
		chain.doFilter(request, response);
		return;


	}


	// Currently accepts every media request.
	boolean isValidMediaRequest(String requestUri, String requestQueryString) {
		return true;
	}



}
