package com.elberia.webkit;

/**
 * awp core的共享静态接口
 */
public interface AwpSharedStatics {
}
