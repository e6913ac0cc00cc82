package com.branotix.ilib.net.v2;

/** The handle that {@link ApiRequest#execute()} returns. */
public class ApiRequestHandle extends RequestHandle {
}
