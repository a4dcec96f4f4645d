package com.amazonaws.ivs.broadcast.experiments;

/**
 * One experiment flag handed to the native core with a configuration.
 */
public class ExperimentData {
}
