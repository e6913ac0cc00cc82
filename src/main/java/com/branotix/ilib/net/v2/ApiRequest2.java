package com.branotix.ilib.net.v2;

/** The handle that {@link ApiRequest#execute()} returns. */
public class ApiRequest2 extends RequestHandle {
}
