package com.mirito.cyansmartprotection.internet

internal class UrlUtils {
    companion object {
        /**
         * Extract the host section from a URL.
         *
         * @param url  URL string
         * @return host name
         */
        fun extractHost(url: String?): String {
            if (url == null || url.isEmpty()) {
                return ""
            }
            var j = url.indexOf("//")
            j = if (j == -1) 0 else j + 2
            var k = url.indexOf('/', j)
            k = if (k < 0) url.length else k
            return url.substring(j, k)
        }

        fun prependQueryParam(url: String, paramName: String, paramValue: String): String {
            return "$paramName=$paramValue&$url"
        }
    }
}
