// Stand-in for the deployment platform's SuppressStackTrace annotation, which can't be had outside the platform.
package com.torrotro.deployit.engine.spi.exception;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SuppressStackTrace {
    boolean suppressStackTrace();
}
