/* Stand-in for the Facebook SDK's HTTP method (see FacebookSdk). */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
