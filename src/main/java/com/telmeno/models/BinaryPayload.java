package com.telmeno.models;

/**
 * Common base of the sensor payloads that are serialized into the frames sent to the engine.
 */
public abstract class BinaryPayload {
}
