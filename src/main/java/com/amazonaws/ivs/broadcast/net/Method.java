/*
 * HTTP methods a Request may use; the client sends the name uppercased as the request method.
 */
package com.amazonaws.ivs.broadcast.net;

public enum Method {
	GET,
	HEAD,
	POST,
	PUT,
	DELETE,
}
