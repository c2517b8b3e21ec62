/*
 * Request methods that HttpServer hands to serve; a request with any other method is dropped.
 */
package com.hpplay.happyplay;

public enum HttpMethod {
    GET, HEAD, POST, PUT, DELETE
}
