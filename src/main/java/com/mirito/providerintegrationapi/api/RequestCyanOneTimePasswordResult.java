package com.mirito.providerintegrationapi.api;

/**
 * The setup server's reply to requestCyanOneTimePassword
 */
public class RequestCyanOneTimePasswordResult extends Result {
}
