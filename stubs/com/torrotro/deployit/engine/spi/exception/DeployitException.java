// Stand-in for the deployment platform's DeployitException, which can't be had outside the platform.
package com.torrotro.deployit.engine.spi.exception;

public class DeployitException extends RuntimeException {
    public DeployitException(String message) {
        super(message);
    }
}
