package http2

/**
 * One HTTP/2 header field as the [StreamListener] header callbacks receive it.
 */
class Header(val name: String, val value: String)
