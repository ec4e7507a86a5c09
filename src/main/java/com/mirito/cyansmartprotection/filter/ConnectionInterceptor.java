/*
 * Hook that receives an HttpURLConnection and must return a non-null one, either the same
 * connection after changes or a replacement.
 */
package com.mirito.cyansmartprotection.filter;

import java.net.HttpURLConnection;

import org.jetbrains.annotations.NotNull;

public interface ConnectionInterceptor {
    @NotNull
    HttpURLConnection intercept(@NotNull HttpURLConnection httpURLConnection);
}
