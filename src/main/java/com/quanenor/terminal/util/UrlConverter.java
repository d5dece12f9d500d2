package com.quanenor.terminal.util;

public class UrlConverter {
    public static String toHttpUrl(String serverUrl) {
        if (serverUrl.startsWith("ws://")) {
            return "http://" + serverUrl.substring(5, serverUrl.length() - 5) + ":8080";
        } else {
            return "https://" + serverUrl;
        }
    }
}
