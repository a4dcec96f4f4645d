package handler

/**
 * Receives what the SDK hands to the app.
 */
interface Handler
