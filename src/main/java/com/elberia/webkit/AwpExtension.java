package com.elberia.webkit;

/**
 * awp core为WebView提供的扩展
 */
public interface AwpExtension {
}
