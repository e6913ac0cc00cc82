// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
